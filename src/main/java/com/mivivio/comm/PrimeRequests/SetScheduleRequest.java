/*
 * Builds a POST to /api/schedule that sends the caller's JSON object as the body without changing
 * it.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONObject;

public class SetScheduleRequest extends PrimeRequest {
    private static final String TAG = "GET_SCHEDULE_REQUEST";

    public SetScheduleRequest(String primeAddress, JSONObject object) {
        super(primeAddress,  "/api/schedule", Method.POST);
        setRequestJson(object);
    }
}
