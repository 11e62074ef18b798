/*
 * Builds a PUT to a tank's info path whose JSON body holds a "groups" array. The constructor
 * installs the empty array, and each addGroup call appends one group object to it.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetLayoutInfoRequest extends PrimeRequest {

    private static final String TAG = "SET_LAYOUT_REQUEST";
    private JSONObject jsonObject = new JSONObject();
    private JSONArray jsonArray = new JSONArray();

    public SetLayoutInfoRequest(String host, int tank) {
        super(host, "/api/tanks/" + String.valueOf(tank) + "/info", Method.PUT);

        try {
            // The array is stored in the object by reference, so groups that addGroup appends
            // later show up under "groups" in this same object.
            jsonObject.put("groups", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setRequestJson(jsonObject);
    }
    public void addGroup(int group_id, int group_number, int x, int y, int cols, int rows, int[] position) {
        JSONObject json = new JSONObject();
        try {
            json.put("group_id", group_id);
            json.put("group_number", group_number);
            json.put("x", x);
            json.put("y", y);
            json.put("cols", cols);
            json.put("rows", rows);
            JSONArray positions = new JSONArray();
            // Each int of position becomes one array element, in the same order; an empty array
            // gives an empty "position" list.
            for(int pos : position) {
                positions.put(pos);
            }
            json.put("position", positions);
            jsonArray.put(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
