package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over a circular schedule view and marks the segments that view reports as bad (points the
 * device can't run) with a red overlay.
 */
public class ScheduleErrorView extends View {
    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScheduleErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99E53935);
    }

    /** Takes a copy of the path; it shows at the next draw. */
    public void setPath(Path path) {
        mPath.set(path);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }
}
