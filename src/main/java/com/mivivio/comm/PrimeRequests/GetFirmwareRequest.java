/*
 * Builds a bodiless GET to /api/firmware/version, beside the firmware status, install and retry
 * paths.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetFirmwareRequest extends PrimeRequest {

  public GetFirmwareRequest(final String prefix) {
    super(prefix, "/api/firmware/version", Method.GET);
  }
}
