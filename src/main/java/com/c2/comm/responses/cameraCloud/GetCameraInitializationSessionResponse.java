/*
 * Unpacks a camera initialization session (host, three ports, code, CA hash and time) from the
 * json object, only when the base checks leave no error.
 */
package com.c2.comm.responses.cameraCloud;

import com.c2.comm.responses.Response;

public class GetCameraInitializationSessionResponse extends Response {
    public String host = "";
    public int getCAPort = 0;
    public int getCertPort = 0;
    public int registerPort = 0;
    public String code = "";
    public String caHash = "";
    public int time = 0;

    // Constructors
    public GetCameraInitializationSessionResponse(Response aResponse) {
        super(aResponse);
        validate();
    }

    // Parse
    @Override
    protected void validate() {
        super.validate();

        // Validate
        if (response_code == ResponseCode.NO_ERROR) {
            // Fields are assigned in order, so a failure partway leaves earlier ones filled and
            // later ones at their defaults, e.g. a missing caHash keeps code set but time at 0,
            // with the code marked PARSE_ERROR.
            try {
                host = json.getString("host");
                getCAPort = json.getInt("getCAPort");
                getCertPort = json.getInt("getCertPort");
                registerPort = json.getInt("registerPort");
                code = json.getString("code");
                caHash = json.getString("caHash");
                time = json.getInt("time");
            } catch (Exception e) {
                response_code = ResponseCode.PARSE_ERROR;
            }
        }
    }
}
