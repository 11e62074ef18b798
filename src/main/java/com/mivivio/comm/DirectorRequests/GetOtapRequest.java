/*
 * Builds a GET to /api/controller/otap on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetOtapRequest extends PrimeRequest {

    private static final String TAG = "GET_OTAP_REQUEST";

    public GetOtapRequest(String host) {
		super(host, "/api/controller/otap", Method.GET);
	}

}
