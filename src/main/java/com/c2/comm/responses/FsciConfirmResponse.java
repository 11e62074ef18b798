package com.c2.comm.responses;

import com.c2.comm.FsciHelper;

/**
 * The device's answer to a set request: its status byte becomes the response code.
 */
public class FsciConfirmResponse extends Response {

    public FsciConfirmResponse(Response response) {
        super(response);
        if (isAnswer(this)) {
            setResponseCode(mData.length < 1 ? ResponseCode.PARSE_ERROR : statusCode(mData[0]));
        }
    }

    /**
     * True for a response built from an answer frame; those are read whatever code they carry.
     * Other responses (a timeout or lost connection reported by the transport) keep their code.
     */
    static boolean isAnswer(Response response) {
        return response.getOpGroup() == FsciHelper.OP_GROUP_C2
                && (response.getOpCode() & FsciHelper.OP_RESPONSE) != 0
                && response.getData() != null;
    }

    /**
     * A device status as a response code: 0 is NO_ERROR, 1 to 20 are the THR_GET_ATTR_* codes in
     * the order the enum lists them (1 THR_GET_ATTR_FAILED ... 20 THR_GET_ATTR_INVALID_SIZE), and
     * anything else is THR_GET_ATTR_FAILED.
     */
    public static ResponseCode statusCode(byte status) {
        int s = status & 0xFF;
        if (s == 0) {
            return ResponseCode.NO_ERROR;
        }
        int first = ResponseCode.THR_GET_ATTR_FAILED.ordinal();
        int last = ResponseCode.THR_GET_ATTR_INVALID_SIZE.ordinal();
        return s <= last - first + 1 ? ResponseCode.values()[first + s - 1] : ResponseCode.THR_GET_ATTR_FAILED;
    }
}
