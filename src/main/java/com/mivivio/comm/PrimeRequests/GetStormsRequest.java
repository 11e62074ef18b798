/*
 * Builds a GET to /api/schedule/storm, the path DeleteStormRequest extends with an index to remove
 * one entry.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetStormsRequest extends PrimeRequest {

  private static final String TAG = "GET_STORMS_REQUEST";

  public GetStormsRequest(final String prefix) {
    super(prefix, "/api/schedule/storm", Method.GET);
  }
}
