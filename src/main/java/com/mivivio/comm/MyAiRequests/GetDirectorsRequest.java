/*
 * Builds a GET to /api/directors, the path the director add and rename requests also use.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

public class GetDirectorsRequest extends PrimeRequest {

  public GetDirectorsRequest(final String prefix) {
    super(prefix, "/api/directors", Method.GET);
  }
}
