package com.c2.comm.requests.camera;

import com.c2.comm.requests.cloud.CloudRequest;
import com.c2.comm.responses.ResponseListener;

// request sent directly to a camera at the given host instead of the cloud server
public class CameraRequest extends CloudRequest {

  /**
   * Talks to the camera at host directly instead of the cloud server.
   */
  public CameraRequest(String host, Method method, String path, ResponseListener responseListener) {
    super(method, path, responseListener);
    // Set after super so it replaces the cloud host CloudRequest assigned.
    this.host = host;
  }
}
