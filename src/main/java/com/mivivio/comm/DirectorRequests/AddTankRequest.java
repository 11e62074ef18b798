/*
 * Builds a POST to /api/tanks whose body is {"tank_name": tankName}.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTankRequest extends PrimeRequest {

	public AddTankRequest(String host, String tankName) {
		super(host, "/api/tanks", Method.POST);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("tank_name", tankName);
			// setRequestJson sits inside the try, so if the put throws, no body is set.
			setRequestJson(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
