/*
 * Builds a PUT to /api/network/connectprime whose body lists SSIDs under the key ssid. The array
 * is placed in the body at construction, and addPrime appends to that same array.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPrimesRequest extends PrimeRequest {
    private static final String TAG = "SET_PRIMES_REQUEST";
    private JSONObject jsonObject = new JSONObject();
    private JSONArray jsonArray = new JSONArray();

    public SetPrimesRequest(String primeAddress) {
        super(primeAddress, "/api/network/connectprime", Method.PUT);

        try {
            jsonObject.put("ssid", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Outside the try, so the body object is set even if putting the array failed.
        setRequestJson(jsonObject);
    }

    public void addPrime(String ssid) {
        jsonArray.put(ssid);
    }
}
