/*
 * Builds a GET to /api/controller/otap_progress on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetLightUpdateProgressRequest extends PrimeRequest {
	
    public GetLightUpdateProgressRequest(String host) {
		super(host, "/api/controller/otap_progress", Method.GET);
	}

}
