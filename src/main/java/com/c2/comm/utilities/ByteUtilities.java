package com.c2.comm.utilities;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Byte conversions for device data. Multi-byte numbers are little-endian; a short array is
 * zero-padded at the high end.
 */
public class ByteUtilities {

    private static ByteBuffer buffer(byte[] data, int size) {
        byte[] padded = Arrays.copyOf(data == null ? new byte[0] : data, size);
        return ByteBuffer.wrap(padded).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static short getShort(byte[] data) {
        return buffer(data, 2).getShort();
    }

    public static int getInt(byte[] data) {
        return buffer(data, 4).getInt();
    }

    public static long getLong(byte[] data) {
        return buffer(data, 8).getLong();
    }

    public static byte[] getBytes(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    public static byte[] getBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static byte[] getBytes(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    /** byte[] to a list of boxed bytes. */
    public static List<Byte> classify(byte[] data) {
        List<Byte> list = new List<>();
        if (data != null) {
            for (byte b : data) {
                list.add(b);
            }
        }
        return list;
    }

    /** A list of boxed bytes back to byte[]. */
    public static byte[] declassify(java.util.List<Byte> data) {
        byte[] bytes = new byte[data == null ? 0 : data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    /** Joins the arrays end to end. */
    public static byte[] collapse(java.util.List<byte[]> data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data != null) {
            for (byte[] b : data) {
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    /** Hex bytes separated by spaces, e.g. "0A FF 00". */
    public static String prettyPrint(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (i > 0) sb.append(' ');
                sb.append(String.format("%02X", data[i] & 0xFF));
            }
        }
        return sb.toString();
    }
}
