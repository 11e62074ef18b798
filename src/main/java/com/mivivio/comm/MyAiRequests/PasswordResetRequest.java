/*
 * Builds a POST to /api/passwordreset whose JSON body names the account.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetRequest extends PrimeRequest {

  public PasswordResetRequest(final String prefix, final String email) {
    super(prefix, "/api/passwordreset", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      // Uses the same user key as LoginRequest and RegisterRequest; a null email makes put drop
      // the key, leaving an empty body.
      jsonObject.put("user", email);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
