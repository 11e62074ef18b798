/*
 * Fetches the default tank image template JSON from the cloud with a plain GET and no body.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class DefaultTankImagesRequest extends CloudRequest {


  public DefaultTankImagesRequest(ResponseListener responseListener) {
    super(Method.GET, "/templates/default_tank_images.json",responseListener);
  }
}
