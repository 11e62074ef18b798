package com.c2.comm.requests;

import com.c2.comm.FsciHelper;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;

/**
 * Reads a device's attribute table: which attributes it holds and their indexes. Wrap the answer
 * in GetC2AttrsElementsFsciResponse.
 */
public class GetC2AttrsElementsFsciRequest extends FsciRequest {

    public GetC2AttrsElementsFsciRequest(CommDevice device, ResponseListener responseListener) {
        super(device, FsciHelper.OP_GROUP_C2, FsciHelper.OP_GET_ATTRIBUTE_TABLE, responseListener);
    }

    @Override
    protected byte[] payload() {
        return new byte[]{getGroup()};
    }
}
