/*
 * Builds a GET to /api/network/rescan on the given host, with no body.
 */
package com.mivivio.comm.DeviceRequests;

import com.mivivio.comm.PrimeRequest;

public class GetReScanRequest extends PrimeRequest {

	private static final String TAG = "RESCAN_REQUEST";

	public GetReScanRequest(String host) {
		super(host, "/api/network/rescan", Method.GET);
	}

}
