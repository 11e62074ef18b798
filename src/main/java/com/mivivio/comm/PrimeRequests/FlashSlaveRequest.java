/*
 * Builds a PUT to /api/identify whose JSON body names one unit by its mac.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FlashSlaveRequest extends PrimeRequest {

  public FlashSlaveRequest(final String prefix,
                           final String mac) {
    super(prefix, "/api/identify", Method.PUT);

    try {
      JSONObject jsonObject = new JSONObject();
      // The mac goes under the key id, the same key RetryUpdateRequest uses for its mac.
      jsonObject.put("id", mac);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
