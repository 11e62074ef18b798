/*
 * Builds a bodiless GET to /api/power with only the prefix as input.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetPowerRequest extends PrimeRequest {

  public GetPowerRequest(final String prefix) {
    super(prefix, "/api/power", Method.GET);
  }
}
