/*
 * Builds a GET for one device's model; for example, index 1 gives /api/devices/1/model.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetLightModelRequest extends PrimeRequest {

	public GetLightModelRequest(String host, int index) {
		super(host, "/api/devices/" + String.valueOf(index) + "/model", Method.GET);
	}

}
