/*
 * Sends a POST to the shutdown path without setting a request body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class ShutdownRequest extends PrimeRequest {

    public ShutdownRequest(String host) {
        super(host, "/api/shutdown", Method.POST);
    }
}
