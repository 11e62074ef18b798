/*
 * Reads and writes one on/off flag held in the first byte of its attribute value, any nonzero byte
 * reading as on.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Whether the battery backup may run the pump above its battery speed.
 */
public class BoostedBattery extends Feature {
    public Boolean enabled = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.BoostedBattery); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.BoostedBattery);
        // A missing value fails the read, and Feature then stores null and marks the feature
        // unloaded.
        if (value == null || value.length < 1) {
            return false;
        }
        enabled = value[0] != 0;
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Writing 1 or 0 means a device byte of, say, 5 reads as on and is saved back as 1, yet
        // dirty() sees no edit, as it compares the written form.
        return enabled == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.BoostedBattery, new byte[]{(byte) (enabled ? 1 : 0)})); }};
    }
}
