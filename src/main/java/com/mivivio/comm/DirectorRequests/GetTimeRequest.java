/*
 * Builds a GET to /api/controller/time on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetTimeRequest extends PrimeRequest {

	private static final String TAG = "GET_TIME_REQUEST";

	public GetTimeRequest(String host) {
		super(host, "/api/controller/time", Method.GET);
	}

}
