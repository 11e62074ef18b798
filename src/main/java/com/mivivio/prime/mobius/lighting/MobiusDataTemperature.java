/*
 * Stores a fixed table that maps Kelvin values to relative intensities for each light channel, and
 * converts between that table and actual channel intensities. The constructor fills the table
 * once, with one entry every 500 K from 5000 to 20000, and each entry is built by createColorMap.
 * getIntensitiesForTemperature reads an entry by its key. getClosestKelvinValue goes the other
 * way: it scales every entry to the strongest input channel and picks the entry that differs
 * least. getPercent reduces an intensity set to a 0–100 figure from its strongest channel.
 */
package com.mivivio.prime.mobius.lighting;

import android.util.SparseArray;

import com.c2.comm.M;
import com.c2.comm.model.schedule.LightPrimitive;

import java.util.Hashtable;

public class MobiusDataTemperature {
    /**
     * Keyed by Kelvin, with values in percent (0–100) per channel group. SparseArray keeps its
     * keys in ascending order, so index 0 is always the 5000 entry.
     */
    private SparseArray<LightPrimitive> mMap;

    /**
     * Seven group values per row, in createColorMap's parameter order. Up to 12000 the first four
     * groups rise to 100. Above 12000 the cool-white group falls while UV, royal blue and blue
     * stay at 100. Warm white peaks at 100 between 7000 and 9000 and falls on both sides.
     */
    public MobiusDataTemperature() {
        mMap = new SparseArray<>();
        mMap.put(5000, createColorMap((short) 18, (short) 18, (short) 18, (short) 38, (short) 100, (short) 100, (short) 92));
        mMap.put(5500, createColorMap((short) 30, (short) 30, (short) 30, (short) 50, (short) 100, (short) 100, (short) 94));
        mMap.put(6000, createColorMap((short) 43, (short) 43, (short) 43, (short) 63, (short) 100, (short) 100, (short) 96));
        mMap.put(6500, createColorMap((short) 55, (short) 55, (short) 55, (short) 75, (short) 100, (short) 100, (short) 98));
        mMap.put(7000, createColorMap((short) 68, (short) 68, (short) 68, (short) 88, (short) 100, (short) 100, (short) 100));
        mMap.put(7500, createColorMap((short) 71, (short) 71, (short) 71, (short) 90, (short) 100, (short) 100, (short) 100));
        mMap.put(8000, createColorMap((short) 75, (short) 75, (short) 75, (short) 92, (short) 100, (short) 100, (short) 100));
        mMap.put(8500, createColorMap((short) 78, (short) 78, (short) 78, (short) 94, (short) 100, (short) 100, (short) 100));
        mMap.put(9000, createColorMap((short) 82, (short) 82, (short) 82, (short) 96, (short) 100, (short) 100, (short) 100));
        mMap.put(9500, createColorMap((short) 85, (short) 85, (short) 85, (short) 98, (short) 100, (short) 100, (short) 87));
        mMap.put(10000, createColorMap((short) 88, (short) 88, (short) 88, (short) 100, (short) 100, (short) 100, (short) 73));
        mMap.put(10500, createColorMap((short) 91, (short) 91, (short) 91, (short) 100, (short) 100, (short) 100, (short) 59));
        mMap.put(11000, createColorMap((short) 94, (short) 94, (short) 94, (short) 100, (short) 100, (short) 100, (short) 45));
        mMap.put(11500, createColorMap((short) 97, (short) 97, (short) 97, (short) 100, (short) 100, (short) 100, (short) 43));
        mMap.put(12000, createColorMap((short) 100, (short) 100, (short) 100, (short) 100, (short) 100, (short) 100, (short) 40));
        mMap.put(12500, createColorMap((short) 100, (short) 100, (short) 100, (short) 87, (short) 87, (short) 87, (short) 38));
        mMap.put(13000, createColorMap((short) 100, (short) 100, (short) 100, (short) 73, (short) 73, (short) 73, (short) 35));
        mMap.put(13500, createColorMap((short) 100, (short) 100, (short) 100, (short) 59, (short) 59, (short) 59, (short) 33));
        mMap.put(14000, createColorMap((short) 100, (short) 100, (short) 100, (short) 45, (short) 45, (short) 45, (short) 30));
        mMap.put(14500, createColorMap((short) 100, (short) 100, (short) 100, (short) 43, (short) 43, (short) 43, (short) 28));
        mMap.put(15000, createColorMap((short) 100, (short) 100, (short) 100, (short) 40, (short) 40, (short) 40, (short) 25));
        mMap.put(15500, createColorMap((short) 100, (short) 100, (short) 100, (short) 38, (short) 38, (short) 38, (short) 24));
        mMap.put(16000, createColorMap((short) 100, (short) 100, (short) 100, (short) 35, (short) 35, (short) 35, (short) 22));
        mMap.put(16500, createColorMap((short) 100, (short) 100, (short) 100, (short) 33, (short) 33, (short) 33, (short) 20));
        mMap.put(17000, createColorMap((short) 100, (short) 100, (short) 100, (short) 30, (short) 30, (short) 30, (short) 17));
        mMap.put(17500, createColorMap((short) 100, (short) 100, (short) 100, (short) 28, (short) 28, (short) 28, (short) 15));
        mMap.put(18000, createColorMap((short) 100, (short) 100, (short) 100, (short) 25, (short) 25, (short) 25, (short) 12));
        mMap.put(18500, createColorMap((short) 100, (short) 100, (short) 100, (short) 24, (short) 24, (short) 24, (short) 11));
        mMap.put(19000, createColorMap((short) 100, (short) 100, (short) 100, (short) 22, (short) 22, (short) 22, (short) 9));
        mMap.put(19500, createColorMap((short) 100, (short) 100, (short) 100, (short) 20, (short) 20, (short) 20, (short) 7));
        mMap.put(20000, createColorMap((short) 100, (short) 100, (short) 100, (short) 17, (short) 17, (short) 17, (short) 4));
    }

    /**
     * Only exact keys match, with no rounding to the nearest step: 6500 returns its own row, but
     * 6400 or 21000 fall back to the 5000 row. The stored object itself is returned, not a new
     * one.
     */
    public LightPrimitive getIntensitiesForTemperature(int kelvinValue) {
        if (mMap.get(kelvinValue) != null) {
            return mMap.get(kelvinValue);
        }
        return mMap.get(5000);
    }

    /**
     * Takes the highest channel value and divides it by 10, so the result is on a 0–100 scale for
     * inputs on a 0–1000 scale. For example, a peak of 650 gives 65.0, and a peak of 1500 is
     * capped to 100. With no visuals the result is 0.
     */
    public double getPercent(LightPrimitive intensities) {
        double max = 0;

        for (M.VisualID id : intensities.visuals()) {
            if (max < intensities.get(id)) {
                max = intensities.get(id);
            }
        }

        return Math.min(max / 10, 100);
    }

    /**
     * Finds the table row whose shape best matches the input, ignoring its overall brightness.
     * Each row's percentages are scaled so that 100% equals the input's strongest channel, and the
     * absolute differences are summed per channel. For example, an input equal to the 7000 row
     * times 10 has a peak of 1000, scales that row back exactly, and scores 0, so 7000 is
     * returned.
     */
    public int getClosestKelvinValue(LightPrimitive intensities) {
        double maxInt = 0;

        for (M.VisualID id : intensities.visuals()) {
            if (maxInt < intensities.get(id)) {
                maxInt = intensities.get(id);
            }
        }
        // Caps the scale at 1000, so channels above that, such as hyperdrive values up to 2000,
        // are compared against at most 1000-based targets.
        maxInt = Math.min(1000, maxInt);

        // Sentinel larger than any expected sum. If no row scores below it, for example on an
        // empty table, the 5000 default stands.
        double minDifference = 1000000;
        int kelvinReturn = 5000;

        for (int i = 0; i < mMap.size(); i++) {
            double totalDifference = 0;
            for (M.VisualID id : mMap.valueAt(i)) {
                // Channels the input does not carry add nothing, so only channels present in both
                // the input and the row count.
                if (intensities.visuals().contains(id))
                    totalDifference += Math.abs(intensities.get(id) - (mMap.valueAt(i).get(id) * maxInt / 100.0));
            }

            // A strict comparison means that on a tie the earlier row wins, which is the lower
            // Kelvin value because of the ascending key order.
            if (totalDifference < minDifference) {
                minDifference = totalDifference;
                kelvinReturn = mMap.keyAt(i);
            }
        }

        return kelvinReturn;
    }

    /**
     * Create and instantiate a new lighting map based on white color information
     *
     * @param UV                  UV intensity value
     * @param RoyalBlue           Royal blue, violet and deep blue intensity value
     * @param Blue                Blue intensity value
     * @param CoolWhite           Cool white, white and neutral white intensity value
     * @param Green               Green intensity value
     * @param DeepRed             Deep red, red and far red intensity value
     * @param WarmWhite           Warm white and amber intensity value
     */
    public LightPrimitive createColorMap(short UV,
                                         short RoyalBlue,
                                         short Blue,
                                         short CoolWhite,
                                         short Green,
                                         short DeepRed,
                                         short WarmWhite) {

        // Fans the seven group values out to seventeen visual IDs, so a row holds a value for
        // every channel variant a device might report. Related channels share one parameter.
        LightPrimitive map = new LightPrimitive(new Hashtable<>());

        map.add(M.VisualID.UV, UV);
        map.add(M.VisualID.UV_PLUS, UV);

        map.add(M.VisualID.RoyalBlue, RoyalBlue);

        map.add(M.VisualID.Blue, Blue);
        map.add(M.VisualID.BlueAndWhite, Blue);

        map.add(M.VisualID.CoolWhite, CoolWhite);
        map.add(M.VisualID.White, CoolWhite);

        map.add(M.VisualID.Green, Green);

        map.add(M.VisualID.DeepRed, DeepRed);

        map.add(M.VisualID.WarmWhite, WarmWhite);
        // Red, red-and-white and far red take the deep red value, not warm white, even though they
        // are added after it.
        map.add(M.VisualID.Red, DeepRed);
        map.add(M.VisualID.RedAndWhite, DeepRed);
        map.add(M.VisualID.FarRed, DeepRed);

        map.add(M.VisualID.Violet, RoyalBlue);
        map.add(M.VisualID.DeepBlue, RoyalBlue);

        map.add(M.VisualID.NeutralWhite, CoolWhite);

        map.add(M.VisualID.Amber, WarmWhite);

        return map;
    }
}
