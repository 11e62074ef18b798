/*
 * Builds a GET to /api/network/primes; RemovePrimeRequest and ResetNetworkRequest use other paths
 * under /api/network.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetPrimesRequest extends PrimeRequest {

  private static final String TAG = "GET_PRIMES_REQUEST";

  public GetPrimesRequest(final String prefix) {
    super(prefix, "/api/network/primes", Method.GET);
  }
}
