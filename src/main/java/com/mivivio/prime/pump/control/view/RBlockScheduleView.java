/*
 * Draws a day's block schedule as a 24-hour ring: each block is a ring segment colored by its pump
 * mode, with noon at the top, midnight at the bottom and time running clockwise. onSizeChanged
 * fixes the circle's frame, and every angle and ring path is derived from that frame, so drawing
 * before a size is known yields a zero-size ring. Slave-mode blocks show their master device's
 * schedule clipped into the block and covered by a tiled hash pattern, following chains of masters
 * recursively. Blocks the schedule reports as conflicting are merged into one path for the
 * optional error view, and an optional current time is marked with a yellow tick and dot.
 */
package com.mivivio.prime.pump.control.view;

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
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.schedule.BlockSchedule;
import com.mivivio.prime.pump.model.schedule.Point;
import com.mivivio.prime.pump.model.schedule.Schedule;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;

import java.util.ArrayList;
import java.util.Hashtable;

public class RBlockScheduleView extends View {

    private RectF mCircleFrame;
    private Paint mTimeFont, mHash;
    private Paint mFillPaint;
    private Paint mStrokePaint;
    private Path mPath;
    private Path mBadPath;

    /**
     * Pixel margins around the circle frame leave room for the ring's outer half and the time
     * labels. CIRCLE_STROKE is the ring thickness, centered on the frame's edge.
     */
    private float MARGIN_LR;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float CIRCLE_STROKE;

    private float px = 1;

    private @Nullable BlockSchedule mSchedule;
    private @Nullable Integer mTime;
    private @Nullable TDevice mDevice;
    private @Nullable ScheduleErrorView mErrorView;

    public RBlockScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCircleFrame = new RectF(0, 0, 0, 0);

        mTimeFont = new Paint();
        mFillPaint = new Paint();
        mStrokePaint = new Paint();
        // Tiles a bitmap resource in both directions and is laid over slave-mode blocks.
        mHash = new Paint(Paint.FILTER_BITMAP_FLAG);
        mPath = new Path();
        mBadPath = new Path();

        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        Bitmap hash = BitmapFactory.decodeResource(this.getResources(), R.drawable.hash);
        Shader shader = new BitmapShader(hash, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mHash.setShader(shader);

        mTimeFont.setColor(Color.rgb(62, 70, 75));
        mTimeFont.setStyle(Paint.Style.FILL);
        mTimeFont.setTextAlign(Paint.Align.CENTER);
        mTimeFont.setAntiAlias(true);
        mTimeFont.setTextSize(12 * px);

        MARGIN_LR = 60 * px;
        MARGIN_TOP = 60 * px;
        MARGIN_BOT = 60 * px;
        CIRCLE_STROKE = 45 * px;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The conflict path is rebuilt on every draw, so blocks that no longer conflict drop out.
        mBadPath.reset();

        // With no schedule or no blocks, a plain light-gray ring of full thickness is drawn
        // instead.
        if (mSchedule == null || mSchedule.getPoints().size() == 0) {
            mStrokePaint.setStrokeWidth(CIRCLE_STROKE);
            mStrokePaint.setColor(Color.LTGRAY);
            canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), mCircleFrame.width() / 2, mStrokePaint);
        } else {

            ArrayList<Point> conflictingPoints = mSchedule.badSchedulePoints(mDevice);

            for (Point p : mSchedule.getPoints()) {

                // minutes of the day mapped onto the circle, midnight at the bottom
                float startAngle = -(float) ((1440 - p.getStart() + 1080) % 1440) * 360f / 1440f;
                // The sweep is in proportion to a full day; for example, 120 minutes gives 30
                // degrees. Positive sweeps run clockwise.
                float swipeAngle = 360f * p.getDuration() / 1440f;

                // A block whose start equals its end is drawn as an almost full ring of 359.9
                // degrees, whatever its duration gives.
                if (p.getStart() == p.getEnd()) {
                    swipeAngle = 359.9f;
                }

                Path path = getPath(startAngle, swipeAngle);
                if (mErrorView != null) {
                    // Each block's path is passed here in turn, but after the loop the error view
                    // receives the merged conflict path instead.
                    mErrorView.setPath(path);
                }
                mFillPaint.setStrokeWidth(2);
                mFillPaint.setColor(p.getPumpPrimitive().getMode().color1());
                canvas.drawPath(path, mFillPaint);

                if (conflictingPoints.contains(p)) {
                    mBadPath.addPath(path);
                }

                // A slave-mode block with a known device shows its master's schedule only if the
                // master has a schedule and is among the valid masters. That drawing is clipped to
                // this block, and the hash overlay follows after the clip is restored, whether or
                // not a master was drawn.
                if (mDevice != null && p.getPumpPrimitive().getMode().isSlaveMode()) {
                    canvas.save();
                    canvas.clipPath(path);

                    ArrayList<TDevice> validMasters = p.getPumpPrimitive().validMasters(mDevice);
                    TDevice master = p.getPumpPrimitive().master(mDevice);
                    if (master != null) {
                        Schedule masterSchedule = master.getSchedule();
                        if (masterSchedule != null && validMasters.contains(master)) {
                            drawSlaveSchedule(canvas, masterSchedule, master, validMasters);
                        }
                    }
                    canvas.restore();
                    canvas.drawPath(path, mHash);
                }
            }

            // A second pass draws white separators at each block's start after all the fills, so
            // no later fill covers them. Each line reaches 1px beyond the ring's inner and outer
            // edges.
            for (Point p : mSchedule.getPoints()) {
                int timeInMinutes = p.getStart();
                float angle = -(float) ((1440 - timeInMinutes + 1080) % 1440) * 360f / 1440f;
                mStrokePaint.setStrokeWidth(px * 2);
                mStrokePaint.setColor(Color.WHITE);
                PointF pt1 = getPoint(angle, (mCircleFrame.width() - CIRCLE_STROKE) / 2 - 1);
                PointF pt2 = getPoint(angle, (mCircleFrame.width() + CIRCLE_STROKE) / 2 + 1);
                canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mStrokePaint);
            }
        }

        // The error view receives the merged path of conflicting blocks, which may be empty, and
        // is asked to redraw.
        if (mErrorView != null) {
            mErrorView.setPath(mBadPath);
            mErrorView.invalidate();
        }

        mStrokePaint.setColor(UIColor.create(0x12BFC7));
        mStrokePaint.setStrokeWidth(px);
        // A thin guide circle 10dp inside the ring's inner edge.
        canvas.drawCircle(mCircleFrame.centerX(), mCircleFrame.centerY(), mCircleFrame.width() / 2 - CIRCLE_STROKE / 2 - 10 * px, mStrokePaint);

        // Minute 720 is labeled above the ring and minute 0 below it. The lower label sits further
        // out because drawText positions text by its baseline and the text extends upward.
        String str0 = TimeUtilities.convertMinuteToSuperShortTime(720);
        String str1 = TimeUtilities.convertMinuteToSuperShortTime(0);

        canvas.drawText(str0, mCircleFrame.centerX(), mCircleFrame.top - CIRCLE_STROKE / 2 - 16 * px, mTimeFont);
        canvas.drawText(str1, mCircleFrame.centerX(), mCircleFrame.bottom + CIRCLE_STROKE / 2 + 28 * px, mTimeFont);

        if (mTime != null) {
            mPath.reset();
            // The int overload converts the minute to an angle. The tick spans the ring's full
            // thickness, and the dot sits 6dp outside it.
            PointF pt1 = getPoint(mTime.intValue(), (mCircleFrame.width() - CIRCLE_STROKE) / 2);
            PointF pt2 = getPoint(mTime.intValue(), (mCircleFrame.width() + CIRCLE_STROKE) / 2);
            mPath.moveTo(pt1.x, pt1.y);
            mPath.lineTo(pt2.x, pt2.y);

            mStrokePaint.setStrokeWidth(px * 2);
            mStrokePaint.setColor(Color.YELLOW);
            canvas.drawPath(mPath, mStrokePaint);

            mFillPaint.setColor(Color.YELLOW);
            PointF pt3 = getPoint(mTime.intValue(), (mCircleFrame.width()  + CIRCLE_STROKE) / 2 + 6 * px);
            canvas.drawCircle(pt3.x, pt3.y,6 * px, mFillPaint);
        }
    }

    /**
     * Draws every block of the given schedule as colored ring segments within the caller's clip.
     * Then, for each slave-mode block whose master is in validMasters, it clips to that block and
     * recurses into the master's schedule. Each recursion gets a copy of validMasters with the
     * current device removed.
     */
    private void drawSlaveSchedule(Canvas canvas, Schedule schedule, TDevice device, ArrayList<TDevice> validMasters) {

        System.out.println("Draw Slave Schedule");

        Hashtable<Point, Path> paths = new Hashtable<>();

        for (Point p : schedule.getPoints()) {

            float startAngle = -(float) ((1440 - p.getStart() + 1080) % 1440) * 360f / 1440f;
            float swipeAngle = 360f * p.getDuration() / 1440f;
            // Sweeps of a full day or more are shortened by a thousandth of a degree, so the
            // segment is drawn as a nearly full ring.
            if (swipeAngle >= 360f) {
                swipeAngle -= .001;
            }
            Path path = getPath(startAngle, swipeAngle);
            mFillPaint.setColor(p.getPumpPrimitive().getMode().color1());
            canvas.drawPath(path, mFillPaint);

            // Paths are kept per block so the second pass can clip to the same shapes.
            paths.put(p, path);
        }

        for (Point p : schedule.getPoints()) {

            if (p.getPumpPrimitive().getMode().isSlaveMode()) {
                TDevice master = p.getPumpPrimitive().master(device);
                if (master != null) {
                    Schedule masterSchedule = master.getSchedule();
                    if (masterSchedule != null && validMasters.contains(master)) {
                        canvas.save();
                        canvas.clipPath(paths.get(p));
                        ArrayList<TDevice> masters = new ArrayList<>(validMasters);
                        masters.remove(device);
                        drawSlaveSchedule(canvas, masterSchedule, master, masters);
                        canvas.restore();
                    }
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The diameter is the largest that fits inside the margins. For example, at 1x density a
        // 400x500 view gets min(280, 380) = 280, then x = 60 and y = (500-280-120)/2 + 60 = 110,
        // which centers the circle between the top and bottom margins.
        float diameter = Math.min(w - MARGIN_LR * 2f, h - (MARGIN_TOP + MARGIN_BOT));

        float x = (w - diameter) / 2;
        float y = (h - diameter - MARGIN_TOP - MARGIN_BOT) / 2 + MARGIN_TOP;
        mCircleFrame.set(x, y, x + diameter, y + diameter);
    }

    private PointF getPoint(float angle, float radius) {
        // Angles follow the canvas convention: 0 degrees points right, and positive angles turn
        // clockwise because y grows downward.
        PointF delta = new PointF((float)(radius * Math.cos(Math.toRadians(angle))), (float)(radius * Math.sin(Math.toRadians(angle))));
        PointF center = new PointF(mCircleFrame.centerX() + delta.x, mCircleFrame.centerY() + delta.y);
        return center;
    }

    private PointF getPoint(int timeInMinute, float radius) {
        // Minute 0 gives (1440+1080)%1440 = 1080, so -270 degrees, pointing down. Minute 720 gives
        // -90 degrees (up), 360 gives -180 (left) and 1080 gives 0 (right).
        float timeAngle = -(float) ((1440 - timeInMinute + 1080) % 1440) * 360f / 1440f;
        return getPoint(timeAngle, radius);
    }

    public void setSchedule(@Nullable BlockSchedule schedule) {
        mSchedule = schedule;
        invalidate();
    }

    public void setTime(@Nullable Integer time) {
        mTime = time;
        invalidate();
    }

    /**
     * Builds a closed ring segment from four parts: a radial line from the inner to the outer edge
     * at startAngle, the outer arc sweeping size degrees, a line back to the inner edge, and the
     * inner arc swept back by -size. The inner and outer radii are the frame's radius minus and
     * plus half the ring thickness.
     */
    public Path getPath(float startAngle, float size) {
        Path path = new Path();
        PointF pt1 = getPoint(startAngle, (mCircleFrame.width() - CIRCLE_STROKE) / 2);
        PointF pt2 = getPoint(startAngle, (mCircleFrame.width() + CIRCLE_STROKE) / 2);
        path.moveTo(pt1.x, pt1.y);
        path.lineTo(pt2.x, pt2.y);

        RectF offset = new RectF(mCircleFrame);
        offset.inset(-CIRCLE_STROKE / 2, -CIRCLE_STROKE / 2);
        path.arcTo(offset, startAngle, size);
        float angle2 = startAngle + size;
        PointF pt3 = getPoint(angle2, (mCircleFrame.width() - CIRCLE_STROKE) / 2);
        path.lineTo(pt3.x, pt3.y);
        // Insetting by the full thickness turns the outer rectangle into the inner one.
        offset.inset(CIRCLE_STROKE, CIRCLE_STROKE);
        path.arcTo(offset, startAngle + size, -size);
        path.close();

        return path;
    }

    /**
     * Does not invalidate, so a new device shows on the next redraw.
     */
    public void setDevice(@Nullable TDevice device) {
        mDevice = device;
    }

    public void setErrorView(@Nullable ScheduleErrorView errorView) {
        mErrorView = errorView;
    }
}
