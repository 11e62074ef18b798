/*
 * Builds a PUT to a tank's cloud path with a three-key JSON body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetCloudRequest extends PrimeRequest {
	
	private static final String TAG = "SET_CLOUD_REQUEST";

	public SetCloudRequest(String host, int index, boolean enable, int probability, int random) {
		super(host, "/api/tanks/" + String.valueOf(index) + "/cloud", Method.PUT);
        JSONObject jsonObject = new JSONObject();
		try {
            // The enable flag is sent under "state".
            jsonObject.put("state", enable);
            jsonObject.put("probability", probability);
            // The parameter named random is sent under the key "intensity".
            jsonObject.put("intensity", random);
        } catch (JSONException e) {
			e.printStackTrace();
		}
        // Placed after the try, so a body is set even when one of the puts fails.
        setRequestJson(jsonObject);
    }

}
