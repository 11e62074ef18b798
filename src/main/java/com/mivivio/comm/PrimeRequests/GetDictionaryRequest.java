/*
 * Builds a GET for the whole of /api/dictionary, with no key, unlike the per-item requests.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetDictionaryRequest extends PrimeRequest {

  public GetDictionaryRequest(final String prefix) {
    super(prefix, "/api/dictionary", Method.GET);
  }
}
