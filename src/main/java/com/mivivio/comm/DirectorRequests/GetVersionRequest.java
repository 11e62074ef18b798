/*
 * Builds a GET to /api/controller/version on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetVersionRequest extends PrimeRequest {

	public GetVersionRequest(String host) {
		super(host, "/api/controller/version", Method.GET);
	}

}
