/*
 * Builds a GET to /api/firmware/status, a sibling of the firmware install and retry paths.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetUpdateStatus extends PrimeRequest {

  public GetUpdateStatus(final String prefix) {
    super(prefix, "/api/firmware/status", Method.GET);
  }
}
