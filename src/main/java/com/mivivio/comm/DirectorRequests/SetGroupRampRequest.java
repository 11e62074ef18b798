package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONObject;

public class SetGroupRampRequest extends PrimeRequest {
	
	private static final String TAG = "SET_RAMP_REQUEST";

	// pos 0 creates a new ramp, any other value updates that ramp
	public SetGroupRampRequest(String host, int index, int pos, JSONObject jsonObject) {
		// For index 1, pos 0 gives POST /api/groups/1/led/ramp and pos 4 gives PUT
		// /api/groups/1/led/ramp/4.
		super(host, "/api/groups/" + String.valueOf(index) + "/led/ramp" + (pos == 0 ? "" : "/" + String.valueOf(pos)), pos == 0 ? Method.POST : Method.PUT);
		setRequestJson(jsonObject);
	}
	

}
