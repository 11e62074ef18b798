/*
 * Builds a GET for one dictionary entry by appending the key, unencoded, as the last path segment.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class GetDictionaryItemRequest extends PrimeRequest {

  public GetDictionaryItemRequest(final String prefix,
                                  final String key) {
    super(prefix, "/api/dictionary/" + key, Method.GET);
  }
}
