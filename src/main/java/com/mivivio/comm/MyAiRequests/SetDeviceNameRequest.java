/*
 * Renames a device by POSTing its id and new name to /api/devices, the path AddDeviceRequest uses
 * with PUT.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDeviceNameRequest extends PrimeRequest {

  public SetDeviceNameRequest(final String prefix,
                              final String deviceId,
                              final String name) {
    super(prefix, "/api/devices", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("device_id", deviceId);
      // The new name travels under the description key that AddDeviceRequest also fills, with no
      // default flag.
      jsonObject.put("description", name);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
