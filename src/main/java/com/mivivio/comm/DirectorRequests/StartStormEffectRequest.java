/*
 * Sends a POST to a tank's storm path with one intensity value; SetLightningRequest builds the PUT
 * on the same path.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class StartStormEffectRequest extends PrimeRequest {

    public StartStormEffectRequest(String host, int tank, int value) {
        super(host, "/api/tanks/" + String.valueOf(tank) + "/storm", Method.POST);

        try {
            JSONObject json = new JSONObject();
            json.put("intensity", value);

            // Reached only when put succeeds; otherwise no body is set.
            setRequestJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
