/*
 * Sends a PUT to a tank's name path with a JSON body holding the new name string; for example,
 * tank 2 uses /api/tanks/2/name.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTankNameRequest extends PrimeRequest {

    public SetTankNameRequest(String host, int tankID, String name) {
        super(host, "/api/tanks/" + String.valueOf(tankID) + "/name", Method.PUT);

        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setRequestJson(json);
    }
}
