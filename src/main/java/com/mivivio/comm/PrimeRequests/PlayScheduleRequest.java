/*
 * Builds a bodiless GET to /api/schedule/play, so this schedule action is issued as a GET.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class PlayScheduleRequest extends PrimeRequest {

  private static final String TAG = "PLAY_SCHEDULE_REQUEST";

  public PlayScheduleRequest(final String prefix) {
    super(prefix, "/api/schedule/play", Method.GET);
  }
}
