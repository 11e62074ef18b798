package com.c2.comm.responses;

import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Triplet;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The attribute values a device sent back for a GetC2AttrFsciRequest. Attributes the device
 * answered with a non-zero status are left out; a bad overall status becomes the response code.
 */
public class GetC2AttrFsciResponse extends Response {
    private List<Triplet<Short, Integer, List<byte[]>>> rawValues;

    public GetC2AttrFsciResponse(Response response) {
        super(response);
        rawValues = new List<>();
        if (FsciConfirmResponse.isAnswer(this)) {
            parse();
        }
    }

    private void parse() {
        List<Triplet<Short, Integer, List<byte[]>>> values = new List<>();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
            ResponseCode code = FsciConfirmResponse.statusCode(buffer.get());
            int count = buffer.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                short id = buffer.getShort();
                byte status = buffer.get();
                int firstIndex = buffer.getShort() & 0xFFFF;
                int elements = buffer.getShort() & 0xFFFF;
                List<byte[]> data = new List<>();
                for (int e = 0; e < elements; e++) {
                    byte[] value = new byte[buffer.getShort() & 0xFFFF];
                    buffer.get(value);
                    data.add(value);
                }
                if (status == 0) {
                    values.add(new Triplet<>(id, firstIndex, data));
                }
            }
            if (buffer.hasRemaining()) {
                setResponseCode(ResponseCode.PARSE_ERROR);
                return;
            }
            rawValues = values;
            setResponseCode(code);
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            setResponseCode(ResponseCode.PARSE_ERROR);
        }
    }

    /** (attribute id, first index, values from that index on), in the order the device sent them. */
    public List<Triplet<Short, Integer, List<byte[]>>> getAttributeRawValues() {
        return rawValues;
    }

    /** The same for the attributes the app knows: (attribute, first index as 2 bytes, values). */
    public List<Triplet<M.C2Attribute, byte[], List<byte[]>>> getAttributeValues() {
        List<Triplet<M.C2Attribute, byte[], List<byte[]>>> values = new List<>();
        for (Triplet<Short, Integer, List<byte[]>> raw : rawValues) {
            M.C2Attribute attribute = M.C2Attribute.getAttribute(raw.getValue0());
            if (attribute != null) {
                values.add(new Triplet<>(attribute, ByteUtilities.getBytes(raw.getValue1().shortValue()), raw.getValue2()));
            }
        }
        return values;
    }

    /** The values of one attribute, or null when the answer doesn't hold it. */
    public List<byte[]> getAttributeValue(M.C2Attribute attribute) {
        Triplet<Short, Integer, List<byte[]>> raw = rawValues.find(t -> t.getValue0() == attribute.getValue());
        return raw == null ? null : raw.getValue2();
    }
}
