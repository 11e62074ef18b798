/*
 * Builds a PUT to /api/schedule/lunar carrying an enable flag and start and end values for the
 * lunar schedule.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetLunarRequest extends PrimeRequest {
    private static final String TAG = "SET_LUNAR_REQUEST";

    public SetLunarRequest(String primeAddress, boolean enable, int start, int end) {
        super(primeAddress, "/api/schedule/lunar", Method.PUT);
        JSONObject object = new JSONObject();
        // setRequestJson sits inside the try, so a failing put leaves the request without a body.
        try {
            object.put("enable", enable);
            object.put("start", start);
            object.put("end", end);
            setRequestJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
