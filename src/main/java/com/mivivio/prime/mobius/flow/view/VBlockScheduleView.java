/*
 * Draws a 24-hour day as a vertical column of coloured blocks from a BlockSchedule and lets the
 * user edit it by touch and by drag-and-drop. Minutes 0 to 1440 map linearly onto the height of a
 * frame that onSizeChanged fixes from the margins, and timeToPosition and positionToTime convert
 * between the two. Touch events drive a small state machine that selects, resizes or reorders
 * blocks, and a drag listener inserts a block of a dragged PumpMode. Each change is reported to a
 * delegate. onDraw both paints and advances animations, invalidating itself until they settle, and
 * drawPoint stores each block's rectangles on its point for touch hit-testing.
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
import androidx.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.prime.R;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.M;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;

import java.util.ArrayList;
import java.util.Hashtable;

import org.javatuples.Quartet;

public class VBlockScheduleView extends View implements VBlockScheduleViewDelegate {

    /**
     * Gesture state for onTouchEvent. It is set to a handle state on ACTION_DOWN over a handle,
     * promoted from IDLE to DRAG_MODE on ACTION_MOVE, and reset to IDLE on up or cancel.
     */
    enum State {
        IDLE,
        DRAG_MODE,
        DRAG_HANDLE1,
        DRAG_HANDLE2,
    }

    /**
     * Pixels per dp, computed in the constructor. Every size below that is in dp is multiplied by
     * it once there.
     */
    private float px = 0;

    // Layout Parameters
    private float MARGIN_TOP = 30;
    /**
     * Margins and handle height are written in dp and converted to pixels in the constructor.
     * mScheduleFrame is inset from the view bounds by these amounts.
     */
    private float MARGIN_BOT = 64;
    private float MARGIN_RIGHT = 12;
    private float MARGIN_LEFT = 42;
    private float HANDLE_HEIGHT = 26;
    /**
     * Six-digit colours that are passed through UIColor.create wherever they are drawn.
     */
    private int HANDLE_COLOR = 0x5D6784;
    private int INNER_HANDLE_COLOR = 0x444B60;
    /**
     * Per-frame change of a point's percent, which runs from 0 to 2. A block goes from 1 to 2 in
     * seven frames: 1.15, 1.30 and so on up to 2.05, which is clamped to 2. SELECTED_BULGE is the
     * extra width per side at full selection. It is scaled by px, but ANIMATION_STEP is not.
     */
    float ANIMATION_STEP = 0.15f;
    float SELECTED_BULGE = 6.0f;

    // Standard State
    private State mCurrentState = State.IDLE;
    /**
     * Insertion-marker state. mInsertIndex is the index of the point whose start the marker sits
     * on. mInsertMode is set only during an external drag. mInsertTime is recorded only when the
     * schedule has exactly one point.
     */
    private Integer mInsertIndex = null;
    private M.PumpMode mInsertMode = null;
    private Integer mInsertTime = null;
    /**
     * Block being collapsed by the delete animation in onDraw, and the minute it collapses toward.
     */
    private Point mPointToDelete = null;
    private int mDeleteMidTime = 0;

    /**
     * Drawing area inside the margins. It stays all zero until onSizeChanged runs, and both time
     * conversions divide by its height.
     */
    private RectF mScheduleFrame = new RectF(0, 0, 0, 0);

    private Paint mPercentFont = new Paint();
    private Paint mLabelFont = new Paint();
    private Paint mFillPaint = new Paint();
    private Paint mStrokePaint = new Paint();
    /**
     * Paint with a tiled hash bitmap shader, laid over slave-mode blocks in drawPoint.
     */
    private Paint mHash = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Reused drawing objects. mPath serves several steps in turn, so each use resets it first. The
     * handle rects are the touch targets above the start and below the end of the selected block.
     * The handle frames are the rounded backgrounds behind it.
     */
    private Path mPath = new Path();
    private Path mTextPath = new Path();
    private RectF mRectF = new RectF();
    private RectF mTextRect = new RectF();
    private RectF mHandle1Rect = new RectF();
    private RectF mHandle2Rect = new RectF();
    private RectF mHandle1Frame = new RectF();
    private RectF mHandle2Frame = new RectF();

    /**
     * Cleared at the start of onDraw and set by any animation step. When set, onDraw ends with
     * invalidate() to schedule the next frame.
     */
    boolean drawAgain = false;

    @Nullable private BlockSchedule mSchedule;

    /**
     * Finger-down position, and the distance from the grabbed handle's edge to the finger. Adding
     * that distance on each move keeps the edge from jumping to the finger. mDownPoint is the
     * block under the finger at down, or null.
     */
    private float mDownX = 0;
    private float mDownY = 0;
    private float mDownOffset = 0;
    @Nullable private Point mDownPoint;

    /**
     * Receives edit callbacks. The constructor points it at the view itself, whose callbacks do
     * nothing.
     */
    private VBlockScheduleViewDelegate mDelegate;
    /** The mode being dragged in when the drag carries no local state. */
    public M.PumpMode dragMode;

    public VBlockScheduleView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        mDelegate = this;

        // Converts 1 dp to pixels for the current display density.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Simple Paint
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        // Decodes the hash drawable once and tiles it in both directions, so any path filled with
        // mHash gets the pattern.
        Bitmap hashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hash);
        BitmapShader shader = new BitmapShader(hashBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mHash.setShader(shader);

        // Font Paint
        mPercentFont.setColor(Color.WHITE);
        mPercentFont.setStyle(Paint.Style.FILL);
        mPercentFont.setTextAlign(Paint.Align.CENTER);
        mPercentFont.setAntiAlias(true);
        // 12 dp bold white centred text, used for labels drawn inside blocks. mLabelFont is
        // right-aligned for the time axis.
        mPercentFont.setTextSize(12 * px);
        mPercentFont.setFakeBoldText(true);

        mLabelFont.setColor(UIColor.create(0x4D5765));
        mLabelFont.setTextAlign(Paint.Align.RIGHT);
        mLabelFont.setAntiAlias(true);
        mLabelFont.setTextSize(12 * px);

        // Converts the dp constants to pixels. This must run exactly once, and any new dp layout
        // constant needs a line here too.
        MARGIN_RIGHT *= px;
        MARGIN_TOP *= px;
        MARGIN_BOT *= px;
        MARGIN_LEFT *= px;
        HANDLE_HEIGHT *= px;
        SELECTED_BULGE *= px;

        this.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Uses the drag's local state, or falls back to the public dragMode when the drag
                // carries none.
                Object localState = event.getLocalState() != null ? event.getLocalState() : dragMode;

                // Returning true even for foreign drags keeps this view receiving drag events;
                // only a PumpMode, as local state or set in dragMode, can insert a block.
                if (!(localState instanceof M.PumpMode) || mSchedule == null)
                    return true;

                M.PumpMode modeToAdd = (M.PumpMode) localState;
                // Clamped to 0..1440 by positionToTime.
                int currentTime = positionToTime(event.getY());

                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                    case DragEvent.ACTION_DRAG_LOCATION:
                    case DragEvent.ACTION_DRAG_ENTERED: {

                        // Passes null where the touch-move path passes the block being moved. A
                        // null index, or a pointer outside the frame, clears the marker.
                        Integer insertIndex = mSchedule.getInsertIndex(null, currentTime);
                        if (insertIndex == null || !mScheduleFrame.contains(event.getX(), event.getY())) {
                            mInsertIndex = null;
                            mInsertMode = null;
                            mInsertTime = null;
                        } else {
                            mInsertIndex = insertIndex;
                            mInsertMode = modeToAdd;
                            // With a single point, the marker follows the finger's own time rather
                            // than the point's start.
                            if (mSchedule.getPoints().size() == 1) {
                                mInsertTime = currentTime;
                            }
                        }
                        invalidate();

                        break;
                    }
                    case DragEvent.ACTION_DROP: {
                        // Single-point case: the new block is built by hand. Its time is snapped
                        // to a multiple of INTERVAL_LG and wrapped, so a snapped 1440 becomes 0.
                        if (mInsertTime != null && mInsertMode != null && mSchedule != null && mSchedule.getPoints().size() == 1) {
                            Point point = new Point(mSchedule.getPrimitiveType());
                            point.getPumpPrimitive().setMode(mInsertMode);
                            int insertTime = currentTime;
                            insertTime = (int)(Math.round(insertTime / BlockSchedule.INTERVAL_LG) * BlockSchedule.INTERVAL_LG) % 1440;
                            point.setTime(insertTime);
                            // Moves the existing point two hours after the new one, wrapping past
                            // midnight. An insert at 1380 puts it at (1380 + 120) % 1440 = 60.
                            mSchedule.getPoints().get(0).setTime((insertTime + 120) % 1440);
                            mSchedule.add(point);

                            // The new block becomes the selection, and the delegate hears
                            // selectionChanged before blockAdded.
                            mSchedule.setSelected(point);
                            mDelegate.selectionChanged();
                            mDelegate.blockAdded(point);

                        } else if (mInsertIndex != null && mInsertMode != null) {
                            // Multi-point case: the schedule creates the block at the index
                            // previewed during the drag.
                            Point point = mSchedule.insertNew(mInsertMode, mInsertIndex);
                            mSchedule.setSelected(point);
                            mDelegate.selectionChanged();
                            mDelegate.blockAdded(point);
                        }
                        // The preview is cleared after every drop, whether or not a block was
                        // inserted.
                        mInsertIndex = null;
                        mInsertMode = null;
                        mInsertTime = null;
                        invalidate();
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENDED:
                    case DragEvent.ACTION_DRAG_EXITED: {
                        // Clears the marker so no stale preview stays after the drag leaves or
                        // finishes.
                        mInsertIndex = null;
                        mInsertMode = null;
                        mInsertTime = null;
                        invalidate();

                        break;
                    }
                }
                // Returns true for every action, so the view keeps receiving the rest of the drag.
                return true;
            }
        });

    }

    @Override
    public void onDraw(Canvas canvas) {
        drawAgain = false;

        // Delete animation. Each frame, the block's start and its next point's start move a third
        // of the way toward mDeleteMidTime, measured with TimeUtilities.minuteDifference, wrapping
        // with % 1440.
        if (mPointToDelete != null) {
            if (mPointToDelete.getDuration() >= 4) {
                drawAgain = true;
                mPointToDelete.setStart((mPointToDelete.getStart() + Math.round(TimeUtilities.minuteDifference(mDeleteMidTime, mPointToDelete.getStart()) / 3.0f)) % 1440);
                mPointToDelete.next.setStart((mPointToDelete.getEnd() + 1440 - Math.round(TimeUtilities.minuteDifference(mPointToDelete.getEnd(), mDeleteMidTime) / 3.0f)) % 1440);
            } else if (mSchedule != null){
                // Once the block is shorter than 4 minutes, it is removed from the schedule and
                // the delegate is told, which ends the animation.
                mSchedule.delete(mPointToDelete);
                mDelegate.blockDeleted();
                mPointToDelete = null;
            }
        }

        // Time axis: 49 marks, one per half hour (i * 30 minutes). Every 8th mark, every 4 hours,
        // gets a text label: i = 16 labels minute 480. Every other 4th mark gets a 2 dp dot, and
        // the rest get 1 dp dots. All dots go into one path.
        mPath.reset();
        for (int i = 0; i <= 48; i++) {
            float y = MARGIN_TOP + (canvas.getHeight() - MARGIN_TOP - MARGIN_BOT) * i / 48.0f;
            if (i % 8 == 0) {
                canvas.drawText(TimeUtilities.convertMinuteToSuperShortTime(i * 30, DateFormat.is24HourFormat(getContext())), MARGIN_LEFT - 10 * px, y + 5 * px, mLabelFont);
            } else {
                float radius;
                if (i % 4 == 0) {
                    radius = 2 * px;
                } else {
                    radius = 1 * px;
                }
                mPath.addCircle(MARGIN_LEFT - 13 * px, y, radius, Path.Direction.CW);
            }
        }
        mFillPaint.setColor(UIColor.create(0xADB4BD));
        canvas.drawPath(mPath, mFillPaint);

        // Unselected blocks are drawn first, so the selected one and its handles paint over them.
        if (mSchedule != null) {
            for (Point point : mSchedule.getPoints()) {
                if (!point.isSelected()) {
                    drawPoint(canvas, point);
                }
            }
        }
        Point selectedPoint = null;
        if (mSchedule != null) {
            selectedPoint = mSchedule.getSelected();
        }
        if (selectedPoint != null && mSchedule != null) {
            // The bulge factor is max(percent - 1, 0), which runs 0..1 as percent goes 1..2. At
            // percent 1.5 the handles are 13 dp tall and the block is 6 dp wider, shifted 3 dp
            // left so it grows evenly on both sides.
            float width = mScheduleFrame.width() + Math.max(selectedPoint.getPercent() - 1.0f, 0.0f) * (SELECTED_BULGE * 2.0f);
            float h = Math.max(selectedPoint.getPercent() - 1.0f, 0.0f) * HANDLE_HEIGHT;
            float x = Math.max(selectedPoint.getPercent() - 1.0f, 0.0f) * SELECTED_BULGE;
            float handleH = Math.max(selectedPoint.getPercent() - 1.0f, 0.0f);

            // With fewer than two points, the handles get zero height. RectF.contains is then
            // false for them, so they cannot be grabbed.
            if (mSchedule.getPoints().size() < 2) {
                h = 0;
            }

            // An end of 0 means the block runs to midnight, so 1440 is used for its bottom edge.
            // Wrap-around is only considered when the end is nonzero.
            boolean endNotStart = selectedPoint.getEnd() != 0;
            boolean isSplit = endNotStart && selectedPoint.isSplit();

            mHandle1Rect.set(mScheduleFrame.left - x, timeToPosition(selectedPoint.getStart()) - h, mScheduleFrame.left - x + width, timeToPosition(selectedPoint.getStart()));
            float time2 = timeToPosition(endNotStart ? selectedPoint.getEnd() : 1440);
            mHandle2Rect.set(mScheduleFrame.left - x, time2, mScheduleFrame.left - x + width, time2 + h);
            // Second background, from above the frame top to below the lower handle. It is drawn
            // only for split blocks, behind the part that wraps to the top.
            mHandle2Frame.set(mHandle1Rect.left, mScheduleFrame.top - SELECTED_BULGE, mHandle1Rect.right, mHandle2Rect.bottom + SELECTED_BULGE);

            // When end equals start, the background runs from the upper handle past the lower one.
            // An unsplit block gets one background from handle top to handle bottom. A split
            // block's first background runs from its start to below the frame bottom.
            if (selectedPoint.getEnd() == selectedPoint.getStart()) {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top - SELECTED_BULGE, mHandle1Rect.right, mHandle2Rect.bottom + SELECTED_BULGE * 2);
            } else if (!isSplit) {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top, mHandle1Rect.right, mHandle2Rect.bottom);
            } else {
                mHandle1Frame.set(mHandle1Rect.left, mHandle1Rect.top, mHandle1Rect.right, mScheduleFrame.bottom + SELECTED_BULGE);
            }


            mFillPaint.setColor(UIColor.create(HANDLE_COLOR));

            mPath.reset();
            mPath.addRoundRect(mHandle1Frame, 12 * px, 12 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);

            if (isSplit) {

                mPath.reset();
                mPath.addRoundRect(mHandle2Frame, 12 * px, 12 * px, Path.Direction.CW);
                canvas.drawPath(mPath, mFillPaint);
            }

            drawPoint(canvas, selectedPoint);

            mFillPaint.setColor(UIColor.create(INNER_HANDLE_COLOR));
            // Grip bars on each handle span the middle third of the width. Their thickness is h
            // capped at 3 dp.
            float divH = Math.min(h, 3 * px);
            mRectF.set(mScheduleFrame.left - x + width / 3.0f, timeToPosition(selectedPoint.getStart()) - (h + divH) / 2.0f, mScheduleFrame.left - x + width * 2.0f / 3.0f, timeToPosition(selectedPoint.getStart()) - h / 2.0f + divH);
            mPath.reset();
            mPath.addRoundRect(mRectF, 2 * px, 2 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);

            mRectF.set(mScheduleFrame.left - x + width / 3.0f, timeToPosition(endNotStart ? selectedPoint.getEnd() : 1440) + (h - divH) / 2.0f, mScheduleFrame.left - x + width * 2.0f / 3.0f, timeToPosition(endNotStart ? selectedPoint.getEnd() : 1440) + h / 2.0f + divH);
            mPath.reset();
            mPath.addRoundRect(mRectF, 2 * px, 2 * px, Path.Direction.CW);
            canvas.drawPath(mPath, mFillPaint);

        } else {
            // With no selection the handle rects are emptied, so ACTION_DOWN never matches a stale
            // handle.
            mHandle1Rect.set(0, 0, 0, 0);
            mHandle2Rect.set(0, 0, 0, 0);
        }

        // Insertion marker: a 6 dp rounded bar with a white outline at the start of the point at
        // mInsertIndex. It takes the colour of the dragged block's mode when reordering, or of the
        // dropped mode during drag-and-drop.
        if (mInsertIndex != null && (mDownPoint != null || mInsertMode != null) && mSchedule != null) {
            float y = timeToPosition(mSchedule.getPoints().get(mInsertIndex).getStart());
            if (mInsertTime != null && mSchedule.getPoints().size() == 1) {
                y = timeToPosition(mInsertTime);
            }
            mPath.reset();
            mRectF.set(mScheduleFrame.left, y - 3 * px, mScheduleFrame.right, y + 3 * px);
            mPath.addRoundRect(mRectF, 3 * px, 3 * px, Path.Direction.CW);

            if (mDownPoint != null) {
                mFillPaint.setColor(mDownPoint.getPumpPrimitive().getMode().color1());
            } else {
                mFillPaint.setColor(mInsertMode.color1());
            }
            canvas.drawPath(mPath, mFillPaint);
            mStrokePaint.setColor(Color.WHITE);
            canvas.drawPath(mPath, mStrokePaint);
        }

        // Keeps redrawing while any animation in this frame has not finished.
        if (drawAgain) {
            invalidate();
        }
    }

    private void drawPoint(Canvas canvas, Point point) {

        // The start is pushed 2 minutes later, except at midnight, leaving a gap between adjacent
        // blocks. A split block gets two rects: one from start to the bottom of the day and one
        // from the top of the day to end. A block from 1380 to 120 yields 1382..1440 and 0..120.
        final float start = timeToPosition(point.getStart() == 0 ? point.getStart() : point.getStart() + 2);
        final float end = timeToPosition(point.getEnd());
        final float w = mScheduleFrame.width();
        ArrayList<RectF> rects = new ArrayList<>();
        if (point.isSplit()) {
            float zeroHour = timeToPosition(0);
            float fullHour = timeToPosition(1440);
            RectF zero = new RectF(mScheduleFrame.left, zeroHour, mScheduleFrame.left + w, end);
            RectF full = new RectF(mScheduleFrame.left, start, mScheduleFrame.left + w, fullHour);
            rects.add(full);
            rects.add(zero);
        } else {
            RectF rect = new RectF(mScheduleFrame.left, start, mScheduleFrame.left + w, end);
            rects.add(rect);
        }
        // The rects are stored on the point. onTouchEvent hit-tests against them.
        point.setPath(rects);

        mPath.reset();
        for (RectF rect : rects) {
            mPath.addRoundRect(rect, 4 * px, 4 * px, Path.Direction.CW);
        }
        mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
        canvas.drawPath(mPath, mFillPaint);

        TDevice device = mDelegate.getDevice();
        // Slave-mode blocks, when the delegate supplies a device, show the master's schedule
        // clipped to the block's shape, provided the master is in validMasters. The hash overlay
        // is drawn after restore, so it is not clipped twice.
        if (device != null && point.getPumpPrimitive().getMode().isSlaveMode()) {

            canvas.save();
            canvas.clipPath(mPath);
            ArrayList<TDevice> tocker = point.getPumpPrimitive().validMasters(device);
            TDevice master = point.getPumpPrimitive().master(device);
            if (master != null) {
                Schedule masterSchedule = master.schedule;
                if (masterSchedule != null && tocker.contains(master)) {
                    drawSlaveSchedule(canvas, masterSchedule, master, tocker);
                }
            }
            canvas.restore();
            canvas.drawPath(mPath, mHash);

        }

        int offset = 0;

        Object maxSpeed = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
        M.PumpSliderSettings maxSpeedSettings = M.PumpParameterEntry.MaxSpeed.sliderSettings();
        // The max-speed label sits first. The 18 dp offset pushes the time label below it.
        if (maxSpeed != null && maxSpeed instanceof Short && maxSpeedSettings != null) {
            String maxString = maxSpeedSettings.formatter.format((short)maxSpeed);
            for (RectF rect : rects) {
                // Alpha is min(percent, 1) / 2 + 0.5, scaled to 0..255. A fully dimmed block
                // (percent 0) gets 127, and percent 1 or more gets 255.
                drawTextInRect(canvas, maxString, rect, Color.argb((int)((Math.min(point.getPercent(), 1.0f) / 2.0f + 0.5f) * 255.0f), 255, 255, 255));
            }
            offset += 18 * px;
        }

        Object time = point.getPumpPrimitive().get(M.PumpParameterEntry.Time);
        Object bigTime = point.getPumpPrimitive().get(M.PumpParameterEntry.BigTime);
        // Time takes precedence over BigTime. The label is drawn in the mode colour on a
        // translucent white pill.
        if (time != null && time instanceof Integer) {
            for (RectF rect : rects) {
                String timeString = TimeUtilities.formatSuperShortDuration(getContext(), (int)time);
                int alpha = (int)((Math.min(point.getPercent(), 1.0f) / 2.0f + 0.5f) * 255.0f);
                drawTextInRect(canvas, timeString, rect, point.getPumpPrimitive().getMode().color1(), offset, Color.argb(alpha, 255, 255, 255));
            }
        } else if (bigTime != null && bigTime instanceof Integer) {
            for (RectF rect : rects) {
                String timeString = TimeUtilities.formatSuperShortDuration(getContext(), (int)bigTime);
                int alpha = (int)((Math.min(point.getPercent(), 1.0f) / 2.0f + 0.5f) * 255.0f);
                drawTextInRect(canvas, timeString, rect, point.getPumpPrimitive().getMode().color1(), offset, Color.argb(alpha, 255, 255, 255));
            }

        }

        // The mode's graph: an array of shape points, a repeat period in dp, and a smoothing flag.
        // The shape repeats across the width every period. Its y values are scaled to half the
        // rect height, measured up from the bottom.
        Quartet<PointF[], Float, Boolean, Integer> graphPoints = point.getPumpPrimitive().getMode().graphSection();
        if (graphPoints != null && graphPoints.getValue0().length > 0) {
            for (RectF rect : rects) {
                float hMax = rect.height() * 0.5f;
                canvas.save();
                mPath.reset();
                mPath.addRoundRect(rect, 4 * px, 4 * px, Path.Direction.CW);
                canvas.clipPath(mPath);

                mPath.reset();
                // The path starts at the bottom-right corner, runs to the bottom-left, and rises
                // to the first sample. close() returns it to the start, so the shape fills down to
                // the bottom edge.
                mPath.moveTo(rect.right, rect.bottom);
                mPath.lineTo(rect.left, rect.bottom);
                mPath.lineTo(rect.left, rect.bottom - graphPoints.getValue0()[0].y * hMax);

                PointF prevPoint = null;
                for (int i = 0; i < rect.width(); i += (int)(graphPoints.getValue1() * px)) {
                    PointF[] cruisePoint = graphPoints.getValue0();
                    // When smoothing, quadratic curves join the midpoints between successive
                    // samples, using each sample as a control point. Otherwise samples are joined
                    // with straight lines.
                    if (graphPoints.getValue2()) {
                        for (PointF p : cruisePoint) {
                            PointF point2 = new PointF(rect.left + (float)i + graphPoints.getValue1() * px * p.x, rect.bottom - p.y * hMax);
                            if (prevPoint != null) {
                                PointF ave = new PointF((point2.x + prevPoint.x) / 2.0f, (point2.y + prevPoint.y) / 2.0f);
                                mPath.quadTo(prevPoint.x, prevPoint.y, ave.x, ave.y);
                            }
                            prevPoint = point2;
                        }
                    } else {
                        for (PointF pt : graphPoints.getValue0()) {
                            mPath.lineTo(rect.left + (float)i + graphPoints.getValue1() * px * pt.x, rect.bottom - pt.y * hMax);
                        }
                    }
                }

                mPath.close();
                mFillPaint.setColor(Color.argb(127, 255, 255, 255));
                canvas.drawPath(mPath, mFillPaint);

                canvas.restore();
            }
        }

        // Animates percent toward a target. The selected block goes to 2. Other blocks go to 0
        // while something is selected, and to 1 when nothing is. Each frame moves by
        // ANIMATION_STEP, clamps at the target and requests another frame.
        if (isOpen() && point.isSelected() && point.getPercent() != 2.0f) {
            point.setPercent(point.getPercent()+ANIMATION_STEP);
            point.setPercent(Math.min(point.getPercent(), 2.0f));
            drawAgain = true;
        } else if (isOpen() && !point.isSelected() && point.getPercent() != 0) {
            point.setPercent(point.getPercent()-ANIMATION_STEP);
            point.setPercent(Math.max(point.getPercent(), 0.0f));
            drawAgain = true;
        } else if (!isOpen() && point.getPercent() != 1.0f) {
            if (point.getPercent() > 1.0f) {
                point.setPercent(point.getPercent() - ANIMATION_STEP);
                point.setPercent(Math.max(point.getPercent(), 1.0f));
            } else {
                point.setPercent(point.getPercent() + ANIMATION_STEP);
                point.setPercent(Math.min(point.getPercent(), 1.0f));
            }
            drawAgain = true;
        }
    }

    /**
     * Paints a master's blocks as plain mode-coloured rects, remembering each path. It then
     * recurses into that schedule's own slave blocks, clipped to their shape. Each level passes a
     * copy of the allowed list minus the device just drawn. The list loses one member per level,
     * which bounds the depth.
     */
    private void drawSlaveSchedule(Canvas canvas, Schedule schedule, TDevice device, ArrayList<TDevice> badDevices) {

        Hashtable<Point, Path> paths = new Hashtable<>();
        for (Point point : schedule.getPoints()) {
            float start = timeToPosition(point.getStart());
            float end = timeToPosition(point.getEnd());
            Path path = new Path();
            if (point.isSplit()) {
                float zeroHour = timeToPosition(0);
                float fullHour = timeToPosition(1440);
                path.addRect(mScheduleFrame.left, zeroHour, mScheduleFrame.right, end, Path.Direction.CW);
                path.addRect(mScheduleFrame.left, start, mScheduleFrame.right, fullHour, Path.Direction.CW);
            } else {
                path.addRect(mScheduleFrame.left, start, mScheduleFrame.right, end, Path.Direction.CW);
            }
            mFillPaint.setColor(point.getPumpPrimitive().getMode().color1());
            canvas.drawPath(path, mFillPaint);
            paths.put(point, path);
        }

        for (Point point : schedule.getPoints()) {
            if (!point.getPumpPrimitive().getMode().isSlaveMode()) {
                continue;
            }
            TDevice master = point.getPumpPrimitive().master(device);
            if (master == null) {
                continue;
            }
            Schedule mayorsSchedule = master.schedule;
            if (mayorsSchedule == null || !badDevices.contains(master)) {
                continue;
            }
            canvas.save();
            canvas.clipPath(paths.get(point));
            ArrayList<TDevice> tocker = new ArrayList<>(badDevices);
            tocker.remove(device);
            drawSlaveSchedule(canvas, mayorsSchedule, master, tocker);
            canvas.restore();
        }
    }

    private boolean isOpen() {
        // True when a block is selected. drawPoint uses it to choose each block's animation
        // target.
        return mSchedule != null && mSchedule.getSelected() != null;
    }

    /**
     * Draws without a background pill and without an offset.
     */
    private void drawTextInRect(Canvas canvas, String text, RectF rect, Integer color) {
        drawTextInRect(canvas, text, rect, color, 0, null);
    }

    /**
     * The label box is 14 dp tall, starting 8 dp below the rect top plus yOffset, and is as wide
     * as the text plus 3 dp per side. Text and pill are drawn only if the whole box fits inside
     * the rect, so short blocks show no label.
     */
    private void drawTextInRect(Canvas canvas, String text, RectF rect, Integer color, int yOffset, Integer fillColor) {
        if (color == null) {
            color = Color.WHITE;
        }
        float w = mPercentFont.measureText(text) / 2.0f;
        mTextRect.set(rect.centerX() - w, rect.top + 8 * px + yOffset, rect.centerX() + w, rect.top + 22 * px + yOffset);
        mTextRect.inset(-3 * px, 0);
        if (rect.contains(mTextRect)) {
            if (fillColor != null) {
                mTextPath.reset();
                mTextPath.addRoundRect(mTextRect, 3 * px, 3 * px, Path.Direction.CW);
                mFillPaint.setColor(fillColor);
                canvas.drawPath(mTextPath, mFillPaint);
            }
            mPercentFont.setColor(color);
            canvas.drawText(text, rect.centerX(), rect.top + 19 * px + yOffset, mPercentFont);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sets the drawing frame inside the margins. timeToPosition and positionToTime both depend
        // on its height.
        mScheduleFrame.set(MARGIN_LEFT, MARGIN_TOP, w - MARGIN_RIGHT, h - MARGIN_BOT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a schedule the event is not consumed.
        if (mSchedule == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mDownPoint = null;
            mDownOffset = 0;

            Point selectedPoint = mSchedule.getSelected();
            // Handles are tested before blocks because they extend beyond the selected block's
            // edges. mDownOffset records where the finger sits relative to the grabbed edge. An
            // end of 0 is read as 1440, as in onDraw.
            if (selectedPoint != null && isOpen() && mHandle1Rect.contains(mDownX, mDownY)) {
                mCurrentState = State.DRAG_HANDLE1;
                mDownOffset = timeToPosition(selectedPoint.getStart()) - mDownY;
            } else if (selectedPoint != null && isOpen() && mHandle2Rect.contains(mDownX, mDownY)) {
                mCurrentState = State.DRAG_HANDLE2;
                mDownOffset = timeToPosition(selectedPoint.getEnd() == 0 ? 1440 : selectedPoint.getEnd()) - mDownY;
            } else {
                // Tests the rects drawPoint stored on each point. The first hit is remembered and
                // the event consumed at once.
                for (Point point : mSchedule.getPoints()) {
                    Object path = point.getPath();
                    if (path != null && path instanceof ArrayList<?>) {
                        for (Object r : (ArrayList<?>)path) {
                            if (r instanceof RectF && ((RectF)r).contains(mDownX, mDownY)) {
                                mDownPoint = point;
                                invalidate();
                                return true;
                            }
                        }
                    }
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // x holds the finger's time in minutes, corrected by mDownOffset.
            int x = positionToTime(event.getY() + mDownOffset);

            // Gesture test: within 300 ms of down, a drag needs more than 20 dp of vertical
            // travel, and after that any move counts. A 10 dp move at 150 ms stays IDLE, while the
            // same move at 400 ms becomes DRAG_MODE.
            if (mCurrentState == State.IDLE) {
                float diffY = Math.abs(event.getY() - mDownY);
                if ((event.getEventTime() - event.getDownTime()) < 300) {
                    if (diffY > 20.0f * px) {
                        mCurrentState = State.DRAG_MODE;
                    }
                } else {
                    mCurrentState = State.DRAG_MODE;
                }
            }

            Point selectedPoint = mSchedule.getSelected();
            if (selectedPoint != null) {
                switch (mCurrentState) {
                    case DRAG_HANDLE1:
                        // Handle drags resize the selected block through the schedule, passing
                        // INTERVAL_LG, and report each step as still changing.
                        mSchedule.updateStart(selectedPoint, x, BlockSchedule.INTERVAL_LG);
                        mDelegate.selectedBlockTimeChanging();
                        break;
                    case DRAG_HANDLE2:
                        mSchedule.updateEnd(selectedPoint, x, BlockSchedule.INTERVAL_LG);
                        mDelegate.selectedBlockTimeChanging();
                        break;
                    case DRAG_MODE:
                        // Starting a reorder clears the selection, so later moves skip this
                        // switch.
                        mSchedule.setSelected(null);
                        mDelegate.selectionChanged();
                        break;
                }
            }

            if (mDownPoint != null) {
                if (mCurrentState == State.DRAG_MODE) {
                    // Tracks where the dragged block would land. onDraw shows it as the insertion
                    // marker.
                    mInsertIndex = mSchedule.getInsertIndex(mDownPoint, x);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap that stayed IDLE selects the block under the finger, or clears the selection
            // when there is none. A handle drag reports its final time. A reorder moves the block
            // to the last previewed index.
            if (mCurrentState == State.IDLE) {
                mSchedule.setSelected(mDownPoint);
                mDelegate.selectionChanged();
            } else if (mCurrentState == State.DRAG_HANDLE1 || mCurrentState == State.DRAG_HANDLE2) {
                mDelegate.selectedBlockTimeChanged();
            } else {
                if (mDownPoint != null && mInsertIndex != null) {
                    if (mCurrentState == State.DRAG_MODE) {
                        mSchedule.move(mDownPoint, mInsertIndex);
                        mDelegate.blockMoved();
                    }
                }
            }
            mCurrentState = State.IDLE;
            mInsertIndex = null;
            mDownPoint = null;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mCurrentState = State.IDLE;
            mInsertIndex = null;
            mDownPoint = null;
        }
        // Every handled event redraws and is consumed.
        invalidate();
        return true;
    }

    private float timeToPosition(int time) {
        // Linear map from minutes to y. 0 is the frame top and 1440 the frame bottom. For 720 on a
        // 1000 px frame the result is MARGIN_TOP + 500.
        return MARGIN_TOP + (time * mScheduleFrame.height() / 1440.0f);
    }

    private int positionToTime(float y) {
        // Inverse of timeToPosition, rounded and clamped, so points above the frame give 0 and
        // points below it give 1440.
        int conv = Math.round((y - MARGIN_TOP) * 1440.0f / mScheduleFrame.height());
        return Math.max(Math.min(conv, 1440), 0);
    }

    public void deleteSelectedBlock() {
        if (mSchedule == null) {
            return;
        }
        Point point = mSchedule.getSelected();
        if (point == null) {
            return;
        }

        // With several blocks, deletion is animated. The midpoint, start + duration / 2, is
        // snapped to INTERVAL_SM and wrapped by % 1440. onDraw then collapses the block and
        // deletes it.
        if (mSchedule.getPoints().size() > 1) {
            mDeleteMidTime= (int)(Math.round((point.getStart() + (point.getDuration() / 2)) / BlockSchedule.INTERVAL_SM) * BlockSchedule.INTERVAL_SM) % 1440;
            mPointToDelete = point;
            mSchedule.setSelected(null);
            mDelegate.selectionChanged();
            invalidate();
        } else if (point.getPumpPrimitive().getMode().isSlaveMode() && point.getPumpPrimitive().master(mDelegate.getDevice()) == null) {
            point.getPumpPrimitive().setMode(M.PumpMode.ConstantSpeed);
            mDelegate.selectionChanged();
            invalidate();
        }
    }

    public void setSchedule(@Nullable BlockSchedule schedule) {
        // A null schedule leaves only the time axis drawn and makes touches pass through.
        mSchedule = schedule;
        invalidate();
    }

    public void setDelegate(VBlockScheduleViewDelegate delegate) {
        mDelegate = delegate;
        invalidate();
    }

    /**
     * Default delegate callbacks used until setDelegate is called. They do nothing.
     */
    @Override
    public void blockAdded(@Nullable Point point) {}

    @Override
    public void blockDeleted() {}

    @Override
    public void blockMoved() {}

    @Override
    public TDevice getDevice() {
        // Returning null makes drawPoint skip every slave-mode overlay, and makes
        // deleteSelectedBlock ask master() with a null device.
        return null;
    }

    @Override
    public void selectedBlockTimeChanging() {}

    @Override
    public void selectedBlockTimeChanged() {}

    @Override
    public void selectionChanged() {}

}
