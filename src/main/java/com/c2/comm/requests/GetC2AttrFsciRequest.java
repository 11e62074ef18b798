package com.c2.comm.requests;

import com.c2.comm.FsciHelper;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Reads attribute values from a device; wrap the answer in GetC2AttrFsciResponse.
 */
public class GetC2AttrFsciRequest extends FsciRequest {
    private final ArrayList<short[]> attributes = new ArrayList<>();

    public GetC2AttrFsciRequest(CommDevice device, ResponseListener responseListener) {
        super(device, FsciHelper.OP_GROUP_C2, FsciHelper.OP_GET_ATTRIBUTES, responseListener);
    }

    /** Asks for element 0 of the attribute. */
    public void addAttribute(M.C2Attribute attribute) {
        addAttribute(attribute.getValue(), (short) 0, (short) 1);
    }

    /** Asks for count elements from firstIndex on; a count of -1 asks for all of them. */
    public void addAttribute(M.C2Attribute attribute, short firstIndex, short count) {
        addAttribute(attribute.getValue(), firstIndex, count);
    }

    /** The same by raw attribute id, for ids the app doesn't know by name. */
    public void addAttribute(short attributeId, short firstIndex, short count) {
        attributes.add(new short[]{attributeId, firstIndex, count});
    }

    @Override
    protected byte[] payload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getGroup());
        out.write(attributes.size());
        for (short[] a : attributes) {
            for (short s : a) {
                out.write(ByteUtilities.getBytes(s), 0, 2);
            }
        }
        return out.toByteArray();
    }
}
