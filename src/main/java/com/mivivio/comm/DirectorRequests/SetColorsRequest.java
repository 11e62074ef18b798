/*
 * Builds a PUT of a group's colour intensities. The constructor puts an empty array under "colors"
 * and sets the wrapping object as the body. Each setColor call then appends one entry to that same
 * array instance.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetColorsRequest extends PrimeRequest {
	
	private static final String TAG = "SET_COLORS_REQUEST";

    private JSONArray jsonArray;

	public SetColorsRequest(String host, int index) {
		super(host, "/api/groups/" + String.valueOf(index) + "/led/intensity/colors", Method.PUT);
		// The field keeps the array so setColor can append to it after construction.
		jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
		try {
            jsonObject.put("colors", jsonArray);
        } catch (JSONException e) {
			e.printStackTrace();
		}
        setRequestJson(jsonObject);
	}

	/**
	 * Appends {"color": lowercased toString() of the constant, "intensity": value}; calling it
	 * twice with the same colour adds two entries.
	 */
	public void setColor(Prime.Color color, int value) {
		try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("color", color.toString().toLowerCase());
            jsonObject.put("intensity", value);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
