/*
 * Builds a PUT to a group's acclimation path, using the caller's JSON as the body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONObject;

public class SetAcclimationRequest extends PrimeRequest {
	
	private static final String TAG = "SET_ACCLIMATION_REQUEST";

	public SetAcclimationRequest(String host, int index, JSONObject data) {
		super(host, "/api/groups/" + String.valueOf(index) + "/led/acclimation", Method.PUT);
		// The caller's object is passed on unchanged; no keys are added or checked here.
		setRequestJson(data);
	}

}
