/*
 * Requests a password reset by posting only the user name to /api/passwordreset. A JSONException
 * is printed rather than thrown.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class ResetPasswordRequest extends CloudRequest {

  public ResetPasswordRequest(String username, ResponseListener responseListener) {
    super(Method.POST, "/api/passwordreset", responseListener);
    try {
      jsonObject.put("user", username);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
}
