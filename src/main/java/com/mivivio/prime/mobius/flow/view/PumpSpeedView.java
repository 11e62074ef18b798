/*
 * Draws a pump-speed gauge as a thick ring: a light gray track and, on top of it, a filled segment
 * with rounded corners whose sweep is the share of value in max. The constructor converts the
 * fixed dp sizes to pixels. onSizeChanged fits a square frame into the view, and every radius is
 * taken from that frame. onDraw turns value and max into a sweep, and getPath traces it as one
 * closed outline, placing corner centers with getPoint. setValues and setColor store new state and
 * request a redraw.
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

import com.c2.comm.utilities.UIColor;

public class PumpSpeedView extends View {
    /**
     * Square bounds of the ring, set in onSizeChanged; it is zero-sized until the first layout, so
     * drawing before then yields degenerate geometry.
     */
    private RectF mCircleFrame = new RectF(0, 0, 0, 0);
    private Paint mFillPaint = new Paint();
    private Paint mStrokePaint = new Paint();

    private Path mPath = new Path();

    /**
     * The drawn share is min(value, max)/max, so a value above max shows a full ring.
     */
    private float mValue;
    private float mMax;
    /**
     * Layout sizes in pixels, fixed once in the constructor.
     */
    private float MARGIN_LR;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float CIRCLE_STROKE;
    private float TINY_RADIUS;
    private float MAX_WIDTH;
    private int mColor;

    public PumpSpeedView(final Context con, AttributeSet attrs) {
        super(con, attrs);

        // Defaults until setValues is called: 30 of 300, a tenth of the ring.
        mValue = 30;
        mMax = 300;
        mColor = Color.BLUE;

        float px;
        // Pixels per dp on this screen; each size below is a dp count times this.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        MARGIN_LR = 60 * px;
        MARGIN_TOP = 60 * px;
        MARGIN_BOT = 60 * px;
        CIRCLE_STROKE = 45 * px;
        TINY_RADIUS = 3 * px;
        MAX_WIDTH = 350 * px;
    }

    @Override
    public void onDraw(Canvas canvas) {
        //outer circle
        mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
        mStrokePaint.setColor(UIColor.create(0xf2f4f7));

        // Centering the stroke at radius (width - stroke)/2 puts its outer edge on the frame, so
        // the track covers the same band that getPath outlines.
        canvas.drawCircle(mCircleFrame.centerX(),
                mCircleFrame.centerY(),
                (mCircleFrame.width() - CIRCLE_STROKE) / 2,
                mStrokePaint);

        // Sweep in degrees, e.g. value 30 and max 300 give 36. Canvas angles start at three
        // o'clock and run clockwise, so -270 (the same as 90) is the bottom and the fill grows
        // clockwise from there.
        float degrees = 360 * Math.min(mValue, mMax)/mMax;
        mPath = getPath(-270, degrees);
        mFillPaint.setColor(mColor);
        canvas.drawPath(mPath, mFillPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Largest square between the margins, capped at 350 dp; e.g. w=1000 and h=800 at 1 px per
        // dp give min(880, 680)=680, capped to 350.
        float width = Math.min(w - MARGIN_LR*2, h - (MARGIN_TOP + MARGIN_BOT));
        width = Math.min(width, MAX_WIDTH);

        // Centered horizontally, and vertically within the space between the margins; for the
        // sizes above cX=325 and cY=60+(450-120)/2=225, so the center is (500, 400).
        float cX = (w - width) / 2;
        float cY = MARGIN_TOP + ((h - width) - MARGIN_TOP - MARGIN_BOT) / 2;

        this.mCircleFrame.set(cX, cY, cX + width, cY + width);
    }

    /**
     * Converts a canvas angle in degrees and a distance into a point around the frame center; y
     * grows downward, so positive angles turn clockwise.
     */
    private PointF getPoint(final float radial, final float radius) {

        PointF point = new PointF();

        point.x = (float) (radius * (Math.cos(Math.toRadians(radial)))) + mCircleFrame.centerX();
        point.y = (float) (radius * Math.sin(Math.toRadians(radial))) + mCircleFrame.centerY();

        return point;
    }

    /**
     * Default outline with corners of TINY_RADIUS and one degree trimmed from the sweep.
     */
    public Path getPath(float startAngle, float sweepAngle) {
        return getPath(startAngle, sweepAngle, TINY_RADIUS, true);
    }

    public Path getPath(float startAngle, float sweepAngle, float radius, boolean oneDegree)
    {
        // Sweeps of one degree or less give an empty path, so with max 300 any value up to about
        // 0.83, or any negative value, draws nothing.
        if(sweepAngle <= 1)
            return new Path();

        if(oneDegree) {
            // Shortens the fill by a degree, e.g. 36 becomes 35.
            sweepAngle--;
        }

        Path path = new Path();

        RectF arcFrame = new RectF();

        //fraction of the max value
        float valueRatio = Math.min(mValue, mMax)/mMax;

        //length of the inner curve
        float innerCurveLength = (float)(Math.abs(sweepAngle) * Math.PI * (mCircleFrame.width()/2 - CIRCLE_STROKE)/180);
        // At or below a tenth of max, the corner radius is capped at half the inner arc length so
        // the two corners cannot overlap; e.g. width 350 and stroke 45 give an inner radius of
        // 130, a 35-degree sweep gives 79.4 px, half is 39.7, and 3 stays.
        radius = valueRatio > 0.1 ? radius : Math.min(innerCurveLength/2, radius);

        //degrees curve arcs
        float degrees = radius * 180 / ((mCircleFrame.width()/2 - CIRCLE_STROKE + radius)) / (float)Math.PI;

        //length of the outer curve
        float outerCurveLength = (float)(Math.abs(sweepAngle) * Math.PI * (mCircleFrame.width()/2)/180);
        // The inner corner spans radius*180/((R - S + radius)*pi) degrees, about 1.29 for the
        // numbers above. That angle in radians times (R - radius) gives the outer corner radius,
        // about 0.0226 * 172 = 3.9 px, so outer corners scale with the larger circle. Small
        // readings cap it at half the outer arc length.
        float outerRadius = valueRatio > 0.1 ? degrees * (float)Math.PI * 2/360 * (mCircleFrame.width() /2 - radius) :
                Math.min(outerCurveLength/2, degrees * (float)Math.PI * 2/360 * (mCircleFrame.width() /2 - radius));

        // Angular size of the outer corner on the rim, about 1.27 degrees here.
        float outerDegrees = outerRadius * 180 / (mCircleFrame.width()/2)/ (float)Math.PI;

        //start marker section///////////////////////
        //Draw the first curvy vertex.
        PointF marker = getPoint(startAngle + degrees, mCircleFrame.width()/2 - CIRCLE_STROKE + radius);
        arcFrame.set(marker.x - radius, marker.y - radius, marker.x + radius, marker.y + radius);
        // addArc opens the contour at the start inner corner; each later arcTo joins its arc to
        // the previous end with a straight line.
        path.addArc(arcFrame, startAngle - 180, 90);

        // Draw the outside curvy vertex.
        marker = getPoint(startAngle + outerDegrees, mCircleFrame.width()/2 - outerRadius);
        arcFrame.set(marker.x - outerRadius, marker.y - outerRadius, marker.x + outerRadius, marker.y + outerRadius);
        path.arcTo(arcFrame, startAngle - 90, 90);

        //draw the outer arc
        arcFrame.set(mCircleFrame.centerX() - mCircleFrame.width()/2,  mCircleFrame.centerY() - mCircleFrame.width()/2,
                mCircleFrame.centerX() + mCircleFrame.width()/2, mCircleFrame.centerY() + mCircleFrame.width()/2);
        // Rim arc between the two outer corners.
        path.arcTo(arcFrame, startAngle + outerDegrees, sweepAngle - outerDegrees * 2);
        //start marker section///////////////////////

        //end marker section///////////////////////
        // Draw the outside curvy vertex.
        marker = getPoint(startAngle + sweepAngle - outerDegrees, mCircleFrame.width()/2 - outerRadius);
        arcFrame.set(marker.x - outerRadius, marker.y - outerRadius, marker.x + outerRadius, marker.y + outerRadius);
        path.arcTo(arcFrame, startAngle + sweepAngle, 90);

        //Draw the end curvy vertex.
        marker = getPoint(startAngle + sweepAngle - degrees, mCircleFrame.width()/2 - CIRCLE_STROKE + radius);
        arcFrame.set(marker.x - radius, marker.y - radius, marker.x + radius, marker.y + radius);
        path.arcTo(arcFrame, startAngle + sweepAngle + 90, 90);

        //draw the inner arc back
        arcFrame.set(mCircleFrame.centerX() - mCircleFrame.width()/2 + CIRCLE_STROKE,  mCircleFrame.centerY() - mCircleFrame.width()/2 + CIRCLE_STROKE,
                mCircleFrame.centerX() + mCircleFrame.width()/2 - CIRCLE_STROKE, mCircleFrame.centerY() + mCircleFrame.width()/2 - CIRCLE_STROKE);
        // Inner edge traced back with a negative sweep from the end corner to the start corner, so
        // close() finishes a single closed band.
        path.arcTo(arcFrame, startAngle + sweepAngle - degrees, -sweepAngle + degrees * 2);
        //end marker section///////////////////////

        path.close();

        return path;
    }

    /**
     * The setters only store state and invalidate; the outline is rebuilt on every onDraw.
     */
    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setValues(float value, float max) {
        mValue = value;
        mMax = max;
        invalidate();
    }
}
