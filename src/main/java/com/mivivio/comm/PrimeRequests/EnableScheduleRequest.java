/*
 * Builds a PUT to /api/schedule/enable with enable set to true; GetScheduleEnabledRequest reads
 * the same path.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EnableScheduleRequest extends PrimeRequest {

  private static final String TAG = "ENABLE_SCHEDULE_REQUEST";

  public EnableScheduleRequest(final String prefix) {
    super(prefix, "/api/schedule/enable", Method.PUT);

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("enable", true);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Called after the try, so even a failed put still leaves an object, possibly empty, as the
    // body.
    setRequestJson(jsonObject);
  }
}
