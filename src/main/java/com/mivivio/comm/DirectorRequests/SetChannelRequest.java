/*
 * Builds a PUT to /api/controller/channel whose body is {"channel": channel}.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetChannelRequest extends PrimeRequest {

	public SetChannelRequest(String host, int channel) {
		super(host, "/api/controller/channel", Method.PUT);
        JSONObject jsonObject = new JSONObject();
		try {
            jsonObject.put("channel", channel);
        } catch (JSONException e) {
			e.printStackTrace();
		}
        // The call sits outside the try, so a body is set even if the put throws; in that case the
        // object has no channel key.
        setRequestJson(jsonObject);
	}

}
