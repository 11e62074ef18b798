/*
 * Builds a bodiless GET to /api/stealth with no input beyond the prefix.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetStealthRequest extends PrimeRequest {

  public GetStealthRequest(final String prefix) {
    super(prefix, "/api/stealth", Method.GET);
  }
}
