/*
 * Builds a POST to /api/colors whose body maps colors to intensities. The body object is
 * registered in the constructor and filled afterwards by setColor.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetIntensitiesRequest extends PrimeRequest {
    private static final String TAG = "SET_INTENSITIES_REQUEST";
    private JSONObject jsonObject = new JSONObject();

    public SetIntensitiesRequest(String primeAddress) {
        super(primeAddress, "/api/colors", Method.POST);
        setRequestJson(jsonObject);
    }

    /**
     * The key is the color's lowercased toString, and setting the same color twice replaces the
     * earlier intensity.
     */
    public void setColor(Prime.Color color, int intensity) {
        try {
            jsonObject.put(color.toString().toLowerCase(), intensity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
