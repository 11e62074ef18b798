/*
 * Requests a live play session from the camera cloud. The token becomes a path segment, and the
 * body always asks for channel 0 with streamType externStream.
 */
package com.c2.comm.requests.cameraCloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class GetCameraLiveAddressRequest extends CameraCloudRequest {
  public GetCameraLiveAddressRequest(String token, ResponseListener responseListener) {
    super(Method.POST, "/v1.0/devices/"+token+"/live/play-session", responseListener);

    try {
      jsonObject.put("channel",0);
      jsonObject.put("streamType","externStream");
    } catch (JSONException e) {
      // ignored
    }
  }
}
