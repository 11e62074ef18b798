/*
 * Loads and saves the insolation curve. setup requests every slot, and parse turns each slot into
 * a Point in the VisualV1 layout. writes and save send all points back in list order, starting at
 * slot 0.
 */
package com.c2.comm.model.schedule;

import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

/**
 * The insolation light curve: its points, one InsolationSchedule slot each, laid out as the
 * points of a Schedule1 lighting schedule.
 */
public class InsolationSchedule extends Feature {
    /**
     * Order matters, because point i is saved to slot i.
     */
    public List<Point> points = new List<>();

    @Override
    protected List<M.C2Attribute> attributes() {
        return new List<M.C2Attribute>() {{ add(M.C2Attribute.InsolationSchedule); }};
    }

    @Override
    protected void setup(GetC2AttrFsciRequest request, TDevice device) {
        // Index 0 to -1 asks for every slot of the curve.
        request.addAttribute(M.C2Attribute.InsolationSchedule, (short) 0, (short) -1);
    }

    @Override
    protected boolean parse(GetC2AttrFsciResponse response, TDevice device) {
        java.util.List<byte[]> slots = response.getAttributeValue(M.C2Attribute.InsolationSchedule);
        if (slots == null) {
            // A missing attribute leaves the previous points untouched.
            return false;
        }
        points.clear();
        for (byte[] slot : slots) {
            // Slots that createPoint cannot read are skipped, so a later save writes fewer points
            // and moves the later ones to lower slots.
            Point point = Point.createPoint(M.PrimitiveType.VisualV1, slot);
            if (point != null) {
                points.add(point);
            }
        }
        return true;
    }

    @Override
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        // One data array per point, in list order; an empty list gives an empty array.
        byte[][] data = new byte[points.size()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = points.get(i).getData();
        }
        return new List<Pair<M.C2Attribute, byte[][]>>() {{ add(new Pair<>(M.C2Attribute.InsolationSchedule, data)); }};
    }

    @Override
    protected void save(SetC2AttrFsciRequest request, TDevice device) {
        // Reuses writes so both paths send identical data, starting at index 0 so that slot
        // numbers follow list positions.
        request.addAttribute(M.C2Attribute.InsolationSchedule, (short) 0, writes().get(0).getValue1());
    }
}
