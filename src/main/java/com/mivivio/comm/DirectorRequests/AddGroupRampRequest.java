/*
 * Builds a POST that adds a ramp to a group, using the caller's JSON with an added "name" key as
 * the body. For example, index 2 posts to /api/groups/2/led/ramp/, which ends in a trailing slash.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupRampRequest extends PrimeRequest {

	private static final String TAG = "SET_RAMP_REQUEST";

    public AddGroupRampRequest(String host, int index, JSONObject jsonObject, String name) {
		super(host, "/api/groups/" + String.valueOf(index) + "/led/ramp/", Method.POST);
		try {
			// Writes into the caller's object, so the caller's JSON holds the name after
			// construction.
			jsonObject.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRequestJson(jsonObject);
	}
	

}
