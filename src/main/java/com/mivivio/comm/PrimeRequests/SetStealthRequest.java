/*
 * Builds a PUT to /api/stealth with an enable flag, a dim flag, an intensity and a duration.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStealthRequest extends PrimeRequest {

    public SetStealthRequest(String address, boolean enable, boolean dim, int intensity, int duration) {
        super(address, "/api/stealth", Method.PUT);
        JSONObject object = new JSONObject();

        try {
            object.put("enable", enable);
            object.put("dim", dim);
            object.put("intensity", intensity);
            // The duration parameter is sent under the key suspend.
            object.put("suspend", duration);
            setRequestJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
