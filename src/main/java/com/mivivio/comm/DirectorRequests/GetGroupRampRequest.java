/*
 * Builds a GET for a group's ramps; unlike AddGroupRampRequest, the path has no trailing slash.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetGroupRampRequest extends PrimeRequest {

	private static final String TAG = "GET_GROUP_RAMP_REQUEST";

    public GetGroupRampRequest(String host, int index) {
		super(host, "/api/groups/" + String.valueOf(index) + "/led/ramp", Method.GET);
	}

}
