package com.c2.comm.requests.thread;

import com.c2.comm.FsciHelper;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.FsciRequest;
import com.c2.comm.responses.ResponseListener;

/**
 * The Thread commissioning requests: op group 0xC2 like the attribute requests, op codes from
 * 0x20, answered with op code | 0x80 and a status byte. They take longer than attribute requests,
 * so they wait 20 s for the answer.
 */
abstract class FsciRequestThread extends FsciRequest {
    static final long TIMEOUT = 20000;

    FsciRequestThread(CommDevice device, byte opCode, ResponseListener responseListener) {
        super(device, FsciHelper.OP_GROUP_C2, opCode, responseListener);
        setTimeout(TIMEOUT);
    }
}
