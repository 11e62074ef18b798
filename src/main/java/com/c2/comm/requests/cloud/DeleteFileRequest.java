/*
 * Deletes a named file from the cloud file store with a DELETE on /mobius/fs/ plus the filename.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class DeleteFileRequest extends CloudRequest {

  public DeleteFileRequest(String filename, ResponseListener responseListener) {
    super(Method.DELETE, "/mobius/fs/"+filename, responseListener);
  }
}
