/*
 * Reads a cloud file: by name under /mobius/fs/, or with an id under /mobius/user/id/fs/. For
 * example, 7 and a.json give /mobius/user/7/fs/a.json.
 */
package com.c2.comm.requests.cloud;

import com.c2.comm.responses.ResponseListener;

public class GetFileRequest extends CloudRequest {

  public GetFileRequest(String filename, ResponseListener responseListener) {
    super(Method.GET, "/mobius/fs/"+filename, responseListener);
  }
  public GetFileRequest(int id, String filename, ResponseListener responseListener) {
    super(Method.GET, "/mobius/user/"+id+"/fs/"+filename, responseListener);
  }
}
