/*
 * Draws a 24-hour lighting ramp as a chart: minutes 0 to 1440 run left to right, intensity runs
 * bottom to top, and each color channel of the RampModel is one polyline. onDraw reads the ramp's
 * colors and current, actual and play times, and converts them to pixels with timeToPixels and
 * intensityToPixels. onTouchEvent writes back to the same ramp. A single finger scrubs the current
 * time or drags the points at that time along the timeline strip. Two fingers shift all times
 * sideways or scale all intensities. A GraphChangeListener is told when the time or the points
 * change, and setRamp must be called before the first draw or touch.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.comm.Prime;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.primeControl.controller.PowerSlidersFragment;
import com.mivivio.prime.primeControl.model.AiFiColorList;
import com.mivivio.prime.primeControl.model.ColorModel;
import com.mivivio.prime.primeControl.model.PointModel;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.c2.comm.utilities.List;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Custom view whose drawing and touch handling share one RampModel. A compact mode set by
 * setSmallGraphDisplay strips labels and ignores touches.
 */
public class Graph extends View {
    private static final int LINE_OPACITY = 255;
    /**
     * These margins are static, so every Graph instance shares them. onDraw saves them and
     * restores them around small-graph drawing, and recomputes them from the text size for
     * full-size graphs.
     */
    public static int mMarginLeft = 100, mMarginRight = 85;
    private int mMarginTop = 15, mMarginBottom = 45, mTimeLineHeight = 20;

    /**
     * Once set by setSmallGraphDisplay it is never cleared. It drops labels, the timeline strip
     * and the power ring, and makes onTouchEvent return false.
     */
    private boolean mSmallGraph = false;

    private boolean mDrawGrid = true;
    private float mTextSize = 16;
    private int mTimeHeight = 32;

    /**
     * Paints are built once and reused on every draw. onDraw changes their widths, sizes, styles
     * and alpha as it goes, so each drawing step sets the state it needs first.
     */
    private Paint mCurrentTimePaint, mActualTimePaint, mColorPaint, mIntensityLabelsPaint, mTimeLabelsPaint, mTimeLinesPaint,
            mFillPaint, mStrokePaint, mPowerPaint, mPowerLabelPaint, mWhitePaint;
    /**
     * Shared scratch path, reset before each color curve and again for the arrow triangles on the
     * current-time marker.
     */
    private Path mColorsPath = new Path();
    private RectF mRect = new RectF();
    /**
     * While playing, the play-time line replaces the current-time badge and touches are consumed
     * without effect.
     */
    private boolean mIsPlaying = false;
    private int mPlayTime = 0;
    private boolean mHideCurrentTimeLine = false;

    private RampModel mRamp;


    private boolean mDraggingPoint = false;
    private GraphChangeListener mListener;
    /**
     * Two-finger gesture state: NONE until two pointers arrive, WAITING until movement picks an
     * axis, then locked to HORIZONTAL or VERTICAL until ACTION_UP.
     */
    private PanningState mPanningState = PanningState.NONE;
    private float mPanningDownX = 0, mPanningDownY = 0;
    private int mPanningPointerCount = 0;
    /**
     * mPanningChange holds the movement already folded in when the pointer count changed, and
     * mPanningCurrentChange the movement since the last re-anchor. Their sum is the total drag.
     */
    private float mPanningChange = 0, mPanningCurrentChange = 0;
    /**
     * Baselines captured when the pan axis is locked. Each move event rebuilds the ramp from these
     * copies, so rounding never accumulates across events.
     */
    private RampModel mRequiredPoints = new RampModel(), mPrescaledRamp = new RampModel();
    /**
     * Highest intensity in the vertical-pan baseline, starting at 1 so the scale divisor is never
     * zero.
     */
    private float mPrescaledRampMaxIntensity = 1;
    /**
     * Points picked up by a timeline drag; updatePointsOnMove rewrites their times in place.
     */
    private List<PointModel> mPointsToModify = new List<>();
    private List<Product> mProductList = new List<>();
    /**
     * Index into mProductList of the product whose power ring is shown; tapping the ring advances
     * it modulo the list size.
     */
    private int mCurrentProduct = 0;
    private String[] mTimeText;
    /**
     * Full-scale intensity for the y axis: 2000 when products are set, otherwise 1000, chosen by
     * setProductList.
     */
    private int mMaxBound = 1000;
    /**
     * Rebuilt on every draw: each point time rounded to ten minutes, wrapped into the day, with no
     * duplicates, used to place the dots on the timeline strip.
     */
    private List<Integer> mUniqueTimes = new List<>();

    /**
     * Only paints and labels are set up here. mRamp stays null until setRamp, and onDraw and
     * onTouchEvent dereference it.
     */
    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCurrentTimePaint = new Paint();
        mCurrentTimePaint.setStrokeWidth(8);
        mCurrentTimePaint.setAntiAlias(true);
        mCurrentTimePaint.setColor(Color.rgb(255, 156, 0));
        mCurrentTimePaint.setStyle(Paint.Style.STROKE);

        mActualTimePaint = new Paint();
        mActualTimePaint.setStrokeWidth(8);
        mActualTimePaint.setAntiAlias(true);
        mActualTimePaint.setColor(Color.rgb(39, 204, 204));
        mActualTimePaint.setStyle(Paint.Style.STROKE);

        mColorPaint = new Paint();
        mColorPaint.setStrokeWidth(4);
        mColorPaint.setStyle(Paint.Style.STROKE);
        mColorPaint.setAntiAlias(true);
        mColorPaint.setStrokeJoin(Paint.Join.ROUND);
        mColorPaint.setColor(Color.argb(LINE_OPACITY, 198, 204, 204));

        mIntensityLabelsPaint = new Paint();
        mIntensityLabelsPaint.setColor(Color.rgb(40, 43, 47));
        mIntensityLabelsPaint.setStyle(Paint.Style.FILL);
        mIntensityLabelsPaint.setTextAlign(Paint.Align.RIGHT);
        mIntensityLabelsPaint.setAntiAlias(true);

        mTimeLabelsPaint = new Paint();
        mTimeLabelsPaint.setColor(Color.rgb(40, 43, 47));
        mTimeLabelsPaint.setStyle(Paint.Style.FILL);
        mTimeLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mTimeLabelsPaint.setAntiAlias(true);

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.rgb(255, 255, 255));
        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setAntiAlias(true);

        mTimeLinesPaint = new Paint();
        mTimeLinesPaint.setStrokeWidth(2);
        mTimeLinesPaint.setStyle(Paint.Style.STROKE);
        mTimeLinesPaint.setAntiAlias(true);
        mTimeLinesPaint.setColor(Color.rgb(242, 244, 247));

        mPowerPaint = new Paint();
        mPowerPaint.setStrokeWidth(6);
        mPowerPaint.setStyle(Paint.Style.STROKE);
        mPowerPaint.setAntiAlias(true);
        mPowerPaint.setColor(Color.rgb(242, 244, 247));

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(2);

        mPowerLabelPaint = new Paint();
        mPowerLabelPaint.setColor(Color.rgb(40, 43, 47));
        mPowerLabelPaint.setStyle(Paint.Style.FILL);
        mPowerLabelPaint.setTextAlign(Paint.Align.CENTER);
        mPowerLabelPaint.setAntiAlias(true);

        // Seven labels at 4-hour steps, one for each vertical grid line, because 1440 / 6 = 240
        // minutes.
        mTimeText = new String[]{"12AM", "4AM", "8AM", "12PM", "4PM", "8PM", "12AM"};
    }

    /**
     * Draws back to front: grid, timeline strip and labels, time cursors, one curve per color with
     * its label, the current-time line, timeline markers, and last the power ring.
     */
    @Override
    public void onDraw(Canvas canvas) {
        boolean small;

        // The layout editor has no ramp to draw, so nothing is painted there.
        if (isInEditMode()) {
            return;
        }

        // Portrait orientation changes the spacing of the color labels and hides the power ring.
        small = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int savedMarginLeft = mMarginLeft, savedMarginRight = mMarginRight;
        if (mSmallGraph) {
            mMarginLeft = mMarginRight = 5;
        }

        // Sizes come from dp on every draw so they scale with screen density. For example, 12dp at
        // density 2 gives mTextSize 24, so marginTop is 120, marginBottom 48, timeline height 33
        // (24 * 1.4 = 33.6, truncated), the side margins 84 and the badge height 48.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        mColorPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mCurrentTimePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        mActualTimePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        mTimeLabelsPaint.setTextSize(mTextSize);
        mIntensityLabelsPaint.setTextSize(mTextSize);
        mPowerLabelPaint.setTextSize(mTextSize);

        if (!mSmallGraph) {
            mMarginTop = (int) (mTextSize * 5.0f);
            mMarginBottom = (int) (mTextSize * 2.0f);
            mTimeLineHeight = (int) (mTextSize * 1.4);
            mMarginRight = (int) (mTextSize * 3.5);
            mMarginLeft = (int) (mTextSize * 3.5);
            mTimeHeight = (int) (mTextSize * 2.0f);
        }

        // Pixel column of the current time, snapped to the ten-minute grid; many of the later
        // steps are anchored to it.
        int currentTimeX = timeToPixels(mRamp.getCurrentTime());

        if (mDrawGrid) {
            // Six horizontal lines split the plot height into five 20% bands, which match the
            // 100..0 labels drawn below.
            for (int i = 0; i < 6; i++) {
                canvas.drawLine(mMarginLeft, mMarginTop + i * (getHeight() - mMarginTop - mMarginBottom) / 5, getWidth() - mMarginRight, mMarginTop + i * (getHeight() - mMarginTop - mMarginBottom) / 5, mTimeLinesPaint);
            }

            // Seven vertical lines, one every 240 minutes, line up with mTimeText.
            for (int i = 0; i < 7; i++) {
                canvas.drawLine(mMarginLeft + i * (getWidth() - mMarginRight - mMarginLeft) / 6, mMarginTop, mMarginLeft + i * (getWidth() - mMarginRight - mMarginLeft) / 6, getHeight() - mMarginBottom, mTimeLinesPaint);
            }
        } else {
            canvas.drawRect(mMarginLeft, mMarginTop, getWidth() - mMarginRight, getHeight() - mMarginBottom, mTimeLinesPaint);
        }

        if (!mSmallGraph) {
            mFillPaint.setColor(Color.rgb(235, 243, 254));
            // The strip below the plot is the timeline track, where point markers are drawn and
            // dragged.
            canvas.drawRect(mMarginLeft, canvas.getHeight() - mMarginBottom, canvas.getWidth() - mMarginRight, canvas.getHeight() - mMarginBottom + mTimeLineHeight, mFillPaint);

            mStrokePaint.setColor(Color.rgb(206, 227, 244));
            canvas.drawRect(mMarginLeft, canvas.getHeight() - mMarginBottom, canvas.getWidth() - mMarginRight, canvas.getHeight() - mMarginBottom + mTimeLineHeight, mStrokePaint);

            // Twenty-three interior ticks split the track into hours: 24 segments over 1440
            // minutes.
            for (int i = 1; i < 24; i++) {
                mStrokePaint.setColor(Color.rgb(206, 227, 244));
                canvas.drawLine(mMarginLeft + i * (canvas.getWidth() - mMarginRight - mMarginLeft) / 24, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2 - mTextSize / 3, mMarginLeft + i * (canvas.getWidth() - mMarginLeft - mMarginRight) / 24, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2 + mTextSize / 3, mStrokePaint);
            }

            // Percentage labels on the left appear only without products, because the products
            // layout puts the power ring and a different column spacing in the header.
            if (mProductList.size() == 0) {
                for (int i = 0; i < 6; i++) {
                    canvas.drawText(String.valueOf(100 - 20 * i), mMarginLeft - 15, mMarginTop + mTextSize + i * (getHeight() - mMarginBottom - mMarginTop - mTextSize) / 5, mIntensityLabelsPaint);
                }
            }

            for (int i = 0; i < 7; i++) {
                canvas.drawText(mTimeText[i], mMarginLeft + i * (getWidth() - mMarginRight - mMarginLeft) / 6, mMarginTop - mTextSize / 2, mTimeLabelsPaint);
            }
        }

        if (!mSmallGraph) {
            // When not playing, the actual time is a line and the current time is an orange badge
            // above the plot with a faint column through it.
            if (!mIsPlaying) {
                int actualTimeX = timeToPixels(mRamp.getActualTime());
                canvas.drawLine(actualTimeX, mMarginTop, actualTimeX, getHeight() - mMarginBottom, mActualTimePaint);

                mCurrentTimePaint.setStyle(Paint.Style.FILL);
                mCurrentTimePaint.setAlpha(255);
                // The badge is as wide as the side margins allow. Its rounded rect is overlaid
                // with a plain rect on its lower half so only the top corners stay round.
                mRect.set(currentTimeX - mMarginRight + mTextSize, mMarginTop - mTimeHeight, currentTimeX + mMarginRight - mTextSize, mMarginTop);
                canvas.drawRoundRect(mRect, mTextSize / 2, mTextSize / 2, mCurrentTimePaint);
                canvas.drawRect(currentTimeX - mMarginRight + mTextSize, mMarginTop - mTextSize, currentTimeX + mMarginRight - mTextSize, mMarginTop, mCurrentTimePaint);
                canvas.drawText(getTimeString(pixelsToTime(currentTimeX)), currentTimeX, mMarginTop - mTextSize / 2, mTimeLabelsPaint);
                // The alpha is lowered after the badge so the column under it stays see-through.
                // The paint keeps this alpha until it is reset before the current-time line.
                mCurrentTimePaint.setAlpha(30);
                canvas.drawRect(currentTimeX - mMarginRight + mTextSize, mMarginTop, currentTimeX + mMarginRight - mTextSize, canvas.getHeight() - mMarginBottom, mCurrentTimePaint);
            } else {
                // During playback only the play-position line is drawn, from mPlayTime.
                int playTimeX = timeToPixels(mPlayTime);
                canvas.drawLine(playTimeX, mMarginTop, playTimeX, getHeight() - mMarginBottom, mActualTimePaint);
            }
        }

        List<ColorModel> colors = mRamp.getColors();


        // 0 and 1440 are seeded so the track always shows markers at both ends of the day.
        mUniqueTimes.clear();
        mUniqueTimes.add(0);
        mUniqueTimes.add(1440);

        // Per-color ceiling for the percentage labels, built from the product list; colors missing
        // from the map fall back to 100.
        HashMap<Prime.Color, Double> maxPercentages = PowerSlidersFragment.getMaxPercentage(AiFiColorList.getInstance().getColorHash(), mProductList);

        for (int i = 0; i < colors.size(); i++) {
            mColorsPath.reset();

            List<PointModel> currentPoints = colors.get(i).getPoints();


            // Every color needs at least one point, because its first point is read without a size
            // check.
            mColorsPath.moveTo(timeToPixels(currentPoints.get(0).getTime()), intensityToPixels(currentPoints.get(0).getIntensity()));

            if (currentPoints.size() > 1) {
                for (int j = 1; j < currentPoints.size(); j++) {
                    mColorsPath.lineTo(timeToPixels(currentPoints.get(j).getTime()), intensityToPixels(currentPoints.get(j).getIntensity()));
                    // Rounds to ten minutes and wraps, so 1436 becomes 1440 % 1440 = 0, which is
                    // already listed. Only points from the second one onward are collected here.
                    int time = Math.round(currentPoints.get(j).getTime() / 10.0f) * 10 % 1440;
                    if (!mUniqueTimes.contains(time)) {
                        mUniqueTimes.add(time);
                    }
                }
            }

            // The curve is carried to the right edge at the first point's intensity, so the day
            // closes at the level it opened with.
            mColorsPath.lineTo(timeToPixels(1440), intensityToPixels(currentPoints.get(0).getIntensity()));


            mColorPaint.setStyle(Paint.Style.STROKE);
            mColorPaint.setColor(colors.get(i).getColorName().getColor());

            canvas.drawPath(mColorsPath, mColorPaint);

            if (!mSmallGraph) {
                int colorCount;
                // With no products or in portrait, the width is split into size - 1 steps, so the
                // last label sits on the right margin: 4 colors give positions 0, 1/3, 2/3 and 1
                // of the plot width. Otherwise the step is width / size, which leaves the last
                // slot for the power ring.
                if (mProductList.size() == 0 || small) {
                    colorCount = colors.size() - 1;
                } else {
                    colorCount = colors.size();
                }

                int intensity;
                // The percentage shows the level at the play time, or else at the current time
                // snapped to the pixel grid.
                intensity = colors.get(i).getIntensityAtTime(mIsPlaying ? mPlayTime : pixelsToTime(currentTimeX));

                canvas.drawText(
                        PowerSlider.getColorAbbreviation(colors.get(i).getColorName(), getContext()),
                        mMarginLeft + i * (canvas.getWidth() - mMarginLeft - mMarginRight) / colorCount,
                        mTextSize,
                        mTimeLabelsPaint
                );

                // Bold is switched on only for the percentage line and switched off right after,
                // since the time labels share this paint.
                mTimeLabelsPaint.setFakeBoldText(true);
                double maxPercent;
                if (maxPercentages.get(colors.get(i).getColorName()) != null) {
                    maxPercent = maxPercentages.get(colors.get(i).getColorName());
                } else {
                    maxPercent = 100;
                }
                // The full-scale value passed here matches mMaxBound, so the percentage is against
                // the same range as the y axis.
                canvas.drawText(
                        PowerSlidersFragment.getPercentString(intensity, mProductList.size() == 0 ? 1000 : 2000, maxPercent, "%d%%"),
                        mMarginLeft + i * (canvas.getWidth() - mMarginLeft - mMarginRight) / colorCount,
                        mTextSize * 2.0f + 4,
                        mTimeLabelsPaint
                );
                mTimeLabelsPaint.setFakeBoldText(false);
            }
        }

        // Drawn after the color curves so the current-time line sits on top of them.
        if (!mIsPlaying && !mHideCurrentTimeLine) {
            mCurrentTimePaint.setAlpha(LINE_OPACITY);
            mCurrentTimePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(currentTimeX, mMarginTop, currentTimeX, getHeight() - mMarginBottom, mCurrentTimePaint);
        }

        // Each unique time gets a small blue dot, except the one equal to the current time rounded
        // to ten. That one becomes a larger ring drawn after the loop.
        if (!mSmallGraph && !mIsPlaying) {

            mCurrentTimePaint.setStyle(Paint.Style.FILL);
            mCurrentTimePaint.setAlpha(LINE_OPACITY);

            // arrowSize is the gap between a triangle and the marker center; arrowCornerSize is
            // the triangle's width and its height.
            float arrowSize = mTextSize / 8, arrowCornerSize = mTextSize / 2;

            int drawTime = -1;
            for (Integer time : mUniqueTimes) {
                int roundToNearestTenCurrentTime = Math.round(mRamp.getCurrentTime() / 10.0f) * 10;

                if (time.equals(roundToNearestTenCurrentTime)) {
                    drawTime = time;
                    continue;
                }
                mFillPaint.setColor(Color.rgb(51, 141, 209));
                canvas.drawCircle(timeToPixels(time), canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2, mTextSize / 3, mFillPaint);
            }

            // drawTime stays -1 when no point time matches the current time, and then no ring is
            // drawn.
            if (drawTime != -1) {

                // An orange disc with a white disc of 6/7 its radius on top makes a ring.
                canvas.drawCircle(timeToPixels(drawTime), canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2, mTextSize, mCurrentTimePaint);
                canvas.drawCircle(timeToPixels(drawTime), canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2, mTextSize * 6 / 7, mWhitePaint);

                // The left and right triangles are skipped at 0 and 1440, which matches
                // onTouchEvent only starting a point drag between 10 and 1430.
                if (drawTime % 1440 != 0) {
                    mColorsPath.reset();
                    mColorsPath.moveTo(timeToPixels(drawTime) - arrowSize, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2 - arrowCornerSize / 2);
                    mColorsPath.lineTo(timeToPixels(drawTime) - arrowSize - arrowCornerSize, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2);
                    mColorsPath.lineTo(timeToPixels(drawTime) - arrowSize, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2 + arrowCornerSize / 2);
                    mColorsPath.close();
                    mColorsPath.moveTo(timeToPixels(drawTime) + arrowSize, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2 - arrowCornerSize / 2);
                    mColorsPath.lineTo(timeToPixels(drawTime) + arrowSize + arrowCornerSize, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2);
                    mColorsPath.lineTo(timeToPixels(drawTime) + arrowSize, canvas.getHeight() - mMarginBottom + mTimeLineHeight / 2 + arrowCornerSize / 2);
                    mColorsPath.close();
                    canvas.drawPath(mColorsPath, mCurrentTimePaint);
                }
            }
        }

        // The power ring shows, for the selected product, its power use at the play or current
        // time as a fraction of its maximum.
        if (!mSmallGraph && mProductList.size() > 0 && !small) {
            mPowerPaint.setColor(Color.rgb(242, 244, 247));
            mPowerPaint.setStrokeWidth(mTextSize / 4);
            // Grey full circle as the track; the purple arc is drawn over it with the same center
            // and radius.
            canvas.drawCircle(canvas.getWidth() - mMarginRight - mTextSize, 9.0f * mTextSize / 8, mTextSize, mPowerPaint);

            Product currentProduct = mProductList.get(mCurrentProduct);

            float powerFraction = 0;
            int productResource = 0;

            HashMap<UUID, Double> usage = PowerSlidersFragment.getWattUsage(mRamp.getIntensitiesAtTime(mIsPlaying ? mPlayTime : mRamp.getCurrentTime()), mProductList);
            if (currentProduct != null) {
                // The fraction is clamped to 1, so the arc never wraps past a full turn. For
                // example, 30 of a maximum of 60 gives 0.5.
                powerFraction = (float) Math.min(1.0, usage.get(currentProduct.getId()) / currentProduct.getMaxPower());
                productResource = Device.type.getAbbreviation(getContext(), currentProduct.getType());
            }
            String label = getContext().getString(productResource);

            if (label.length() > 2) {
                // Longer abbreviations are drawn smaller so they fit inside the power ring.
                mPowerLabelPaint.setTextSize(3.0f * mTextSize / 4);
            } else {
                mPowerLabelPaint.setTextSize(mTextSize);
            }

            mPowerPaint.setColor(Color.rgb(83, 1, 162));
            mRect.set(canvas.getWidth() - mMarginRight - 2.0f * mTextSize, mTextSize / 8, canvas.getWidth() - mMarginRight, 17.0f * mTextSize / 8);
            // The arc starts at 12 o'clock (-90 degrees) and the negative sweep runs
            // counterclockwise; a fraction of 0.5 sweeps -180 degrees.
            canvas.drawArc(mRect, -90, -360.0f * powerFraction, false, mPowerPaint);
            canvas.drawText(label, canvas.getWidth() - mMarginRight - mTextSize, mTextSize + mPowerLabelPaint.getTextSize() / 2, mPowerLabelPaint);
        }

        // Puts the shared static margins back, because a small graph overwrote them at the start
        // of this draw.
        if (mSmallGraph) {
            mMarginLeft = savedMarginLeft;
            mMarginRight = savedMarginRight;
        }
    }

    /**
     * Returns false only for a small graph, so touches pass to the views behind it. Otherwise
     * every event is consumed, and while playing it is ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSmallGraph) {
            return false;
        }

        if (!mIsPlaying) {
            // Once a pan has started it keeps this branch even after one finger lifts. Only
            // ACTION_UP, the last finger leaving, ends it.
            if (event.getPointerCount() == 2 || mPanningState != PanningState.NONE) {
                // When the pointer count changes mid-pan, the drag so far is banked and the origin
                // moves to the new position, so the reported x and y jumping to another finger
                // does not jerk the ramp.
                if (event.getPointerCount() != mPanningPointerCount && mPanningState != PanningState.NONE) {
                    mPanningChange += mPanningCurrentChange;
                    mPanningDownX = event.getX();
                    mPanningDownY = event.getY();
                }

                mPanningPointerCount = event.getPointerCount();
                if (mPanningState == PanningState.NONE) {
                    mPanningState = PanningState.WAITING;
                    mPanningDownX = event.getX();
                    mPanningDownY = event.getY();
                    mPanningChange = 0;
                    mPanningCurrentChange = 0;
                    // The ramp's backup is taken once, at the start of the gesture, before any
                    // point moves.
                    mRamp.backUpCurrentSettings();
                } else if (mPanningState == PanningState.WAITING) {
                    float changeX = Math.abs(mPanningDownX - event.getX()),
                            changeY = Math.abs(mPanningDownY - event.getY());
                    // The axis locks once either offset passes 10 px, and the larger offset wins:
                    // moving 15 px sideways and 4 px down picks HORIZONTAL.
                    if (changeX > 10 || changeY > 10) {
                        if (changeX > changeY) {
                            mPanningState = PanningState.HORIZONTAL;
                        } else {
                            mPanningState = PanningState.VERTICAL;
                        }
                    }

                    // Baselines are captured on the event that locks the axis: the required points
                    // for a shift, and a full color copy plus its peak intensity for a scale.
                    if (mPanningState == PanningState.HORIZONTAL) {
                        mRequiredPoints.setColors(mRamp.getRequiredPoints());
                    } else if (mPanningState == PanningState.VERTICAL) {
                        mPrescaledRamp.setColors(mRamp.getColorsCopy());
                        mPrescaledRampMaxIntensity = 1;
                        for (ColorModel color : mPrescaledRamp.getColors()) {
                            for (PointModel point : color.getPoints()) {
                                if (point.getIntensity() > mPrescaledRampMaxIntensity) {
                                    mPrescaledRampMaxIntensity = point.getIntensity();
                                }
                            }
                        }
                    }
                } else {
                    if (mPanningState == PanningState.HORIZONTAL) {
                        mPanningCurrentChange = event.getX() - mPanningDownX;
                        // Pixels become minutes at 1440 per plot width, rounded to ten. With a 720
                        // px plot, a 100 px drag gives 100 * 1440 / 720 = 200 minutes.
                        int dx = Math.round((mPanningCurrentChange + mPanningChange) * 1440.0f / (getWidth() - mMarginLeft - mMarginRight) / 10f) * 10;
                        List<ColorModel> newColors = mRequiredPoints.getColorsCopy();
                        for (ColorModel color : newColors) {
                            for (PointModel point : color.getPoints()) {
                                // Times wrap into the day: 1400 + 200 gives 1600 % 1440 = 160, and
                                // 100 - 200 gives -100, which becomes 1340.
                                int time = point.getTime() + dx;
                                time %= 1440;
                                if (time < 0) {
                                    time += 1440;
                                }

                                point.setTime(time);
                            }
                            color.sort();
                            // A lone point is pinned to time 0. With two or more points and none
                            // at 0, a point is added at 0 on the straight line from the last
                            // point, taken one day earlier, to the first point.
                            if (color.getPoints().size() == 1) {
                                color.getPoints().get(0).setTime(0);
                            } else if (color.getPoints().size() > 1){
                                if (color.getPoints().get(0).getTime() != 0) {
                                    PointModel min = color.getPoints().get(color.getPoints().size() - 1);
                                    PointModel max = color.getPoints().get(0);
                                    // Example: last point 1200 at intensity 400, first point 120
                                    // at intensity 100. The slope is -300 / (120 - (-240)) =
                                    // -0.833, and the value at 0 is 100 + 0.833 * 120 = 200.
                                    double slope = (double) (max.getIntensity() - min.getIntensity()) / (double) (max.getTime() - (min.getTime() - 1440));
                                    color.addPoint(0, (int) (max.getIntensity() - slope * max.getTime()));
                                    color.sort();
                                }
                            }
                        }
                        mRamp.setColors(newColors);
                    } else if (mPanningState == PanningState.VERTICAL) {
                        mPanningCurrentChange = event.getY() - mPanningDownY;
                        float change = (mPanningCurrentChange + mPanningChange), height = getHeight() - mMarginTop - mMarginBottom;
                        float maxIntensity;
                        if (mProductList.size() == 0) {
                            maxIntensity = 1000;
                        } else {
                            maxIntensity = 2000;
                        }
                        // Screen y grows downward, so the sign is flipped and an upward drag
                        // raises intensity.
                        float pixelToIntensity = -change * maxIntensity / height;
                        // Every point is scaled so the baseline peak moves by the dragged amount.
                        // With a peak of 500, a 400 px plot and full scale 1000, dragging up 80 px
                        // adds 200, so the multiplier is 700 / 500 = 1.4.
                        float multiplier = (pixelToIntensity + mPrescaledRampMaxIntensity) / mPrescaledRampMaxIntensity;
                        List<ColorModel> newColors = mPrescaledRamp.getColorsCopy();
                        for (ColorModel color : newColors) {
                            for (PointModel point : color.getPoints()) {
                                // Each scaled value is clamped to 0..maxIntensity before the ramp
                                // is adjusted for the products.
                                int intensity = (int) (point.getIntensity() * multiplier);
                                point.setIntensity(Math.max((int) Math.min(maxIntensity, intensity), 0));
                            }
                        }
                        mRamp.setColors(newColors);
                        mRamp.fixForProducts(mProductList);
                    }
                }

                // Ending the pan notifies the listener of both the time and the point changes,
                // with no null check on the listener here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mPanningState = PanningState.NONE;

                    mListener.updateButtonBar();
                    mListener.pointChanged();
                }
            } else {
                // With one finger, the first match decides: a tap on the power ring cycles
                // products, a touch on the current marker starts a point drag, and any other touch
                // jumps the current time.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // CHECK FOR PRODUCTS

                    if (mProductList.size() > 0 &&
                            event.getY() < 2.5f * mTextSize &&
                            event.getX() > getWidth() - mMarginRight - 2.5f * mTextSize) {
                        // Cycles through the products in order and wraps back to the first after
                        // the last.
                        mCurrentProduct++;
                        mCurrentProduct %= mProductList.size();
                        invalidate();
                        // Returning false on ACTION_DOWN means this view gets no later events from
                        // this gesture, so the ring tap never scrubs the time. The view is redrawn
                        // just above because the shared invalidate at the end is skipped.
                        return false;
                    }

                    // CHECK FOR DRAGGING POINTS

                    if (mRamp.getCurrentTime() >= 10 && mRamp.getCurrentTime() <= 1430 && mRamp.doPointsExistAtTime(mRamp.getCurrentTime())) {
                        // The touch must be within mTextSize of the marker center on the timeline
                        // track, on both axes.
                        if (Math.abs(event.getY() - (getHeight() - mMarginBottom + mTimeLineHeight / 2)) < mTextSize && Math.abs(timeToPixels(mRamp.getCurrentTime()) - event.getX()) < mTextSize) {
                            //The user is dragging a point
                            mDraggingPoint = true;
                            mRamp.backUpCurrentSettings();
                            // The points at the current time across colors are held and move
                            // together until ACTION_UP.
                            mPointsToModify = mRamp.getPointsAtTime(mRamp.getCurrentTime());
                        }
                    }

                    // CHECK TO SEE IF BACKGROUND IS BEING TOUCHED (TIME JUMP)

                    mRamp.setCurrentTime(pixelsToTime((int) event.getX()));

                    // On touch-down the dragged points jump straight to the new touch time.
                    if (mDraggingPoint) {
                        updatePointsOnMove();
                    }

                    if (mListener != null) {
                        mListener.updateButtonBar();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mRamp.setCurrentTime(pixelsToTime((int) event.getX()));

                    if (mDraggingPoint) {
                        updatePointsOnMove();
                    }

                    if (mListener != null) {
                        mListener.updateButtonBar();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mDraggingPoint) {
                        if (mListener != null) {
                            mListener.pointChanged();
                        }
                    } else {
                        // Only a release under 300 ms counts as a tap to snap to a point.
                        long time = event.getEventTime() - event.getDownTime();
                        if (time < 300) {
                            // The search starts from time 0, so 0 also counts as a candidate.
                            int closestPoint = 0;
                            for (ColorModel color : mRamp.getColors()) {
                                for (PointModel point : color.getPoints()) {
                                    if (Math.abs(point.getTime() - mRamp.getCurrentTime()) < Math.abs(closestPoint - mRamp.getCurrentTime())) {
                                        closestPoint = point.getTime();
                                    }
                                }
                            }
                            // Snaps only within 30 minutes. At current time 250 with points at 230
                            // and 300, the closest is 230, 20 minutes away, so the time becomes
                            // 230.
                            if (Math.abs(closestPoint - mRamp.getCurrentTime()) <= 30) {
                                mRamp.setCurrentTime(Math.round(closestPoint / 10.0f) * 10);
                                if (mListener != null) {
                                    mListener.updateButtonBar();
                                }
                            }
                        }
                    }
                    // The drag flag is cleared on every single-finger release.
                    mDraggingPoint = false;
                }
            }
            // Each handled event redraws, even when nothing changed.
            invalidate();
        }
        return true;
    }


    /**
     * Moves the held points to the current time. If that time is too close to an edge or to
     * another point, the time is moved first.
     */
    public void updatePointsOnMove() {
        int deltaY = 0;
        boolean valid = false;
        boolean flip = false; //We want to try moving a few minutes up, then a few down, then up, then down, etc.

        // The target moves outward from the start time t in alternating steps: t+10, t-10, t+20,
        // t-20 and so on. The search stops at the first valid time, or once the step reaches 1440.
        while (!valid && deltaY < 1440) {
            valid = true;
            // Any time below 10 or above 1430 is rejected, so dragged points never reach midnight
            // itself.
            if (mRamp.getCurrentTime() < 10 || mRamp.getCurrentTime() > 1430) { //Make sure the times being dragged to do not lie right on the edges
                valid = false;
            } else {
                for (ColorModel color : mRamp.getColors()) {
                    for (PointModel point : color.getPoints()) {
                        if (!mPointsToModify.contains(point) && Math.abs(point.getTime() - mRamp.getCurrentTime()) < 5) {
                            valid = false;
                        }
                    }
                }
            }
            // Each step size is applied once from the last target, not from t, and that is what
            // gives the widening back-and-forth pattern.
            if (!valid) {
                deltaY += 10;
                flip = !flip;
                if (flip) {
                    mRamp.setCurrentTime(mRamp.getCurrentTime() + deltaY);
                } else {
                    mRamp.setCurrentTime(mRamp.getCurrentTime() - deltaY);
                }
            }
        }

        // The points are changed in place, so the ramp's colors see the new times with no further
        // call.
        for (PointModel point : mPointsToModify) {
            point.setTime(mRamp.getCurrentTime());
        }

        // A moved point may pass its neighbors, so each color is sorted again by the PointModel
        // ordering.
        for (ColorModel color : mRamp.getColors()) {
            Collections.sort(color.getPoints());
        }
    }

    public void deletePoints() {
        // Nothing is deleted at time 0.
        if (mRamp.getCurrentTime() == 0) return;

        mRamp.deletePoint();
        invalidate();
    }

    /**
     * Passes the change to the ramp for the given color at its current time, then redraws.
     */
    public void modifyPoint(Prime.Color color, int intensity) {

        mRamp.modifyPoint(color, intensity);
        invalidate();
    }

    /**
     * Jumps to the earliest point time after the current one, in any color. If there is none it
     * goes to 1440, the end of the day.
     */
    public void nextPoint() {
        int currentTime = mRamp.getCurrentTime();
        List<ColorModel> colors = mRamp.getColors();
        int closestTime = 1440;
        for (int i = 0; i < colors.size(); i++) {
            List<PointModel> points = colors.get(i).getPoints();
            for (int j = 0; j < points.size(); j++) {
                if (points.get(j).getTime() < closestTime && points.get(j).getTime() > currentTime) {
                    closestTime = points.get(j).getTime();
                }
            }
        }
        mRamp.setCurrentTime(closestTime);
        invalidate();
    }

    public void previousPoint() {

        int currentTime = mRamp.getCurrentTime();
        List<ColorModel> colors = mRamp.getColors();
        // Jumps to the latest point time before the current one; a point at time 0 cannot win, and
        // if nothing is earlier the time falls back to 0.
        int closestTime = 0;
        for (int i = 0; i < colors.size(); i++) {
            List<PointModel> points = colors.get(i).getPoints();
            for (int j = 0; j < points.size(); j++) {
                if (points.get(j).getTime() < currentTime && points.get(j).getTime() > closestTime) {
                    closestTime = points.get(j).getTime();
                }
            }
        }

        mRamp.setCurrentTime(closestTime);
        invalidate();
    }

    public void clearPoints() {
        mRamp.reset();
        invalidate();
    }

    /**
     * Must be called before the view draws or takes touches, since both read mRamp without a null
     * check.
     */
    public void setRamp(RampModel model) {
        mRamp = model;
        invalidate();
    }

    /**
     * Time is rounded to ten minutes before scaling. With a 720 px plot, 365 becomes 370, and 370
     * * 720 / 1440 = 185 px from the left margin.
     */
    private int timeToPixels(int time) {
        return (int) (mMarginLeft + Math.round(Math.round(time / 10.0) * 10 * (getWidth() - mMarginLeft - mMarginRight) / 1440.0));
    }

    /**
     * Intensity 0 maps to the plot bottom and mMaxBound to the top. With a 400 px plot and bound
     * 1000, intensity 500 sits 200 px above the bottom, using integer division.
     */
    private int intensityToPixels(int intensity) {
        return getHeight() - mMarginBottom - (intensity * (getHeight() - mMarginBottom - mMarginTop) / mMaxBound);
    }

    /**
     * The inverse of timeToPixels, snapped to ten minutes and clamped to 0..1440. At 185 px into a
     * 720 px plot, 185 * 2 = 370, /10 rounds to 37, giving 370.
     */
    public int pixelsToTime(int x) {
        x = (int) (Math.round((x - mMarginLeft) * 1440.0 / (getWidth() - mMarginRight - mMarginLeft) / 10));
        return Math.min(1440, Math.max(0, 10 * x));
    }

    /**
     * Formats minutes as a 12-hour clock: 0 gives 12:00 AM, 750 gives 12:30 PM, 785 gives 1:05 PM,
     * and 1440 gives 12:00 AM again.
     */
    public String getTimeString(int time) {
        String ampm;

        if (time / 60 > 11) {
            ampm = "PM";
        } else {
            ampm = "AM";
        }

        // Hour 24 and later is the next midnight, so it goes back to AM.
        if (time / 60 > 23) {
            ampm = "AM";
        }

        int hourInt = time / 60;
        if (hourInt <= 0) {
            hourInt = 12;
        }
        if (hourInt > 12) {
            hourInt -= 12;
        }
        String hour = String.valueOf(hourInt);
        int minInt = time % 60;
        String min;
        if (minInt < 10) {
            min = "0" + String.valueOf(minInt);
        } else {
            min = String.valueOf(minInt);
        }
        return hour + ":" + min + " " + ampm;
    }

    /**
     * Switching the mode either way restarts the play position at 0.
     */
    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
        mPlayTime = 0;
        invalidate();
    }

    public void setPlayTime(int playTime) {
        mPlayTime = playTime;
        invalidate();
    }

    public void refresh() {
        if (mListener != null) {
            mListener.updateButtonBar();
        }
        invalidate();
    }

    /**
     * Sets the y-axis bound to match the product case but does not redraw; the next invalidate
     * picks it up.
     */
    public void setProductList(List<Product> productList) {
        mProductList = productList;
        mCurrentProduct = 0;
        if (mProductList.size() > 0) {
            mMaxBound = 2000;
        } else {
            mMaxBound = 1000;
        }
    }

    public boolean getIsPlaying() {
        return mIsPlaying;
    }

    public void setDrawGrid(boolean drawGrid) {
        mDrawGrid = drawGrid;
    }

    public void setOnGraphChangeListener(GraphChangeListener listener) {
        mListener = listener;
    }

    /**
     * One-way switch to compact mode that also writes the shared static side margins, so other
     * Graph instances see 5 px sides until a full-size draw recomputes them.
     */
    public void setSmallGraphDisplay(boolean hideCurrentTimeLine) {
        mMarginLeft = mMarginBottom = mMarginTop = mMarginRight = 5;
        mSmallGraph = true;
        mHideCurrentTimeLine = hideCurrentTimeLine;
    }

    /**
     * updateButtonBar follows current-time changes; pointChanged follows a finished point drag or
     * pan.
     */
    public interface GraphChangeListener {
        void updateButtonBar();
        void pointChanged();
    }

    /**
     * States of the two-finger gesture in onTouchEvent; HORIZONTAL shifts all times and VERTICAL
     * scales all intensities.
     */
    private enum PanningState {
        NONE,
        WAITING,
        HORIZONTAL,
        VERTICAL
    }
}
