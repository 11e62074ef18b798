/*
 * Sends a POST to the given device's otap path without setting a request body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class StartLightUpdateRequest extends PrimeRequest {

    public StartLightUpdateRequest(String host, int id) {
        super(host, "/api/devices/" + String.valueOf(id) + "/otap", Method.POST);
    }
}
