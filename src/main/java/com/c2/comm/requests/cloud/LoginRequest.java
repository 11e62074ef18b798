/*
 * Logs in to the cloud by posting user and password fields to /api/login. A JSONException is
 * printed, and the request is still built.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class LoginRequest extends CloudRequest {

  public LoginRequest(String username, String password, ResponseListener responseListener) {
    super(Method.POST, "/api/login", responseListener);
    try {
      jsonObject.put("user", username);
      jsonObject.put("password", password);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
}
