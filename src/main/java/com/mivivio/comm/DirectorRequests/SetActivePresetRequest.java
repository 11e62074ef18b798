/*
 * Builds a POST to a group's ramp path to pick the active ramp; for example, index 2 and pos 1
 * give /api/groups/2/led/ramp/1.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class SetActivePresetRequest extends PrimeRequest {
	
	private static final String TAG = "SET_PRESET_REQUEST";

	public SetActivePresetRequest(String host, int index, int pos) {
		// Appending pos directly gives the same text as String.valueOf, so the path matches the
		// form used in DeleteGroupPresetRequest.
		super(host, "/api/groups/" + String.valueOf(index) + "/led/ramp/" + pos, Method.POST);
	}

}
