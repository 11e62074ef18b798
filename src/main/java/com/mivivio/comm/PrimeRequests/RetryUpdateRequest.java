/*
 * Builds a PUT to /api/firmware/retry that names one unit by its mac.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryUpdateRequest extends PrimeRequest {

  public RetryUpdateRequest(final String prefix,
                            final String mac) {
    super(prefix, "/api/firmware/retry", Method.PUT);

    try {
      JSONObject jsonObject = new JSONObject();
      // The mac goes under id, the same key FlashSlaveRequest sends, so both requests address
      // units the same way.
      jsonObject.put("id", mac);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
