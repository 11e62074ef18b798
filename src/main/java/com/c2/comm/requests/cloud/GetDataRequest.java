/*
 * Plain GET for any host and path. Because it extends Request directly, unlike the cloud requests,
 * no cloud location is looked up.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.requests.Request;
import com.c2.comm.responses.ResponseListener;

public class GetDataRequest extends Request {


  public GetDataRequest(String host, String filename, ResponseListener responseListener) {
    super(responseListener);
    this.host = host;
    this.method = Method.GET;
    this.path = filename;
  }
}
