/*
 * Builds a POST to /api/colors/cycle with three flags and three integers as a JSON body.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CycleColorsRequest extends PrimeRequest {

  public CycleColorsRequest(final String prefix,
                            final boolean start,
                            final boolean channel,
                            final boolean wave,
                            final int intensity,
                            final int speed,
                            final int hex) {
    super(prefix, "/api/colors/cycle", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("start", start);
      jsonObject.put("channel", channel);
      jsonObject.put("wave", wave);
      jsonObject.put("intensity", intensity);
      // The hex argument is sent under step and speed under period, so the JSON keys do not follow
      // the parameter names; callers must pass values in the signature order intensity, speed,
      // hex.
      jsonObject.put("step", hex);
      jsonObject.put("period", speed);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
