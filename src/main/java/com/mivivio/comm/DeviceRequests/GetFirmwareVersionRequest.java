/*
 * Builds a GET to /api/firmware/changelog on the given address, with no body.
 */
package com.mivivio.comm.DeviceRequests;

import com.mivivio.comm.PrimeRequest;

public class GetFirmwareVersionRequest extends PrimeRequest {

	public GetFirmwareVersionRequest(String address) {
		super(address, "/api/firmware/changelog", Method.GET);
	}

}
