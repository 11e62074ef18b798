/*
 * Base for camera cloud calls. After CloudRequest sets the cloud location, this constructor
 * overwrites host with a fixed host and port.
 */
package com.c2.comm.requests.cameraCloud;

import com.c2.comm.requests.cloud.CloudRequest;
import com.c2.comm.responses.ResponseListener;

public class CameraCloudRequest extends CloudRequest {
  public CameraCloudRequest(Method method, String path, ResponseListener responseListener) {
    super(method, path, responseListener);

    host = "192.168.4.216:61009";
  }
}
