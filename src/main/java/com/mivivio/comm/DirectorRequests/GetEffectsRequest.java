/*
 * Builds a GET for effects; the index goes into the tanks path, e.g. 1 gives /api/tanks/1/effect.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetEffectsRequest extends PrimeRequest {

	private static final String TAG = "GET_EFFECTS_REQUEST";

	public GetEffectsRequest(String host, int index) {
		super(host, "/api/tanks/" + String.valueOf(index) + "/effect", Method.GET);
	}

}
