/*
 * Builds a GET to /api/network/networks on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetNetworksRequest extends PrimeRequest {

	public GetNetworksRequest(String host) {
		super(host, "/api/network/networks", Method.GET);
	}

}
