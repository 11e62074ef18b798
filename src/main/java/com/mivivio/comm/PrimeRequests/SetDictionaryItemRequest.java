/*
 * Builds a PUT that stores one dictionary value, with the key in the path and the data in the body
 * under value.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDictionaryItemRequest extends PrimeRequest {

    public SetDictionaryItemRequest(String primeAddress, String key, String data) {
        // The key is appended as is, so key foo targets /api/dictionary/foo.
        super(primeAddress, "/api/dictionary/" + key, Method.PUT);

        try {
            JSONObject dictionary = new JSONObject();
            dictionary.put("value", data);
            setRequestJson(dictionary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
