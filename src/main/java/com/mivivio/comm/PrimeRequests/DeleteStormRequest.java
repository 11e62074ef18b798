/*
 * Builds a DELETE for one storm by its index; for example, index 3 gives /api/schedule/storm/3.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

public class DeleteStormRequest extends PrimeRequest {

  private static final String TAG = "DELETE_STORM_REQUEST";

  public DeleteStormRequest(final String prefix,
                            final int index) {
    super(prefix, "/api/schedule/storm/" + String.valueOf(index), Method.DELETE);
  }
}
