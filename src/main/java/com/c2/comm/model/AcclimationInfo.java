/*
 * Holds the four acclimation attributes: parse reads them from a device's attribute response, and
 * writes encodes them back. From these values it works out where the ramp stands at a given date.
 * 1000 tenths of a percent is full intensity.
 */
package com.c2.comm.model;

import com.c2.comm.M;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.util.Date;

/**
 * Acclimation of a lighting device: over period days from startTime (epoch seconds) its levels
 * rise from startIntensity (tenths of a percent) to full.
 */
public class AcclimationInfo extends Feature {
    public boolean enabled = false;
    public byte period = 0;
    public short startIntensity = 1000;
    public int startTime = 0;

    private static final double DAY_S = 86400.0;

    public static boolean checkSupport(TDevice device) {
        return Feature.checkSupport(AcclimationInfo.class, device);
    }

    /**
     * Fractional days since startTime, negative before it; 1.5 days after the start gives 1.5.
     */
    private double daysElapsed(Date date) {
        return (date.getTime() / 1000.0 - startTime) / DAY_S;
    }

    private int days() {
        // The mask reads the signed byte as 0–255, so a period of 200 days doesn't become -56.
        return period & 0xFF;
    }

    public boolean isFuture(Date date) {
        return daysElapsed(date) < 0;
    }

    public boolean isComplete(Date date) {
        return daysElapsed(date) >= days();
    }

    public int daysRemaining(Date date) {
        // With period 10 and 3.2 days elapsed this gives ceil(6.8) = 7. Before the start, elapsed
        // counts as 0, giving 10; after the end it gives 0.
        return (int) Math.max(0, Math.ceil(days() - Math.max(0, daysElapsed(date))));
    }

    /**
     * The level the ramp has reached at the date: startIntensity before the start, full once it
     * is complete or off, a straight line between.
     */
    public short currentIntensity(Date date) {
        if (!enabled || isComplete(date)) {
            return 1000;
        }
        if (isFuture(date)) {
            return startIntensity;
        }
        // With startIntensity 400, period 10 and 5 days elapsed, this gives 400 + 600 × 5 / 10 =
        // 700. This line is reached only for 0 ≤ elapsed < days, so a period of 0 never divides
        // here.
        return (short) Math.round(startIntensity + (1000 - startIntensity) * daysElapsed(date) / days());
    }

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.AcclimationEnabled);
            add(M.C2Attribute.AcclimationPeriod);
            add(M.C2Attribute.AcclimationStartIntensity);
            add(M.C2Attribute.AcclimationStartTime);
        }};
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        byte[] e = first(response, M.C2Attribute.AcclimationEnabled);
        byte[] p = first(response, M.C2Attribute.AcclimationPeriod);
        byte[] i = first(response, M.C2Attribute.AcclimationStartIntensity);
        byte[] t = first(response, M.C2Attribute.AcclimationStartTime);
        // All four attributes must be present, with at least 2 intensity bytes and 4 time bytes;
        // otherwise the fields keep their old values.
        if (e == null || p == null || i == null || i.length < 2 || t == null || t.length < 4) {
            return false;
        }
        enabled = e[0] != 0;
        period = p[0];
        startIntensity = ByteUtilities.getShort(i);
        startTime = ByteUtilities.getInt(t);
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        return new List<Pair<M.C2Attribute, byte[][]>>() {{
            add(write(M.C2Attribute.AcclimationEnabled, new byte[]{(byte) (enabled ? 1 : 0)}));
            add(write(M.C2Attribute.AcclimationPeriod, new byte[]{period}));
            add(write(M.C2Attribute.AcclimationStartIntensity, ByteUtilities.getBytes(startIntensity)));
            add(write(M.C2Attribute.AcclimationStartTime, ByteUtilities.getBytes(startTime)));
        }};
    }
}
