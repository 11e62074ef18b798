/*
 * Builds a GET to /api/controller/channel; SetChannelRequest writes the same path with PUT.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetChannelRequest extends PrimeRequest {

	public GetChannelRequest(String host) {
		super(host, "/api/controller/channel", Method.GET);
	}

}
