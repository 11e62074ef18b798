/*
 * Builds a GET to /api/devices/statistics on the given host, with no body.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetStatisticsRequest extends PrimeRequest {
	
    public GetStatisticsRequest(String host) {
		super(host, "/api/devices/statistics", Method.GET);
	}

}
