/*
 * Builds a DELETE for one ramp of a group; for example, index 3 and pos 1 give
 * /api/groups/3/led/ramp/1.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class DeleteGroupPresetRequest extends PrimeRequest {

	private static final String TAG = "DELETE_PRESET_REQUEST";

    public DeleteGroupPresetRequest(String host, int index, int pos) {
		super(host, "/api/groups/" + String.valueOf(index) + "/led/ramp/" + String.valueOf(pos), Method.DELETE);
	}
	

}
