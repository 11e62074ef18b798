package com.c2.comm.requests.thread;

import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;

import java.io.ByteArrayOutputStream;

/**
 * Sent to a device of the network: lets the joiner with this EUI-64 in when it proves the PSKd.
 * Payload: group(1) eui(8) pskd length(1) pskd. Wrap the answer in FsciConfirmResponse.
 */
public class AddJoinerThreadFsciRequest extends FsciRequestThread {
    public static final byte OP_CODE = 0x21;

    private final byte[] eui;
    private final byte[] pskd;

    public AddJoinerThreadFsciRequest(CommDevice networkDevice, byte[] eui, byte[] pskd, ResponseListener responseListener) {
        super(networkDevice, OP_CODE, responseListener);
        this.eui = eui;
        this.pskd = pskd;
    }

    @Override
    protected byte[] payload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getGroup());
        out.write(eui, 0, eui.length);
        out.write(pskd.length);
        out.write(pskd, 0, pskd.length);
        return out.toByteArray();
    }
}
