/*
 * Builds a PUT to /api/firmware/startupdate that carries no body unless hold() is called.
 */
package com.mivivio.comm.DeviceRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class StartUpdateRequest extends PrimeRequest {

	public StartUpdateRequest(String host) {
		super(host, "/api/firmware/startupdate", Method.PUT);
	}

	/**
	 * Sets the body to a new object {"hold": true}, replacing any body set before.
	 */
	public void hold() {
		try {
			JSONObject object = new JSONObject();
			object.put("hold", true);
			setRequestJson(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
