/*
 * Sends a PUT to a device's model path with a body holding only the model number; for example, id
 * 3 targets /api/devices/3/model.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLightModelRequest extends PrimeRequest {

    public SetLightModelRequest(String host, int id, int model) {
        super(host, "/api/devices/" + String.valueOf(id) + "/model", Method.PUT);

        JSONObject json = new JSONObject();
        try {
            json.put("model", model);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setRequestJson(json);
    }
}
