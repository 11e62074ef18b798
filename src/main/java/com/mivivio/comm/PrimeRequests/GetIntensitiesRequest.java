/*
 * Builds a GET to /api/colors, the parent of the /api/colors/cycle path that CycleColorsRequest
 * posts to.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetIntensitiesRequest extends PrimeRequest {

  private static final String TAG = "GET_INTENSITIES_REQUEST";

  public GetIntensitiesRequest(final String prefix) {
    super(prefix, "/api/colors", Method.GET);
  }
}
