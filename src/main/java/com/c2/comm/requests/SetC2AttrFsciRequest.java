/*
 * Builds the payload that writes attribute values to a device. addAttribute queues the values for
 * each attribute, and payload encodes the group byte followed by every queued attribute in the
 * order it was added.
 */
package com.c2.comm.requests;

import com.c2.comm.FsciHelper;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import org.javatuples.Triplet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Writes attribute values to a device; wrap the answer in FsciConfirmResponse.
 */
public class SetC2AttrFsciRequest extends FsciRequest {
    /**
     * One entry per attribute: its id, the first element index, and one byte array per element
     * written from that index on.
     */
    private final ArrayList<Triplet<Short, Short, byte[][]>> attributes = new ArrayList<>();

    public SetC2AttrFsciRequest(CommDevice device, ResponseListener responseListener) {
        super(device, FsciHelper.OP_GROUP_C2, FsciHelper.OP_SET_ATTRIBUTES, responseListener);
    }

    /** Writes the values to elements 0, 1, 2... of the attribute. */
    public void addAttribute(M.C2Attribute attribute, byte[][] values) {
        addAttribute(attribute, (short) 0, values);
    }

    /** Writes the values to elements firstIndex, firstIndex + 1... of the attribute. */
    public void addAttribute(M.C2Attribute attribute, short firstIndex, byte[][] values) {
        attributes.add(new Triplet<>(attribute.getValue(), firstIndex, values));
    }

    @Override
    protected byte[] payload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getGroup());
        // Only the low 8 bits of the count are written, as ByteArrayOutputStream.write(int) does.
        out.write(attributes.size());
        // Each attribute takes its id, first index and element count in 2 bytes each, then each
        // value as a 2-byte length followed by its bytes; one attribute with values {1} and {2, 3}
        // adds 6 + 3 + 4 = 13 bytes after the 2 header bytes.
        for (Triplet<Short, Short, byte[][]> a : attributes) {
            out.write(ByteUtilities.getBytes(a.getValue0()), 0, 2);
            out.write(ByteUtilities.getBytes(a.getValue1()), 0, 2);
            out.write(ByteUtilities.getBytes((short) a.getValue2().length), 0, 2);
            for (byte[] value : a.getValue2()) {
                out.write(ByteUtilities.getBytes((short) value.length), 0, 2);
                out.write(value, 0, value.length);
            }
        }
        return out.toByteArray();
    }
}
