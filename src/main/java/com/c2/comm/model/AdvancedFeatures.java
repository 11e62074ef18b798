/*
 * Treats four optional device options as one feature that a device holds when any one of them is
 * in its attribute table, not all of them as the default rule asks. Reads ask only for the held
 * options, parse leaves the others null, and writes() sends back only the fields that are not
 * null, so a save never touches an option the device lacks.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * Device options: local control, auto-dim timeout (seconds), fan speed limit (per mille, -1 for
 * none) and fan shutdown. A device may hold only some of them; the others stay null.
 */
public class AdvancedFeatures extends Feature {
    public Boolean localControlEnabled = null;
    public Short autoDimTimeout = null;
    public Short maxFanSpeed = null;
    public Boolean fanShutdownEnabled = null;

    private static final M.C2Attribute[] ALL = {M.C2Attribute.LocalControlEnabled, M.C2Attribute.AutoDimTimeout,
            M.C2Attribute.MaxFanSpeed, M.C2Attribute.FanShutdownEnabled};

    /**
     * The attributes of this feature the device holds.
     */
    public static List<M.C2Attribute> crcAttributes(TDevice device) {
        List<M.C2Attribute> attributes = new List<>();
        for (M.C2Attribute attribute : ALL) {
            // Example: a device whose table holds only LocalControlEnabled and MaxFanSpeed yields
            // those two, so supported() is true and the read asks for just them.
            if (device.isSupported(attribute)) {
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ for (M.C2Attribute a : ALL) add(a); }};
    }

    @Override
    protected boolean supported(TDevice device) {
        return !crcAttributes(device).isEmpty();
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] local = first(response, M.C2Attribute.LocalControlEnabled);
        byte[] dim = first(response, M.C2Attribute.AutoDimTimeout);
        byte[] fan = first(response, M.C2Attribute.MaxFanSpeed);
        byte[] shutdown = first(response, M.C2Attribute.FanShutdownEnabled);
        // first() already turns a missing or zero-length value into null, so reading byte 0 here
        // cannot go past the array.
        localControlEnabled = local == null ? null : local[0] != 0;
        // The two short values need two bytes; a shorter value leaves just that field null instead
        // of failing the whole read.
        autoDimTimeout = dim == null || dim.length < 2 ? null : ByteUtilities.getShort(dim);
        maxFanSpeed = fan == null || fan.length < 2 ? null : ByteUtilities.getShort(fan);
        fanShutdownEnabled = shutdown == null ? null : shutdown[0] != 0;
        // One readable option is enough; false only when none came back, and Feature then stores
        // null for the feature and marks it unloaded.
        return localControlEnabled != null || autoDimTimeout != null || maxFanSpeed != null || fanShutdownEnabled != null;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        List<Pair<M.C2Attribute, byte[][]>> writes = new List<>();
        if (localControlEnabled != null) writes.add(write(M.C2Attribute.LocalControlEnabled, new byte[]{(byte) (localControlEnabled ? 1 : 0)}));
        if (autoDimTimeout != null) writes.add(write(M.C2Attribute.AutoDimTimeout, ByteUtilities.getBytes(autoDimTimeout)));
        if (maxFanSpeed != null) writes.add(write(M.C2Attribute.MaxFanSpeed, ByteUtilities.getBytes(maxFanSpeed)));
        if (fanShutdownEnabled != null) writes.add(write(M.C2Attribute.FanShutdownEnabled, new byte[]{(byte) (fanShutdownEnabled ? 1 : 0)}));
        return writes;
    }
}
