/*
 * Posts user data to /api/userdata by replacing the inherited jsonObject with the caller's
 * userInfo object, rather than filling in fields.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONObject;

public class SetUserInfoRequest extends CloudRequest {

  public SetUserInfoRequest(JSONObject userInfo, ResponseListener responseListener) {
    super(Method.POST, "/api/userdata", responseListener);
    jsonObject = userInfo;
  }
}
