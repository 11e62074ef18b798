/*
 * Builds a POST to /api/controller/discover, with no body set here.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class DiscoverRequest extends PrimeRequest {

    public DiscoverRequest(String host) {
		super(host, "/api/controller/discover", Method.POST);
	}

}
