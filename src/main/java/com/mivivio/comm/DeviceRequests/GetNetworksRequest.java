/*
 * Builds a GET to /api/network/networks on the given host, with no body; the DirectorRequests
 * class of the same name sends the same request.
 */
package com.mivivio.comm.DeviceRequests;

import com.mivivio.comm.PrimeRequest;

public class GetNetworksRequest extends PrimeRequest {

	private static final String TAG = "GET_NETWORKS_REQUEST";

	public GetNetworksRequest(String host) {
		super(host, "/api/network/networks", Method.GET);
	}

}
