/*
 * Builds a POST to /api/pulse whose JSON body names one colour.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimePulseRequest extends PrimeRequest {

  private static final String TAG = "PRIME_PULSE_REQUEST";

  public PrimePulseRequest(final String prefix, final Prime.Color color) {
    super(prefix, "/api/pulse", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      // Sends the enum constant's declared name in lower case; a null color throws
      // NullPointerException here, which the JSONException catch does not handle.
      jsonObject.put("color", color.name().toLowerCase());
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
