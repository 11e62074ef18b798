/*
 * Posts the device uid to the initialization-session path of the fixed camera cloud host. The uid
 * is the only field in the inherited jsonObject.
 */
package com.c2.comm.requests.cameraCloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class GetCameraInitializationSessionRequest extends CameraCloudRequest {

  public GetCameraInitializationSessionRequest(String uid,
                                ResponseListener responseListener) {
    super(Method.POST, "/v1.0/devices/initialization-session", responseListener);

    try {
      jsonObject.put("uid", uid);
    } catch (JSONException e) {
      // ignored
    }
  }
}
