/*
 * Builds a POST to /api/login carrying the email and password as JSON.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends PrimeRequest {

  private static final String TAG = "LOGIN_REQUEST";

  public LoginRequest(final String prefix, final String email, final String password) {
    super(prefix, "/api/login", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      // The email goes under the key user, not email; PrimeLoginRequest posts to the same path
      // with only a password.
      jsonObject.put("user", email);
      jsonObject.put("password", password);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
