/*
 * GETs /api/userdata from the cloud; SetUserInfoRequest POSTs to this same path.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class GetUserInfoRequest extends CloudRequest {

  public GetUserInfoRequest(ResponseListener responseListener) {
    super(Method.GET, "/api/userdata",responseListener);
  }
}
