/*
 * Pairs one PowerSlider with a ControlLabels view, arranged by the screen orientation read once
 * when the container is built. In portrait the slider is 40dp tall and takes the row's leftover
 * width, with labels to its right; in landscape it is 40dp wide and takes the leftover height,
 * with labels above it. The slider gets the labels so that its draws update their text.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class PowerSliderContainer extends LinearLayout {
    private PowerSlider slider;

    public PowerSliderContainer(Context context) {
        super(context);
        Resources resources = getResources();
        // 40dp converted to pixels for this display; used as the slider's fixed cross-axis size.
        float controlHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());
        int orientation = resources.getConfiguration().orientation;
        setGravity(Gravity.CENTER);
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 gives the slider the row's leftover width; if that is more
            // than 40dp, the slider chooses its horizontal layout.
            LinearLayout.LayoutParams sliderParams = new LayoutParams(0, (int) (controlHeight), 1);
            slider = new PowerSlider(context, null);
            slider.setLayoutParams(sliderParams);
            ControlLabels labels = new ControlLabels(context, null);
            labels.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            slider.setLabels(labels);
            addView(slider);
            addView(labels);
        } else {
            setOrientation(LinearLayout.VERTICAL);
            ControlLabels labels = new ControlLabels(context, null);
            labels.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Zero height with weight 1 lets the slider take the leftover height, so a tall,
            // 40dp-wide slider runs vertically.
            LinearLayout.LayoutParams sliderParams = new LayoutParams((int) (controlHeight), 0, 1);
            slider = new PowerSlider(context, null);
            slider.setLayoutParams(sliderParams);
            slider.setLabels(labels);
            addView(labels);
            addView(slider);
        }
    }

    public PowerSlider getSlider() {
        return slider;
    }
}
