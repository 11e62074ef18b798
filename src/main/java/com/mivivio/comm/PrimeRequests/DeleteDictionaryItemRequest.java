/*
 * Builds a DELETE for one dictionary entry by appending the key, unencoded, as the last segment of
 * /api/dictionary/.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class DeleteDictionaryItemRequest extends PrimeRequest {

  public DeleteDictionaryItemRequest(final String prefix,
                                     final String key) {
    super(prefix, "/api/dictionary/" + key, Method.DELETE);
  }
}
