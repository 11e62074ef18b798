/*
 * Draws a day of weather events and lets touch gestures select, move, resize, create and
 * long-press delete them. Minutes 0–1440 map linearly onto the width between the margins, snapped
 * to 10 minutes both ways. onTouchEvent runs a state machine that edits the shared
 * WeatherEventList in place, reports changes through WeatherGraphCallbacks and calls invalidate so
 * onDraw repaints. setWeatherEvents and setCallbacks must both be called before the first touch.
 * The handle hit test uses bounds set during the last onDraw.
 */
package com.mivivio.prime.primeEffects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WeatherGraph extends View {
    private enum State {
        DONE,
        SELECTING,
        DRAGGING,
        DRAGGING_RIGHT,
        DRAGGING_LEFT,
        RESIZING,
        DELETING,
        CREATING
    }

    private WeatherEventList mWeatherEvents;
    private State mState = State.DONE;
    /**
     * Hold the minute under the finger at ACTION_DOWN and the selected event's start and end at
     * that moment. Each move computes new times from these, so offsets do not build up over many
     * moves.
     */
    private int mDownTime = 0;
    private int mSelectedStart = 0;
    private int mSelectedEnd = 0;

    /**
     * Posts the delete 2 seconds after a press on an event. A move of 10 minutes or more, or
     * lifting the finger, removes it, so only a still press deletes.
     */
    private Handler mLongClickHandler = new Handler();
    private Runnable mLongClickRunnable;

    private int mMarginLeft = 75;
    private int mMarginRight = 75;
    private int mMarginTop = 45;
    private int mMarginBottom = 45;

    private int mHandleWidth = 55;
    /**
     * Span the middle third of the view height. They are set in onDraw and read again by the touch
     * hit test.
     */
    private int mHandleTop;
    private int mHandleBottom;

    private String[] mTimeText;
    private Paint mTimeLabelsPaint = new Paint();
    private Paint mTimeLinesPaint = new Paint();
    private Paint mWhiteLinesPaint = new Paint();
    private RectF mRect = new RectF(0, 0, 0, 0);
    private Paint mWeatherBackground = new Paint();

    private WeatherGraphCallbacks mCallbacks;

    public WeatherGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWeatherBackground = new Paint();
        mWeatherBackground.setStyle(Paint.Style.FILL);
        mWeatherBackground.setAntiAlias(true);
        mWeatherBackground.setColor(Color.argb(70, 55, 139, 209));

        mWhiteLinesPaint = new Paint();
        mWhiteLinesPaint.setStrokeWidth(1);
        mWhiteLinesPaint.setStyle(Paint.Style.STROKE);
        mWhiteLinesPaint.setAntiAlias(true);
        mWhiteLinesPaint.setColor(Color.argb(255, 255, 255, 255));

        mTimeLabelsPaint.setColor(Color.rgb(97, 115, 119));
        mTimeLabelsPaint.setStyle(Paint.Style.FILL);
        mTimeLabelsPaint.setTextSize(25);
        mTimeLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mTimeLabelsPaint.setAntiAlias(true);

        mTimeLinesPaint = new Paint();
        mTimeLinesPaint.setStrokeWidth(2);
        mTimeLinesPaint.setStyle(Paint.Style.STROKE);
        mTimeLinesPaint.setAntiAlias(true);
        mTimeLinesPaint.setColor(Color.rgb(223, 226, 231));
        mTimeText = new String[]{"12AM", "4AM", "8AM", "12PM", "4PM", "8PM", "12AM"};

        // Deletes the selection through the callbacks and clears the options panel. Setting DONE
        // makes the rest of the gesture's moves do nothing, because no move branch matches that
        // state.
        mLongClickRunnable = () -> {
            mState = State.DONE;
            mCallbacks.deleteSelected();
            mCallbacks.showEventOptions(null);
        };
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(isInEditMode() || mWeatherEvents == null) {
            return;
        }
        mHandleTop = getHeight() / 3;
        mHandleBottom = getHeight() - mHandleTop;
        // Seven grid lines split the axis into six 4-hour columns, matching the seven labels.
        for (int i = 0; i < 7; ++i) {
            float x = mMarginLeft + (getWidth() - mMarginRight - mMarginLeft) * i / 6;
            canvas.drawLine(x, mMarginTop, x, getHeight() - mMarginBottom, mTimeLinesPaint);
        }
        canvas.drawLine(mMarginLeft, getHeight() - mMarginBottom, getWidth() - mMarginRight, getHeight() - mMarginBottom, mTimeLinesPaint);
        for (int i = 0; i < 7; ++i) {
            int x = mMarginLeft + (getWidth() - mMarginRight - mMarginLeft) * i / 6;
            canvas.drawText(mTimeText[i], x, getHeight() - 15, mTimeLabelsPaint);
        }
        WeatherEvent selected = null;
        for (WeatherEvent event : mWeatherEvents.getEvents()) {
            int startPixels = timeToPixels(event.getStartTime());
            int endPixels = timeToPixels(event.getEndTime());
            if (event.isSelected()) {
                selected = event;
            }

            // Each event gets a faint full-height grey band first, then a blue bar. The shared
            // paint is reset on every pass because the handle drawing later makes it opaque blue.
            mWeatherBackground.setARGB(30, 170, 170, 170);
            if (startPixels < endPixels) {
                canvas.drawRect(startPixels, mMarginTop, endPixels, getHeight() - mMarginBottom, mWeatherBackground);
            } else {
                // spans midnight so need to split rect in half
                canvas.drawRect(mMarginLeft, mMarginTop, endPixels, getHeight() - mMarginBottom, mWeatherBackground);
                canvas.drawRect(startPixels, mMarginTop, getWidth() - mMarginRight, getHeight() - mMarginBottom, mWeatherBackground);
            }
            // Opacity grows with intensity, from 50 at 0 to 200 at 100, so intensity 50 gives 125.
            // The top rises with probability: with height 400 and probability 50 it is 355 -
            // 310*50/100 = 200.
            mWeatherBackground.setColor(Color.argb((int) (50 + ((double) event.getIntensity()) * 150 / 100), 55, 139, 209));
            int top = getHeight() - mMarginBottom - (getHeight() - mMarginBottom - mMarginTop) * event.getProbability() / 100;
            if (startPixels < endPixels) {
                canvas.drawRect(startPixels, top, endPixels, getHeight() - mMarginBottom, mWeatherBackground);
            } else {
                // spans midnight so need to split rect in half
                canvas.drawRect(mMarginLeft, top, endPixels, getHeight() - mMarginBottom, mWeatherBackground);
                canvas.drawRect(startPixels, top, getWidth() - mMarginRight, getHeight() - mMarginBottom, mWeatherBackground);
            }
        }
        // Handles are drawn after the loop so they sit above every bar.
        if (selected != null) {
            int startPixels = timeToPixels(selected.getStartTime());
            int endPixels = timeToPixels(selected.getEndTime());
            mWeatherBackground.setColor(Color.argb(255, 55, 139, 209));
            // draw handles
            mRect.set(endPixels, mHandleTop, endPixels + mHandleWidth, mHandleBottom);
            canvas.drawRoundRect(mRect, 10, 10, mWeatherBackground);
            mRect.set(startPixels - mHandleWidth, mHandleTop, startPixels, mHandleBottom);
            canvas.drawRoundRect(mRect, 10, 10, mWeatherBackground);
            // fill in sharp corners
            canvas.drawRect(endPixels, mHandleTop, endPixels + mHandleWidth / 2, mHandleBottom, mWeatherBackground);
            canvas.drawRect(startPixels - mHandleWidth / 2, mHandleTop, startPixels, mHandleBottom, mWeatherBackground);
            // draw lines down the event edges
            canvas.drawRect(startPixels, mMarginTop, startPixels + 6, getHeight() - mMarginBottom, mWeatherBackground);
            canvas.drawRect(endPixels - 6, mMarginTop, endPixels, getHeight() - mMarginBottom, mWeatherBackground);
            // draw grip lines on handles
            int handleOffset = (mHandleBottom - mHandleTop) * 1 / 5;
            int handleBottom = (mHandleBottom - mHandleTop) * 4 / 5;
            canvas.drawLine(endPixels - 2 + mHandleWidth / 4, mHandleTop + handleOffset, endPixels - 2 + mHandleWidth / 4, mHandleTop + handleBottom, mWhiteLinesPaint);
            canvas.drawLine(endPixels - 2 + mHandleWidth * 2 / 4, mHandleTop + handleOffset, endPixels - 2 + mHandleWidth * 2 / 4, mHandleTop + handleBottom, mWhiteLinesPaint);
            canvas.drawLine(endPixels - 2 + mHandleWidth * 3 / 4, mHandleTop + handleOffset, endPixels - 2 + mHandleWidth * 3 / 4, mHandleTop + handleBottom, mWhiteLinesPaint);
            canvas.drawLine(startPixels + 2 - mHandleWidth + mHandleWidth / 4, mHandleTop + handleOffset, startPixels + 2 - mHandleWidth + mHandleWidth / 4, mHandleTop + handleBottom, mWhiteLinesPaint);
            canvas.drawLine(startPixels + 2 - mHandleWidth + mHandleWidth * 2 / 4, mHandleTop + handleOffset, startPixels + 2 - mHandleWidth + mHandleWidth * 2 / 4, mHandleTop + handleBottom, mWhiteLinesPaint);
            canvas.drawLine(startPixels + 2 - mHandleWidth + mHandleWidth * 3 / 4, mHandleTop + handleOffset, startPixels + 2 - mHandleWidth + mHandleWidth * 3 / 4, mHandleTop + handleBottom, mWhiteLinesPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The branches are tried in order: lifting the finger comes first, then a press on a
        // handle, a press on an event, a move in the current state, and last a press on empty
        // space.
        int downTime = pixelsToTime((int) event.getX());
        WeatherEvent eventTouched = mWeatherEvents.getEventAtTime(downTime);
        WeatherEvent eventSelected = mWeatherEvents.getSelectedEvent();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mState = State.DONE;
            mLongClickHandler.removeCallbacks(mLongClickRunnable);
            // Drops the selected event if it now has zero length or overlaps another one. A new
            // 10-minute event, added without any check, is removed this way if it landed on an
            // existing event.
            if (eventSelected != null && !mWeatherEvents.checkTimeValidity(eventSelected.getStartTime(), eventSelected.getEndTime())) {
                mCallbacks.deleteSelected();
                mCallbacks.showEventOptions(null);
            }
            save();
        } else if (eventSelected != null && event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > mHandleTop
                && event.getY() < mHandleBottom && ((event.getX() < timeToPixels(eventSelected.getStartTime())
                && event.getX() > timeToPixels(eventSelected.getStartTime()) - mHandleWidth)
                || (event.getX() > timeToPixels(eventSelected.getEndTime())
                && event.getX() < timeToPixels(eventSelected.getEndTime()) + mHandleWidth))) {
            mDownTime = downTime;
            mSelectedStart = eventSelected.getStartTime();
            mSelectedEnd = eventSelected.getEndTime();
            // The left handle sits just outside the start edge. Anything else that passed the test
            // is the right handle.
            if (event.getX() < timeToPixels(eventSelected.getStartTime()) && event.getX() > timeToPixels(eventSelected.getStartTime()) - mHandleWidth) {
                mState = State.DRAGGING_LEFT;
            } else {
                mState = State.DRAGGING_RIGHT;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && eventTouched != null) {
            mWeatherEvents.clearSelection();
            eventTouched.setSelected(true);
            mState = State.SELECTING;
            mDownTime = downTime;
            mSelectedStart = eventTouched.getStartTime();
            mSelectedEnd = eventTouched.getEndTime();
            mCallbacks.showEventOptions(eventTouched);
            mLongClickHandler.postDelayed(mLongClickRunnable, 2000);
        } else if (mState == State.SELECTING) {
            // A move of 10 minutes or more turns the press into a drag of the whole event and
            // cancels the pending delete.
            if (Math.abs(downTime - mDownTime) >= 10) {
                mLongClickHandler.removeCallbacks(mLongClickRunnable);
                mState = State.DRAGGING;
            }
        } else if (mState == State.DRAGGING_LEFT && eventSelected != null) {
            // Shifts the original start by the finger's travel, then moves negative results into
            // 0–1439, because Java's % keeps the sign. A start of 30 dragged back 60 minutes gives
            // -30, then 1410, so the event now wraps midnight. An invalid result leaves the edge
            // where it was.
            int startTime = (mSelectedStart - (mDownTime - downTime)) % 1440;
            if (startTime < 0) {
                startTime = startTime + 1440;
            }
            if (mWeatherEvents.checkTimeValidity(startTime, eventSelected.getEndTime())) {
                eventSelected.setStartTime(startTime);
                mCallbacks.showEventOptions(eventSelected);
            }
        } else if (mState == State.DRAGGING_RIGHT && eventSelected != null) {
            int endTime = (mSelectedEnd - (mDownTime - downTime)) % 1440;
            if (endTime < 0) {
                endTime = endTime + 1440;
            }
            if (mWeatherEvents.checkTimeValidity(eventSelected.getStartTime(), endTime)) {
                eventSelected.setEndTime(endTime);
                mCallbacks.showEventOptions(eventSelected);
            }
        } else if (mState == State.DRAGGING && eventSelected != null) {
            // Both ends shift by the same travel, so the length is kept. Re-sorting keeps list
            // order matched to the start times.
            int startTime = (mSelectedStart - (mDownTime - downTime)) % 1440;
            if (startTime < 0) {
                startTime = startTime + 1440;
            }
            int endTime = (mSelectedEnd - (mDownTime - downTime)) % 1440;
            if (endTime < 0) {
                endTime = endTime + 1440;
            }
            if (mWeatherEvents.checkTimeValidity(startTime, endTime)) {
                eventSelected.setStartTime(startTime);
                eventSelected.setEndTime(endTime);
                mWeatherEvents.sort();
                mCallbacks.showEventOptions(eventSelected);
            }
            mState = State.DRAGGING;
        } else if (mState == State.CREATING && eventSelected != null) {
            // The end follows the finger. A finger left of the start makes the end come before the
            // start, which is a span that wraps midnight if it is valid.
            if (mWeatherEvents.checkTimeValidity(eventSelected.getStartTime(), downTime)) {
                eventSelected.setEndTime(downTime);
                mWeatherEvents.sort();
                mCallbacks.showEventOptions(eventSelected);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownTime = downTime;
            mWeatherEvents.clearSelection();
            // Adds a 10-minute event with intensity and probability of 50 and lets the list pick
            // the id. It becomes the selection, so later CREATING moves stretch it.
            mWeatherEvents.addEvent(true, 0, downTime, downTime + 10, 50, 50);
            mCallbacks.showEventOptions(mWeatherEvents.getSelectedEvent());
            mState = State.CREATING;
        }

        invalidate();
        // Returning true consumes the press, so this view receives the gesture's later moves and
        // the lift.
        return true;
    }

    private int timeToPixels(int time) {
        // Rounds the minute to the nearest 10 before scaling. With 1440 usable pixels, minute 125
        // becomes 130 and lands at 75 + 130 = 205.
        return (int) (mMarginLeft + Math.round((double) Math.round((double) time / 10) * 10 * (double) (getWidth() - mMarginRight - mMarginLeft) / 1440));
    }

    public int pixelsToTime(int pixels) {
        // Inverse of timeToPixels, snapped to 10 minutes and clamped to 0–1440, so touches in the
        // margins map to the ends of the day. With 1440 usable pixels, x 205 gives 130.
        return Math.min(1440, Math.max(0, (int) (Math.round((double) (pixels - mMarginLeft) * 1440 / (getWidth() - mMarginRight - mMarginLeft) / 10) * 10)));
    }

    public void save() {
        mCallbacks.saveSelected();
    }

    /**
     * Keeps a reference to the list, so edits made here change the caller's list.
     */
    public void setWeatherEvents(WeatherEventList weatherEvents) {
        mWeatherEvents = weatherEvents;
        invalidate();
    }

    public void setCallbacks(WeatherGraphCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }
}
