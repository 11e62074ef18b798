/*
 * Keeps a dosing pump's dose volume as a four-byte int, read from and written to one attribute,
 * unlike the two-byte features beside it.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Dose volume of a dosing pump, in tenths of a millilitre.
 */
public class DoseInfo extends Feature {
    public Integer volume = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.DoseInfo); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.DoseInfo);
        // Four bytes are needed for the int; a volume of 25 ml is 250 tenths, and a value shorter
        // than four bytes fails the read.
        if (value == null || value.length < 4) {
            return false;
        }
        volume = ByteUtilities.getInt(value);
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Null writes nothing, so a feature never read sends no volume on save.
        return volume == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.DoseInfo, ByteUtilities.getBytes(volume))); }};
    }
}
