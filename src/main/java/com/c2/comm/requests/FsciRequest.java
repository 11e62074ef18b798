package com.c2.comm.requests;

import com.c2.comm.FsciHelper;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request framed for a device (see FsciHelper for the frame and payloads). Comm sends
 * getFrame() to the target, or to every device of the group when a group is set, and hands the
 * answer whose op code and message id match (isAnswer) to handleResponse.
 */
public abstract class FsciRequest extends Request {
    private static final AtomicInteger NEXT_MESSAGE_ID = new AtomicInteger(1);

    protected final CommDevice device;
    private final byte opGroup;
    private final byte opCode;
    private final short messageId;
    private byte group = 0;
    private long timeout = 5000;
    private boolean waitForResponse = true;

    protected FsciRequest(CommDevice device, byte opGroup, byte opCode, ResponseListener responseListener) {
        super(responseListener);
        this.device = device;
        this.opGroup = opGroup;
        this.opCode = opCode;
        this.messageId = (short) NEXT_MESSAGE_ID.getAndIncrement();
    }

    /** The payload of this request. */
    protected abstract byte[] payload();

    /** The whole frame to send. */
    public byte[] getFrame() {
        return FsciHelper.frame(opGroup, opCode, messageId, payload());
    }

    @Override
    public CommDevice getTarget() {
        return device;
    }

    public byte getOpGroup() {
        return opGroup;
    }

    public byte getOpCode() {
        return opCode;
    }

    public short getMessageId() {
        return messageId;
    }

    /** True when the response is the answer to this request. */
    public boolean isAnswer(Response response) {
        return response != null && response.getOpGroup() == opGroup
                && response.getOpCode() == (byte) (opCode | FsciHelper.OP_RESPONSE)
                && response.getMessageId() == messageId;
    }

    /** Sends the request to every device of the tank group (0: only the target). */
    public void setGroup(byte group) {
        this.group = group;
    }

    public byte getGroup() {
        return group;
    }

    /** Milliseconds to wait for the answer before REQUEST_TIMED_OUT. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    /** False: the listener is called as soon as the frame is sent, without waiting. */
    public void setWaitForResponse(boolean waitForResponse) {
        this.waitForResponse = waitForResponse;
    }

    public boolean waitForResponse() {
        return waitForResponse;
    }
}
