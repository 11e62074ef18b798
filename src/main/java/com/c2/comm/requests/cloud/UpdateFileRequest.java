/*
 * Uploads raw bytes to a cloud file by POSTing to /mobius/fs/ plus the filename, with the bytes
 * held in the inherited dataObject.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class UpdateFileRequest extends CloudRequest {

  public UpdateFileRequest(String filename, byte[] data, ResponseListener responseListener) {
    super(Method.POST, "/mobius/fs/"+filename, responseListener);
    dataObject = data;
  }
}
