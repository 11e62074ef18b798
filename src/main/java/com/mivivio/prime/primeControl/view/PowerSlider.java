/*
 * Draws one lighting channel's intensity as a rounded track, with a filled gradient part and a
 * round thumb, and lets the user drag the thumb to change the value. The axis is picked in
 * onSizeChanged from the view's own shape, and every pixel length is derived there from it.
 * positionForValue and its inverse valueForPosition link values and pixels for drawing and for
 * touches. With hyperdrive on, the last 27% of the track covers hyperDivider to maximumBound, so
 * the two mappings become piecewise. Drags report each clamped value to the listener, and every
 * draw also pushes a percent string to the attached labels.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.primeControl.controller.PowerSlidersFragment;

public class PowerSlider extends View {
    /**
     * Sets the colours used for the fill, the available bar and the thumb dot, and is passed back
     * to the listener and the labels.
     */
    private Prime.Color mColor = Prime.Color.COOL_WHITE;
    private enum State {
        IDLE, DRAG
    }

    /**
     * onChange fires on every touch event during a drag, with the clamped value. onFinish fires
     * once when a drag ends with ACTION_UP or ACTION_CANCEL.
     */
    public interface PowerSliderChangeListener {
        void onChange(Prime.Color color, double value);
        void onFinish();
    }
    private PowerSliderChangeListener mListener;

    // Values
    private double minimumBound = 0;
    private double maximumBound = 1000;
    private double intensityValue = 200;
    /**
     * Upper limit that updateValues sets from its climb argument; drags are clamped to the larger
     * of this and hyperDivider, and it decides how much of the hyperdrive section is drawn.
     */
    private double enforcedBound = maximumBound;
    private boolean hyperdriveEnabled = false;
    private double maxPercentage = 100;
    /**
     * Value at which the hyperdrive track splits; no setter here changes it.
     */
    private double hyperDivider = 1000;

    // Paint
    private int thumbShadow = 0;
    private int tickWidth = 0;
    /**
     * Tick thickness along the track axis; tickOffset is the gap between a tick and the track
     * edge.
     */
    private int tickHeight = 2;
    private int tickOffset = 5;
    private int hyperSeparator = 2;

    private boolean landscape = false;
    private int hyperHeight = 0;
    private int thumbWidth = 0;
    private int trackStrokeWidth = 0;
    private int trackOffset = 0;
    private int trackEndOffset = 0;
    private int availableOffset = 0;
    private int availableStrokeWidth = 0;
    private int sliderSize = 0;
    private int fontSize = 0;
    private float[] mColorPositions = new float[]{0, 1};
    private int[] mColorArray = new int[]{Color.RED, Color.BLUE};
    private int trackColor = Color.argb(0xff, 0xf2, 0xf4, 0xf7);
    private int hyperLightColor = Color.argb(0xff, 0x56, 0x30, 0x92);
    private int hyperColor = Color.argb(0xff, 0x0, 0xad, 0xea);
    private int tickColor = Color.argb(0xff, 0xd8, 0xe0, 0xe8);

    /**
     * Becomes DRAG only when ACTION_DOWN lands on the thumb, and returns to IDLE on ACTION_UP or
     * ACTION_CANCEL.
     */
    private State mState = State.IDLE;
    private ControlLabels mLabels;
    private Path mPath = new Path();
    /**
     * Shared by every draw helper and reset before each shape, so each drawing step must set it
     * again before use.
     */
    private RectF mRect = new RectF();
    private Rect mRectT = new Rect();
    private Paint mFillPaint = new Paint();
    private Paint mShadowedFill;
    private Paint mGradientFill;

    private LinearGradient mLinearGradient;

    public PowerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mShadowedFill = new Paint();
        mShadowedFill.setStyle(Paint.Style.FILL);
        mShadowedFill.setAntiAlias(true);
        // Renders the view in a software layer so the shadow layer on mShadowedFill is drawn
        // around the thumb's rounded rect.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowedFill);

        mGradientFill = new Paint();
        mGradientFill.setStyle(Paint.Style.FILL);
        mGradientFill.setAntiAlias(true);

        mLinearGradient = new LinearGradient(0, 0, 0, 0,  mColorArray, mColorPositions, Shader.TileMode.REPEAT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Reapplied on every draw because thumbShadow is only known after onSizeChanged.
        mShadowedFill.setShadowLayer(thumbShadow, 0, 0, Color.argb(120, 0, 0, 0));
        if (landscape) {
            // Draw background
            canvas.translate(trackEndOffset, trackOffset);
            drawTrackWithSize(sliderSize, trackStrokeWidth, canvas);
            canvas.translate(-trackEndOffset, -trackOffset);

            // Draw thumb
            float thumbPosition = positionForValue(intensityValue);
            // positionForValue gives the thumb centre, so half the thumb is subtracted to reach
            // its leading edge, then restored afterwards.
            canvas.translate(thumbPosition - thumbWidth / 2, 0);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(-thumbPosition + thumbWidth / 2, 0);
        } else {
            // Draw background
            canvas.translate(trackOffset, trackEndOffset);
            drawTrackWithSize(trackStrokeWidth, sliderSize, canvas);
            canvas.translate(-trackOffset, -trackEndOffset);

            // Draw thumb
            float thumbPosition = positionForValue(intensityValue);
            canvas.translate(0, thumbPosition - thumbWidth / 2);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(0, -thumbPosition + thumbWidth / 2);
        }

        if (mLabels != null) {
            // The label text is rebuilt on every draw, so any value change that triggers a redraw
            // also refreshes the label.
            mLabels.setLabel(mColor, PowerSlidersFragment.getPercentString(intensityValue, maximumBound, maxPercentage, "%d"));
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A view wider than tall runs horizontally; a square or taller view runs vertically, with
        // larger values nearer the top.
        landscape = h < w;

        if (landscape) {
            // Example for h=80, w=480: thumb 80, end offset 40, stroke 20, sliderSize 400,
            // hyperHeight 108, trackOffset 30, availableOffset 7, available stroke 5, shadow 10.
            thumbWidth = h;
            // Half a thumb is kept at each end so the thumb stays inside the view at both
            // extremes.
            trackEndOffset = h / 2;
            trackStrokeWidth = h / 4;
            sliderSize = w - trackEndOffset * 2;
            hyperHeight = sliderSize * 27 / 100;
            // 3h/8 is h/2 minus half of the h/4 stroke, which centres the track across the view.
            trackOffset = h * 3 / 8;
            availableOffset = trackStrokeWidth * 3 / 8;
            availableStrokeWidth = trackStrokeWidth / 4;
            tickWidth = trackStrokeWidth;
            fontSize = trackStrokeWidth;
            thumbShadow = h / 8;
        } else {
            thumbWidth = w;
            trackEndOffset = w / 2;
            trackStrokeWidth = w / 4;
            sliderSize = h - trackEndOffset * 2;
            hyperHeight = sliderSize * 27 / 100;
            trackOffset = w * 3 / 8;
            availableOffset = trackStrokeWidth * 3 / 8;
            availableStrokeWidth = trackStrokeWidth / 4;
            tickWidth = trackStrokeWidth;
            fontSize = trackStrokeWidth;
            thumbShadow = w / 8;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touched;
        if (landscape) touched = event.getX();
        else touched = event.getY();
        // The drag ends here; onFinish is sent only when a drag was active, and the DRAG block
        // below is then skipped.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mListener != null && mState == State.DRAG) {
                mListener.onFinish();
            }
            mState = State.IDLE;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a press inside the thumb's extent along the axis starts a drag; presses
            // elsewhere on the track are ignored.
            if (touched > positionForValue(intensityValue) - thumbWidth / 2 && touched < positionForValue(intensityValue) + thumbWidth / 2) {
                mState = State.DRAG;
            }
        }

        if (mState == State.DRAG) {
            // Example: with enforcedBound 600 and hyperDivider 1000, a touch mapping to 1300
            // yields 1000, and one mapping to -50 yields minimumBound 0.
            double nextValue = Math.min(Math.max(valueForPosition(touched), minimumBound), Math.max(enforcedBound, hyperDivider));
            intensityValue = nextValue;
            if (mListener != null) mListener.onChange(mColor, nextValue);
        }
        invalidate();
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    private void drawTrackWithSize(float width, float height, Canvas canvas) {
        // Plain background with half-stroke corner radius.
        mRect.set(0, 0, width, height);
        mFillPaint.setColor(trackColor);
        canvas.drawRoundRect(mRect, trackStrokeWidth / 2, trackStrokeWidth / 2, mFillPaint);

        // Local position of the smaller of enforcedBound and hyperDivider; subtracting
        // trackEndOffset matches the translated canvas.
        float zero = positionForValue(Math.min(enforcedBound, hyperDivider)) - trackEndOffset;
        if (hyperdriveEnabled) {
            if (landscape) {
                // Thin bar in the channel colour, from the low end up to that position, leaving a
                // hyperSeparator gap before it.
                mRect.set(availableOffset, availableOffset, zero - hyperSeparator, availableOffset + availableStrokeWidth);
                mFillPaint.setColor(mColor.getColor());
                canvas.drawRect(mRect, mFillPaint);
            } else {
                mRect.set(availableOffset, zero + hyperSeparator, availableOffset + availableStrokeWidth, height - availableOffset);
                mFillPaint.setColor(mColor.getColor());
                canvas.drawRect(mRect, mFillPaint);
            }
            // Only when the climb limit goes past hyperDivider is a gradient bar drawn from the
            // divider toward enforcedBound; maxBoundPosition stops it short of the track end.
            if (enforcedBound > hyperDivider) {
                float enforcedZero = positionForValue(enforcedBound) - trackEndOffset;
                float hyperZero = positionForValue(hyperDivider) - trackEndOffset;
                float maxBoundPosition = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) - availableOffset;
                if (landscape) {
                    mColorArray[0] = hyperLightColor;
                    mColorArray[1] = hyperColor;
                    mRect.set(hyperZero, availableOffset, hyperZero + Math.min(enforcedZero - hyperZero, maxBoundPosition), availableOffset + availableStrokeWidth);
                    mLinearGradient = new LinearGradient(hyperZero, availableOffset, hyperZero + Math.min(enforcedZero - hyperZero, maxBoundPosition), availableOffset + availableStrokeWidth, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
                } else {
                    // Colours are reversed in portrait because there the bar grows upward, toward
                    // smaller y.
                    mColorArray[0] = hyperColor;
                    mColorArray[1] = hyperLightColor;
                    mRect.set(availableOffset, enforcedZero + availableOffset, availableOffset + availableStrokeWidth, enforcedZero + availableOffset  + Math.max(0, Math.min(hyperZero - enforcedZero - availableOffset, maxBoundPosition)));
                    mLinearGradient = new LinearGradient(availableOffset, enforcedZero + availableOffset, availableOffset + availableStrokeWidth, enforcedZero + availableOffset  + Math.max(0, Math.min(hyperZero - enforcedZero - availableOffset, maxBoundPosition)), mColorArray, mColorPositions, Shader.TileMode.REPEAT);
                }
                mGradientFill.setShader(mLinearGradient);
                canvas.drawRect(mRect, mGradientFill);
            }
            mFillPaint.setColor(tickColor);
            // Two ticks, one on each side of the track, mark the hyperdrive boundary at
            // hyperHeight from the high end.
            if (landscape) mRect.set(sliderSize - hyperHeight - tickHeight, -tickOffset - tickWidth, sliderSize - hyperHeight, -tickOffset - tickWidth + tickWidth);
            else mRect.set(-tickOffset - tickWidth, hyperHeight,  -tickOffset, hyperHeight + tickHeight);
            canvas.drawRect(mRect, mFillPaint);
            if (landscape) mRect.set(sliderSize - hyperHeight - tickHeight, tickOffset + height, sliderSize - hyperHeight, tickOffset + height + tickWidth);
            else mRect.set(tickOffset + width, hyperHeight, tickOffset + width + tickWidth, hyperHeight + tickHeight);
            canvas.drawRect(mRect, mFillPaint);
        }

        // Fills from the low end to the thumb centre: left to thumb in landscape, thumb to bottom
        // in portrait. mColorArray is overwritten before each new gradient.
        float thumbPosition = positionForValue(intensityValue);
        if (landscape) {
            mColorArray[0] = mColor.getColor();
            mColorArray[1] = mColor.getLightColor();
            mRect.set(0, 0, thumbPosition - trackEndOffset, height);
            mLinearGradient = new LinearGradient(0, 0, thumbPosition - trackEndOffset, height, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
            mGradientFill.setShader(mLinearGradient);
            canvas.drawRoundRect(mRect, mRect.height(), mRect.height(), mGradientFill);
        } else {
            mColorArray[0] = mColor.getLightColor();
            mColorArray[1] = mColor.getColor();
            mRect.set(0, thumbPosition - trackEndOffset, width, height);
            mLinearGradient = new LinearGradient(0, thumbPosition - trackEndOffset, width, height, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
            mGradientFill.setShader(mLinearGradient);
            canvas.drawRoundRect(mRect, mRect.width(), mRect.width(), mGradientFill);
        }
    }

    private void drawThumbWithSize(float width, float height, Canvas canvas) {
        // White disc inset by thumbShadow on every side so the shadow blur fits inside the thumb's
        // box.
        mRect.set(thumbShadow, thumbShadow, width - thumbShadow, height - thumbShadow);
        mShadowedFill.setColor(Color.WHITE);
        canvas.drawRoundRect(mRect, mRect.width() / 2, mRect.height() / 2, mShadowedFill);

        // The inner dot is a third of the disc's diameter. Example: width 80, shadow 10 gives a
        // disc from 10 to 70 and a dot from 30 to 50.
        float offset = thumbShadow + (width - thumbShadow * 2) / 3;
        mRect.set(offset, offset, width - offset, height - offset);
        mFillPaint.setColor(mColor.getColor());
        canvas.drawRoundRect(mRect, mRect.width() / 2, mRect.height() / 2, mFillPaint);
    }

    /**
     * Sets intensity and climb limit together and redraws; neither value is clamped here.
     */
    public void updateValues(double intensity, double climb) {
        intensityValue = intensity;
        enforcedBound = climb;
        invalidate();
    }

    /**
     * Each balance variant shares its base colour's abbreviation; any value not listed gets the
     * unknown string, and a null colour throws from the switch.
     */
    public static String getColorAbbreviation(Prime.Color color, Context context) {
        switch (color) {
            case RED:
            case RED_BALANCE:
                return context.getString(R.string.red_abbreviation);
            case DEEP_RED:
                return context.getString(R.string.deep_red_abbreviation);
            case FAR_RED:
                return context.getString(R.string.far_red_abbreviation);
            case AMBER:
                return context.getString(R.string.amber_abbreviation);
            case WARM_WHITE:
                return context.getString(R.string.warm_white_abbreviation);
            case NEUTRAL_WHITE:
                return context.getString(R.string.neutral_white_abbreviation);
            case COOL_WHITE:
                return context.getString(R.string.cool_white_abbreviation);
            case BLUE:
            case BLUE_BALANCE:
                return context.getString(R.string.blue_abbreviation);
            case ROYAL:
                return context.getString(R.string.royal_abbreviation);
            case DEEP_BLUE:
                return context.getString(R.string.deep_blue_abbreviation);
            case VIOLET:
                return context.getString(R.string.violet_abbreviation);
            case GREEN:
                return context.getString(R.string.green_abbreviation);
            case UV:
            case UV_PLUS:
                return context.getString(R.string.uv_abbreviation);
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Same mapping as getColorAbbreviation, but to full names.
     */
    public static String getColorName(Prime.Color color, Context context) {
        switch (color) {
            case RED:
            case RED_BALANCE:
                return context.getString(R.string.red);
            case DEEP_RED:
                return context.getString(R.string.deep_red);
            case FAR_RED:
                return context.getString(R.string.far_red);
            case AMBER:
                return context.getString(R.string.amber);
            case WARM_WHITE:
                return context.getString(R.string.warm_white);
            case NEUTRAL_WHITE:
                return context.getString(R.string.neutral_white);
            case COOL_WHITE:
                return context.getString(R.string.cool_white);
            case BLUE:
            case BLUE_BALANCE:
                return context.getString(R.string.blue);
            case ROYAL:
                return context.getString(R.string.royal);
            case DEEP_BLUE:
                return context.getString(R.string.deep_blue);
            case VIOLET:
                return context.getString(R.string.violet);
            case GREEN:
                return context.getString(R.string.green);
            case UV:
            case UV_PLUS:
                return context.getString(R.string.uv);
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Returns the thumb-centre coordinate in view pixels. Example, no hyperdrive, sliderSize 400,
     * end offset 40, range 0 to 1000, value 200: landscape gives 80+40=120, and portrait gives
     * 400-80+40=360, because y grows downward.
     */
    private float positionForValue(double value) {
        if (!hyperdriveEnabled) {
            if (landscape) return (float) (sliderSize * ((value - minimumBound) / (maximumBound - minimumBound))) + trackEndOffset;
            else return sliderSize - (float) (sliderSize * (value - minimumBound) / (maximumBound - minimumBound)) + trackEndOffset;
        }
        // Below the divider, values share the sliderSize-hyperHeight pixels; at or above it, they
        // share hyperHeight pixels at the high end. Example: hyperHeight 108, divider 1000, max
        // 1500, value 1250 gives portrait 108-54+40=94.
        if (value < hyperDivider) {
            if (landscape) return (float) ((sliderSize - hyperHeight) * ((value - minimumBound) / (hyperDivider - minimumBound))) + trackEndOffset;
            else return sliderSize - (float) ((sliderSize - hyperHeight) * (value - minimumBound) / (hyperDivider - minimumBound)) + trackEndOffset;
        } else {
            if (landscape) return (float) (hyperHeight * ((value - hyperDivider) / (maximumBound - hyperDivider)) + (sliderSize - hyperHeight)) + trackEndOffset;
            else return (float) (hyperHeight - hyperHeight * ((value - hyperDivider) / (maximumBound - hyperDivider))) + trackEndOffset;
        }
    }

    /**
     * Inverse of positionForValue, used for touches and unclamped, so positions past either end
     * give values outside the range. Example: portrait 360 gives (360-440)*-1000/400=200.
     */
    private double valueForPosition(float position) {
        if (!hyperdriveEnabled) {
            if (landscape) return ((position - trackEndOffset) * (maximumBound - minimumBound) / sliderSize) + minimumBound;
            else return ((position - sliderSize - trackEndOffset) * -(maximumBound - minimumBound) / sliderSize) + minimumBound;
        } else {
            // Chooses the section by pixel: below the boundary in landscape, or at or below the
            // top hyperHeight band in portrait, maps to minimumBound..hyperDivider.
            if ((position < sliderSize - hyperHeight + trackEndOffset && landscape) || (position >= hyperHeight + trackEndOffset && !landscape)) {
                if (landscape) return ((position - trackEndOffset) * (hyperDivider - minimumBound) / ((sliderSize - hyperHeight))) + minimumBound;
                else return ((position - sliderSize - trackEndOffset) * -(hyperDivider - minimumBound) / ((sliderSize - hyperHeight))) + minimumBound;
            } else {
                if (landscape) return ((position + hyperHeight - sliderSize - trackEndOffset) * (maximumBound - hyperDivider) / hyperHeight) + hyperDivider;
                else return ((position - hyperHeight  - trackEndOffset) * -(maximumBound - hyperDivider) / hyperHeight) + hyperDivider;
            }
        }
    }

    // Getters
    public Prime.Color getColor() {
        return mColor;
    }

    public double getIntensityValue() {
        return intensityValue;
    }

    // Setters
    public void setColor(Prime.Color color) {
        mColor = color;
    }

    public void setHyperdriveEnabled(boolean hyperdriveEnabled) {
        this.hyperdriveEnabled = hyperdriveEnabled;
    }

    /**
     * Does not invalidate, so the new value shows on the next redraw.
     */
    public void setIntensityValue(double intensityValue) {
        this.intensityValue = intensityValue;
    }

    public void setLabels(ControlLabels labels) {
        mLabels = labels;
    }

    public void setListener(PowerSliderChangeListener listener) {
        mListener = listener;
    }

    public void setMaxPercentage(double maxPercentage) {
        this.maxPercentage = maxPercentage;
    }

    /**
     * Changes both mappings and the label percentage; takes effect on the next draw or touch.
     */
    public void setMaximumBound(double maximumBound) {
        this.maximumBound = maximumBound;
    }
}
