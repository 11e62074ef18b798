/*
 * Renames a director by POSTing its id and new name to /api/directors.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDirectorNameRequest extends PrimeRequest {

  public SetDirectorNameRequest(final String prefix,
                                final String directorId,
                                final String name) {
    super(prefix, "/api/directors", Method.POST);

    try {
      JSONObject jsonObject = new JSONObject();
      // Keyed director_id, whereas AddDirectorRequest identifies a director by director_sn.
      jsonObject.put("director_id", directorId);
      // The name goes under description, the same key AddDirectorRequest fills.
      jsonObject.put("description", name);
      setRequestJson(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
