/*
 * Builds a bodiless GET to /api/factoryreset, so the action is triggered by a GET alone.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class FactoryResetRequest extends PrimeRequest {

  public FactoryResetRequest(final String prefix) {
    super(prefix, "/api/factoryreset", Method.GET);
  }
}
