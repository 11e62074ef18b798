/*
 * Builds a GET to /api/devices, the same path AddDeviceRequest and SetDeviceNameRequest write with
 * PUT and POST.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

public class GetDevicesRequest extends PrimeRequest {

  private static final String TAG = "DEVICES_REQUEST";

  public GetDevicesRequest(final String prefix) {
    super(prefix, "/api/devices", Method.GET);
  }

}
