/*
 * Builds a PUT to /api/demo whose JSON body names the demo to run, under the key demo.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDemoRequest extends PrimeRequest {

    public SetDemoRequest(String primeAddress, String name) {
        super(primeAddress, "/api/demo", Method.PUT);
        // If put throws, the trace is printed and setRequestJson is never reached, so no body is
        // set.
        try {
            JSONObject tankDemo = new JSONObject();
            tankDemo.put("demo", name);
            setRequestJson(tankDemo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
