/*
 * Builds a POST to /api/password that sends the current password, the new one and its confirmation
 * as three JSON fields.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordRequest extends PrimeRequest {

    public SetPasswordRequest(String primeAddress, String oldPassword, String newPassword, String verify) {
        super(primeAddress, "/api/password", Method.POST);

        try {
            JSONObject object = new JSONObject();
            // The old password goes out under current_password and the confirmation under verify;
            // the two new values are not compared here.
            object.put("current_password", oldPassword);
            object.put("password", newPassword);
            object.put("verify", verify);
            setRequestJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
