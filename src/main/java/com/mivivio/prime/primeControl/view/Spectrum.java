/*
 * Draws a filled spectrum curve whose area is painted with a rainbow gradient. The constructor
 * precomputes 101 gradient colours from 350 to 700 nm through nmToHex, and onSizeChanged lays that
 * gradient along the view's longer axis. onDraw sums each colour's DataLed contribution over 351
 * sample indices, scales the sums to the view and traces them as one closed path. drawSpectrum
 * supplies the colour-to-level map and asks for a redraw; until it is called the map is empty and
 * the curve lies flat on its baseline.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.mivivio.comm.Prime;
import com.mivivio.prime.primeControl.model.DataLed;

import java.util.SortedMap;
import java.util.TreeMap;

public class Spectrum extends View {
    /**
     * Gives each colour's contribution at a sample index; onDraw multiplies it by that colour's
     * requested level.
     */
    private DataLed mData = new DataLed();
    private Path mPath = new Path();
    /**
     * Requested level per colour, replaced as a whole by drawSpectrum; colours missing from it add
     * nothing to the curve.
     */
    private SortedMap<Prime.Color, Double> mColors = new TreeMap<>();
    /**
     * Gradient stops, spaced evenly because LinearGradient is given null positions.
     */
    private int[] mGradientColors = new int[101];
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One summed intensity per sample index 0 to 350, refilled on every draw.
     */
    private int[] mIntensities = new int[351];

    /**
     * The view used to display the light spectrum.
     */
    public Spectrum(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i <= 100; i++) {
            // get a nm value for this step in the gradient
            double nm = 350 + (350 * (i / 100.0));
            mGradientColors[i] = nmToHex(nm);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The gradient runs along the same axis that onDraw uses for wavelength, so each colour
        // band lines up with its part of the curve.
        if (h > w) {
            mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), mGradientColors, null, Shader.TileMode.MIRROR));

        } else {
            mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, mGradientColors, null, Shader.TileMode.MIRROR));
        }
    }

    public void onDraw(Canvas canvas) {
        mPath.reset();

        final int max = 350;

        // Starting at 1 keeps the scaling below from dividing by zero when every sum is 0; the
        // curve then stays on the baseline.
        int maxIntensity = 1;
        for (int nm = 0; nm <= max; nm++) {
            mIntensities[nm] = 0;

            for (Prime.Color color : Prime.Color.values()) {
                //no intensity for this color
                if (!mColors.containsKey(color)) {
                    continue;
                }

                // The requested level is rounded to a whole number before it scales the colour's
                // contribution.
                int desiredIntensity = (int) Math.round(mColors.get(color));
                mIntensities[nm] += mData.getIntensityForWavelength(color, nm) * desiredIntensity;
            }

            maxIntensity = Math.max(mIntensities[nm], maxIntensity);
        }


        //portrait mode, create a vertical graph
        //shortest wavelength at the top, longest at the bottom
        if (getHeight() > getWidth()) {
            // Start and end on the left edge, so closing the path fills the area between the curve
            // and that edge.
            mPath.moveTo(0, 0);

            for (int i = 0; i <= max; i++) {
                //scale the intensity against the width
                int intensity = Math.round(((float) getWidth() * mIntensities[i] / maxIntensity));
                // Multiplying before dividing keeps integer precision: with a height of 700, i =
                // 175 lands at 350.
                int nmLocation = (getHeight() * i / max);
                mPath.lineTo(intensity, nmLocation);
            }
            mPath.lineTo(0, getHeight());

        } else {
            //landscape mode. create a standard horizontal graph
            //shortest wavelength at the left, longest at the right
            mPath.moveTo(0, getHeight());

            for (int i = 0; i <= max; i++) {
                int nmLocation = (getWidth() * i / max);
                int intensity = Math.round(((float) getHeight() * mIntensities[i] / maxIntensity));
                // Screen y grows downward, so the intensity is subtracted from the bottom edge to
                // rise above it.
                mPath.lineTo(nmLocation, getHeight() - intensity);
            }
            mPath.lineTo(getWidth(), getHeight());
        }


        // Closing joins the last baseline point back to the start, which gives the fill an
        // outline.
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Create a graph of light spectrum.
     *
     */
    public void drawSpectrum(SortedMap<Prime.Color, Double> colors) {
        // The map is kept by reference, so later changes the caller makes to it show up on the
        // next draw.
        mColors = colors;

        // Only schedules onDraw; the sums are recomputed there, not here.
        invalidate();
    }



    /**
     * Convert from nanometers to a RGB hex value
     *
     * @param nm Light wavelength in nanometers
     * @return a RGB hex value
     */
    private int nmToHex(double nm) {
        double r, g, b, factor;

        // Piecewise linear RGB ramps: for nm = 450, g = (450 - 440) / 50 = 0.2 with b = 1 and r =
        // 0; wavelengths outside 380 to 780 fall to the final branch and give black.
        if (nm >= 380 && nm < 440) {
            r = -(nm - 440) / (440 - 350);
            g = 0.0;
            b = 1.0;
        } else if (nm >= 440 && nm < 490) {
            r = 0.0;
            g = (nm - 440) / (490 - 440);
            b = 1.0;
        } else if (nm >= 490 && nm < 510) {
            r = 0.0;
            g = 1.0;
            b = -(nm - 510) / (510 - 490);
        } else if (nm >= 510 && nm < 580) {
            r = (nm - 510) / (580 - 510);
            g = 1.0;
            b = 0.0;
        } else if (nm >= 580 && nm < 645) {
            r = 1.0;
            g = -(nm - 645) / (645 - 580);
            b = 0.0;
        } else if (nm >= 645 && nm <= 780) {
            r = 1.0;
            g = 0.0;
            b = 0.0;
        } else {
            r = 0.0;
            g = 0.0;
            b = 0.0;
        }


        // Brightness fades in from 380 to 420 nm and out from 700 to 780 nm; at 380 the factor is
        // 0.3 + 0.7 * 30 / 70 = 0.6.
        if (nm >= 380 && nm < 420) {
            factor = 0.3 + 0.7 * (nm - 350) / (420 - 350);
        } else if (nm >= 420 && nm <= 700) {
            factor = 1.0;
        } else if (nm > 700 && nm <= 780) {
            factor = 0.3 + 0.7 * (780 - nm) / (780 - 700);
        } else {
            factor = 0.0;
        }

        int red, green, blue;

        // Casting truncates: nm = 450 with factor 1 gives green 0.2 * 255 = 51, so the colour is
        // rgb(0, 51, 255).
        red = (int) (r * (factor * 255));
        green = (int) (g * (factor * 255));
        blue = (int) (b * (factor * 255));

        return Color.rgb(red, green, blue);
    }
}
