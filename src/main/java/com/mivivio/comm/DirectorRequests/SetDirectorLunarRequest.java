/*
 * Builds a PUT to a tank's lunar path whose body holds enable, start and end.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDirectorLunarRequest extends PrimeRequest {
	
	private static final String TAG = "SET_LUNAR_REQUEST";

    public SetDirectorLunarRequest(String host, int index, boolean enable, int start, int end) {
		super(host, "/api/tanks/" + String.valueOf(index) + "/lunar", Method.PUT);
        JSONObject jsonObject = new JSONObject();
		try {
            jsonObject.put("enable", enable);
            jsonObject.put("start", start);
            jsonObject.put("end", end);
        } catch (JSONException e) {
			e.printStackTrace();
		}
        // Set after the try, so a body is sent even if a put fails part way.
        setRequestJson(jsonObject);
	}
	

}
