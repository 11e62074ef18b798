/*
 * Builds a PUT to /api/privacy whose body always sets accept to true; no refusal can be sent.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPrivacyRequest extends PrimeRequest {

    public SetPrivacyRequest(String address) {
        super(address, "/api/privacy", Method.PUT);
        JSONObject object = new JSONObject();

        try {
            object.put("accept", true);
            setRequestJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
