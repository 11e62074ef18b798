/*
 * Builds a PUT to a per-id log path and uses a caller-built JSON object as its body.
 */
package com.mivivio.comm.MyAiRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONObject;

public class UploadLogRequest extends PrimeRequest {

  public UploadLogRequest(final String prefix,
                          final String mobiusId,
                          final JSONObject jsonObject) {
    // The id is upper-cased and spliced into the path as is, followed by a fixed AppKey query
    // parameter.
    super(prefix, "/api/log/mobius/" +
                  mobiusId.toUpperCase() +
                  "?AppKey=" +
                  "YOUR_APP_KEY", Method.PUT);
    setRequestJson(jsonObject);
  }
}
