/*
 * Builds a GET to /api/groups on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetGroupsRequest extends PrimeRequest {

	private static final String TAG = "GET_GROUPS_REQUEST";

	public GetGroupsRequest(String host) {
		super(host, "/api/groups", Method.GET);
	}

}
