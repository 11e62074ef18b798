/*
 * Read-only feature: it overrides no writes(), so saves send nothing and Feature.keepClean counts
 * it as never holding an unsaved edit.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.List;

/**
 * Whether the device is connected to a base station that reaches the cloud.
 */
public class BaseStation extends Feature {
    public Boolean present = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.BaseStation); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.BaseStation);
        // A missing value fails the read, so Feature stores null and marks the feature unloaded.
        if (value == null || value.length < 1) {
            return false;
        }
        present = value[0] != 0;
        return true;
    }
}
