/*
 * Reads a pump's live flow and speed from two attributes. setup asks only for the attributes the
 * device reports as supported, and parse fills whichever fields arrive. supported lets the feature
 * apply when either attribute exists, so a device with only CurrentSpeed still gets a speed
 * reading.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;

/**
 * Live flow of a pump: FlowRange holds the current and the highest flow in gallons per hour (two
 * little-endian ints), CurrentSpeed the speed in tenths of a percent, negative when reversed.
 */
public class FlowRange extends Feature {
    /**
     * Stays null until a FlowRange value of at least eight bytes arrives; the fields are never
     * reset, so earlier readings persist when a later response lacks them.
     */
    public Integer currentGph = null;
    public Integer maxGph = null;
    public Short currentSpeed = null;

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.FlowRange); }};
    }

    @Override
    protected boolean supported(TDevice device) {
        return device.isSupported(M.C2Attribute.FlowRange) || device.isSupported(M.C2Attribute.CurrentSpeed);
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] range = first(response, M.C2Attribute.FlowRange);
        byte[] speed = first(response, M.C2Attribute.CurrentSpeed);
        if (range != null && range.length >= 8) {
            // Bytes 0 to 3 give the current flow and bytes 4 to 7 the highest; any bytes after the
            // eighth are ignored.
            currentGph = ByteUtilities.getInt(Arrays.copyOfRange(range, 0, 4));
            maxGph = ByteUtilities.getInt(Arrays.copyOfRange(range, 4, 8));
        }
        if (speed != null && speed.length >= 2) {
            // For example, -500 means the motor turns in reverse at 50.0 percent.
            currentSpeed = ByteUtilities.getShort(speed);
        }
        // True when either field holds a value, which, as fields are not cleared, can be a value
        // from an earlier response.
        return currentGph != null || currentSpeed != null;
    }

    @Override
    protected void setup(com.c2.comm.requests.GetC2AttrFsciRequest request, TDevice device) {
        for (M.C2Attribute attribute : new M.C2Attribute[]{M.C2Attribute.FlowRange, M.C2Attribute.CurrentSpeed}) {
            if (device.isSupported(attribute)) {
                request.addAttribute(attribute);
            }
        }
    }
}
