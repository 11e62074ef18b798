package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// Compound View used to override the onMeasure() for the grid that contain the UI cells.
public class BlueprintCell extends LinearLayout {

    public BlueprintCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Measure with the height spec for both dimensions, so the cell comes out square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is ignored, so the cell's side is set by the available height, not by its
        // column width.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

}
