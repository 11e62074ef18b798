/*
 * Builds a GET to /api/schedule/acclimation, the path SetAcclimationRequest writes with PUT.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetAcclimationRequest extends PrimeRequest {

  public GetAcclimationRequest(final String prefix) {
    super(prefix, "/api/schedule/acclimation", Method.GET);
  }
}
