/*
 * Builds a PUT to /api/devices whose JSON body registers a device by id, with a description and a
 * default flag.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceRequest extends PrimeRequest {

  public AddDeviceRequest(final String prefix,
                          final String deviceId,
                          final String description,
                          final boolean isDefault) {
    super(prefix, "/api/devices", Method.PUT);

    JSONObject jsonObject = new JSONObject();

    // If any put throws, only the stack trace is printed and setRequestJson is never reached, so
    // no body is set.
    try {
      jsonObject.put("device_id", deviceId);
      jsonObject.put("description", description);
      jsonObject.put("default", isDefault);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
