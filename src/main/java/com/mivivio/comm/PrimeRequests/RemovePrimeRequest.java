/*
 * Builds a PUT to /api/network/removeprime that names the entry by its ssid.
 */
package com.mivivio.comm.PrimeRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RemovePrimeRequest extends PrimeRequest {

  public RemovePrimeRequest(final String prefix, final String ssid) {
    super(prefix, "/api/network/removeprime", Method.PUT);

    try {
      JSONObject jsonObject = new JSONObject();
      // A null ssid makes put drop the key, so the body goes out as an empty object.
      jsonObject.put("ssid", ssid);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
