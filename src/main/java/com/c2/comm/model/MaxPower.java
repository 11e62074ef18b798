/*
 * Reads a per-channel power table: setup asks for every index of the attribute, and parse turns
 * each five-byte value into a pair of visual id and power. NormalPower reuses all of this by
 * overriding attribute().
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.util.Arrays;

/**
 * Highest power of each light channel: one value per index, a visual id byte then the power as a
 * little-endian int.
 */
public class MaxPower extends Feature {
    public List<Pair<Byte, Integer>> entries = new List<>();

    /**
     * The single place the attribute is chosen: attributes, setup and parse all go through it, so
     * a subclass that changes it changes all three.
     */
    protected M.C2Attribute attribute() {
        return M.C2Attribute.MaxPower;
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(attribute()); }};
    }

    @Override
    protected void setup(GetC2AttrFsciRequest request, TDevice device) {
        // Index 0 to -1 requests the whole range of slots rather than one value.
        request.addAttribute(attribute(), (short) 0, (short) -1);
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        java.util.List<byte[]> values = response.getAttributeValue(attribute());
        if (values == null) {
            return false;
        }
        // Cleared only once values exist, so a response without the attribute leaves the previous
        // table.
        entries.clear();
        for (byte[] value : values) {
            // Values of any other length are dropped without error, so entries can hold fewer
            // items than the response has values.
            if (value.length == 5) {
                entries.add(new Pair<>(value[0], ByteUtilities.getInt(Arrays.copyOfRange(value, 1, 5))));
            }
        }
        return true;
    }
}
