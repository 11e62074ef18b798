/*
 * Builds a PUT to /api/dictionary whose body holds an array of key and value pairs. The
 * constructor places the empty array in the body, and each setDictionaryItem call appends one pair
 * to that same array object.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetDictionaryRequest extends PrimeRequest {

    JSONArray jsonArray = new JSONArray();

    public SetDictionaryRequest(String primeAddress) {
        super(primeAddress, "/api/dictionary", Method.PUT);

        try {
            JSONObject dictionary = new JSONObject();
            dictionary.put("dictionary", jsonArray);
            setRequestJson(dictionary);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are not checked for duplicates; each call adds a new entry at the end of the array.
     */
    public void setDictionaryItem(String key, String json) {
        try {
            JSONObject dictionaryItem = new JSONObject();
            dictionaryItem.put("key", key);
            dictionaryItem.put("value", json);
            jsonArray.put(dictionaryItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
