/*
 * Builds a bodiless GET to /api/schedule/minute, another read path under /api/schedule.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetMinuteRequest extends PrimeRequest {

  private static final String TAG = "GET_MINUTE_REQUEST";

  public GetMinuteRequest(final String prefix) {
    super(prefix, "/api/schedule/minute", Method.GET);
  }
}
