/*
 * Sends a body-less GET to the cloud's /api/policyaccept path; only the listener differs per
 * instance.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class AcceptPrivacyPolicyRequest extends CloudRequest {

  public AcceptPrivacyPolicyRequest(ResponseListener responseListener) {
    super(Method.GET, "/api/policyaccept",responseListener);
  }
}
