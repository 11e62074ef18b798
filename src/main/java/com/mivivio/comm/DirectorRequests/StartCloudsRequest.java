/*
 * Sends a POST to a tank's cloud path with a single intensity value in its JSON body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class StartCloudsRequest extends PrimeRequest {

    public StartCloudsRequest(String host, int tank, int value) {
        super(host, "/api/tanks/" + String.valueOf(tank) + "/cloud", Method.POST);

        try {
            JSONObject json = new JSONObject();
            json.put("intensity", value);

            // This call sits inside the try, so if put throws, no body is set at all.
            setRequestJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
