/*
 * Reads the device serial from the first array entry's value.DevInfo once the base checks leave no
 * error, exposing it as uid; uid stays empty otherwise.
 */
package com.c2.comm.responses.camera;

import com.c2.comm.responses.Response;

public class GetCameraInfoResponse extends Response {
    public String uid = "";

    // Constructors
    public GetCameraInfoResponse(Response aResponse) {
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
                uid = jsonArray.getJSONObject(0).getJSONObject("value").getJSONObject("DevInfo").getString("serial");
            } catch (Exception e) {
                // A missing level downgrades the response to a parse error.
                response_code = ResponseCode.PARSE_ERROR;
            }
        }
    }
}
