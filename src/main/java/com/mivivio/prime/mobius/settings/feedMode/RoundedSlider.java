/*
 * Draws a vertical pill-shaped slider with a title and a formatted value above it, and turns
 * vertical touches into an integer between a minimum and a maximum. onSizeChanged computes the
 * layout metrics from the view size. onDraw and the two mapping helpers share those metrics:
 * positionToValue maps touches and valueToPosition maps drawing, and each is the inverse of the
 * other. Each touch-down or move stores the new value, notifies the optional listener and
 * invalidates so onDraw repaints. The setters likewise only store and invalidate.
 */
package com.mivivio.prime.mobius.settings.feedMode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.c2.comm.utilities.UIColor;

public class RoundedSlider extends View {

    // Listener
    private RoundedSliderListener mListener;

    // UI
    private Paint mLabel1Font = new Paint();
    private Paint mLabel2Font = new Paint();
    /**
     * Paints, path and rect are reused across draws; within one onDraw the fill colour is switched
     * between outline, fill and knob, and the path and rect are reset and refilled for each shape.
     */
    private Paint mFillPaint = new Paint();
    private Path mPath = new Path();
    private RectF mRect = new RectF();

    // Data
    private String mLabel = "LABEL";
    /**
     * Passed to String.format with mValue, so it must take a single integer argument; the default
     * renders 42 as "42%".
     */
    private String mFormat = "%d%%";
    /**
     * setValue stores this as given; only touch input is kept within mMinimum..mMaximum.
     */
    private int mValue = 0;
    private int mMinimum = 0;
    private int mMaximum = 100;
    private int mColor = 0xff0000ff;

    // Metrics
    private float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                                                 getResources().getDisplayMetrics());
    /**
     * SLIDER_WIDTH is fixed at 80dp; the height and the margins that centre the slider in the view
     * depend on the view size, and every drawing and touch mapping reads them.
     */
    private float SLIDER_WIDTH;
    private float SLIDER_HEIGHT;
    private float MARGIN_TOP;
    private float MARGIN_BOT;
    private float MARGIN_LEFT;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Initializers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public RoundedSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // UI Fonts
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mLabel1Font.setColor(0xff000000);
        mLabel1Font.setStyle(Paint.Style.FILL);
        mLabel1Font.setTextAlign(Paint.Align.CENTER);
        mLabel1Font.setAntiAlias(true);
        // Text sizes are dp scaled by px: 13dp for the title, 26dp for the value.
        mLabel1Font.setTextSize(13 * px);
        mLabel2Font.setColor(UIColor.create(0x4E5D6F));
        mLabel2Font.setStyle(Paint.Style.FILL);
        mLabel2Font.setTextAlign(Paint.Align.CENTER);
        mLabel2Font.setAntiAlias(true);
        mLabel2Font.setTextSize(26 * px);

        // Metrics
        float px = this.px;
        // Starting metrics from the current view size; onSizeChanged replaces the height and
        // margins with the laid-out size.
        SLIDER_WIDTH = 80 * px;
        SLIDER_HEIGHT = Math.min(300 * px, getHeight() / 2);
        MARGIN_TOP = (getHeight() - SLIDER_HEIGHT) / 2;
        MARGIN_BOT = (getHeight() - SLIDER_HEIGHT) / 2;
        MARGIN_LEFT = (getWidth() - SLIDER_WIDTH) / 2;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDraw(Canvas canvas) {

        // Labels
        canvas.drawText(mLabel.toUpperCase(), MARGIN_LEFT + SLIDER_WIDTH / 2, MARGIN_TOP - 60 * px,
                        mLabel1Font);
        // The title sits 60dp and the formatted value 25dp above the slider top, both centred on
        // the slider's horizontal middle.
        canvas.drawText(String.format(mFormat, mValue), MARGIN_LEFT + SLIDER_WIDTH / 2,
                        MARGIN_TOP - 25 * px, mLabel2Font);

        // Draw Outline
        mPath.reset();
        mRect.set(MARGIN_LEFT, MARGIN_TOP, MARGIN_LEFT + SLIDER_WIDTH,
                  MARGIN_TOP + SLIDER_HEIGHT);
        // A 22dp corner radius on the 80dp-wide track rounds its ends; this grey shape is the
        // empty track.
        mPath.addRoundRect(mRect, 22 * px, 22 * px, Path.Direction.CW);
        mFillPaint.setColor(UIColor.create(0xCED1D2));
        canvas.drawPath(mPath, mFillPaint);

        // Draw Value
        canvas.clipPath(mPath);
        // With the canvas clipped to the outline, the fill and the knob drawn after it stay inside
        // the track for the rest of this pass; top is the y of the current value and the fill runs
        // from it down to the track bottom.
        float top = valueToPosition(mValue);
        mPath.reset();
        mRect.set(MARGIN_LEFT, top, MARGIN_LEFT + SLIDER_WIDTH, getHeight() - MARGIN_BOT);
        mPath.addRoundRect(mRect, 22 * px, 22 * px, Path.Direction.CW);
        mFillPaint.setColor(mColor);
        canvas.drawPath(mPath, mFillPaint);

        // Draw Knob
        mRect.set(MARGIN_LEFT + SLIDER_WIDTH / 2 - 17 * px, top + 8 * px,
                  MARGIN_LEFT + SLIDER_WIDTH / 2 + 17 * px, top + 12 * px);
        // The knob is a 34dp by 4dp bar, centred horizontally and 8dp below the top of the fill,
        // so it moves with the value.
        mPath.reset();
        mPath.addRoundRect(mRect, 2 * px, 2 * px, Path.Direction.CW);
        mFillPaint.setColor(UIColor.create(0xCED1D2));
        canvas.drawPath(mPath, mFillPaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // h / 2 is integer division; the height is the smaller of 300dp and half the view, e.g. h
        // = 1000 at 3 px per dp gives min(900, 500) = 500, leaving margins of 250 above and below.
        SLIDER_HEIGHT = Math.min(300 * px, h / 2);
        MARGIN_TOP = (h - SLIDER_HEIGHT) / 2;
        MARGIN_BOT = (h - SLIDER_HEIGHT) / 2;
        MARGIN_LEFT = (w - SLIDER_WIDTH) / 2;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Interaction
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and move change the value; up and cancel fall through untouched.
        if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            mValue = positionToValue(event.getY());
            if(mListener != null) {
                // Called on every move event, even when the value did not change.
                mListener.onSliderChanged(mValue);
            }
            invalidate();
        }
        // Consuming every event, ACTION_DOWN included, keeps the following move events coming to
        // this view.
        return true;
    }

    private int positionToValue(float y) {
        // Distance up from the track bottom, scaled to the range, then shifted by the minimum and
        // clamped. With MARGIN_TOP 100, SLIDER_HEIGHT 300 and range 0..100, y = 250 gives
        // 150*100/300 = 50; y = 50, above the track, gives 116.7 and is clamped to 100.
        float percent = -(y - MARGIN_TOP - SLIDER_HEIGHT) * (mMaximum - mMinimum) / SLIDER_HEIGHT;
        // The int cast truncates after clamping, so for positive values partial steps round down.
        return (int) Math.max(Math.min(mMaximum, percent + mMinimum), mMinimum);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Setters
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    public void setFormat(String format) {
        mFormat = format;
        invalidate();
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
    }

    public void setMinimum(int min) {
        mMinimum = min;
        invalidate();
    }

    public void setMaximum(int max) {
        mMaximum = max;
        invalidate();
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private float valueToPosition(int value) {
        // Inverse of positionToValue: mMinimum maps to the track bottom and mMaximum to its top;
        // value 50 in 0..100 with MARGIN_TOP 100 and SLIDER_HEIGHT 300 gives 100 + 300 - 150 =
        // 250.
        return MARGIN_TOP + SLIDER_HEIGHT - SLIDER_HEIGHT * (value - mMinimum) / (float) (mMaximum -
                mMinimum);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Listener
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public interface RoundedSliderListener {
        /**
         * Receives the clamped value after each touch-driven change.
         */
        void onSliderChanged(int value);
    }

    public void setListener(RoundedSliderListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        mListener = listener;
    }
}
