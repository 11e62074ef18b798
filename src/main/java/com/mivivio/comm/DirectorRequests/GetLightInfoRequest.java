/*
 * Builds a GET for one device's info; for example, index 1 gives /api/devices/1/info.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetLightInfoRequest extends PrimeRequest {

	private static final String TAG = "GET_OTAP_REQUEST";

	public GetLightInfoRequest(String host, int index) {
		super(host, "/api/devices/" + String.valueOf(index) + "/info", Method.GET);
	}

}
