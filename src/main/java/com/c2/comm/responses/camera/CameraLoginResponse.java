/*
 * Reads the login token name from the first array entry's value.Token once the base checks leave
 * no error; token stays empty otherwise.
 */
package com.c2.comm.responses.camera;

import com.c2.comm.responses.Response;

public class CameraLoginResponse extends Response {
    public String token = "";

    // Constructors
    public CameraLoginResponse(Response aResponse) {
        super(aResponse);
        validate();
    }

    // Parse
    @Override
    protected void validate() {
        super.validate();

        // Validate
        if (response_code == ResponseCode.NO_ERROR) {
            try {
                token = jsonArray.getJSONObject(0).getJSONObject("value").getJSONObject("Token").getString("name");
            } catch (Exception e) {
                // A missing key or wrong type turns success into a parse error.
                response_code = ResponseCode.PARSE_ERROR;
            }
        }
    }
}
