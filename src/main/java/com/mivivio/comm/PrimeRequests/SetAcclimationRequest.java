/*
 * Builds a PUT to /api/schedule/acclimation with an enable flag and start and end times; addColor
 * then adds per-colour intensities to the same object already passed to setRequestJson.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAcclimationRequest extends PrimeRequest {

  private JSONObject jsonObject;
  private JSONObject intensityObject;

  public SetAcclimationRequest(final String prefix, final boolean enabled,
                               final String startTime, final String endTime) {
    super(prefix, "/api/schedule/acclimation", Method.PUT);

    jsonObject = new JSONObject();

    try {
      jsonObject.put("enable", enabled);
      jsonObject.put("start", startTime);
      jsonObject.put("end", endTime);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    setRequestJson(jsonObject);
  }

  public void addColor(final Prime.Color color, final int intensity) {
    try {
      if (intensityObject == null) {
        intensityObject = new JSONObject();
        // The nested object is attached under intensity only on the first call; later calls fill
        // that same object.
        jsonObject.put("intensity", intensityObject);
      }
      // Keys come from toString in lower case; adding a colour twice keeps only the latest
      // intensity, since put replaces the existing mapping.
      intensityObject.put(color.toString().toLowerCase(), intensity);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
