/*
 * Builds a PUT to /api/directors with a JSON body holding the director serial, a description and a
 * default flag.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDirectorRequest extends PrimeRequest {

  public AddDirectorRequest(final String prefix,
                            final String directorSn,
                            final String description,
                            final boolean isDefault) {
    super(prefix, "/api/directors", Method.PUT);

    try {
      JSONObject jsonObject = new JSONObject();
      // Keyed director_sn, unlike the director_id key that SetDirectorNameRequest sends to the
      // same path.
      jsonObject.put("director_sn", directorSn);
      jsonObject.put("description", description);
      jsonObject.put("default", isDefault);
      // Reached only when every put succeeds; a JSONException leaves the body unset.
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
