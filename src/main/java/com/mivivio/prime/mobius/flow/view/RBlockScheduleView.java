/*
 * Draws a 24-hour block schedule as a ring of colored segments with rounded corners, one per
 * schedule point. Midnight is at the bottom, noon at the top, and time runs clockwise.
 * onSizeChanged fixes the square frame, and the setters store the schedule, device, time and error
 * view. onDraw converts each point's start minute and duration to angles, outlines the point with
 * getPath and fills it in its mode color. Slave-mode segments are clipped, filled with their
 * master's schedule through drawSlaveSchedule, then hatched. Outlines of bad points are combined
 * into one path for the error view, and the edit prompt and time marker are drawn last.
 */
package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivivio.prime.R;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;

import java.util.ArrayList;
import java.util.Hashtable;

public class RBlockScheduleView extends View {

    private BlockSchedule mSchedule;
    private ScheduleErrorView mErrorView;
    private TDevice mDevice;
    /**
     * Minute of the day for the time marker, or null for no marker.
     */
    private Integer mTime;

    private final RectF mCircleFrame = new RectF(0, 0, 0, 0);
    private final Paint mTimeFont = new Paint();
    private final Paint mCenterFont = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Paint mStrokePaint = new Paint();
    /**
     * Paint whose shader repeats the hash bitmap, used to hatch slave-mode segments.
     */
    private final Paint mHash = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Path mPath = new Path();
    /**
     * Collects the outlines of bad points; onDraw resets it first, so it never carries outlines
     * from an earlier draw.
     */
    private final Path mBadPath = new Path();

    private Bitmap edit;
    private Bitmap triangle;

    /**
     * Read in onDraw; changing it does not request a redraw by itself.
     */
    public boolean showEditButton = true;

    private float px;
    private float MARGIN_LR;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float CIRCLE_STROKE;
    private float TINY_RADIUS;
    private float MAX_WIDTH;

    /**
     * Reused bounds for the edit rings.
     */
    private final RectF mRect = new RectF();

    private RScheduleViewDelegate mDelegate;

    public RBlockScheduleView(Context con) {
        super(con);
        generalInit();
    }

    public RBlockScheduleView(Context con, AttributeSet attrs) {
        super(con, attrs);
        generalInit();
    }

    /**
     * Shared by both constructors: sizes, paints, bitmaps and the hatch shader are all prepared
     * once here.
     */
    private void generalInit() {
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hash);
        BitmapShader shader = new BitmapShader(bitmap,  Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mHash.setShader(shader);

        triangle = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_triangle_orange);
        edit = BitmapFactory.decodeResource(getResources(), R.drawable.icon_edit);

        // Setup the time text
        mTimeFont.setColor(Color.rgb(0x3e, 0x46, 0x4b));
        mTimeFont.setStyle(Paint.Style.FILL);
        mTimeFont.setTextAlign(Paint.Align.CENTER);
        mTimeFont.setAntiAlias(true);
        mTimeFont.setTextSize(px * 12);

        // Setup the text on the center

        mCenterFont.setColor(UIColor.create(0x191f23));
        mCenterFont.setStyle(Paint.Style.FILL);
        mCenterFont.setTextAlign(Paint.Align.CENTER);
        mCenterFont.setAntiAlias(true);
        mCenterFont.setTextSize(px * 14);

        MARGIN_LR = 60 * px;
        MARGIN_TOP = 40 * px;
        MARGIN_BOT = 40 * px;
        CIRCLE_STROKE = 45 * px;
        TINY_RADIUS = 3 * px;
        MAX_WIDTH = 350 * px;
    }

    @Override
    public void onDraw(Canvas canvas) {
        mBadPath.reset();

        // Without a schedule only the gray track is drawn; labels, the edit prompt and the time
        // marker are skipped as well.
        if(mSchedule == null) {
            //outer circle
            mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
            mStrokePaint.setColor(UIColor.create(0xf2f4f7));

            canvas.drawCircle(mCircleFrame.centerX(),
                    mCircleFrame.centerY(),
                    (mCircleFrame.width() - CIRCLE_STROKE) / 2,
                    mStrokePaint);

            return;
        }

        // Bad points for the current device; the check below uses contains, so matching follows
        // Point equality.
        ArrayList<Point> badPoints = mSchedule.badSchedulePoints(mDevice);
        for (Point point : mSchedule.points) {
            int startMin = point.getStart();
            // 2520 is 1440 + 1080, so for minutes 0 to 1439 the angle is minute/4 + 90 degrees
            // modulo 360; e.g. 0 gives -270 (bottom), 360 gives -180 (left), 720 gives -90 (top)
            // and 1080 gives 0 (right).
            int startVal = (2520 - startMin) % 1440;
            float startAngle = -startVal * 360f/1440f;
            // Four minutes per degree, e.g. a 180-minute block sweeps 45 degrees.
            float sweepAngle = point.getDuration() * 360f/1440f;

            // Equal start and end is treated as a whole-day block, drawn just short of a full
            // circle.
            if(point.getStart() == point.getEnd())
                sweepAngle = 359.9f;

            Path path = getPath(startAngle, sweepAngle);
            if(mErrorView != null)
                mErrorView.setPath(path);

            mFillPaint.setStrokeWidth(2);
            mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
            canvas.drawPath(path, mFillPaint);

            if(badPoints.contains(point))
                mBadPath.addPath(path);

            // The master's schedule is drawn inside this segment's clip, and the hash is laid over
            // the whole segment after the clip is released.
            if(mDevice != null && point.getPumpPrimitive().getMode().isSlaveMode()) {
                canvas.save();
                canvas.clipPath(path);

                // The master is drawn only if it has a schedule and is one of the valid masters;
                // otherwise the segment keeps only its own color and the hatch.
                ArrayList<TDevice> masters = PumpPrimitive.validMasters(mDevice);
                TDevice master = point.getPumpPrimitive().master(mDevice);
                if(master != null && master.schedule != null && masters.contains(master)) {
                    drawSlaveSchedule(canvas, master.schedule, master, masters);
                }

                canvas.restore();
                canvas.drawPath(path, mHash);
            }
        }

        // Once all points are drawn, the error view receives the combined bad outlines.
        if(mErrorView != null) {
            mErrorView.setPath(mBadPath);
            mErrorView.invalidate();
        }

        // Noon is labelled above the ring and midnight below it, matching the angle mapping, in
        // the device's 12- or 24-hour style.
        String startTime = TimeUtilities.convertMinuteToSuperShortTime(720, DateFormat.is24HourFormat(getContext()));
        String endTime = TimeUtilities.convertMinuteToSuperShortTime(0, DateFormat.is24HourFormat(getContext()));

        canvas.drawText(startTime, mCircleFrame.centerX(), mCircleFrame.top - px * 16, mTimeFont);
        canvas.drawText(endTime, mCircleFrame.centerX(), mCircleFrame.bottom + px * 28, mTimeFont);

        if(showEditButton) {
            mRect.set(mCircleFrame);
            // The first ring sits 13 dp inside the inner edge of the band; the second sits 1 px
            // further in.
            mRect.inset(CIRCLE_STROKE + px * 13, CIRCLE_STROKE + px * 13);

            mStrokePaint.setAlpha(0x40);
            mStrokePaint.setColor(Color.argb(0x33, 0xC4, 0xCD, 0xD7));
            mStrokePaint.setStrokeWidth(px);

            canvas.drawOval(mRect, mStrokePaint);

            mRect.inset(px, px);
            mStrokePaint.setColor(Color.rgb(0xC4, 0xCD, 0xD7));

            canvas.drawOval(mRect, mStrokePaint);

            // Label 16 dp below center, icon centered 16 dp above it.
            canvas.drawText(getContext().getString(R.string.edit), mCircleFrame.centerX(), mCircleFrame.centerY() + px * 16, mCenterFont);
            canvas.drawBitmap(edit, mCircleFrame.centerX() - edit.getWidth()/2f, mCircleFrame.centerY() - px * 16 - edit.getHeight()/2f, mFillPaint);
        }

        if(mTime != null) {
            mPath.reset();
            // The int overload takes minutes, not degrees, so these points lie on the inner and
            // outer edges at mTime's clock position.
            PointF small = getPoint(mTime.intValue(), mCircleFrame.width()/2 - CIRCLE_STROKE);
            PointF big = getPoint(mTime.intValue(), mCircleFrame.width()/2);

            mPath.moveTo(small.x, small.y);
            mPath.lineTo(big.x, big.y);

            mStrokePaint.setStrokeWidth(px);
            mStrokePaint.setColor(UIColor.create(0xff7a46));

            canvas.drawPath(mPath, mStrokePaint);

            int startMin = mTime;
            int startVal = (2520 - startMin) % 1440;
            float startAngle = -startVal * 360f/1440f;

            // Triangle bitmaps are rotated to the time angle, the second by a further half turn,
            // and are rebuilt on every draw.
            Bitmap f = ImageUtilities.rotateImage(triangle, startAngle, false);
            Bitmap b = ImageUtilities.rotateImage(triangle, startAngle + 180, false);


            // Placed 5 dp inside the inner edge and 5 dp outside the outer edge.
            PointF fPoint = getPoint(mTime.intValue(), mCircleFrame.width()/2 - CIRCLE_STROKE - px * 5);
            PointF bPoint = getPoint(mTime.intValue(), mCircleFrame.width()/2 + px * 5);

            canvas.drawBitmap(f, fPoint.x - f.getWidth()/2f, fPoint.y - f.getHeight()/2f, mFillPaint);
            canvas.drawBitmap(b, bPoint.x - b.getWidth()/2f, bPoint.y - b.getHeight()/2f, mFillPaint);
        }
    }

    /**
     * Fills a master's schedule within the caller's clip, then descends into that master's own
     * slave segments. The device just drawn is removed from the list passed down, and a master is
     * entered only while it is still on the list; this bounds the recursion depth.
     */
    private void drawSlaveSchedule(Canvas canvas, Schedule schedule, TDevice device, ArrayList<TDevice> masters) {

        Hashtable<Point, Path> paths = new Hashtable<>();

        for (Point point:schedule.points) {
            // Unary minus applies before %, and Java's remainder keeps the dividend's sign, so
            // this gives the same angle as onDraw.
            float startVal = -(2520 - point.getStart()) % 1440;
            float startAngle = startVal * 360f/1440f;
            float sweepAngle = point.getDuration() * 360f/1440f;

            // Keeps a full-day sweep just below 360 degrees.
            if(sweepAngle >= 360)
                sweepAngle -= 0.001;

            // Corner radius 0 and no trimmed degree give square ends, so neighbouring segments
            // meet without gaps.
            Path path = getPath(startAngle, sweepAngle, 0, false);
            mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
            canvas.drawPath(path, mFillPaint);
            // Outlines are kept per point so the second pass can clip to them.
            paths.put(point, path);
        }

        for (Point point:schedule.points) {
            if(point.getPumpPrimitive().getMode().isSlaveMode()) {
                TDevice master = point.getPumpPrimitive().master(device);
                if(master != null && master.schedule != null && masters.contains(master)) {
                    // Each clip is intersected with the caller's, so a nested schedule shows only
                    // where all enclosing segments overlap.
                    canvas.save();

                    Path p = paths.get(point);
                    if(p != null)
                        canvas.clipPath(p);

                    ArrayList<TDevice> temp = new ArrayList<>(masters);
                    temp.remove(device);

                    drawSlaveSchedule(canvas, master.schedule, master, temp);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float width = Math.min(w - MARGIN_LR*2, h - (MARGIN_TOP + MARGIN_BOT));
        // Largest square between the margins, at most 350 dp; e.g. w=1000 and h=800 at 1 px per dp
        // give min(880, 720)=720, capped to 350, with cX=325 and cY=40+(450-80)/2=225.
        width = Math.min(width, MAX_WIDTH);

        float cX = (w - width) / 2;
        float cY = MARGIN_TOP + ((h - width) - MARGIN_TOP - MARGIN_BOT) / 2;

        this.mCircleFrame.set(cX, cY, cX + width, cY + width);
    }

    /**
     * Takes a canvas angle in degrees; y grows downward, so positive angles turn clockwise.
     */
    private PointF getPoint(final float radial, final float radius) {

        PointF point = new PointF();

        point.x = (float) (radius * (Math.cos(Math.toRadians(radial)))) + mCircleFrame.centerX();
        point.y = (float) (radius * Math.sin(Math.toRadians(radial))) + mCircleFrame.centerY();

        return point;
    }

    /**
     * Takes a minute of the day and applies the same angle mapping as onDraw before placing the
     * point.
     */
    private PointF getPoint(final int mins, final float radius) {
        int val = (2520 - mins) % 1440;
        final float radial = -val * 360f/1440f;

        PointF point = new PointF();

        point.x = (float) (radius * (Math.cos(Math.toRadians(radial)))) + mCircleFrame.centerX();
        point.y = (float) (radius * Math.sin(Math.toRadians(radial))) + mCircleFrame.centerY();

        return point;
    }

    /**
     * Both setters request a redraw.
     */
    public void setSchedule(BlockSchedule schedule) {
        mSchedule = schedule;
        invalidate();
    }

    public void setTime(Integer time) {
        mTime = time;
        invalidate();
    }

    /**
     * Default outline with corners of TINY_RADIUS and one degree trimmed.
     */
    public Path getPath(float startAngle, float sweepAngle) {
        return getPath(startAngle, sweepAngle, TINY_RADIUS, true);
    }

    public Path getPath(float startAngle, float sweepAngle, float radius, boolean oneDegree)
    {
        // There is no minimum-sweep check here, so even very short blocks produce an outline.
        if(oneDegree) {
            sweepAngle -= 1;
        }

        Path path = new Path();

        RectF arcFrame = new RectF();

        //length of the inner curve
        float innerCurveLength = (float)(Math.abs(sweepAngle) * Math.PI * (mCircleFrame.width()/2 - CIRCLE_STROKE)/180);
        // Caps the corner radius at half the inner arc length so both corners fit; e.g. an inner
        // radius of 130 px and a 2-degree sweep give 4.5 px, half is 2.3, below the 3 px default
        // at 1 px per dp. Sweeps of 360 or more skip the cap.
        radius = sweepAngle >= 360 ? radius : Math.min(innerCurveLength/2, radius);

        //degrees curve arcs
        float degrees = radius * 180 / ((mCircleFrame.width()/2 - CIRCLE_STROKE + radius)) / (float)Math.PI;

        //length of the outer curve
        float outerCurveLength = (float)(Math.abs(sweepAngle) * Math.PI * (mCircleFrame.width()/2)/180);
        // The inner corner spans radius*180/((R - S + radius)*pi) degrees. That angle times (R -
        // radius) gives the outer corner radius, capped at half the outer arc length below a full
        // turn.
        float outerRadius = sweepAngle >= 360 ? degrees * (float)Math.PI * 2/360 * (mCircleFrame.width() /2 - radius) :
                            Math.min(outerCurveLength/2, degrees * (float)Math.PI * 2/360 * (mCircleFrame.width() /2 - radius));

        float outerDegrees = outerRadius * 180 / (mCircleFrame.width()/2)/ (float)Math.PI;

        //start marker section///////////////////////
        //Draw the first curvy vertex.
        PointF marker = getPoint(startAngle + degrees, mCircleFrame.width()/2 - CIRCLE_STROKE + radius);
        arcFrame.set(marker.x - radius, marker.y - radius, marker.x + radius, marker.y + radius);
        // addArc opens the contour; each later arcTo joins its arc to the previous end with a
        // straight line.
        path.addArc(arcFrame, startAngle - 180, 90);

        // Draw the outside curvy vertex.
        marker = getPoint(startAngle + outerDegrees, mCircleFrame.width()/2 - outerRadius);
        arcFrame.set(marker.x - outerRadius, marker.y - outerRadius, marker.x + outerRadius, marker.y + outerRadius);
        path.arcTo(arcFrame, startAngle - 90, 90);

        //draw the outer arc
        arcFrame.set(mCircleFrame.centerX() - mCircleFrame.width()/2,  mCircleFrame.centerY() - mCircleFrame.width()/2,
                     mCircleFrame.centerX() + mCircleFrame.width()/2, mCircleFrame.centerY() + mCircleFrame.width()/2);
        // Rim arc starting at startAngle, shortened by twice the outer corner angle.
        path.arcTo(arcFrame, startAngle, sweepAngle - outerDegrees * 2);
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
        // Inner edge traced back with a negative sweep, so close() finishes one closed band.
        path.arcTo(arcFrame, startAngle + sweepAngle - degrees, -sweepAngle + degrees * 2);
        //end marker section///////////////////////

        path.close();

        return path;
    }

    public void setDelegate(RScheduleViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Stored without a redraw; on the next draw it is used for bad points, slave checks and master
     * lookup.
     */
    public void setDevice(TDevice device) {
        mDevice = device;
    }

    /**
     * Stored without a redraw; onDraw passes paths to it and invalidates it.
     */
    public void setErrorView(ScheduleErrorView view) {
        mErrorView = view;
    }
}
