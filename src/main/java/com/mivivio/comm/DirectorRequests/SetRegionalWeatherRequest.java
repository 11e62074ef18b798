/*
 * Builds a PUT to a tank's weather path. The constructor fills the fixed settings and an empty
 * "colors" array, and each setColor call appends one color entry to that array.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetRegionalWeatherRequest extends PrimeRequest {

    private static final String TAG = "SET_WEATHER_REQUEST";
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    public SetRegionalWeatherRequest(String host, int tank, int state, int sunrise, int woeid, int stormProbability) {
        super(host, "/api/tanks/" + String.valueOf(tank) + "/weather", Method.PUT);

        try {
            jsonObject.put("state", state);
            // The sunrise argument is sent under "shift", and stormProbability is sent under
            // "ramp".
            jsonObject.put("shift", sunrise);
            jsonObject.put("woeid", woeid);
            jsonObject.put("ramp", stormProbability);
            jsonObject.put("colors", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setRequestJson(jsonObject);
    }

    /**
     * Appends rather than replaces, so calling this twice for the same color yields two entries;
     * the color is sent as its lower-cased toString.
     */
    public void setColor(Prime.Color color, int lo, int hi) {
        JSONObject jsonColor = new JSONObject();
        try {
            jsonColor.put("color", color.toString().toLowerCase());
            jsonColor.put("hi", hi);
            jsonColor.put("lo", lo);
            jsonArray.put(jsonColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
