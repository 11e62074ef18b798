/*
 * Reads the device's PIN as a two-byte short and writes it back in the same form once it holds a
 * value.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * The device's PIN code; -1 when it has none.
 */
public class PIN extends Feature {
    /**
     * Null until it is read or set by a caller, and nothing is written while it is null.
     */
    public Short pin = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.PINCode); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.PINCode);
        // A value shorter than two bytes keeps the previous pin and reports failure.
        if (value == null || value.length < 2) {
            return false;
        }
        pin = ByteUtilities.getShort(value);
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Returns an empty list while pin is null, so saving never sends a PIN that was neither
        // read from the device nor set.
        return pin == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.PINCode, ByteUtilities.getBytes(pin))); }};
    }
}
