/*
 * Builds a GET for one tank's info; for example, tank 4 gives /api/tanks/4/info.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetLayoutInfoRequest extends PrimeRequest {

	private static final String TAG = "GET_LAYOUT_REQUEST";

	public GetLayoutInfoRequest(String host, int tank) {
		super(host, "/api/tanks/" + String.valueOf(tank) + "/info", Method.GET);
	}

}
