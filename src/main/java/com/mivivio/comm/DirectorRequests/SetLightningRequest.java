/*
 * Sends a PUT to a tank's storm path that carries the on/off state plus probability and intensity
 * as JSON.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLightningRequest extends PrimeRequest {

    private static final String TAG = "SET_LIGHTNING_REQUEST";

    public SetLightningRequest(String host, int tank, boolean state, int probability, int intensity) {
        super(host, "/api/tanks/" + String.valueOf(tank) + "/storm", Method.PUT);

        JSONObject json = new JSONObject();
        // A JSONException is only printed, and the body is still set with whatever keys were added
        // before it.
        try {
            json.put("state", state);
            json.put("probability", probability);
            json.put("intensity", intensity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setRequestJson(json);
    }
}
