/*
 * Keeps the raw channel id bytes from one Visuals value and maps them to known visual ids on
 * demand.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.List;

/**
 * The light channels a lighting device has: one visual id byte each.
 */
public class Visuals extends Feature {
    public List<Byte> ids = new List<>();

    /**
     * Returns one entry per stored byte in the same order, using Unknown for bytes getVisualID
     * does not recognise, so each position still lines up with ids.
     */
    public List<M.VisualID> values() {
        List<M.VisualID> visuals = new List<>();
        for (Byte id : ids) {
            M.VisualID visual = M.VisualID.getVisualID(id);
            visuals.add(visual != null ? visual : M.VisualID.Unknown);
        }
        return visuals;
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.Visuals); }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] value = first(response, M.C2Attribute.Visuals);
        // An empty value is accepted and gives a device with no channels; only a missing value
        // fails.
        if (value == null) {
            return false;
        }
        // Replaced in full on each read, so no channel ids carry over from an earlier response.
        ids.clear();
        for (byte b : value) {
            ids.add(b);
        }
        return true;
    }
}
