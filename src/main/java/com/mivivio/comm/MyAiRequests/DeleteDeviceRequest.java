/*
 * Builds a DELETE to /api/devices that names the device in a device_id query parameter.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeleteDeviceRequest extends PrimeRequest {

  public DeleteDeviceRequest(final String prefix,
                             final String deviceId)
          throws UnsupportedEncodingException {
    // URL-encoded, so for example "a b&c" becomes "a+b%26c" and cannot split the query.
    super(prefix, "/api/devices?device_id=" + URLEncoder.encode(deviceId, "UTF-8"), Method.DELETE);
  }
}
