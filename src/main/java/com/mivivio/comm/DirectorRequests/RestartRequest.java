/*
 * Builds a POST to /api/reboot, with no body set here.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class RestartRequest extends PrimeRequest {
	
    public RestartRequest(String host) {
		super(host, "/api/reboot", Method.POST);
	}

}
