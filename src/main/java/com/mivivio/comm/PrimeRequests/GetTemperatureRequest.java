/*
 * Builds a bodiless GET to /api/temperature with only the prefix as input.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetTemperatureRequest extends PrimeRequest {

  public GetTemperatureRequest(final String prefix) {
    super(prefix, "/api/temperature", Method.GET);
  }
}
