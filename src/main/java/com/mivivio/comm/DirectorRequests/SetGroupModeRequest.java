/*
 * Builds a PUT to a group's mode path whose body is {"mode": mode}.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetGroupModeRequest extends PrimeRequest {
	
	private static final String TAG = "SET_MODE_REQUEST";

	public SetGroupModeRequest(String host, int index, boolean mode) {
		super(host, "/api/groups/" + String.valueOf(index) + "/mode", Method.PUT);
        JSONObject jsonObject = new JSONObject();
		try {
            jsonObject.put("mode", mode);
        } catch (JSONException e) {
			e.printStackTrace();
		}
        // Placed after the try, so a body is set even if the put throws.
        setRequestJson(jsonObject);
	}
	

}
