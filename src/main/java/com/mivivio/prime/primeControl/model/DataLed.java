package com.mivivio.prime.primeControl.model;

import com.c2.comm.M;
import com.mivivio.comm.Prime;

/**
 * Relative emission of each LED colour over the drawn range, 350 to 700 nm, indexed 0 to 350 by
 * nanometres above 350. Each colour is modelled as bell curves around its peak wavelength; the
 * whites are a blue pump peak plus a broad phosphor hump. Values run from 0 to 1.
 */
public class DataLed {

    /** Peak nm, half width nm and height of each curve. */
    private static double[][] curves(Prime.Color color) {
        switch (color) {
            case UV: return new double[][]{{400, 10, 1}};
            case UV_PLUS: return new double[][]{{410, 10, 1}};
            case VIOLET: return new double[][]{{420, 10, 1}};
            case DEEP_BLUE: return new double[][]{{435, 11, 1}};
            case ROYAL: return new double[][]{{450, 11, 1}};
            case BLUE:
            case BLUE_BALANCE: return new double[][]{{470, 12, 1}};
            case MOONLIGHT: return new double[][]{{470, 12, 0.3}};
            case GREEN: return new double[][]{{520, 17, 1}};
            case AMBER: return new double[][]{{590, 8, 1}};
            case RED:
            case RED_BALANCE: return new double[][]{{630, 10, 1}};
            case DEEP_RED: return new double[][]{{660, 11, 1}};
            case FAR_RED: return new double[][]{{730, 15, 1}};
            case COOL_WHITE: return new double[][]{{450, 10, 1}, {550, 55, 0.45}};
            case NEUTRAL_WHITE: return new double[][]{{450, 10, 0.6}, {570, 60, 0.5}};
            case WARM_WHITE: return new double[][]{{450, 10, 0.3}, {600, 60, 0.55}};
            default: return new double[0][];
        }
    }

    public double getIntensityForWavelength(Prime.Color color, int index) {
        double nm = 350 + index;
        double intensity = 0;
        for (double[] curve : curves(color)) {
            double d = (nm - curve[0]) / curve[1];
            intensity += curve[2] * Math.exp(-d * d / 2);
        }
        return Math.min(1, intensity);
    }

    /** Channels with no LED colour of their own (brightness, mixes, unknown) emit nothing here. */
    public double getIntensityForWavelength(M.VisualID visual, int index) {
        Prime.Color color = visual.aiString() == null ? null : Prime.Color.init(visual.aiString());
        return color == null ? 0 : getIntensityForWavelength(color, index);
    }
}
