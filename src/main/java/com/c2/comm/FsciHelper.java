package com.c2.comm;

import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;

import java.util.Arrays;

/**
 * Builds and checks FSCI frames, the messages exchanged with devices over Bluetooth or Thread.
 *
 * Frame (numbers little-endian):
 *   [0]      sync byte 0x02
 *   [1]      op group (0xC2: attribute operations)
 *   [2]      op code
 *   [3..4]   message id; an answer carries the id of its request
 *   [5..6]   reserved, 0
 *   [7..8]   payload length n
 *   [9..]    payload, n bytes
 *   last 2   CRC16 (Crc.crc16) of bytes 1 .. 8+n, i.e. everything but the sync byte and the CRC
 *
 * Op codes of group 0xC2; an answer's op code is its request's with bit 7 set:
 *   0x01 get attributes    -> 0x81 attribute values
 *   0x02 set attributes    -> 0x82 confirm
 *   0x03 get attribute table (ids and indexes the device holds) -> 0x83 attribute table
 *   0x04 forward: a frame for another device of the receiver's Thread network, which gets it
 *        and whose own answer comes back (0x84 with a status when the device isn't found)
 *
 * Payloads (counts and ids are 2 bytes unless noted; statuses 1 byte, 0 = success):
 *   get request     group(1) attributeCount(1) { attributeId firstIndex count }...
 *                   count 0xFFFF means every index from firstIndex on
 *   set request     group(1) attributeCount(1) { attributeId firstIndex elementCount { length value }... }...
 *   values answer   status(1) attributeCount(1) { attributeId status(1) firstIndex elementCount { length value }... }...
 *   confirm         status(1)
 *   table request   group(1)
 *   table answer    status(1) attributeCount { attributeId indexCount { index }... }...
 *   forward         group(1) = 0, EUI-64 of the device (8), its frame; message id is the frame's
 * group is the tank's group number for a request sent to a whole group, 0 for one device.
 */
public class FsciHelper {
    public static final byte SYNC = 0x02;
    public static final int HEADER_LENGTH = 9;
    public static final int MIN_LENGTH = HEADER_LENGTH + 2;

    public static final byte OP_GROUP_C2 = (byte) 0xC2;
    public static final byte OP_GET_ATTRIBUTES = 0x01;
    public static final byte OP_SET_ATTRIBUTES = 0x02;
    public static final byte OP_GET_ATTRIBUTE_TABLE = 0x03;
    public static final byte OP_FORWARD = 0x04;
    public static final byte OP_RESPONSE = (byte) 0x80;

    public static final short ALL_INDEXES = (short) 0xFFFF;

    /** The frame of a payload. */
    public static byte[] frame(byte opGroup, byte opCode, short messageId, byte[] payload) {
        byte[] frame = new byte[MIN_LENGTH + payload.length];
        frame[0] = SYNC;
        frame[1] = opGroup;
        frame[2] = opCode;
        System.arraycopy(ByteUtilities.getBytes(messageId), 0, frame, 3, 2);
        System.arraycopy(ByteUtilities.getBytes((short) payload.length), 0, frame, 7, 2);
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        short crc = Crc.crc16(frame, 1, HEADER_LENGTH - 1 + payload.length);
        System.arraycopy(ByteUtilities.getBytes(crc), 0, frame, frame.length - 2, 2);
        return frame;
    }

    /** A forward frame that carries the frame to the device with the given EUI-64. */
    public static byte[] forward(byte[] eui, byte[] frame) {
        byte[] payload = new byte[1 + eui.length + frame.length];
        System.arraycopy(eui, 0, payload, 1, eui.length);
        System.arraycopy(frame, 0, payload, 1 + eui.length, frame.length);
        return frame(OP_GROUP_C2, OP_FORWARD, ByteUtilities.getShort(Arrays.copyOfRange(frame, 3, 5)), payload);
    }

    /**
     * True when buf is one whole frame: sync byte, a payload length that matches the buffer and
     * a good CRC.
     */
    public static boolean isValidMessage(byte[] buf) {
        if (buf == null || buf.length < MIN_LENGTH || buf[0] != SYNC) {
            return false;
        }
        int length = ByteUtilities.getShort(Arrays.copyOfRange(buf, 7, 9)) & 0xFFFF;
        if (length != buf.length - MIN_LENGTH) {
            return false;
        }
        short crc = ByteUtilities.getShort(Arrays.copyOfRange(buf, buf.length - 2, buf.length));
        return crc == Crc.crc16(buf, 1, buf.length - 3);
    }

    /**
     * The length of the first frame in buf (a stream may hold several, or part of one), or -1
     * when buf doesn't yet hold a whole header and payload.
     */
    public static int frameLength(byte[] buf) {
        if (buf == null || buf.length < HEADER_LENGTH) {
            return -1;
        }
        int length = MIN_LENGTH + (ByteUtilities.getShort(Arrays.copyOfRange(buf, 7, 9)) & 0xFFFF);
        return buf.length >= length ? length : -1;
    }
}
