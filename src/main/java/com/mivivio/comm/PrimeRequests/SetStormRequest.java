/*
 * Builds a PUT for one storm slot, choosing the slot by index in the path and sending probability,
 * intensity, start and end in the body.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStormRequest extends PrimeRequest {
    private static final String TAG = "SET_STORM_REQUEST";

    public SetStormRequest(String primeAddress, int index, int probability, int intensity, int start, int end) {
        // The index becomes a path segment, so index 2 targets /api/schedule/storm/2.
        super(primeAddress, "/api/schedule/storm/" + String.valueOf(index), Method.PUT);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("probability", probability);
            jsonObject.put("intensity", intensity);
            jsonObject.put("start", start);
            jsonObject.put("end", end);
            setRequestJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
