/*
 * Draws a day-long lighting schedule as a chart and lets the user edit it by touch: x spans
 * minutes 0 to 1440 and y spans LED intensity from 0 to maxBound. setRamp supplies the
 * PointSchedule and the per-device point limit, and setProductList picks the 1000 or 2000
 * intensity scale. Until a ramp is set, onDraw, onTouchEvent and the edit methods return without
 * doing anything. onDraw reads the ramp on each invalidate. onTouchEvent moves ramp.currentTime,
 * drags a point, or with two fingers shifts all points sideways or scales them vertically, then
 * invalidates. The owner hears of edits through GraphChangeListener, and the public edit methods
 * act on the ramp's selection and then redraw.
 */
package com.mivivio.prime.mobius.lighting.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.lighting.MobiusProduct;
import com.mivivio.prime.mobius.lighting.MobiusSlidersFragment;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.VisualID;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.ImageUtilities;
import com.c2.comm.utilities.UIColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Graph Drawing View
 */
public class MobiusGraph extends View {

    /**
     * Callback to the owner: updateButtonBar follows cursor moves, snapping taps, refresh and the
     * end of a pan, while pointChanged follows a finished drag or pan.
     */
    public interface GraphChangeListener {
        void pointChanged();
        void updateButtonBar();
    }

    // Panning state used for gesture drawing
    private enum PanningState {
        /**
         * NONE until a second finger touches; WAITING until movement passes 10 px; then HORIZONTAL
         * or VERTICAL holds for the rest of the gesture until ACTION_UP resets it to NONE.
         */
        NONE,
        WAITING,
        HORIZONTAL,
        VERTICAL
    }

    /**
     * These fields are static, so every instance shares them. A full graph's onDraw and
     * setSmallGraphDisplay both overwrite them; a small graph draws with 5 px and puts them back.
     */
    public static int mMarginLeft = 100; // Margins for time range
    public static int mMarginRight = 85;
    private static final int LINE_OPACITY = 255;
    /**
     * Smallest Schedule1 index count among the devices, set by setRamp and passed to
     * setIntensitiesAtCurrentTime; 0 when no device reports one.
     */
    private int maxPoints = 0;

    /**
     * A full graph recomputes these from mTextSize in each onDraw, and setSmallGraphDisplay sets
     * them to 5, so these starting values are overwritten either way.
     */
    private int mMarginTop = 15;
    private int mMarginBottom = 45;
    private int mTimeLineHeight = 20;   // Height for the Time Lines

    private boolean mSmallGraph = false;
    private boolean mDrawGrid = true;
    private float mTextSize = 16;
    private String[] timeText;
    private int mTimeHeight = 32;

    private Paint timeLinesPaint;
    private Paint colorPaint;
    private Paint intensityLabelsPaint = new Paint();
    private Paint timeLabelsPaint = new Paint();
    private Paint powerLabelPaint = new Paint();
    private Paint whitePaint = new Paint();

    private Paint currentTimePaint = new Paint();
    private Path colorsPath = new Path();
    private RectF mRect = new RectF();
    private PointSchedule ramp;
    /**
     * Minute of day for the teal actual-time line drawn when not playing; nothing in this class
     * assigns it.
     */
    public int time = 0;
    Bitmap sunriseImage;
    Bitmap sunsetImage;
    private Paint fillPaint;
    private Paint strokePaint;
    private boolean mIsPlaying = false;
    /**
     * Minute shown while playing; setIsPlaying resets it to 0 and setPlayTime sets it.
     */
    private int mPlayTime = 0;
    private Paint actualTimePaint;

    private boolean mHideCurrentTimeLine = false;
    /**
     * Set on ACTION_DOWN near the cursor on the time bar and cleared on ACTION_UP; while it is
     * set, each cursor move also moves pointsToModify.
     */
    private boolean draggingPoint = false;
    private Point pointsToModify;

    private PanningState panningState = PanningState.NONE;
    /**
     * Copy of the ramp taken when a horizontal pan starts; each move shifts a fresh copy of it, so
     * offsets never pile up.
     */
    private PointSchedule requiredPoints;
    private float panningDownX = 0;
    private float panningDownY = 0;
    private int panningPointerCount = 0;
    /**
     * panningChange holds the pixel offset from earlier finger-count phases of the gesture, and
     * panningCurrentChange holds the offset since the last anchor.
     */
    private float panningChange = 0;
    private float panningCurrentChange = 0;
    private PointSchedule prescaledRamp;
    /**
     * Largest LED value in prescaledRamp; it starts at 1, so the scale factor never divides by
     * zero.
     */
    private float prescaledRampMaxIntensity = 1;
    private Paint powerPaint;
    private ArrayList<MobiusProduct> productList = new ArrayList<>();
    /**
     * Index into productList of the product whose power ring is shown; tapping the ring cycles it.
     */
    private int currentProduct = 0;
    /**
     * Intensity at the top of the plot: 1000 without products and 2000 with them, as
     * setProductList sets it.
     */
    private int maxBound = 1000;

    /**
     * Refilled during each onDraw with point times rounded to 10 minutes, with 1440 folded to 0.
     */
    private List<Integer> uniqueTimes = new ArrayList<Integer>();

    private GraphChangeListener listener;

    /**
     * Builds the paints once. Stroke widths and the text size are then converted from dp, so
     * mTextSize is 12 dp in pixels and drives every margin of a full graph.
     */
    public MobiusGraph(Context context, AttributeSet attrs) { // Default constructor
        super(context, attrs);

        currentTimePaint.setStrokeWidth(8);
        currentTimePaint.setAntiAlias(true);
        currentTimePaint.setColor(Color.rgb(0XFF,0X9C,0X00));
        currentTimePaint.setStyle(Paint.Style.STROKE);

        actualTimePaint = new Paint();
        actualTimePaint.setStrokeWidth(8);
        actualTimePaint.setAntiAlias(true);
        actualTimePaint.setColor(Color.rgb(39,204,204));
        actualTimePaint.setStyle(Paint.Style.STROKE);

        colorPaint = new Paint();
        colorPaint.setStrokeWidth(4);
        colorPaint.setStyle(Paint.Style.STROKE);
        colorPaint.setAntiAlias(true);
        colorPaint.setStrokeJoin(Paint.Join.ROUND);
        colorPaint.setColor(Color.argb(LINE_OPACITY,198,204,204));

        intensityLabelsPaint.setColor(Color.rgb(40,43,47));
        intensityLabelsPaint.setStyle(Paint.Style.FILL);
        intensityLabelsPaint.setTextAlign(Paint.Align.RIGHT);
        intensityLabelsPaint.setAntiAlias(true);

        timeLabelsPaint.setColor(Color.rgb(40,43,47));
        timeLabelsPaint.setStyle(Paint.Style.FILL);
        timeLabelsPaint.setTextAlign(Paint.Align.CENTER);
        timeLabelsPaint.setAntiAlias(true);

        whitePaint.setColor(Color.rgb(0xFF,0xFF,0xFF));
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setAntiAlias(true);

        timeLinesPaint = new Paint();
        timeLinesPaint.setStrokeWidth(2);
        timeLinesPaint.setStyle(Paint.Style.STROKE);
        timeLinesPaint.setAntiAlias(true);
        timeLinesPaint.setColor(Color.rgb(242,244,247));

        powerPaint = new Paint();
        powerPaint.setStrokeWidth(6);
        powerPaint.setStyle(Paint.Style.STROKE);
        powerPaint.setAntiAlias(true);
        powerPaint.setColor(Color.rgb(242,244,247));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);

        powerLabelPaint.setColor(Color.rgb(40,43,47));
        powerLabelPaint.setStyle(Paint.Style.FILL);
        powerLabelPaint.setTextAlign(Paint.Align.CENTER);
        powerLabelPaint.setAntiAlias(true);

        this.mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        this.colorPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        this.currentTimePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        this.actualTimePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        // The icons are two thirds of the text size square, matching the mTextSize/3 offsets that
        // centre them on a point's time.
        this.sunriseImage = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_sunrise, ((int) this.mTextSize) * 2 / 3, ((int) this.mTextSize) * 2/3);
        this.sunsetImage = ImageUtilities.getBitmapFromVectorDrawable(getContext(), R.drawable.icon_sunset, ((int) this.mTextSize) * 2 / 3, ((int) this.mTextSize) * 2/3);
        // Seven labels for the seven vertical grid lines at 4-hour steps; the first and last both
        // mark midnight.
        this.timeText = new String[]{"12AM", "4AM", "8AM", "12PM", "4PM", "8PM", "12AM"};
    }

    @Override
    public void onDraw(Canvas canvas) { // Graph Drawing
        if (isInEditMode()) { // Nothing is drawn in the layout editor
            return;
        }

        if (this.ramp == null) {
            return;
        }

        // Orientation decides whether the power ring is drawn and how the LED readouts are spaced.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int savedMarginLeft = mMarginLeft, savedMarginRight = mMarginRight;
        if (mSmallGraph) {
            mMarginLeft = mMarginRight = 5;
        }

        this.timeLabelsPaint.setTextSize(mTextSize);
        this.intensityLabelsPaint.setTextSize(mTextSize);
        this.powerLabelPaint.setTextSize(mTextSize);
        // For a full graph all margins scale with mTextSize; for example, mTextSize 36 px gives
        // 180 px on top for the readouts and ring, 72 px at the bottom and 126 px on each side.
        if (!mSmallGraph) {
            mMarginTop = (int) (this.mTextSize * 5);
            mMarginBottom = (int) (this.mTextSize * 2);
            this.mTimeLineHeight = (int) (this.mTextSize * 1.4);
            mMarginRight = (int) (this.mTextSize * 3.5);
            mMarginLeft = (int) (this.mTextSize * 3.5);
            mTimeHeight = (int) (this.mTextSize * 2);
        }

        // Cursor x, snapped to 10 minutes by timeToPixels; it places the highlight band, the label
        // pill, the cursor line and the LED readouts.
        int timeLineLoc = timeToPixels(ramp.currentTime);

        // Grid lines
        if (mDrawGrid) {
            for (int i = 0; i < 7; i++) { // DRaw 7 horizontal grid lines
                // i steps in fifths of the plot height, so i=0 is the top edge and i=5 the bottom
                // edge; with a 400 px plot the lines fall 80 px apart.
                int y = mMarginTop + ((getHeight() - mMarginTop - mMarginBottom) * i) / 5;
                canvas.drawLine(mMarginLeft, y, getWidth() - mMarginRight, y, timeLinesPaint);
            }

            for (int i = 0; i < 7; i++) { // DRaw 7 vertical grid lines
                // Sixths of the plot width, one per 4 hours, so each line sits under a timeText
                // label; with a 720 px plot the lines are 120 px apart.
                float x = mMarginLeft + ((getWidth() - mMarginRight - mMarginLeft) * i) / 6;
                canvas.drawLine(x, mMarginTop, x, getHeight() - mMarginBottom, timeLinesPaint);
            }
        }
        else {
            // Without the grid only the plot border is outlined.
            canvas.drawRect(mMarginLeft, mMarginTop, getWidth() - mMarginRight, getHeight() - mMarginBottom, timeLinesPaint);
        }

        if (!mSmallGraph) {
            // Render Schedule Time Bar
            this.fillPaint.setColor(Color.rgb(0xEB, 0xF3, 0xFE));
            // Time bar: a filled strip, mTimeLineHeight tall, just below the plot, where point
            // markers are drawn and dragged.
            canvas.drawRect(mMarginLeft, getHeight() - mMarginBottom, getWidth() - mMarginRight, getHeight() - mMarginBottom + this.mTimeLineHeight, this.fillPaint);
            this.strokePaint.setColor(Color.rgb(0xCE, 0xE3, 0xF4));
            canvas.drawRect(mMarginLeft, getHeight() - mMarginBottom, getWidth() - mMarginRight, getHeight() - mMarginBottom + this.mTimeLineHeight, this.strokePaint);
            // 23 hourly ticks between the bar's ends, each 2/3 of mTextSize long and centred on
            // the bar.
            for (int i = 1; i < 24; i++) {
                this.strokePaint.setColor(Color.rgb(0xCE, 0xE3, 0xF4));
                canvas.drawLine(mMarginLeft + (getWidth() - mMarginRight - mMarginLeft) * i / 24f, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) - mTextSize/3f, mMarginLeft + (getWidth() - mMarginLeft - mMarginRight) * i / 24f, getHeight() - mMarginBottom + (this.mTimeLineHeight /2f) + mTextSize/3f, this.strokePaint);
            }

            // Intensity labels
            if (productList.size() == 0) {
                for (int i = 0; i < 6; i++) {  // Gives measurement ticks
                    // Labels run from 100 down to 0 in steps of 20, right-aligned 15 px left of
                    // the plot; spacing uses the plot height less one text size, so the first
                    // baseline sits one text size below the top line and the last on the bottom
                    // line.
                    canvas.drawText(String.valueOf(100 - i * 20), mMarginLeft - 15, mMarginTop + mTextSize + ((getHeight() - mMarginBottom - mMarginTop - mTextSize) * i / 5f), intensityLabelsPaint);
                }
            }

            // Time Labels Render
            for (int k = 0; k < 7; k++) {
                int x = mMarginLeft + ((getWidth() - mMarginRight - mMarginLeft) * k) / 6;
                // Drawn half a text size above the plot, centred on the matching vertical lines.
                canvas.drawText(timeText[k], x, mMarginTop - mTextSize / 2f, timeLabelsPaint);
            }

            // Actual time line, plus the current time label and highlight when not playing
            if (!mIsPlaying) {
                // While paused the teal line shows the time field; during playback the same line
                // follows mPlayTime instead.
                float timeX = timeToPixels(time);
                canvas.drawLine(timeX, mMarginTop, timeX, getHeight() - mMarginBottom, actualTimePaint);
                float textHeight = mTextSize;
                this.currentTimePaint.setStyle(Paint.Style.FILL);
                this.currentTimePaint.setAlpha(255);
                // The pill spans the cursor x plus and minus (mMarginRight minus one text size)
                // and stands mTimeHeight tall above the plot; the rect after it squares off the
                // pill's lower corners.
                this.mRect.set(timeLineLoc - mMarginRight + textHeight, mMarginTop - mTimeHeight, timeLineLoc + mMarginRight - textHeight, mMarginTop);
                canvas.drawRoundRect(this.mRect, mTextSize/2f, mTextSize/2f, this.currentTimePaint);
                canvas.drawRect(timeLineLoc - mMarginRight + textHeight, mMarginTop - mTextSize, timeLineLoc + mMarginRight - textHeight, mMarginTop, this.currentTimePaint);
                canvas.drawText(this.getTimeString(ramp.currentTime), timeLineLoc, mMarginTop - mTextSize / 2f, timeLabelsPaint);
                // Alpha 30 turns the same orange into a faint band behind the cursor, the full
                // height of the plot.
                this.currentTimePaint.setAlpha(30);
                canvas.drawRect(timeLineLoc - mMarginRight + textHeight, mMarginTop, timeLineLoc + mMarginRight - textHeight, getHeight() - mMarginBottom, this.currentTimePaint);
            } else {
                float timeX = timeToPixels(mPlayTime);
                canvas.drawLine(timeX, mMarginTop, timeX, getHeight() - mMarginBottom, actualTimePaint);
            }
        }

        // View Colored Lines
        uniqueTimes.clear();

        // LED channels are taken from the first point's visuals and drawn as one curve each.
        List<VisualID> leds = ramp.points.get(0).getLightPrimitive().visuals().filter(id -> id.isLed());
        // Per-channel maximum percentages at the cursor time, from the products, scale the
        // readouts below; a channel missing from the map uses 100.
        HashMap<VisualID, Double> visualPercentages = MobiusSlidersFragment.getMaxPercentage(ramp.getIntensitiesAtCurrentTime().getValue0(), this.productList);
        for (int i = 0; i < leds.size(); i++) {
            VisualID id = leds.get(i);
            colorsPath.reset();
            // Each curve starts at minute 0 and ends at minute 1440 with the value at time 0, so
            // it closes over midnight; points at 360 and 1080 give the path 0, 360, 1080, 1440.
            LightPrimitive zeroLightValues = ramp.getIntensitiesAtTime(0).getValue0();
            colorsPath.moveTo(timeToPixels(0), intensityToPixels(zeroLightValues.get(id)));
            for (int j = 0; j < ramp.points.size(); j++) {
                colorsPath.lineTo(timeToPixels(ramp.points.get(j).time), intensityToPixels(ramp.points.get(j).getLightPrimitive().get(id)));
                // Unique Times logic for points
                int rounded = Math.round(ramp.points.get(j).time / 10f) * 10 % 1440;
                if (!uniqueTimes.contains(rounded)) {
                    uniqueTimes.add(rounded);
                }
            }

            colorsPath.lineTo(timeToPixels(1440), intensityToPixels(zeroLightValues.get(id)));
            colorPaint.setStyle(Paint.Style.STROKE);
            colorPaint.setColor(UIColor.create(id.getColor()));
            canvas.drawPath(colorsPath, colorPaint);

            if (mSmallGraph) {
                continue;
            }

            // Readouts spread across the plot width. With products in landscape the width is split
            // by the channel count, leaving the right end for the power ring; otherwise it is
            // split by count minus one, so the first and last labels sit on the plot edges.
            int bottomButtons=0;
            if (this.productList.size() != 0 && !isPortrait) {
                bottomButtons = leds.size();
            } else {
                bottomButtons = leds.size() - 1;
            }

            // Uses the play time during playback, else the cursor time after a round trip through
            // pixels, which keeps it on the same 10-minute step as the drawn line.
            int renderTime = mIsPlaying ? mPlayTime : pixelsToTime(timeLineLoc);
            short light = ramp.getIntensitiesAtTime(renderTime).getValue0().get(id);
            // Two rows at the top: the channel name at y = mTextSize, and its percentage one text
            // size plus 4 px lower.
            canvas.drawText(getContext().getString(id.getColorAbbreviation()), mMarginLeft + (getWidth() - mMarginLeft - mMarginRight) * i / (float) bottomButtons, mTextSize, timeLabelsPaint);
            timeLabelsPaint.setFakeBoldText(true);
            double maxPercentage = visualPercentages.containsKey(id) ? visualPercentages.get(id) : 100;
            // The full scale passed here matches maxBound: 1000 without products, 2000 with them.
            canvas.drawText(MobiusSlidersFragment.getPercentString(light, productList.size() == 0 ? 1000 : 2000, maxPercentage, "%d%%"), mMarginLeft + (getWidth() - mMarginLeft - mMarginRight) * i / (float) bottomButtons, mTextSize * 2f + 4, timeLabelsPaint);
            // Bold is turned off again because timeLabelsPaint also draws the time labels and the
            // pill text.
            timeLabelsPaint.setFakeBoldText(false);
        }

        // Current Time line when not playing
        if (!mIsPlaying && !mHideCurrentTimeLine) {
            // Drawn after the LED curves, so it lies on top; alpha and style are reset from the
            // fill and alpha 30 the highlight band left on this paint.
            this.currentTimePaint.setAlpha(LINE_OPACITY);
            this.currentTimePaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(timeLineLoc, mMarginTop, timeLineLoc, getHeight() - mMarginBottom, currentTimePaint);
        }

        if (!mSmallGraph && !mIsPlaying) {
            // Point markers on the time bar
            this.currentTimePaint.setStyle(Paint.Style.FILL);
            this.currentTimePaint.setAlpha(LINE_OPACITY);
            // ch is the gap from the marker's centre to each arrow, and dh is the arrow length;
            // both are fractions of mTextSize.
            float ch = mTextSize / 8f;
            float dh = mTextSize / 2f;
            int dayTimePoint = -1;
            for (Point point: ramp.points) {
                // The point at the cursor, matched after rounding currentTime to 10 minutes, is
                // kept out of this loop and drawn as the selected marker below; if several match,
                // the last one wins.
                if (point.time == Math.round(ramp.currentTime / 10f) * 10) {
                    dayTimePoint = point.time;
                    continue;
                }

                // Flags are tested in this order, so a point with several gets the marker of the
                // first match.
                if (point.has((byte) 6)) { // sunrise point
                    canvas.drawBitmap(sunriseImage, timeToPixels(point.time) - mTextSize / 3f, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) - mTextSize/3f, fillPaint);
                } else if (point.has((byte) 10)) { // sunset point
                    canvas.drawBitmap(sunsetImage, timeToPixels(point.time) - mTextSize / 3f, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) - mTextSize/3f, fillPaint);
                } else if (point.has((byte) 2)) {
                    this.fillPaint.setColor(Color.rgb(0x4F, 0x00, 0xFB));
                    canvas.drawCircle(timeToPixels(point.time), getHeight() - mMarginBottom + (this.mTimeLineHeight/2f), mTextSize / 3f, fillPaint);
                } else {
                    this.fillPaint.setColor(Color.rgb(0xFF, 0xB6, 0x00));
                    canvas.drawCircle(timeToPixels(point.time), getHeight() - mMarginBottom + (this.mTimeLineHeight /2f), mTextSize / 3f, fillPaint);
                }
            }

            // Render selected point
            if (dayTimePoint != -1) {
                // Selected marker: an orange disc of radius mTextSize, a white disc of 6/7 that
                // radius, and two orange triangles pointing left and right, built in colorsPath,
                // which the LED loop is done with.
                canvas.drawCircle(timeToPixels(dayTimePoint), getHeight() - mMarginBottom + (this.mTimeLineHeight /2f), mTextSize, currentTimePaint);
                canvas.drawCircle(timeToPixels(dayTimePoint), getHeight() - mMarginBottom + (this.mTimeLineHeight /2f), mTextSize * 6f / 7f, whitePaint);
                colorsPath.reset();
                colorsPath.moveTo(timeToPixels(dayTimePoint) - ch, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) - dh/2f);
                colorsPath.lineTo(timeToPixels(dayTimePoint) - ch - dh, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f));
                colorsPath.lineTo(timeToPixels(dayTimePoint) - ch, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) + dh/2f);
                colorsPath.close();
                colorsPath.moveTo(timeToPixels(dayTimePoint) + ch, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) - dh/2f);
                colorsPath.lineTo(timeToPixels(dayTimePoint) + ch + dh, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f));
                colorsPath.lineTo(timeToPixels(dayTimePoint) + ch, getHeight() - mMarginBottom + (this.mTimeLineHeight/2f) + dh/2f);
                colorsPath.close();
                canvas.drawPath(colorsPath, currentTimePaint);
            }
        }

        // Render Power Status
        if (!mSmallGraph && this.productList.size() > 0 && !isPortrait) {
            this.powerPaint.setColor(Color.rgb(0xF2,0xF4,0xF7));
            this.powerPaint.setStrokeWidth(mTextSize / 4f);
            canvas.drawCircle(getWidth() - mMarginRight - mTextSize, mTextSize * 9f/8f, mTextSize, this.powerPaint);

            MobiusProduct product = this.productList.get(currentProduct);
            // Usage is computed at the play time while playing, else at the cursor time.
            HashMap<UUID, Double> wattUsage = MobiusSlidersFragment.getWattUsage(ramp.getIntensitiesAtTime(mIsPlaying ? mPlayTime : ramp.currentTime).getValue0(), this.productList);

            String label = "";
            float fraction = 0;
            if (product != null) {
                // Fraction of the product's maximum power, capped at 1; for example, 45 W of 60 W
                // gives 0.75, which sweeps 270 degrees counter-clockwise from the top.
                fraction = (float)Math.min(1, (wattUsage.get(product.getId())) / product.getMaxPower());
                label = product.getModel().abbreviation();
            }

            // Abbreviations longer than two characters get three quarters of the text size to fit
            // inside the ring.
            if (label.length() > 2) {
                this.powerLabelPaint.setTextSize(mTextSize * 3f / 4f);
            } else {
                this.powerLabelPaint.setTextSize(mTextSize);
            }

            this.powerPaint.setColor(Color.rgb(0x53, 0x01, 0xA2));
            // Bounds the ring: 2 * mTextSize wide and ending at the right margin, with the same
            // centre and radius as the grey track.
            this.mRect.set(getWidth() - mMarginRight - mTextSize * 2, mTextSize/8f, getWidth() - mMarginRight, mTextSize * 17/8f);
            canvas.drawArc(this.mRect, -90, -360 * fraction, false, this.powerPaint);

            canvas.drawText(label, getWidth() - mMarginRight - mTextSize, mTextSize + this.powerLabelPaint.getTextSize()/2.0f, this.powerLabelPaint);
        }

        // Only a small graph restores the saved static margins; a full graph keeps what it
        // computed above.
        if (mSmallGraph) {
            mMarginLeft = savedMarginLeft;
            mMarginRight = savedMarginRight;
        }
    }

    /**
     * Returns false for a small graph or with no ramp, so touches pass through. One-pointer
     * touches outside a pan move the cursor, drag a point or snap on a tap. Two pointers start a
     * pan that lasts until ACTION_UP even after fingers lift, because the branch test also checks
     * panningState. Every handled event ends with invalidate.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) { // Cursor Movement
        if (this.mSmallGraph || this.ramp == null) {
            return false;
        }

        if (this.mIsPlaying) { // touches are ignored during playback
            return true;
        }

        // A gesture begins with a one-pointer ACTION_DOWN, so a two-finger pan first moves the
        // cursor to the first finger; the second finger's event then enters the pan branch.
        if (event.getPointerCount() != 2 && this.panningState == PanningState.NONE) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                // A touch in the ring's corner, within 2.5 text sizes of the top and of the right
                // margin, cycles the shown product; with three products, index 2 goes back to 0.
                // Returning false on ACTION_DOWN means the rest of the gesture is not delivered.
                if (this.productList.size() > 0 && !isPortrait && event.getY() < mTextSize * 5/2f && event.getX() > getWidth() - mMarginRight - mTextSize * 5/2f) {
                    this.currentProduct = (this.currentProduct + 1) % this.productList.size();
                    invalidate();
                    return false;
                }

                Point selectedPoint = this.ramp.getSelected();
                // Dragging starts only when the touch is within mTextSize of the time bar's centre
                // line and of the cursor x; backUpCurrentSettings runs before the point moves.
                if (selectedPoint != null && Math.abs(event.getY() - (getHeight() - mMarginBottom + this.mTimeLineHeight / 2f)) < mTextSize) {
                    int timeLineLoc = timeToPixels(this.ramp.currentTime);
                    if (Math.abs(timeLineLoc - event.getX()) < mTextSize) {
                        this.draggingPoint = true;
                        this.ramp.backUpCurrentSettings();
                        this.pointsToModify = selectedPoint;
                    }
                }
                // The cursor jumps to the touch, snapped to 10 minutes and clamped to 0..1440, and
                // a dragged point follows it at once.
                this.ramp.currentTime =  pixelsToTime((int) event.getX()); // Movable Time cursor
                if (this.draggingPoint) {
                    updatePointsOnMove();
                }

                if (listener != null) {
                    listener.updateButtonBar();
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) { // Physically moving cursor with finger
                this.ramp.currentTime =  pixelsToTime((int) event.getX());
                if (this.draggingPoint) {
                    updatePointsOnMove();
                }
                if (listener != null) {
                    listener.updateButtonBar();
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A drag ends with pointChanged; only non-drag touches are tested for a snapping
                // tap.
                if (this.draggingPoint) {
                    if (listener != null) {
                        listener.pointChanged();
                    }
                }
                else {
                    // If touch time is less than 300ms
                    if ((event.getEventTime() - event.getDownTime()) < 300) {  // If quick touch detected
                        // This holds a point time, not a distance. It stays null until a point
                        // is found.
                        Integer minDistance = null;
                        for (Point currentPoint: this.ramp.points) {
                            // Keeps the point time closest to the cursor; on a tie the
                            // earlier-listed point stays.
                            if (minDistance == null || Math.abs(currentPoint.time - this.ramp.currentTime) < Math.abs(minDistance - this.ramp.currentTime)) {
                                minDistance = currentPoint.time;
                            }
                        }

                        // Snaps only within 30 minutes; a cursor at 500 with points at 480 and 540
                        // moves to 480, while a nearest point 40 minutes away leaves the cursor
                        // where it is.
                        if (minDistance != null && Math.abs(minDistance - this.ramp.currentTime) <= 30) {
                            this.ramp.currentTime = (int) (Math.round(minDistance / 10f) * 10);
                            if (listener != null) {
                                listener.updateButtonBar();
                            }
                        }
                    }
                }

                // Cleared on every one-pointer ACTION_UP, so the next touch starts with no drag.
                this.draggingPoint = false;
            }
        }
        else { // Multi-finger touch
            // When a finger is added or lifted mid-pan, the offset so far is banked in
            // panningChange and the anchor moves to the current first pointer, so the total offset
            // does not jump.
            if (event.getPointerCount() != panningPointerCount && panningState != PanningState.NONE) {
                this.panningChange += panningCurrentChange;
                this.panningDownX = event.getX();
                this.panningDownY = event.getY();
            }
            this.panningPointerCount = event.getPointerCount();

            // First two-pointer event: set the anchor, zero the offset and back up the ramp before
            // anything changes.
            if (panningState == PanningState.NONE) {
                this.panningState = PanningState.WAITING;
                this.panningDownX = event.getX();
                this.panningDownY = event.getY();
                this.panningChange = 0;
                this.ramp.backUpCurrentSettings();
            }
            else if (panningState == PanningState.WAITING) { // Waiting for the pan direction
                float dx = Math.abs(panningDownX - event.getX());
                float dy = Math.abs(panningDownY - event.getY());
                // The direction is chosen once either axis moves more than 10 px, and the larger
                // axis wins; a tie goes vertical.
                if (dx > 10 || dy > 10) {
                    if (dx > dy) {
                        this.panningState = PanningState.HORIZONTAL; // Horizontal shift
                    }
                    else {
                        this.panningState = PanningState.VERTICAL; // Vertical shift
                    }
                }
                // The base copy is taken on the event that picks the direction, so later moves
                // always start from the unshifted or unscaled schedule.
                if (panningState == PanningState.HORIZONTAL) {
                    this.requiredPoints = new PointSchedule(this.ramp); // Create a copy of current ramp
                } else if (panningState == PanningState.VERTICAL) {
                    this.prescaledRamp = new PointSchedule(this.ramp);
                    this.prescaledRampMaxIntensity = 1;
                    // Finds the largest LED value over all points; the scale factor below is
                    // relative to it.
                    for (Point point: ramp.points) {
                        List<VisualID> leds = point.getLightPrimitive().visuals().filter(id -> id.isLed());
                        for (VisualID id : leds) {
                            if (point.getLightPrimitive().get(id) > prescaledRampMaxIntensity) {
                                prescaledRampMaxIntensity = point.getLightPrimitive().get(id);
                            }
                        }
                    }
                }
            }
            else if (panningState == PanningState.HORIZONTAL) {
                this.panningCurrentChange = event.getX() - panningDownX;
                // Converts pixels to minutes, rounded to 10; a 100 px drag on a 720 px plot is 100
                // * 1440 / 720 = 200 minutes.
                int time = Math.round((this.panningCurrentChange + this.panningChange) * 1440.0f / (getWidth() - mMarginLeft - mMarginRight) / 10.0f) * 10;

                Schedule newPoints = new PointSchedule(this.requiredPoints);
                for (Point point : newPoints.points) {
                    // Times wrap around the day: 1400 shifted by 200 gives 160, and a result of
                    // -60 becomes 1380; sort then restores time order.
                    point.time = (point.time + time) % 1440;
                    if (point.time < 0) {
                        point.time += 1440;
                    }
                }
                newPoints.sort();
                this.ramp.points = newPoints.points;
            }
            else if (panningState == PanningState.VERTICAL) {
                this.panningCurrentChange = event.getY() - panningDownY;
                float newChange = this.panningCurrentChange + this.panningChange;
                float scale = (getHeight() - mMarginTop - mMarginBottom);
                float bound = productList.size() == 0 ? 1000 : 2000;
                // Dragging up gives a negative dy, which raises values: with bound 1000 and a 400
                // px plot, 40 px up gives a delta of 100.
                float delta = -newChange * bound / scale; // THe delta needed to add or subtract from the points
                // Turns delta into a factor relative to the brightest LED, so the whole shape
                // scales; a maximum of 500 and a delta of 100 give 1.2, turning 300 into 360.
                float multiplication = (delta + (float)this.prescaledRampMaxIntensity) / (float)this.prescaledRampMaxIntensity;

                // A fresh copy of prescaledRamp on each move, so scaling always works from the
                // values at pan start; this local ramp hides the field.
                PointSchedule ramp = new PointSchedule(this.prescaledRamp);
                for (Point point : ramp.points) {
                    List<VisualID> leds = point.getLightPrimitive().visuals().filter(id -> id.isLed());
                    for (VisualID id : leds) {
                        // Scaled values are clamped to 0..bound before the cast to short.
                        point.getLightPrimitive().set(id, (short)Math.max((int)Math.min(bound, point.getLightPrimitive().get(id) * multiplication), 0));
                    }
                }
                this.ramp.points = ramp.points;
                for (Point point : this.ramp.points) {
                    MobiusSlidersFragment.adjustIntensities(null, point.getLightPrimitive(), this.productList);
                }
            }
            // ACTION_UP, when the last finger lifts, ends the pan and reports it through both
            // listener calls.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.panningState = PanningState.NONE;
                this.listener.updateButtonBar();
                this.listener.pointChanged();
            }
        }

        invalidate();
        return true;
    }

    /**
     * Moves the cursor to the nearest slot at least 5 minutes from every other point, then gives
     * that time to the dragged point and re-sorts. Slots are tried as t, t+10, t-10, t+20, t-20
     * and so on, because jump grows by 10 while the sign alternates. The search ends when a slot
     * is free or jump reaches 1440.
     */
    public void updatePointsOnMove() {
        if (this.ramp == null) {
            return;
        }

        boolean isDuplicate = false;
        int jump = 0;
        boolean isAdding = false;
        while (!isDuplicate && jump < 1440) {
            isDuplicate = true;

            // Checks if currentTime is within 0..1440
            if (!(this.ramp.currentTime < 0 || this.ramp.currentTime > 1440)) {
                for (Point point: this.ramp.points) {
                    // The dragged point is skipped, so it never blocks its own slot.
                    if (this.pointsToModify == point) {
                        continue;
                    }
                    // Compared modulo 1440, so 1440 clashes with a point at 0; a point at 600
                    // blocks 596 through 604.
                    if (Math.abs(point.time % 1440 - this.ramp.currentTime % 1440) < 5) {
                        isDuplicate = false; // ensure spacing of 5 minutes
                    }
                }
            }
            else {
                isDuplicate = false;
            }

            if (!isDuplicate) { // Search alternately later and earlier in growing steps for a free slot
                jump += 10;
                isAdding = !isAdding;
                if (isAdding) {
                    this.ramp.currentTime += jump;
                }
                else {
                    this.ramp.currentTime -= jump;
                }
            }
        }

        // Without a dragged point, only the cursor moves.
        if (this.pointsToModify != null) {
            this.pointsToModify.time = this.ramp.currentTime;
        }

        // Sorting keeps the points in time order after the move, and fixFlags runs on the sorted
        // list.
        this.ramp.sort(); //organizes points based on time
        this.ramp.fixFlags();
    }

    /**
     * Deletes the selected point only if canDelete allows it, then redraws; nothing is deleted
     * without a selection.
     */
    public void deletePoints() {
        if (this.ramp == null) {
            return;
        }

        Point selectedPoint = this.ramp.getSelected();

        if (selectedPoint!= null && selectedPoint.canDelete()) {
            this.ramp.delete(selectedPoint); //deletes the selected point
        }
        invalidate();

    }

    /**
     * Writes light at the cursor time through the ramp, with maxPoints as the device limit.
     */
    public void modifyPoint(LightPrimitive light) {
        if (this.ramp == null) {
            return;
        }

        this.ramp.setIntensitiesAtCurrentTime(light, this.maxPoints);
        invalidate();
    }

    /**
     * Moves the ramp's selection forward and redraws; previousPoint does the same backward.
     */
    public void nextPoint() {
        if (this.ramp == null) {
            return;
        }

        this.ramp.selectNext();
        invalidate();
    }



    public void previousPoint() {
        if (this.ramp == null) {
            return;
        }

        this.ramp.selectPrev();
        invalidate();
    }

    public void clearPoints() {
        if (this.ramp == null) {
            return;
        }

        // Walks from the end, so deleting a point does not shift the ones still to be visited.
        for (int i = this.ramp.points.size() - 1; i >= 0; i--) {
            Point point = this.ramp.points.get(i);
            if (point.canDelete()) {
                this.ramp.delete(point);
            } else { // If cannot delete, brightness set to full and other channels to zero
                point.getLightPrimitive().visuals().each(id -> {
                    if (id == VisualID.Brightness) {
                        point.getLightPrimitive().set(id, (short)1000);
                    } else {
                        point.getLightPrimitive().set(id, (short)0);
                    }
                });
            }
        }


        invalidate();
    }

    /**
     * Takes the smallest Schedule1 index count over devices that support the attribute and report
     * indexes; devices with 6 and 8 give 6, and none gives 0. The 10000 only seeds the first
     * comparison.
     */
    public void setRamp(PointSchedule p, List<TDevice> devices) {
        Integer maxPoints = null;

        for (TDevice device: devices) {
            if (!device.isSupported(C2Attribute.Schedule1)) {
                continue;
            }

            short[] indexes = device.supportedIndexes(C2Attribute.Schedule1);
            if (indexes == null) {
                continue;
            }

            maxPoints = Math.min(indexes.length, maxPoints == null ? 10000 : maxPoints);
        }

        this.maxPoints = maxPoints == null ? 0 : maxPoints;
        this.ramp = p;
        invalidate();
    }

    /**
     * Rounds to 10 minutes, then scales to the plot width; 365 becomes 370, which on a 720 px plot
     * lies 185 px right of mMarginLeft.
     */
    private int timeToPixels(int time) { // Convert Graph Time to Pixels
        time = (int)(Math.round(time / 10.0) * 10);
        return (int) (mMarginLeft + Math.round(time * (double) (getWidth() - mMarginLeft - mMarginRight) / 1440.0));
    }

    /**
     * Linear in maxBound with integer arithmetic; intensity 500, maxBound 1000 and a 400 px plot
     * give 200 px above the bottom margin.
     */
    private int intensityToPixels(int intensity) { // Convert Intensity range to Pixels
        return getHeight() - mMarginBottom - (int)(intensity * (getHeight() - mMarginBottom - mMarginTop) / maxBound);
    }

    /**
     * Inverse of timeToPixels, rounded to 10 minutes and clamped to 0..1440, so touches in the
     * side margins map to the ends of the day.
     */
    public int pixelsToTime(int pixelLocation) {
        return Math.min(1440, Math.max(0, (int)(Math.round((pixelLocation - mMarginLeft) * 1440.0 / (getWidth() - mMarginRight - mMarginLeft) / 10.0) * 10.0)));
    }

    /**
     * Hours above 12 drop by 12 and hour 0 shows as 12; 0 gives 12:00 AM, 750 gives 12:30 PM, 785
     * gives 1:05 PM, and 1440 gives 12:00 AM.
     */
    public String getTimeString(int time) { // Return time range
        String timeSymbol = time / 60 > 11 ? "PM" : "AM";
        timeSymbol = time / 60 > 23 ? "AM" : timeSymbol;
        return ((time / 60 <= 0? 12 : (time / 60 > 12 ? time/60 - 12 : time / 60)) + ":" + ((time % 60) < 10 ? "0" + (time % 60) : String.valueOf((time % 60))) + " " + timeSymbol);
    }

    /**
     * Resets the play time to 0 on every switch, on or off.
     */
    public void setIsPlaying(boolean isPlaying) {
        this.mIsPlaying = isPlaying;
        this.mPlayTime = 0;
        invalidate();
    }

    public void setPlayTime(int time) {
        mPlayTime = time;
        invalidate();
    }

    public void refresh() {
        if (this.listener != null) { // same as refresh button bar
            this.listener.updateButtonBar();
        }
        invalidate();
    }

    /**
     * Also resets the shown product and sets maxBound to 2000 with products or 1000 without; it
     * does not redraw.
     */
    public void setProductList(ArrayList<MobiusProduct> productList) {
        this.productList = productList;
        this.currentProduct = 0;
        if (productList.size() > 0) {
            this.maxBound = 2000;
        } else {
            this.maxBound = 1000;
        }
    }

    public boolean getIsPlaying() {
        return this.mIsPlaying;
    }

    public void setDrawGrid(boolean drawGrid) {
        this.mDrawGrid = drawGrid;
    }

    public void setOnGraphChangeListener(GraphChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Switches this view to a small graph; nothing sets mSmallGraph back. Touches then pass
     * through, and only the curves, the grid or border, and the cursor line are drawn, with the
     * cursor line left out when hideCurrentTimeLine is true.
     */
    public void setSmallGraphDisplay(boolean hideCurrentTimeLine) {
        // Fixed 5 px margins, which onDraw does not replace for a small graph. Left and right are
        // static, so other instances see them until a full graph draws again.
        mMarginLeft = 5;
        mMarginBottom = 5;
        mMarginTop = 5;
        mMarginRight = 5;
        this.mSmallGraph = true;
        this.mHideCurrentTimeLine = hideCurrentTimeLine;
    }
}
