/*
 * Asks the cloud, in JSON format, for firmware matching a version and image id. When
 * onlyShowSelect is true, the query also adds list=true and downgrade=true.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.DeviceTypes;
import com.c2.comm.responses.ResponseListener;

public class CheckFirmwareRequest extends CloudRequest {


  public CheckFirmwareRequest(DeviceTypes.ImageId imageId, String version, boolean onlyShowSelect, ResponseListener responseListener) {
    super(Method.GET, "/firmware/mobius/check?version="+version+"&image="+imageId.getValue()+"&format=json"+
            (onlyShowSelect?"&list=true&downgrade=true":""),responseListener);
  }
}
