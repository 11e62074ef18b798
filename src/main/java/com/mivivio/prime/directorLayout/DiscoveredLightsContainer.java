package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This is squared the same way as BlueprintCell. The width spec from the parent is discarded, and
 * the height spec sets both sides.
 */
public class DiscoveredLightsContainer extends LinearLayout {
    public DiscoveredLightsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Measure with the height spec for both dimensions, so the container comes out square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
