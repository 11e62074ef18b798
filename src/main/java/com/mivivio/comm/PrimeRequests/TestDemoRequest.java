/*
 * Builds a PUT to /api/demo with a fixed one-field body whose key is demon, sharing the endpoint
 * of SetDemoRequest.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TestDemoRequest extends PrimeRequest {

    public TestDemoRequest(String primeAddress) {
        super(primeAddress, "/api/demo", Method.PUT);
        try {
            JSONObject demoTestJson = new JSONObject();
            demoTestJson.put("demon", "foo");
            setRequestJson(demoTestJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
