/*
 * Builds a GET for a group's acclimation data; SetAcclimationRequest uses the same path with PUT.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetAcclimationRequest extends PrimeRequest {

	private static final String TAG = "GET_ACCLIMATION_REQUEST";

	public GetAcclimationRequest(String host, int groupIndex) {
		super(host, "/api/groups/" + String.valueOf(groupIndex) + "/led/acclimation", Method.GET);
	}

}
