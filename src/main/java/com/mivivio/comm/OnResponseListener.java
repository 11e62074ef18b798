package com.mivivio.comm;

import org.json.JSONObject;

/**
 * Answer to a PrimeRequest, on the main thread. response is null when no JSON came back.
 */
public interface OnResponseListener {
	void onResponse(JSONObject response, PrimeRequest.ResponseCode code);
}
