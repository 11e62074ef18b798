/*
 * Builds a bodiless GET to /api/identity, with no input beyond the prefix.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetIdentityRequest extends PrimeRequest {

  public GetIdentityRequest(final String prefix) {
    super(prefix, "/api/identity", Method.GET);
  }
}
