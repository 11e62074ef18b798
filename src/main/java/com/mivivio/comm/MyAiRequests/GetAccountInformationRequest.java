/*
 * Builds a bodiless GET to /api/userdata, the path SetAccountInformationRequest POSTs to.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

public class GetAccountInformationRequest extends PrimeRequest {

  public GetAccountInformationRequest(final String prefix) {
    super(prefix, "/api/userdata", Method.GET);
  }
}
