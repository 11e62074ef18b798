/*
 * Builds a PUT to /api/firmware/install and sets no body on it.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class InstallUpdateRequest extends PrimeRequest {

  public InstallUpdateRequest(final String prefix) {
    super(prefix, "/api/firmware/install", Method.PUT);
  }
}
