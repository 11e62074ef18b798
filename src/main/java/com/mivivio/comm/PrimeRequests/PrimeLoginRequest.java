/*
 * Builds a POST to /api/login carrying only a password as JSON.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimeLoginRequest extends PrimeRequest {

  public PrimeLoginRequest(final String prefix, final String password) {
    super(prefix, "/api/login", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      // No user key is sent, unlike LoginRequest, which posts both user and password to the same
      // path.
      jsonObject.put("password", password);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
