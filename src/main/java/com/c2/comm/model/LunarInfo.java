/*
 * Keeps whether the moonlight cycle is on, read from and written as a single LunarEnabled byte. It
 * also works out the moon's age at a date from a fixed new moon and the mean cycle length.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Moonlight cycle of a lighting device.
 */
public class LunarInfo extends Feature {
    public boolean enabled = false;

    // A new moon (2000-01-06 18:14 UTC) and the length of the moon's cycle
    private static final long NEW_MOON_MS = 947182440000L;
    private static final double CYCLE_DAYS = 29.530588853;

    public static boolean checkSupport(TDevice device) {
        return Feature.checkSupport(LunarInfo.class, device);
    }

    /**
     * Whole days since the last new moon at the date, 0 to 29.
     */
    public byte getDaysIntoPhase(java.util.Date date) {
        // Milliseconds since the reference new moon, converted to fractional days; dates before it
        // give a negative count.
        double days = (date.getTime() - NEW_MOON_MS) / 86400000.0;
        double into = days % CYCLE_DAYS;
        // Java's remainder keeps the sign of the dividend, so a date one day before the reference
        // gives -1, which becomes 28.53 and is floored to 28.
        if (into < 0) {
            into += CYCLE_DAYS;
        }
        return (byte) Math.floor(into);
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.LunarEnabled); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.LunarEnabled);
        if (value == null || value.length < 1) {
            return false;
        }
        // Any non-zero byte counts as on.
        enabled = value[0] != 0;
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Always writes one byte, 1 for on and 0 for off, even if parse never ran.
        return new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.LunarEnabled, new byte[]{(byte) (enabled ? 1 : 0)})); }};
    }
}
