/*
 * Parses a device's attribute table into a list of (attribute id, index array) pairs. The
 * constructor copies the base response and parses only when FsciConfirmResponse.isAnswer accepts
 * it. Otherwise elements stays an empty list and the copied response code is kept. The payload is
 * little-endian: a status byte, a 16-bit entry count, then, for each entry, a 16-bit id, a 16-bit
 * index count and that many 16-bit indexes.
 */
package com.c2.comm.responses;

import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A device's attribute table, the answer to GetC2AttrsElementsFsciRequest.
 */
public class GetC2AttrsElementsFsciResponse extends Response {
    /**
     * Never null: it starts empty and is replaced only by a fully parsed table.
     */
    private List<Pair<Short, short[]>> elements;

    public GetC2AttrsElementsFsciResponse(Response response) {
        super(response);
        elements = new List<>();
        if (FsciConfirmResponse.isAnswer(this)) {
            parse();
        }
    }

    private void parse() {
        List<Pair<Short, short[]>> table = new List<>();
        try {
            ByteBuffer buffer = ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
            ResponseCode code = FsciConfirmResponse.statusCode(buffer.get());
            // Masking reads the count unsigned, so bytes FF FF give 65535, not -1.
            int count = buffer.getShort() & 0xFFFF;
            for (int i = 0; i < count; i++) {
                short id = buffer.getShort();
                short[] indexes = new short[buffer.getShort() & 0xFFFF];
                for (int j = 0; j < indexes.length; j++) {
                    indexes[j] = buffer.getShort();
                }
                table.add(new Pair<>(id, indexes));
            }
            // Leftover bytes mean the counts don't match the payload, so the whole table is
            // dropped.
            if (buffer.hasRemaining()) {
                setResponseCode(ResponseCode.PARSE_ERROR);
                return;
            }
            elements = table;
            setResponseCode(code);
        } catch (BufferUnderflowException e) {
            setResponseCode(ResponseCode.PARSE_ERROR);
        }
    }

    /** (attribute id, indexes the device holds for it). */
    public List<Pair<Short, short[]>> getRawElements() {
        return elements;
    }
}
