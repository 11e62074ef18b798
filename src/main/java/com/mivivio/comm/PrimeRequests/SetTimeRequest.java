/*
 * Builds a POST to /api/time that sets the clock and time zone from the caller's date and time.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTimeRequest extends PrimeRequest {
    private static final String TAG = "SET_TIME_REQUEST";

    public SetTimeRequest(String primeAddress, String timezone, int hours, int minutes, int year, int month, int day) {
        super(primeAddress, "/api/time", Method.POST);

        JSONObject object = new JSONObject();
        try {
            object.put("location", timezone);
            // Seconds are always sent as 0, so only whole minutes can be set.
            object.put("seconds", 0);
            object.put("minutes", minutes);
            object.put("hours", hours);
            object.put("day", day);
            object.put("month", month);
            object.put("year", year);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Called outside the try, so a partly filled object is still set if a put throws.
        setRequestJson(object);
    }
}
