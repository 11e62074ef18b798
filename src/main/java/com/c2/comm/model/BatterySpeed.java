/*
 * Reads the pump's battery speed as one two-byte short and writes it back in the same form; an
 * unread (null) speed writes nothing.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Pump speed, in tenths of a percent, while it runs on its battery.
 */
public class BatterySpeed extends Feature {
    public Short speed = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.BatterySpeed); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.BatterySpeed);
        // Fewer than two bytes cannot hold the short, so the read fails and Feature stores null
        // for this feature.
        if (value == null || value.length < 2) {
            return false;
        }
        speed = ByteUtilities.getShort(value);
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // An empty list on null keeps a save from sending the attribute and gives dirty() an empty
        // state to compare.
        return speed == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.BatterySpeed, ByteUtilities.getBytes(speed))); }};
    }
}
