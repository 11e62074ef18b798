/*
 * Sends a PUT to the controller's time path with the given date, time and time zone string as
 * JSON.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTimeRequest extends PrimeRequest {

    public SetTimeRequest(String host, int hour, int minute, int day, int month, int year, String tz) {
        super(host, "/api/controller/time", Method.PUT);

        JSONObject json = new JSONObject();
        try {
            json.put("minutes", minute);
            json.put("hours", hour);
            json.put("day", day);
            json.put("month", month);
            json.put("year", year);
            json.put("tz", tz);
            // "ntp" is always true and "seconds" is always 0, whatever the caller holds, so the
            // time is sent only to the minute.
            json.put("ntp", true);
            json.put("seconds", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setRequestJson(json);
    }
}
