/*
 * Reads the motor's live power draw into value, accepting either a two-byte or a four-byte
 * reading.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

/**
 * Power the pump's motor draws now, in watts (a live reading).
 */
public class MotorPower extends Feature {
    public int value = 0;

    public static boolean checkSupport(TDevice device) {
        return Feature.checkSupport(MotorPower.class, device);
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.MotorPower); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] data = first(response, M.C2Attribute.MotorPower);
        // Fewer than two bytes leaves value at its previous reading and reports failure.
        if (data == null || data.length < 2) {
            return false;
        }
        // Four or more bytes are read as an int; two or three bytes are read as a short masked to
        // unsigned, so a short of -1 becomes 65535 watts rather than a negative number.
        value = data.length >= 4 ? ByteUtilities.getInt(data) : ByteUtilities.getShort(data) & 0xFFFF;
        return true;
    }
}
