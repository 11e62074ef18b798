/*
 * Reads and writes one three-byte Insolation value: an on/off byte followed by the level as a
 * short.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Whether a lighting device follows its insolation schedule (a second light curve) and at what
 * share of its levels, in tenths of a percent.
 */
public class Insolation extends Feature {
    public boolean enabled = false;
    /**
     * Defaults to 1000, the full level, until a value is read; for example, 750 means 75.0
     * percent.
     */
    public short level = 1000;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.Insolation); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.Insolation);
        // A value shorter than three bytes keeps the previous settings and reports failure.
        if (value == null || value.length < 3) {
            return false;
        }
        enabled = value[0] != 0;
        // Only bytes 1 and 2 form the level, and the flag byte is left out.
        level = ByteUtilities.getShort(new byte[]{value[1], value[2]});
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Encoded with the same helper family the read side uses, so the byte order matches on the
        // way back.
        byte[] l = ByteUtilities.getBytes(level);
        return new List<Pair<M.C2Attribute, byte[][]>>() {{
            // Always written, so the defaults are sent if nothing was read.
            add(write(M.C2Attribute.Insolation, new byte[]{(byte) (enabled ? 1 : 0), l[0], l[1]}));
        }};
    }
}
