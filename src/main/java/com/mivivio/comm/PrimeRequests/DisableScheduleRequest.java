/*
 * Builds a PUT to /api/schedule/enable with enable set to false, the mirror of
 * EnableScheduleRequest.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DisableScheduleRequest extends PrimeRequest {

  private static final String TAG = "DISABLE_SCHEDULE_REQUEST";

  public DisableScheduleRequest(final String prefix) {
    super(prefix, "/api/schedule/enable", Method.PUT);

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("enable", false);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Called after the try rather than inside it, so the object is set as the body even when put
    // has failed.
    setRequestJson(jsonObject);
  }
}
