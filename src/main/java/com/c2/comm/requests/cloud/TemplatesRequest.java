/*
 * Fetches the default_schedules_v2.json template from the cloud with a body-less GET.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class TemplatesRequest extends CloudRequest {


  public TemplatesRequest(ResponseListener responseListener) {
    super(Method.GET, "/templates/default_schedules_v2.json",responseListener);
  }
}
