/*
 * Builds a bodiless GET to /api/time, a top-level path outside /api/schedule.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetTimeRequest extends PrimeRequest {

  private static final String TAG = "GET_SCHEDULE_REQUEST";

  public GetTimeRequest(final String prefix) {
    super(prefix, "/api/time", Method.GET);
  }
}
