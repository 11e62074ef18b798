/*
 * Posts cloud setup values to a camera's /rop/setup path as flat fields of the inherited
 * jsonObject. It takes two host arguments: cameraHost is where the request is sent, while host is
 * only a value in the body, sent alongside the three port numbers.
 */
package com.c2.comm.requests.camera;

import com.c2.comm.responses.ResponseListener;

import org.json.JSONException;

public class SetCameraCloudRequest extends CameraRequest {

  public SetCameraCloudRequest (String cameraHost,
                                int time,
                                String caHash,
                                String code,
                                String host,
                                int getCAPort,
                                int getCertPort,
                                int registerPort,
                                ResponseListener responseListener) {
    super(cameraHost, Method.POST, "/rop/setup", responseListener);

    try {
      jsonObject.put("time",time);
      jsonObject.put("caHash",caHash);
      jsonObject.put("code",code);
      jsonObject.put("host",host);
      jsonObject.put("getCAPort",getCAPort);
      jsonObject.put("getCertPort",getCertPort);
      jsonObject.put("registerPort",registerPort);
    } catch (JSONException e) {
      // ignored
    }
  }
}
