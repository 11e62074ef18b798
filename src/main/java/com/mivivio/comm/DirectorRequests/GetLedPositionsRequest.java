/*
 * Builds a GET for one device's LED data; for example, index 2 gives /api/devices/2/led.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetLedPositionsRequest extends PrimeRequest {

	public GetLedPositionsRequest(String host, int index) {
		super(host, "/api/devices/" + String.valueOf(index) + "/led", Method.GET);
	}

}
