/*
 * Draws a filled curve of the current light mix across the spectrum, coloured by wavelength. The
 * constructor precomputes 101 gradient colours from 350 to 700 nm, and onSizeChanged lays them
 * along the view's longer side. Each onDraw sums, for 351 wavelength steps, every channel present
 * in the LightPrimitive times the DataLed response at that step. It then scales the sums to the
 * peak and traces a closed path that the gradient paint fills. drawSpectrum swaps in a new mix and
 * requests a redraw.
 */
package com.mivivio.prime.mobius.lighting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.mivivio.prime.primeControl.model.DataLed;
import com.c2.comm.M;
import com.c2.comm.model.schedule.LightPrimitive;

import java.util.Hashtable;

public class MobiusSpectrum extends View {

    private DataLed data;
    private Path mPath;
    private LightPrimitive colors;
    private Paint mPaint;
    private int[] mGradientColors;
    private int[] intensities;


    public MobiusSpectrum(Context context, AttributeSet attrs) {
        super(context, attrs);

        data = new DataLed();
        mPath = new Path();
        colors = new LightPrimitive(new Hashtable<>());
        // One gradient stop per percent, 101 in all, spaced evenly because the shader is given no
        // positions.
        mGradientColors = new int[101];
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One slot per wavelength step, 0 to 350, refilled on every draw.
        intensities = new int[351];


        for(int i = 0; i <= 100; i++) {
            // Stop i maps to 350 + 3.5 * i nm, e.g. i = 50 gives 525 nm. The first nine stops, 350
            // to 378 nm, fall below 380 nm and come out black.
            mGradientColors[i] = nmToHex(350 + i / 100.0d * 350d);
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Run the gradient along the longer side of the view.
        if(h > w) {
            Shader mShader = new LinearGradient(0, 0, 0, getHeight(),
                    mGradientColors, null, Shader.TileMode.MIRROR);
            mPaint.setShader(mShader);
        } else {
            Shader mShader = new LinearGradient(0, 0, getWidth(), 0,
                    mGradientColors, null, Shader.TileMode.MIRROR);
            mPaint.setShader(mShader);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Starting at 1 keeps the divisions below from dividing by zero; an all-zero mix then
        // draws a flat line along the baseline.
        int max = 1;
        mPath.reset();

        for(int wl = 0; wl <= 350; wl++) {
            intensities[wl] = 0;
            for(M.VisualID vis : M.VisualID.values()) {
                if(colors.visuals().contains(vis)) {
                    // A channel's level is rounded to an int before it weights the response, so
                    // levels below 0.5 contribute nothing.
                    int intens = Math.round(colors.get(vis));
                    intensities[wl] += data.getIntensityForWavelength(vis, wl) * intens;
                }
            }
            max = Math.max(intensities[wl], max);
        }

        // For a tall view, wavelength runs down the height and intensity grows rightward from the
        // left edge. With height 700, step 175 lands at y = 700 * 175 / 350 = 350. The
        // multiplication happens before the integer division, so small steps are not truncated to
        // 0.
        if(getHeight() > getWidth()) {
            mPath.moveTo(0,0);

            for (int i = 0; i <= 350; i++) {
                int intens = Math.round((float) getWidth() * intensities[i] / max);
                int percentOfHeight = getHeight() * i/350;
                mPath.lineTo(intens, percentOfHeight);
            }
            mPath.lineTo(0, getHeight());
        } else {
            // For a wide view, the baseline is the bottom edge and peaks rise upward, so y is
            // height minus the scaled intensity.
            mPath.moveTo(0,getHeight());

            for (int i = 0; i <= 350; i++) {
                int percentOfWidth = getWidth() * i/350;
                int intens = Math.round((float) getHeight() * intensities[i] / max);
                mPath.lineTo(percentOfWidth, getHeight() - intens);
            }
            mPath.lineTo(getWidth(), getHeight());
        }

        // Closing back to the baseline corner turns the curve into a region the paint can fill.
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Stores the given mix and invalidates, so the new curve appears on the next onDraw.
     */
    public void drawSpectrum(LightPrimitive cs) {
        colors = cs;
        invalidate();
    }

    /**
     * Maps a wavelength to a colour with piecewise-linear red, green and blue ramps between 380
     * and 780 nm, scaled by a brightness factor that is 1 from 420 to 700 nm. Anything outside 380
     * to 780 nm is black. For 525 nm, red = 15 / 70 ≈ 0.214, green = 1 and factor = 1, giving
     * rgb(54, 255, 0).
     */
    private int nmToHex(double wavelength){
        int intensityMax = 255;
        double factor;
        double red, green, blue;
        if((wavelength >= 380) && (wavelength < 440)){
            red = -(wavelength - 440) / 90;
            green = 0.0;
            blue = 1.0;
        }else if((wavelength >= 440) && (wavelength < 490)){
            red = 0.0;
            green = (wavelength - 440) / (490 - 440);
            blue = 1.0;
        }else if((wavelength >= 490) && (wavelength < 510)){
            red = 0.0;
            green = 1.0;
            blue = -(wavelength - 510) / (510 - 490);
        }else if((wavelength >= 510) && (wavelength < 580)){
            red = (wavelength - 510) / (580 - 510);
            green = 1.0;
            blue = 0.0;
        }else if((wavelength >= 580) && (wavelength < 645)){
            red = 1.0;
            green = -(wavelength - 645) / (645 - 580);
            blue = 0.0;
        }else if((wavelength >= 645) && (wavelength <= 780)){
            red = 1.0;
            green = 0.0;
            blue = 0.0;
        }else{
            red = 0.0;
            green = 0.0;
            blue = 0.0;
        };
        if((wavelength >= 380) && (wavelength < 420)){
            factor = 0.3 + 0.7*(wavelength - 350) / 70;
        }else if((wavelength >= 420) && (wavelength <= 700)){
            factor = 1.0;
        }else if((wavelength > 700) && (wavelength <= 780)){
            factor = 0.3 + 0.7*(780 - wavelength) / (780 - 700);
        }else{
            factor = 0.0;
        };

        int r = (int)(intensityMax * factor * red);
        int g = (int)(intensityMax * factor * green);
        int b = (int)(intensityMax * factor * blue);

        return Color.rgb(r, g, b);
    }
}
