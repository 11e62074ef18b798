package com.c2.comm.utilities;

import java.util.Locale;

/**
 * Number helpers for device values: unsigned views and short[] / list conversions.
 */
public class NumberUtilities {

    /** A value stored in tenths of a percent as text, e.g. 455 gives "46%". */
    public static String asPercent(short tenths) {
        return String.format(Locale.getDefault(), "%d%%", Math.round(tenths / 10.0));
    }

    public static List<Short> classify(short[] values) {
        List<Short> list = new List<>();
        if (values != null) {
            for (short s : values) {
                list.add(s);
            }
        }
        return list;
    }

    public static short[] declassifyShort(java.util.List<Short> values) {
        short[] result = new short[values == null ? 0 : values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static int getUnsignedByte(byte value) {
        return value & 0xFF;
    }

    public static int getUnsignedShort(short value) {
        return value & 0xFFFF;
    }

    public static long getUnsignedInt(int value) {
        return value & 0xFFFFFFFFL;
    }
}
