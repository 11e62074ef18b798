/*
 * Logs out of the cloud with a body-less GET on /api/logout.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class LogoutRequest extends CloudRequest {

  public LogoutRequest(ResponseListener responseListener) {
    super(Method.GET, "/api/logout",responseListener);
  }
}
