/*
 * Builds a GET for a group's colour intensities, on the path that SetColorsRequest writes with
 * PUT.
 */
package com.mivivio.comm.DirectorRequests;

import com.mivivio.comm.PrimeRequest;

public class GetColorsRequest extends PrimeRequest {

	private static final String TAG = "GET_COLORS_REQUEST";

	public GetColorsRequest(String host, int index) {
		super(host, "/api/groups/" + String.valueOf(index) + "/led/intensity/colors", Method.GET);
	}

}
