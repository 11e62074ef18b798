/*
 * Builds a DELETE for one tank; for example, number 5 gives /api/tanks/5.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class DeleteTankRequest extends PrimeRequest {

	public DeleteTankRequest(String host, int number) {
		super(host, "/api/tanks/" + String.valueOf(number), Method.DELETE);
	}
	

}
