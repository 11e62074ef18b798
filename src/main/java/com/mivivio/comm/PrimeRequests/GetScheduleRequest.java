/*
 * Builds a bodiless GET to /api/schedule, the root of the acclimation, lunar, minute, storm and
 * play paths.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetScheduleRequest extends PrimeRequest {

  private static final String TAG = "GET_SCHEDULE_REQUEST";

  public GetScheduleRequest(final String prefix) {
    super(prefix, "/api/schedule", Method.GET);
  }
}
