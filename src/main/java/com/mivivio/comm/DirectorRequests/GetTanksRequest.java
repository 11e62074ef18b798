/*
 * Builds a GET to /api/tanks on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetTanksRequest extends PrimeRequest {

	private static final String TAG = "GET_TANKS_REQUEST";

	public GetTanksRequest(String host) {
		super(host, "/api/tanks", Method.GET);
	}

}
