/*
 * Builds a GET for a group's mode, on the path that SetGroupModeRequest writes with PUT.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetGroupModeRequest extends PrimeRequest {

	private static final String TAG = "GET_GROUP_MODE_REQUEST";

	public GetGroupModeRequest(String host, int index) {
		super(host, "/api/groups/" + String.valueOf(index) + "/mode", Method.GET);
	}

}
