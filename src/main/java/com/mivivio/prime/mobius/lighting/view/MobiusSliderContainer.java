/*
 * Builds a slider and its label strip inside one linear layout, arranged by the screen orientation
 * read when the constructor runs. In portrait the slider and labels sit side by side, and the
 * slider takes all width left beside a fixed 70 dp label column. Otherwise the labels sit on top,
 * then an optional gap, then the slider, which takes all remaining height. The wide flag sets the
 * slider's thickness to 60 dp instead of 40 dp, and in landscape it also adds a 15 dp gap. The
 * labels are attached to the slider with setLabels in both layouts.
 */
package com.mivivio.prime.mobius.lighting.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivivio.prime.primeControl.view.ControlLabels;

public class MobiusSliderContainer extends LinearLayout {

    /**
     * Exposed both directly and through getSlider; it is assigned exactly once, in whichever
     * orientation branch runs.
     */
    public final MobiusSlider slider;

    public MobiusSliderContainer(Context context, boolean wide) {
        super(context);
        Resources r = this.getResources();
        // Pixels per dp, e.g. 3.0 on a 480 dpi screen, so 40 * scale gives a 120 px slider.
        final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, r.getDisplayMetrics());
        // Read only here, so the arrangement matches the orientation at the moment the container
        // is built.
        int orientation = this.getResources().getConfiguration().orientation;

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setOrientation(LinearLayout.HORIZONTAL);

            // Width 0 with weight 1 gives the slider all horizontal space left after the 70 dp
            // labels.
            LayoutParams lParams = new LayoutParams(0, (int) (wide ? 60 * scale : 40 * scale), 1.0f);
            slider = new MobiusSlider(context, null);
            slider.setLayoutParams(lParams);

            LayoutParams labelParams = new LayoutParams((int) (70 * scale), ViewGroup.LayoutParams.MATCH_PARENT);
            ControlLabels labels = new ControlLabels(context, null);
            labels.setLayoutParams(labelParams);

            slider.setLabels(labels);
            slider.isWide = wide;

            addView(slider);
            addView(labels);

        } else {
            setOrientation(LinearLayout.VERTICAL);

            LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ControlLabels labels = new ControlLabels(context, null);
            labels.setLayoutParams(labelParams);

            // Stays null unless wide, so the gap is only added for wide sliders.
            LayoutParams gapParams = null;
            View gap = null;
            if(wide) {
                gapParams = new LayoutParams((int) (15 * scale), (int) (15 * scale), 0);
                gap = new View(context, null);
                gap.setLayoutParams(gapParams);
            }

            // Height 0 with weight 1 gives the slider all vertical space left below the labels and
            // any gap.
            LayoutParams lParams = new LayoutParams((int) (wide ? 60 * scale : 40 * scale), 0, 1.0f);
            slider = new MobiusSlider(context, null);
            slider.setLayoutParams(lParams);

            slider.setLabels(labels);
            slider.isWide = wide;

            // Child order sets the stacking: labels first, then the gap, then the slider at the
            // bottom.
            addView(labels);
            if(gap != null) {
                addView(gap);
            }
            addView(slider);
        }
    }


    public MobiusSlider getSlider() {
        return slider;
    }
}
