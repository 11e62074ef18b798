/*
 * Builds a PUT to /api/schedule/storm that only switches storms on or off through one enable
 * field.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStormEnabledRequest extends PrimeRequest {

    public SetStormEnabledRequest(String primeAddress, boolean enable) {
        super(primeAddress, "/api/schedule/storm", Method.PUT);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enable", enable);
            setRequestJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
