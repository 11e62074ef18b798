/*
 * Draws a 24-hour schedule as a ring, one filled segment per schedule point, coloured by its pump
 * mode. It hands the outline of points that the device flags as bad to a separate error view.
 * onSizeChanged fits a square frame in the view, onDraw turns each point's start and duration into
 * angles, and getPath builds a ring segment with rounded corners. An empty schedule draws a plain
 * grey ring, labelled as manual mode when a schedule object is set. setDevice and setErrorView do
 * not redraw; the next onDraw uses them.
 */
package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.utilities.UIColor;

import java.util.ArrayList;

public class MiniRBlockScheduleView extends View {

    private RectF mCircleFrame = new RectF(0,0,0,0);
    private Paint mCenterFont = new Paint();
    private Paint mFillPaint = new Paint();
    private Paint mStrokePaint = new Paint();

    private BlockSchedule mSchedule;
    private Integer mTime;

    /**
     * Collects the segments of bad points; it is reset at the start of each onDraw and handed to
     * the error view at the end.
     */
    private Path mBadPath = new Path();
    private ScheduleErrorView mErrorView;
    private TDevice mDevice;

    /**
     * Field initialisers run after the View constructor, so getResources is available here; the
     * sizes below are dp values converted to pixels.
     */
    private float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                         1, getResources().getDisplayMetrics());

    private float MARGIN_LR   = 0 * px;
    private float MARGIN_TOP  = 0 * px;
    private float MARGIN_BOT  = 0 * px;
    private float CIRCLE_STROKE = 12 * px;

    private float CIRCLE_INSET = 6 * px;
    private float TINY_RADIUS = 2 * px;

    public MiniRBlockScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mCenterFont.setColor(Color.rgb(78, 93, 112));
        mCenterFont.setStyle(Paint.Style.FILL);
        mCenterFont.setTextAlign(Paint.Align.CENTER);
        mCenterFont.setAntiAlias(true);
        mCenterFont.setTextSize(12 * px);
    }

    @Override public void onDraw(Canvas canvas) {
        // Clear bad path
        mBadPath.reset();

        if (mSchedule == null || mSchedule.points.size() == 0) {
            if (mSchedule != null) {
                canvas.drawText("MANUAL", mCircleFrame.centerX(), mCircleFrame.centerY(), mCenterFont);
                canvas.drawText("MODE", mCircleFrame.centerX(), mCircleFrame.centerY() + mCenterFont.getTextSize(), mCenterFont);
            }

            mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
            mStrokePaint.setColor(UIColor.create(0xF2F4F7));
            // Radius minus half the stroke keeps the stroked ring inside the frame.
            canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), (mCircleFrame.width() - CIRCLE_STROKE)/2, mStrokePaint);
        } else {
            ArrayList<Point> badPoints = null;
            if (mDevice != null) {
                // Computed only when a device is set; without one no segment is marked bad.
                badPoints = mSchedule.badSchedulePoints(mDevice);
            }

            for (Point pt : mSchedule.points) {
                // Maps minutes of the day to a Canvas angle that runs clockwise with noon at the
                // top and midnight at the bottom. 06:00 gives ((1440 − 360) + 1080) % 1440 = 720,
                // which is −180° (left); 12:00 gives −90° (top).
                float start = -((((24 * 60 - pt.getStart()) + 18 * 60) % (24 * 60)) * 360.0f / (24 * 60));
                // Each minute is 0.25°, so 120 minutes sweep 30°.
                float sweep = ((pt.getDuration()) * 360.0f / (24 * 60));
                // Equal start and end is drawn as a nearly full 359.9° ring.
                if (pt.getStart() == pt.getEnd()) sweep = 359.9f;

                Path p = getPath(start, sweep);
                mFillPaint.setColor(pt.getPumpPrimitive().getMode().color1());
                canvas.drawPath(p, mFillPaint);

                if (badPoints != null && badPoints.contains(pt)) {
                    mBadPath.addPath(p);
                }
            }
        }

        if (mErrorView != null) {
            mErrorView.setPath(mBadPath);
            mErrorView.invalidate();
        }
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres the largest square that fits inside the margins, then insets it by CIRCLE_INSET
        // on each side. A 200 × 150 view at px = 1 gives size 150, x 25, y 0 and a frame of
        // 31..169 by 6..144.
        float size = Math.min(w - 2 * MARGIN_LR, h - (MARGIN_TOP + MARGIN_BOT));
        float x = (w - size)/2;
        float y = MARGIN_TOP + ((h - size) - MARGIN_TOP - MARGIN_BOT)/2;
        mCircleFrame.set(x + CIRCLE_INSET,
                         y + CIRCLE_INSET,
                         x + size  - CIRCLE_INSET,
                         y + size - CIRCLE_INSET);
    }

    /**
     * Point at the given Canvas angle and distance from the frame centre.
     */
    private PointF getPoint(float angle, float radius) {
        return new PointF((float)(Math.cos(Math.toRadians(angle)) * radius) + mCircleFrame.centerX(),
                          (float)(Math.sin(Math.toRadians(angle)) * radius) + mCircleFrame.centerY());
    }

    public void setSchedule(BlockSchedule sch) {
        mSchedule = sch;
        invalidate();
    }

    public void setTime(Integer t) {
        mTime = t;
        invalidate();
    }

    /**
     * Default segment, with a small corner radius and a 1° gap.
     */
    public Path getPath(float start, float sweep) {
        return getPath(start, sweep, TINY_RADIUS, true);
    }

    /**
     * Builds a closed segment from start to start + sweep degrees. It lies between the outer
     * radius (half the frame width) and the inner radius (that minus CIRCLE_STROKE). Each inner
     * corner is a tr-radius arc and each outer corner an inner_tr-radius arc, joined by the outer
     * and inner ring arcs.
     */
    public Path getPath(float start, float sweep, float tr, boolean clip) {

        // Trims 1° off the end so that neighbouring segments are drawn apart.
        if (clip) { sweep -= 1;}
        Path path = new Path();
        RectF rect    = new RectF();

        // Arc length of the inner edge; for sweeps under 360 the corner radius is capped at half
        // of it so both corners fit on short segments.
        float cirumfurance = (float)Math.abs(sweep) * (float)Math.PI * (mCircleFrame.width()/2 - CIRCLE_STROKE) / 180;

        if (!(sweep >= 360)) {
            tr = (float)Math.min(cirumfurance / 2, tr);
        }

        // Convert radius into angles
        float tr_angle = (tr * 180 / (mCircleFrame.width()/2 - CIRCLE_STROKE + tr)) / (float)Math.PI;

        // Outer edge length, used to cap inner_tr the same way; inner_tr is the arc length of
        // tr_angle at radius width/2 − tr.
        float circumference = (float)Math.abs(sweep) * (float)Math.PI * (mCircleFrame.width()/2) / 180;
        float inner_tr = 0;
        if (sweep >= 360) {
            inner_tr = ((tr_angle * (float)Math.PI * 2) / 360 * (mCircleFrame.width()/2 - tr));
        } else {
            inner_tr = (float)Math.min(circumference / 2, ((tr_angle * (float)Math.PI * 2) / 360 * (mCircleFrame.width()/2 - tr)));
        }
        float tr_angle2 = (inner_tr * 180 / (mCircleFrame.width()/2)) / (float)Math.PI;

        PointF pt = getPoint(start + tr_angle, mCircleFrame.width()/2 - CIRCLE_STROKE + tr);
        rect.set(pt.x - tr,
                pt.y - tr,
                pt.x + tr,
                pt.y + tr);
        path.addArc(rect, start - 180, 90);

        pt = getPoint(start + tr_angle2, mCircleFrame.width()/2 - inner_tr);
        rect.set(pt.x - inner_tr,
                pt.y - inner_tr,
                pt.x + inner_tr,
                pt.y + inner_tr);
        path.arcTo(rect, start - 90, 90);

        rect.set(mCircleFrame.centerX() - mCircleFrame.width()/2,
                 mCircleFrame.centerY() - mCircleFrame.width()/2,
                 mCircleFrame.centerX() + mCircleFrame.width()/2,
                 mCircleFrame.centerY() + mCircleFrame.width()/2);
        // Outer ring between the two outer corners, each of which takes tr_angle2.
        path.arcTo(rect, start, sweep - tr_angle2 * 2);

        pt = getPoint(start + sweep - tr_angle2, mCircleFrame.width()/2 - inner_tr);
        rect.set(pt.x - inner_tr,
                 pt.y - inner_tr,
                 pt.x + inner_tr,
                 pt.y + inner_tr);
        path.arcTo(rect, start + sweep, 90);

        pt = getPoint(start + sweep - tr_angle, mCircleFrame.width()/2 - CIRCLE_STROKE + tr);
        rect.set(pt.x - tr,
                 pt.y - tr,
                 pt.x + tr,
                 pt.y + tr);
        path.arcTo(rect, start + sweep + 90, 90);

        rect.set(mCircleFrame.centerX() - mCircleFrame.width()/2 + CIRCLE_STROKE,
                 mCircleFrame.centerY() - mCircleFrame.width()/2 + CIRCLE_STROKE,
                 mCircleFrame.centerX() + mCircleFrame.width()/2 - CIRCLE_STROKE,
                 mCircleFrame.centerY() + mCircleFrame.width()/2 - CIRCLE_STROKE);
        // The inner ring runs backwards from end to start, leaving tr_angle at each end for the
        // corner arcs.
        path.arcTo(rect, start + sweep - tr_angle, -sweep + tr_angle * 2);

        path.close();

        return path;
    }

    public void setDevice(TDevice device) {
        mDevice = device;
    }

    public void setErrorView(ScheduleErrorView errorView) {
        mErrorView = errorView;
    }
}
