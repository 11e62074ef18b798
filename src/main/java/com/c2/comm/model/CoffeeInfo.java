/*
 * Keeps the brew strength of a coffee device as one two-byte value, read from and written to a
 * single attribute.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Brew setting of a coffee device.
 */
public class CoffeeInfo extends Feature {
    public Short strength = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.CoffeeInfo); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.CoffeeInfo);
        // A value under two bytes fails the read, so Feature stores null for this feature instead
        // of a strength.
        if (value == null || value.length < 2) {
            return false;
        }
        strength = ByteUtilities.getShort(value);
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Only a read or set strength is written; with null the save request gets no attribute
        // from this feature.
        return strength == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.CoffeeInfo, ByteUtilities.getBytes(strength))); }};
    }
}
