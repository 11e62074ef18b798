/*
 * Builds a bodiless GET to /api/logout, so logging out is issued as a GET.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

public class LogoutRequest extends PrimeRequest {

  public LogoutRequest(final String prefix) {
    super(prefix, "/api/logout", Method.GET);
  }
}
