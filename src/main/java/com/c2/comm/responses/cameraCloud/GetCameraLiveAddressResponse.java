/*
 * Extracts a live play URL and its expiredIn value from the json object when the base checks leave
 * no error.
 */
package com.c2.comm.responses.cameraCloud;

import com.c2.comm.responses.Response;

public class GetCameraLiveAddressResponse extends Response {
    public String playURL = "";
    public int expiredIn = 0;

    // Constructors
    public GetCameraLiveAddressResponse(Response aResponse) {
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
                playURL = json.getString("playURL");
                // If this key is missing, playURL is already set, yet the response still becomes a
                // parse error.
                expiredIn = json.getInt("expiredIn");
            } catch (Exception e) {
                response_code = ResponseCode.PARSE_ERROR;
            }
        }
    }
}
