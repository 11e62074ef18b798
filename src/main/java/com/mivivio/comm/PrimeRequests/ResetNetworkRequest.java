/*
 * Builds a bodiless GET to /api/network/reset, so the reset is triggered by a GET alone.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class ResetNetworkRequest extends PrimeRequest {

  public ResetNetworkRequest (final String prefix) {
    super(prefix, "/api/network/reset", Method.GET);
  }
}
