/*
 * Holds a lighting device's output calibration as one two-byte short that is read, kept and
 * written back as is.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Light output calibration of a lighting device, in tenths of a percent.
 */
public class Calibration extends Feature {
    public Short level = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.Calibration); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.Calibration);
        // Two bytes are needed for the short; anything shorter fails the read.
        if (value == null || value.length < 2) {
            return false;
        }
        level = ByteUtilities.getShort(value);
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Null means unread, so a save writes nothing; a level of 500 (50.0 %) is sent as the two
        // bytes ByteUtilities.getBytes gives for 500.
        return level == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.Calibration, ByteUtilities.getBytes(level))); }};
    }
}
