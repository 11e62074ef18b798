/*
 * Sends a DELETE to a device's undiscover path with no body set; for example, id 7 targets
 * /api/devices/7/undiscover.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class UndiscoverRequest extends PrimeRequest {

    private static final String TAG = "GET_COLORS_REQUEST";

    public UndiscoverRequest(String host, int id) {
        super(host, "/api/devices/" + String.valueOf(id) + "/undiscover", Method.DELETE);
    }
}
