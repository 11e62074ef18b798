/*
 * Posts the user name and password to the cloud's deleteaccount path as the user and password
 * fields. A JSONException is printed, and the request is still built.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class DeleteAccountRequest extends CloudRequest {

  public DeleteAccountRequest(String username, String password, ResponseListener responseListener) {
    super(Method.POST, "/api/deleteaccount", responseListener);
    try {
      jsonObject.put("user", username);
      jsonObject.put("password", password);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }
}
