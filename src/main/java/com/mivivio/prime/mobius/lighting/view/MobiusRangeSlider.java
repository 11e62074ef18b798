/*
 * Draws and drives a two-thumb range slider that runs horizontally when the view is wider than
 * tall and vertically otherwise. onSizeChanged derives every pixel metric from the view size.
 * onDraw paints the track, both thumbs and the text labels from those metrics. onTouchEvent
 * hit-tests a thumb on press, then turns each touch coordinate into a value, clamps it and reports
 * it to the listener. positionForValue and valueForPosition map values to coordinates and back for
 * both drawing and touch handling. With hyperdrive enabled, they split the track into a long lower
 * stretch up to hyperDivider and a short top stretch above it.
 */
package com.mivivio.prime.mobius.lighting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.lighting.MobiusSlidersFragment;
import com.c2.comm.M;
import com.c2.comm.utilities.UIColor;

public class MobiusRangeSlider extends View {

    // State enum
    private enum State {
        IDLE, DRAG_LEFT, DRAG_RIGHT
    }

    /**
     * Callbacks for the hosting code. onChange fires on every touch event while a thumb is
     * dragged, carrying the clamped pair. onFinish fires once when the gesture ends or is
     * cancelled, with minimum true only if the lower thumb was being dragged.
     */
    public interface MobiusRangeSliderChangeListener {
        void onChange(M.VisualID color, double minimumValue, double maximumValue);
        void onFinish(MobiusRangeSlider slider, boolean minimum);
    }

    /**
     * May stay null; every call site checks it before notifying.
     */
    private MobiusRangeSliderChangeListener mListener;

    // Color displayed by the slider
    private M.VisualID mColor = M.VisualID.CoolWhite;

    // State of the slider
    private State mState;

    // Bounds of the slider
    private double minimumBound = 0;
    /**
     * Value range of the slider; positions are fractions of maximumBound minus minimumBound, so
     * equal bounds would divide by zero.
     */
    private double maximumBound = 1000;
    private double minimumValue = 200;
    private double maximumValue = 200;
    /**
     * The dragged maximum may go up to the larger of this and hyperDivider, but never past
     * maximumBound. In hyperdrive it also marks the end of the gradient strip drawn above the
     * divider.
     */
    private double enforcedBound = 1000;
    private boolean hyperdriveEnabled = false;
    /**
     * Passed with the value and maximumBound to MobiusSlidersFragment.getPercentString for each
     * intensity label.
     */
    private double maxPercentage = 100.0;

    // Hyper pivot point (only valid when hyperdriveEnabled = true)
    private double hyperDivider = 1000;

    // Thumb shadow radius
    private int thumbShadow = 10;

    // Hyper tick dimensions, position, color
    private int tickWidth = 25;
    private int tickHeight = 2;
    private int tickColor;
    private int tickOffset = 5;

    // Hyper separator offset
    private int hyperSeparator = 2;

    // Primary size
    private boolean isLandscape = true;
    private int hyperHeight = 0;
    /**
     * Thumb diameter and also the touch target width; zero until onSizeChanged runs.
     */
    private int thumbWidth = 0;

    // Track stroke width
    private int trackStrokeWidth = 0;
    private int trackColor;
    private int trackOffset = 0;
    private int trackEndOffset = 0;
    private int availableOffset = 0;
    private int availableStrokeWidth = 0;
    private int sliderSize = 0;
    /**
     * Travel length for the thumbs: sliderSize less one thumbWidth, because the upper thumb is
     * always placed one thumbWidth past the lower one for equal values.
     */
    private int effectiveSliderSize = 0;

    // Label dimensions
    public int labelWidthRight = 130;  // right side label width
    public int labelWidthLeft = 150;   // left side label width
    public int labelTop = 20;
    public int labelBottom = 20;

    public int marginTop = 0;
    public int marginLeft = 0;

    // Color for selected range
    private float[] mColorPositions = new float[] {0f, 1f};
    /**
     * Scratch arrays shared by every gradient in drawTrackWithSize; the colours are overwritten
     * before each gradient is built.
     */
    private int[] mColorArray = new int[] {0xFFFF0000, 0xFF0000FF};
    private int hyperLightColor = Color.argb(0xFF, 0x56, 0x30, 0x92);
    private int hyperColor = Color.argb(0xFF, 0x00, 0xAD, 0xEA);

    // Paints and drawing tools
    private Paint mFillPaint;
    private Paint mShadowedFill;
    private Paint mGradientFill;
    private Paint mTextPaint;
    private RectF mRect;
    private Rect mRectT;
    private LinearGradient mLinearGradient;

    /**
     * Sizes stay zero until the first onSizeChanged call.
     */
    public MobiusRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set default initial state
        mState = State.IDLE;
        trackColor = Color.argb(0xFF, 0xF2, 0xF4, 0xF7);
        hyperColor = Color.argb(0xFF, 0x00, 0xAD, 0xEA);
        hyperLightColor = Color.argb(0xFF, 0x56, 0x30, 0x92);
        tickColor = Color.argb(0xFF, 0xD8, 0xE0, 0xE8);

        // Initialize paints and drawing tools
        mRect = new RectF();
        mRectT = new Rect();
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mShadowedFill = new Paint();
        mShadowedFill.setStyle(Paint.Style.FILL);
        mShadowedFill.setAntiAlias(true);
        // Renders this view in software so the shadow layer set on mShadowedFill in onDraw is
        // drawn around the thumb shapes.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowedFill);

        mGradientFill = new Paint();
        mGradientFill.setStyle(Paint.Style.FILL);
        mGradientFill.setAntiAlias(true);

        mLinearGradient = new LinearGradient(0,0,0,0,mColorArray,mColorPositions, Shader.TileMode.REPEAT);

        mTextPaint = new Paint();
        mTextPaint.setColor(0xff000000);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The radius follows thumbShadow, which onSizeChanged recomputes, so it is reapplied every
        // frame.
        mShadowedFill.setShadowLayer(thumbShadow, 0,0, Color.argb(120, 0, 0, 0));

        String colorText = getContext().getString(mColor.getColorName());

        int colorTextSize = getResources().getDimensionPixelSize(R.dimen.slider_color_text_size);
        int intensityTextSize = getResources().getDimensionPixelSize(R.dimen.slider_intensity_text_size);

        // Draw the track
        if (isLandscape) {
            // Each translate is undone by a mirror call afterwards, so every block starts from the
            // view origin; dropping one would shift all later drawing.
            canvas.translate(0f, marginTop);

            // Moves the origin to the track start, past the left label and half a thumb, and down
            // so the track sits inside the thumb band.
            canvas.translate(trackEndOffset + labelWidthLeft, trackOffset);
            drawTrackWithSize(sliderSize, trackStrokeWidth, canvas);
            canvas.translate(-trackEndOffset - labelWidthLeft, -trackOffset);

            // Draw the left slider
            float left = positionForValue(minimumValue, true);
            // positionForValue gives the thumb centre, so half a thumbWidth is subtracted to reach
            // its leading edge.
            canvas.translate(left - (thumbWidth / 2f), 0);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(-left + (thumbWidth / 2f), 0);

            // Draw the right slider
            float right = positionForValue(maximumValue, false);
            canvas.translate(right - (thumbWidth / 2f), 0);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(-right + (thumbWidth / 2f), 0);
            canvas.translate(0f, -marginTop);

            // Draw the Color Text
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSize(colorTextSize);

            // Falls back to the abbreviation when the full colour name would not fit the right
            // label column.
            if (mTextPaint.measureText(colorText) > labelWidthRight) {
                colorText = getContext().getString(mColor.getColorAbbreviation());
            }

            // The right column stacks two lines: the colour name is raised by two thirds of its
            // text size here, and the maximum percentage below is lowered by two thirds of its own
            // size.
            canvas.translate(getWidth() - labelWidthRight, -colorTextSize * 2f/3f);
            drawTextWithSize(labelWidthRight, getHeight(), canvas, colorText);
            canvas.translate(-getWidth() + labelWidthRight, colorTextSize * 2f/3f);

            // Draw the Left Text
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setTextSize(intensityTextSize);

            // No translate is needed: the minimum percentage is centred in the first
            // labelWidthLeft pixels over the full view height.
            drawTextWithSize(labelWidthLeft, getHeight(), canvas, MobiusSlidersFragment.getPercentString(
                    minimumValue,
                    maximumBound,
                    maxPercentage,
                    "%d"));

            // Draw the Right Text
            canvas.translate(getWidth() - labelWidthRight, intensityTextSize * 2f/3f);
            drawTextWithSize(labelWidthRight, getHeight(), canvas,
                    MobiusSlidersFragment.getPercentString(
                            maximumValue,
                            maximumBound,
                            maxPercentage,
                            "%d"));
            canvas.translate(-getWidth() + labelWidthRight, -intensityTextSize * 2f/3f);

        } else {

            // Portrait centres the thumb column horizontally and starts the track below the top
            // label band.
            canvas.translate(marginLeft, 0f);

            canvas.translate(trackOffset, trackEndOffset + labelTop);
            drawTrackWithSize(trackStrokeWidth, sliderSize, canvas);
            canvas.translate(-trackOffset, -trackEndOffset - labelTop);

            // Draw the left slider
            float bottom = positionForValue(minimumValue, true);
            canvas.translate(0, bottom - (thumbWidth / 2f));
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(0, -bottom + (thumbWidth / 2f));

            // Draw the right slider
            float top = positionForValue(maximumValue, false);
            canvas.translate(0, top - (thumbWidth / 2f));
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(0, -top + (thumbWidth / 2f));
            canvas.translate(-marginLeft, 0f);

            // Draw the Color Text
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSize(colorTextSize);

            // In portrait the name only has to fit the full view width.
            if (mTextPaint.measureText(colorText) > getWidth()) {
                colorText = getContext().getString(mColor.getColorAbbreviation());
            }

            // The colour name is centred in the upper half of the top label band, and the maximum
            // percentage in its lower half after the translate below.
            drawTextWithSize(getWidth(), labelTop / 2f, canvas,
                    (colorText));

            // Draw the Top Text
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setTextSize(intensityTextSize);

            canvas.translate(0f, labelTop/2f);

            drawTextWithSize(getWidth(), labelTop / 2f, canvas,
                    MobiusSlidersFragment.getPercentString(
                            maximumValue,
                            maximumBound,
                            maxPercentage,
                            "%d"));
            canvas.translate(0f, -labelTop/2f);

            // Moves to the bottom label band, where the minimum percentage is centred.
            canvas.translate(0f, getHeight() - labelBottom);

            // Draw the Bottom Text
            drawTextWithSize(getWidth(), labelBottom, canvas, MobiusSlidersFragment.getPercentString(
                    minimumValue,
                    maximumBound,
                    maxPercentage,
                    "%d"));

            canvas.translate(0f, -getHeight() + labelBottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Orientation follows the aspect ratio alone; a square view counts as portrait.
        isLandscape = (w > h);

        // Pixels per density-independent pixel, so the fixed sizes below scale with screen
        // density.
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        thumbWidth = (int) (35 * scale);
        marginTop = (h - thumbWidth) / 2;
        labelWidthLeft = thumbWidth;
        labelWidthRight = (int) (45 * scale);
        trackEndOffset = thumbWidth / 2;
        trackStrokeWidth = thumbWidth / 4;
        // Example at scale 2 with w = 600, h = 100: thumbWidth 70, labelWidthRight 90 and
        // trackEndOffset 35 give sliderSize = 600 - 70 - 90 - 70 = 370 and effectiveSliderSize =
        // 300.
        sliderSize = w - thumbWidth - labelWidthRight - (2 * trackEndOffset);
        effectiveSliderSize = sliderSize - thumbWidth;
        // The last 27 percent of the track holds the values above hyperDivider; in the example 370
        // * 27 / 100 truncates to 99 pixels.
        hyperHeight = (sliderSize * 27 / 100);
        // Integer fractions of thumbWidth: with 70 px, the track sits 26 px down and is 17 px
        // thick, and the available strip is 6 px into it and 4 px thick. Ticks are 17 px long and
        // the shadow radius is 8 px.
        trackOffset = (thumbWidth * 3 / 8);
        availableOffset = (trackStrokeWidth * 3 / 8);
        availableStrokeWidth = trackStrokeWidth/4;
        tickWidth = thumbWidth / 4;
        thumbShadow = thumbWidth/8;

        // Portrait drops the side labels for top and bottom bands and measures the track along the
        // height instead.
        if (!isLandscape) {
            marginLeft = (w - thumbWidth)/2;
            labelTop = (int)(30 * scale);
            labelBottom = (int)(20 * scale);
            labelWidthLeft = 0;
            labelWidthRight = 0;
            sliderSize = h - (labelTop + labelBottom) - thumbWidth;
            effectiveSliderSize = sliderSize - thumbWidth;
            hyperHeight = (sliderSize * 27 / 100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x;

        // Only the coordinate along the track matters; in portrait that is y.
        if (isLandscape) {
            x = event.getX();
        } else {
            x = event.getY();
        }

        // The state is reset before the drag update below runs, so the release position itself is
        // never applied as a value.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mListener != null && mState != State.IDLE) {
                mListener.onFinish(this, mState == State.DRAG_LEFT);
            }
            mState = State.IDLE;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The upper thumb is tested first, so a press where the thumbs overlap drags the
            // maximum. A press on neither thumb leaves the state as it was.
            if (x > positionForValue(maximumValue, false) - (thumbWidth / 2) && x < positionForValue(maximumValue, false) + (thumbWidth / 2)) {
                mState = State.DRAG_RIGHT;
            } else if (x > positionForValue(minimumValue, true) - (thumbWidth / 2) && x < positionForValue(minimumValue, true) + (thumbWidth / 2)) {
                mState = State.DRAG_LEFT;
            }
        }

        // Move events reach here with the state chosen at press. Example with bounds 0 to 1000 and
        // enforcedBound and hyperDivider at 1000: a drag that computes 1200 yields 1000, and one
        // that computes -50 yields 0.
        if (mState == State.DRAG_RIGHT) {
            // The maximum is kept between minimumBound and the larger of enforcedBound and
            // hyperDivider, and never above maximumBound.
            maximumValue = Math.min(Math.min(Math.max(valueForPosition(x, false), minimumBound), Math.max(enforcedBound, hyperDivider)), maximumBound);
            // Dragging the maximum below the minimum pulls the minimum down with it, keeping
            // minimumValue no greater than maximumValue.
            minimumValue = Math.min(maximumValue, minimumValue);
            if (mListener != null) {
                mListener.onChange(mColor, minimumValue, maximumValue);
            }
        } else if (mState == State.DRAG_LEFT) {
            // The minimum is clamped to minimumBound and cannot pass the current maximum; dragging
            // it never moves the maximum.
            minimumValue = Math.min(Math.max(valueForPosition(x, true), minimumBound), maximumValue);
            if (mListener != null) {
                mListener.onChange(mColor, minimumValue, maximumValue);
            }
        }

        // Redraws after every event, and returning true claims the whole gesture, even a press
        // outside both thumbs.
        invalidate();
        return true;
    }

    /**
     * Returns the view coordinate along the track axis of a thumb centre for a value. isMin picks
     * the lower thumb; the other thumb is shifted a further thumbWidth, so equal values show the
     * thumbs side by side.
     */
    private float positionForValue(double value, boolean isMin) {

        int offset = isMin ? 0 : thumbWidth;

        if (!hyperdriveEnabled) {
            if (isLandscape) {
                // Example with the onSizeChanged metrics (effectiveSliderSize 300, trackEndOffset
                // 35, labelWidthLeft 70) and bounds 0 to 1000: value 500 gives 150 + 35 + 70 = 255
                // for the lower thumb and 325 for the upper.
                return (float)(effectiveSliderSize * ((value - minimumBound)/(maximumBound-minimumBound))) + trackEndOffset + labelWidthLeft + offset;
            }
            // Portrait measures from the bottom edge upward, so larger values give smaller y.
            return (float)(getHeight() - (effectiveSliderSize * (float)((value - minimumBound)/(maximumBound-minimumBound)) + trackEndOffset + labelBottom + offset));
        } else {
            // Hyperdrive splits the mapping at hyperDivider, which has to differ from both bounds
            // to avoid a division by zero.
            if (value < hyperDivider) {
                if (isLandscape) {
                    // With effectiveSliderSize 300 and hyperHeight 99, values from minimumBound to
                    // hyperDivider spread over the first 201 pixels.
                    return (float)((effectiveSliderSize - hyperHeight) * ((value - minimumBound)/(hyperDivider-minimumBound))) + trackEndOffset + labelWidthLeft + offset;
                } else {
                    // In portrait hyperdrive the lower thumb takes the extra thumbWidth instead of
                    // the upper one, and positions are counted downward from labelTop.
                    int off = isMin ? thumbWidth : 0;
                    return (float)(effectiveSliderSize -
                            (effectiveSliderSize - hyperHeight) * (float)((value - minimumBound)/(hyperDivider -minimumBound)) +
                            labelTop + trackEndOffset + off);
                }
            } else {
                if (isLandscape) {
                    // A value equal to hyperDivider lands at effectiveSliderSize - hyperHeight,
                    // where the lower stretch ends, so the two pieces meet.
                    return (float)(
                            (hyperHeight*((value-hyperDivider)/(maximumBound-hyperDivider))) +
                            effectiveSliderSize - hyperHeight + trackEndOffset + labelWidthLeft + offset);
                } else {
                    int off = isMin ? thumbWidth : 0;
                    return (float)(
                            hyperHeight - hyperHeight * (float)((value-hyperDivider)/(maximumBound-hyperDivider)) + labelTop + trackEndOffset + off);
                }
            }
        }
    }

    /**
     * Reverses positionForValue for the given thumb, giving an unclamped value that may fall
     * outside the bounds; onTouchEvent does the clamping.
     */
    private double valueForPosition(float x, boolean isMin) {

        int offset = isMin ? 0 : thumbWidth;

        if (!hyperdriveEnabled) {
            if (isLandscape) {
                // Reversing the earlier example: x = 255 for the lower thumb gives (255 - 35 - 70)
                // * 1000 / 300 = 500.
                return ((x - trackEndOffset - labelWidthLeft - offset) * (maximumBound - minimumBound)/effectiveSliderSize) + minimumBound;
            }
            return ((-(x - getHeight()) - offset - labelBottom - trackEndOffset) / effectiveSliderSize) * (maximumBound - minimumBound) + minimumBound;

        } else {
            // Below the hyper divider: before it in landscape, beneath it in portrait
            if (x - offset < effectiveSliderSize - hyperHeight + labelWidthLeft + trackEndOffset && isLandscape ||
                        !isLandscape && x - (isMin ? thumbWidth : 0) > (hyperHeight + labelTop + trackEndOffset)) {
                if (isLandscape) {
                    return ((x - trackEndOffset - labelWidthLeft - offset) * (hyperDivider - minimumBound)/(effectiveSliderSize - hyperHeight)) +
                            minimumBound;
                } else {
                    int off = isMin ? thumbWidth : 0;

                    // The negated span turns downward distance in y into a rising value.
                    return ((x - labelTop - off - effectiveSliderSize - trackEndOffset) * -(hyperDivider - minimumBound)/(effectiveSliderSize - hyperHeight)) +
                            minimumBound;
                }
            } else {
                if (isLandscape) {
                    // Above the divider, each of the hyperHeight pixels covers (maximumBound -
                    // hyperDivider) / hyperHeight of value, counted from hyperDivider.
                    return ((x + hyperHeight - effectiveSliderSize - trackEndOffset - labelWidthLeft - offset) * (maximumBound - hyperDivider)/hyperHeight) +
                            hyperDivider;
                } else {
                    int off = isMin ? thumbWidth : 0;

                    return ((x - labelTop - hyperHeight - trackEndOffset - off) * -(maximumBound - hyperDivider)/hyperHeight) +
                            hyperDivider;
                }
            }
        }

    }

    /**
     * Draws with the origin at the track start, as translated by onDraw, so each thumb position is
     * shifted back by the label size and trackEndOffset. Layers go in order: background,
     * hyperdrive strips and ticks, then the selected range on top.
     */
    private void drawTrackWithSize(float w, float h, Canvas canvas) {

        mRect.set(0f, 0f, w, h);

        mFillPaint.setColor(trackColor);
        canvas.drawRoundRect(mRect, trackStrokeWidth/2, trackStrokeWidth/2, mFillPaint);

        float leftPos = positionForValue(minimumValue, true) - (isLandscape ? labelWidthLeft : labelTop) - trackEndOffset;
        float rightPos = positionForValue(maximumValue, false) - (isLandscape ? labelWidthLeft : labelTop) - trackEndOffset;
        // End of the plain available strip, at the lower of enforcedBound and hyperDivider.
        float hyperPos = positionForValue(Math.min(enforcedBound, hyperDivider), false) - trackEndOffset - (isLandscape ? labelWidthLeft : labelTop);

        // In hyperdrive a strip in the visual colour runs from the lower thumb to hyperSeparator
        // short of hyperPos; it is skipped once the minimum reaches the divider.
        if (hyperdriveEnabled) {
            if (minimumValue < hyperDivider) {
                if (isLandscape) {
                    mRect.set(leftPos, availableOffset, hyperPos - hyperSeparator, availableOffset + availableStrokeWidth);
                } else {
                    mRect.set(availableOffset, hyperPos, availableOffset + availableStrokeWidth, leftPos);
                }
                mFillPaint.setColor(UIColor.create(mColor.getColor()));
                canvas.drawRect(mRect, mFillPaint);
            }


            // When enforcedBound lies above the divider, a gradient strip shows the extra
            // reachable range, starting a tick past the divider and capped by both enforcedBound
            // and the end of the track.
            if (enforcedBound > hyperDivider) {

                float hyperLeft = positionForValue(enforcedBound, false) - trackEndOffset - (isLandscape ? labelWidthLeft : labelTop);
                float hyperRight = positionForValue(hyperDivider, false) - trackEndOffset - (isLandscape ? labelWidthLeft : labelTop);
                float rightWidth = Math.abs(positionForValue(hyperDivider, false) - positionForValue(maximumBound,false)) - availableOffset - tickHeight;

                // mColorArray switches to the hyper colours here and is restored before the range
                // gradient below, so this order has to be kept.
                mColorArray[0] = hyperLightColor;
                mColorArray[1] = hyperColor;

                if (isLandscape) {
                    mRect.set(tickHeight + Math.max(hyperRight, leftPos), availableOffset,
                            hyperRight + Math.min(hyperLeft - hyperRight, rightWidth),
                            availableOffset + availableStrokeWidth);

                    mLinearGradient = new LinearGradient(
                            tickHeight + hyperRight, availableOffset,
                            hyperRight + Math.min(hyperLeft - hyperRight, rightWidth),
                            availableOffset + availableStrokeWidth,
                            mColorArray, mColorPositions, Shader.TileMode.REPEAT);

                } else {
                    mRect.set(availableOffset, hyperLeft + availableOffset,
                            availableOffset + availableStrokeWidth,
                            Math.min(leftPos, hyperLeft + availableOffset + Math.max(0f, Math.min(hyperRight - hyperLeft - availableOffset - tickHeight, rightWidth))));

                    mLinearGradient = new LinearGradient(
                            availableOffset, hyperLeft + availableOffset,
                            availableOffset, hyperLeft + availableOffset +
                            Math.max(0f, Math.min(hyperRight - hyperLeft - availableOffset - tickHeight, rightWidth)),
                            mColorArray, mColorPositions, Shader.TileMode.REPEAT);
                }

                mGradientFill.setShader(mLinearGradient);
                canvas.drawRect(mRect, mGradientFill);
            }

            // Tick marks on both sides of the track sit at the boundary of the hyper stretch.
            mFillPaint.setColor(tickColor);

            if (isLandscape) {

                mRect.set(sliderSize - hyperHeight - tickHeight, -tickOffset - tickWidth,
                        sliderSize - hyperHeight, -tickOffset - tickWidth + tickWidth);
                canvas.drawRect(mRect, mFillPaint);

                mRect.set(sliderSize - hyperHeight - tickHeight, tickOffset + h,
                        sliderSize - hyperHeight, tickOffset + h + tickWidth);
                canvas.drawRect(mRect, mFillPaint);
            } else {

                mRect.set(-tickOffset - tickWidth, hyperHeight,
                        -tickOffset - tickWidth + tickWidth, hyperHeight + tickHeight);
                canvas.drawRect(mRect, mFillPaint);


                mRect.set(tickOffset + w, hyperHeight,
                        tickOffset + w + tickWidth, hyperHeight + tickHeight);
                canvas.drawRect(mRect, mFillPaint);
            }

        }

        // The selected range fades from the visual colour to its light variant.
        mColorArray[0] = UIColor.create(mColor.getColor());
        mColorArray[1] = UIColor.create(mColor.getLightColor());

        // Draw the selected range gradient fill
        if (isLandscape) {
            // The gradient spans the two thumb positions, so it is rebuilt on every draw.
            mRect.set(leftPos, 0f, rightPos, h);
            mLinearGradient = new LinearGradient(
                    leftPos, 0f, rightPos, h,
                    mColorArray, mColorPositions, Shader.TileMode.REPEAT);
        } else {
            mRect.set(0f, rightPos, w, leftPos);
            mLinearGradient = new LinearGradient(
                    0f, rightPos, w, leftPos,
                    mColorArray, mColorPositions, Shader.TileMode.REPEAT);
        }

        mGradientFill.setShader(mLinearGradient);
        canvas.drawRoundRect(mRect, mRect.height(), mRect.height(), mGradientFill);
    }

    /**
     * Draws one thumb in a w by h box at the current origin: a white disc inset by thumbShadow so
     * its shadow stays inside the box, then a coloured dot in the middle third. With w 70 and
     * shadow 8, the disc spans 8 to 62 and the dot 26 to 44.
     */
    private void drawThumbWithSize(float w, float h, Canvas canvas) {

        mRect.set(thumbShadow,thumbShadow, w - thumbShadow, h - thumbShadow);
        mShadowedFill.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(mRect, mRect.width()/2, mRect.height()/2, mShadowedFill);

        float offset = thumbShadow + ((w - (2 * thumbShadow)) / 3);

        mRect.set(offset, offset, w - offset, h - offset);
        mFillPaint.setColor(UIColor.create(mColor.getColor()));
        canvas.drawRoundRect(mRect, mRect.width()/2, mRect.height()/2, mFillPaint);

    }

    /**
     * Centres text in a w by h box at the current origin: horizontally through the centre
     * alignment set in the constructor, and vertically by shifting the baseline by the centre of
     * the text bounds.
     */
    private void drawTextWithSize(float w, float h, Canvas canvas, String text) {

        mRectT.set(0, 0, (int)w, (int)h);
        mTextPaint.getTextBounds(text, 0, text.length(), mRectT);
        canvas.drawText(text, w/2, h/2 - mRectT.exactCenterY(), mTextPaint);
    }

    /**
     * Takes the values as given, without clamping or notifying the listener, then redraws.
     */
    public void updateValues(double minimumValue, double maximumValue, double enforcedBound) {
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.enforcedBound = enforcedBound;
        invalidate();
    }

    //region Getters/Setters
    public M.VisualID getColor() {
        return mColor;
    }

    public double getMaximumValue() {
        return maximumValue;
    }

    public double getMinimumValue() {
        return minimumValue;
    }

    /**
     * The setters below do not redraw; a change shows on the next invalidate.
     */
    public void setColor(M.VisualID mColor) {
        this.mColor = mColor;
    }

    /**
     * Switches positionForValue and valueForPosition between the linear mapping and the split
     * mapping.
     */
    public void setHyperdriveEnabled(boolean hyperdriveEnabled) {
        this.hyperdriveEnabled = hyperdriveEnabled;
    }

    public void setListener(MobiusRangeSliderChangeListener listener) {
        this.mListener = listener;
    }

    public void setMaxPercentage(double maxPercentage) {
        this.maxPercentage = maxPercentage;
    }

    public void setMaximumBound(double maximumBound) {
        this.maximumBound = maximumBound;
    }

    //endregion

}
