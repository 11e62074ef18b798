package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;

/**
 * Has the device form a new Thread network of its own (PAN id, channel, master key and mesh-local
 * prefix of its choosing) and become its leader. Payload: group(1). Wrap the answer in
 * FsciConfirmResponse: NO_ERROR once the network is up; THR_GET_ATTR_ALREADY_CREATED or
 * THR_GET_ATTR_ALREADY_CONNECTED when the device is in a network already.
 */
public class CreateThreadNetworkFsciRequest extends FsciRequestThread {
    public static final byte OP_CODE = 0x20;

    public CreateThreadNetworkFsciRequest(CommDevice device, ResponseListener responseListener) {
        super(device, OP_CODE, responseListener);
    }

    @Override
    protected byte[] payload() {
        return new byte[]{getGroup()};
    }
}
