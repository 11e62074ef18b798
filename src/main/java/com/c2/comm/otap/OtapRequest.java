package com.c2.comm.otap;

import com.c2.comm.FsciHelper;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.FsciRequest;
import com.c2.comm.responses.ResponseListener;

import java.io.ByteArrayOutputStream;

/**
 * The frames of an image transfer (op group 0xC2; each is answered with op code | 0x80 and a
 * status byte, 0 when taken, else an OtapUpdate.OtapStatus). Payloads start with the group byte 0:
 * Start: firmware type(1) version length(1) version bytes, image size(4), CRC16 of the image(2).
 * Block: offset(4) then the bytes of the image from that offset.
 * Commit: nothing more; the device checks size and CRC, installs and reports the new version.
 */
public class OtapRequest extends FsciRequest {
    public static final byte OP_OTAP_START = 0x10;
    public static final byte OP_OTAP_BLOCK = 0x11;
    public static final byte OP_OTAP_COMMIT = 0x12;
    /** Bytes of the image in one block frame. */
    public static final int BLOCK_SIZE = 128;

    private final byte[] body;

    OtapRequest(CommDevice device, byte opCode, byte[] body, ResponseListener responseListener) {
        super(device, FsciHelper.OP_GROUP_C2, opCode, responseListener);
        this.body = body;
    }

    @Override
    protected byte[] payload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getGroup());
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
