/*
 * Base request for the cloud: host comes from Http.CLOUD_LOCATION for the current Comm context.
 * Subclasses supply method and path and may overwrite host afterwards.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.Comm;
import com.c2.comm.http.Http;
import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class CloudRequest extends Request {


  public CloudRequest(Method method, String path, ResponseListener responseListener) {
    super(responseListener);
    host = Http.CLOUD_LOCATION(Comm.context());
    this.method = method;
    this.path = path;
  }
}
