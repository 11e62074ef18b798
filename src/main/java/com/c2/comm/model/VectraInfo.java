/*
 * Reads and writes whether the pump runs closed-loop, as a single ClosedLoop flag byte.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Whether the pump runs closed-loop (speed held by its flow sensor), which decides the modes it offers.
 */
public class VectraInfo extends Feature {
    /**
     * Null until it is read or set; a Boolean, so an unknown state stays distinct from open-loop.
     */
    public Boolean closedLoop = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.ClosedLoop); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.ClosedLoop);
        // An empty or missing value keeps the previous state and reports failure.
        if (value == null || value.length < 1) {
            return false;
        }
        // Any non-zero byte means closed-loop.
        closedLoop = value[0] != 0;
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // Writes nothing while the state is unknown, so a device that was never read is not
        // switched to open-loop by the default.
        return closedLoop == null ? new List<>() : new List<Pair<M.C2Attribute, byte[][]>>() {{ add(write(M.C2Attribute.ClosedLoop, new byte[]{(byte) (closedLoop ? 1 : 0)})); }};
    }
}
