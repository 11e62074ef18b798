/*
 * Builds a POST to /api/register with the email, password and a verify value as JSON.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends PrimeRequest {

  public RegisterRequest(final String prefix,
                         final String email,
                         final String password,
                         final String verify) {
    super(prefix, "/api/register", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("user", email);
      jsonObject.put("password", password);
      // verify is sent exactly as given; this constructor never compares it with password.
      jsonObject.put("verify", verify);
      // Skipped if any put throws, in which case only the stack trace is printed.
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
