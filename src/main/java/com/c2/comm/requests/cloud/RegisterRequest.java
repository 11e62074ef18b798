/*
 * Registers a cloud account by posting user and password to /api/register. The password is also
 * sent as verify, so the two confirmation fields always match.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class RegisterRequest extends CloudRequest {

  public RegisterRequest(String username, String password, ResponseListener responseListener) {
    super(Method.POST, "/api/register", responseListener);
    try {
      jsonObject.put("user", username);
      jsonObject.put("password", password);
      jsonObject.put("verify", password);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
}
