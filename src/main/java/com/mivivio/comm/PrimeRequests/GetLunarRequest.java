/*
 * Builds a bodiless GET to /api/schedule/lunar, one of the read paths under /api/schedule.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetLunarRequest extends PrimeRequest {

  private static final String TAG = "GET_LUNAR_REQUEST";

  public GetLunarRequest(final String prefix) {
    super(prefix, "/api/schedule/lunar", Method.GET);
  }
}
