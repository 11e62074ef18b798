/*
 * Fetches the cloud device list with a body-less GET on /api/devices.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class GetDevicesRequest extends CloudRequest{

  public GetDevicesRequest(ResponseListener responseListener) {
    super(Method.GET, "/api/devices",responseListener);
  }
}
