package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;

/**
 * Sent to a joiner that holds the network's PAN id, channel, master key and its PSKd: it joins the
 * network through a device that expects it. Payload: group(1). Wrap the answer in
 * FsciConfirmResponse: NO_ERROR once joined; THR_GET_ATTR_ENTRY_NOT_FOUND when no device of that
 * network expects it.
 */
public class JoinThreadNetworkFsciRequest extends FsciRequestThread {
    public static final byte OP_CODE = 0x22;

    public JoinThreadNetworkFsciRequest(CommDevice device, ResponseListener responseListener) {
        super(device, OP_CODE, responseListener);
    }

    @Override
    protected byte[] payload() {
        return new byte[]{getGroup()};
    }
}
