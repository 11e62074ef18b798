/*
 * Builds a PUT with no body to a device's pulse path; for example, light 3 gives
 * /api/devices/3/led/pulse.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class PulseLightRequest extends PrimeRequest {

	public PulseLightRequest(String host, int light) {
		super(host, "/api/devices/" + String.valueOf(light) + "/led/pulse", Method.PUT);
	}

}
