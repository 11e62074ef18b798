/*
 * Asks a camera for its device info. The token goes into the GET query string, and a GetDevInfo
 * command with no params is appended to the inherited jsonArray.
 */
package com.c2.comm.requests.camera;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCameraInfoRequest extends CameraRequest {


  public GetCameraInfoRequest(String host, String token, ResponseListener responseListener) {
    super(host,Method.GET, "/api.cgi?cmd=GetDevInfo&token="+token, responseListener);
    try {
      JSONObject commandObject = new JSONObject();
      commandObject.put("cmd","GetDevInfo");

      jsonArray.put(commandObject);
    } catch (JSONException e) {
      // ignored
    }
  }
}
