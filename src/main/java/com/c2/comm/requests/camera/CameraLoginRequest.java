/*
 * Builds a camera Login command for a POST to the camera's api.cgi Login path. The user name and
 * password sit under param.User, with Version set to "0". The finished command object is appended
 * to the inherited jsonArray.
 */
package com.c2.comm.requests.camera;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraLoginRequest extends CameraRequest {


  public CameraLoginRequest(String host, String user, String password,  ResponseListener responseListener) {
    super(host,Method.POST, "/api.cgi?cmd=Login", responseListener);

    try {
      JSONObject userObject = new JSONObject();
      userObject.put("Version","0");
      userObject.put("userName",user);
      userObject.put("password",password);

      JSONObject paramObject = new JSONObject();
      paramObject.put("User",userObject);

      JSONObject commandObject = new JSONObject();
      commandObject.put("cmd","Login");
      commandObject.put("param", paramObject);

      jsonArray.put(commandObject);
    } catch (JSONException e) {
      // ignored
    }
  }
}
