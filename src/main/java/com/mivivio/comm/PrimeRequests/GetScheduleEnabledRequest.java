/*
 * Builds a GET to /api/schedule/enable, the path that EnableScheduleRequest and
 * DisableScheduleRequest write with PUT.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetScheduleEnabledRequest extends PrimeRequest {

  private static final String TAG = "GET_SCHEDULE_ENABLED_REQUEST";

  public GetScheduleEnabledRequest(final String prefix) {
    super(prefix, "/api/schedule/enable", Method.GET);
  }
}
