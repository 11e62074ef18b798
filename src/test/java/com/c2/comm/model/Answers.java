/*
 * Builds Get answers from attribute-to-elements pairs set with with(), and decodes a Set request's
 * frame into the elements it writes for each index. answer() lays the attributes out in the order
 * they were added, frames them with FsciHelper.frame and reads them back through Response.create.
 * written() reads the same layout, minus the status bytes, from the request's payload.
 */
package com.c2.comm.model;

import com.c2.comm.FsciHelper;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the frames a device exchanges for Get and Set attribute requests.
 */
public class Answers {
    /**
     * Insertion order sets the order in the answer; calling with() again for an attribute replaces
     * its elements but keeps its original position.
     */
    private final LinkedHashMap<M.C2Attribute, byte[][]> values = new LinkedHashMap<>();

    public Answers with(M.C2Attribute attribute, byte[]... elements) {
        values.put(attribute, elements);
        return this;
    }

    /** The device's answer to a Get of these attributes, each from index 0. */
    public GetC2AttrFsciResponse answer(CommDevice device) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Overall status 0 and then the attribute count, written as one byte.
        out.write(0);
        out.write(values.size());
        for (Map.Entry<M.C2Attribute, byte[][]> e : values.entrySet()) {
            out.write(le(e.getKey().getValue()), 0, 2);
            // Each attribute gets status 0, first index 0 and its element count.
            out.write(0);
            out.write(le((short) 0), 0, 2);
            out.write(le((short) e.getValue().length), 0, 2);
            for (byte[] element : e.getValue()) {
                out.write(le((short) element.length), 0, 2);
                out.write(element, 0, element.length);
            }
        }
        // The opcode is the Get opcode with the response bit set; the message id is always 1.
        byte[] frame = FsciHelper.frame(FsciHelper.OP_GROUP_C2, (byte) (FsciHelper.OP_GET_ATTRIBUTES | FsciHelper.OP_RESPONSE), (short) 1, out.toByteArray());
        return new GetC2AttrFsciResponse(Response.create(device, frame));
    }

    /** The elements a Set request writes to the attribute, by index; null for none. */
    public static Map<Integer, byte[]> written(SetC2AttrFsciRequest request, M.C2Attribute attribute) {
        byte[] frame = request.getFrame();
        // Covers only the payload, between the header and the 2-byte CRC.
        ByteBuffer in = ByteBuffer.wrap(frame, FsciHelper.HEADER_LENGTH, frame.length - FsciHelper.HEADER_LENGTH - 2).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the group byte.
        in.get();
        int count = in.get() & 0xFF;
        Map<Integer, byte[]> found = null;
        for (int i = 0; i < count; i++) {
            short id = in.getShort();
            int first = in.getShort() & 0xFFFF;
            int elements = in.getShort() & 0xFFFF;
            for (int e = 0; e < elements; e++) {
                byte[] value = new byte[in.getShort() & 0xFFFF];
                in.get(value);
                if (id == attribute.getValue()) {
                    if (found == null) found = new LinkedHashMap<>();
                    // The key is the first index plus the element's position: first index 2 with
                    // two elements gives keys 2 and 3. Stays null if the attribute never appears.
                    found.put(first + e, value);
                }
            }
        }
        return found;
    }

    /** The elements in index order. */
    public static byte[][] slots(Map<Integer, byte[]> written) {
        // Follows the map's iteration order and drops the indexes, so gaps between indexes close
        // up.
        List<byte[]> list = new ArrayList<>(written.values());
        return list.toArray(new byte[0][]);
    }

    private static byte[] le(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * Compares by content; two null arrays count as equal.
     */
    static boolean same(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
