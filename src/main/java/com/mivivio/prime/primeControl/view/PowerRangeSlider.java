/*
 * Draws a two-thumb slider that picks a lower and an upper power value for one Prime colour
 * channel, and handles touch for it. The slider is laid out horizontally when the view is wider
 * than tall and vertically otherwise. onSizeChanged derives every layout size from a
 * density-scaled thumb width. positionForValue and valueForPosition map between values and pixel
 * coordinates, and they split the track into a normal piece and a compressed hyperdrive piece when
 * hyperdrive is enabled. onDraw uses them to paint the track, both thumbs and the labels, while
 * onTouchEvent picks a thumb on ACTION_DOWN, clamps its value while it is dragged and reports
 * through the listener.
 */
package com.mivivio.prime.primeControl.view;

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

import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.primeControl.controller.PowerSlidersFragment;

/**
 * A range slider for selecting a minimum and maximum power value of one colour channel,
 * with an optional hyperdrive range above the normal range.
 */
public class PowerRangeSlider extends View {
    /**
     * Default label sizes in pixels. onSizeChanged replaces labelWidthLeft and labelWidthRight
     * with density-scaled values, also sets labelTop and labelBottom in portrait, and sets
     * marginTop or marginLeft to centre the thumbs across the view.
     */
    public int labelWidthRight = 130, labelWidthLeft = 150, labelTop = 20, labelBottom = 20, marginTop, marginLeft;
    private Prime.Color mColor = Prime.Color.COOL_WHITE;
    /**
     * All values share one unit. minimumBound..maximumBound is the whole track, and hyperDivider
     * is the value where the hyperdrive piece starts when it is enabled. enforcedBound limits how
     * far above hyperDivider the upper thumb may be dragged.
     */
    private double minimumValue, maximumValue, minimumBound, maximumBound, enforcedBound,
            maxPercentage = 100, hyperDivider = 1000;
    private PowerRangeSliderChangeListener mListener;
    private State mState;
    private boolean hyperdriveEnabled = false;
    /**
     * thumbShadow and tickWidth are recomputed from the thumb width in onSizeChanged. tickHeight
     * is the thickness of the separator ticks, and hyperSeparator is the gap left between the
     * normal available line and its end.
     */
    private int mColorArray[], thumbShadow = 10, tickWidth = 25, tickHeight = 2, hyperSeparator = 2;
    /**
     * Two gradient stops at both ends, shared by every gradient built in drawTrackWithSize;
     * mColorArray holds the two colours and is rewritten before each gradient is built.
     */
    private float mColorPositions[];
    /**
     * These stay zero until onSizeChanged runs. effectiveSliderSize is one thumb width shorter
     * than sliderSize because, for the same value, the upper thumb sits one thumb width past the
     * lower one.
     */
    private int thumbWidth, sliderSize, effectiveSliderSize, tickOffset = 5;
    private int trackStrokeWidth, hyperHeight, trackEndOffset, trackOffset, availableOffset, availableStrokeWidth;
    private Paint mFillPaint, mShadowedFill, mTextPaint, mGradientFill;
    private RectF mRect;
    private Rect mRectT;
    private LinearGradient mLinearGradient;
    private boolean isLandscape = true;
    private int trackColor;
    private int hyperLightColor;
    private int hyperColor;
    private int tickColor;

    /**
     * Both thumbs start at 200 on a 0..1000 range, with enforcedBound at the top of the range,
     * until updateValues supplies real values.
     */
    public PowerRangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set the initial values and state
        minimumBound = 0;
        maximumBound = 1000;
        minimumValue = 200;
        maximumValue = 200;
        enforcedBound = maximumBound;
        mState = State.IDLE;

        mRect = new RectF();
        mRectT = new Rect();

        // Create the paint to fill the rectangle, and enable anti-aliasing
        mFillPaint = new Paint();
        mFillPaint.setStyle(android.graphics.Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mShadowedFill = new Paint();
        mShadowedFill.setStyle(android.graphics.Paint.Style.FILL);
        mShadowedFill.setAntiAlias(true);
        // The layer type applies to the whole view, so everything drawn here is rendered in
        // software, not only the shadowed thumb.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowedFill); // allows shadow for paint

        mGradientFill = new Paint();
        mGradientFill.setStyle(android.graphics.Paint.Style.FILL);
        mGradientFill.setAntiAlias(true);

        mColorPositions = new float[]{0.0f, 1.0f};
        mColorArray = new int[2];
        mColorArray[0] = Color.RED;
        mColorArray[1] = Color.BLUE;

        // This gradient is never drawn, because drawTrackWithSize builds a new one before each
        // setShader call.
        mLinearGradient = new LinearGradient(0, 0, 0, 0, mColorArray, mColorPositions, Shader.TileMode.REPEAT);

        mTextPaint = new android.graphics.Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setStyle(android.graphics.Paint.Style.FILL);
        mTextPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setAntiAlias(true);

        trackColor = Color.argb(255, 242, 244, 247);
        hyperLightColor = Color.argb(255, 86, 48, 146);
        hyperColor = Color.argb(255, 0, 173, 234);
        tickColor = Color.argb(255, 216, 224, 232);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // The shadow radius depends on thumbShadow, which changes with the view size, so it is
        // applied on every draw.
        mShadowedFill.setShadowLayer(thumbShadow, 0, 0, Color.argb(120, 0, 0, 0));
        String colorName = PowerSlider.getColorName(mColor, getContext());
        // Text sizes from the dimension resources
        int sliderColorTextSize = getResources().getDimensionPixelSize(R.dimen.slider_color_text_size);
        int sliderIntensityTextSize = getResources().getDimensionPixelSize(R.dimen.slider_intensity_text_size);

        // Each translate below is undone right after its drawing, so every step starts from the
        // same origin.
        if (isLandscape) {
            // Draw the slider
            canvas.translate(0, marginTop);
            // Present the track
            canvas.translate(trackEndOffset + labelWidthLeft, trackOffset);
            // trackOffset is 3/8 of the thumb width and the stroke is 1/4 of it, so the track's
            // centre line runs through the thumb centres.
            drawTrackWithSize(sliderSize, trackStrokeWidth, canvas);
            canvas.translate(-trackEndOffset - labelWidthLeft, -trackOffset);

            // positionForValue returns a thumb centre, so half a thumb width is subtracted to
            // reach the thumb's edge. The lower thumb passes minimum=true and the upper one false.
            float leftThumbPosition = positionForValue(minimumValue, true);
            canvas.translate(leftThumbPosition - (thumbWidth / 2), 0);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(-leftThumbPosition + (thumbWidth / 2), 0);

            float rightThumbPosition = positionForValue(maximumValue, false);
            canvas.translate(rightThumbPosition - (thumbWidth / 2), 0);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(-rightThumbPosition + (thumbWidth / 2), 0);
            canvas.translate(0, -marginTop);

            // Get the abbreviated colour name if required
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSize(sliderColorTextSize);
            // The abbreviation is used only when the full name, measured at the colour text size,
            // is wider than the right label column.
            if (mTextPaint.measureText(colorName) > labelWidthRight) {
                colorName = PowerSlider.getColorAbbreviation(mColor, getContext());
            }
            // Top title text
            float topWidth = canvas.getWidth() - labelWidthRight;
            // The title is centred in the right label column over the full canvas height, raised
            // by two thirds of its text size so it clears the value label drawn below it in the
            // same column.
            canvas.translate(topWidth, -sliderColorTextSize * 2 / 3);
            drawTextWithSize(labelWidthRight, canvas.getHeight(), canvas, colorName);
            canvas.translate(-canvas.getWidth() + labelWidthRight, sliderColorTextSize * 2 / 3);
            // Bold value text
            mTextPaint.setFakeBoldText(true);
            // Value labels use the intensity size in fake bold. The lower value is centred in the
            // left column, which is one thumb wide, and the upper value in the right column,
            // lowered by two thirds of its text size.
            mTextPaint.setTextSize(sliderIntensityTextSize);
            // Minimum value text
            drawTextWithSize(labelWidthLeft, canvas.getHeight(), canvas, PowerSlidersFragment.getPercentString(minimumValue, maximumBound, maxPercentage, "%d"));
            // Maximum value text
            float bottomWidth = canvas.getWidth() - labelWidthRight;
            canvas.translate(bottomWidth, sliderIntensityTextSize * 2 / 3);
            drawTextWithSize(labelWidthRight, canvas.getHeight(), canvas, PowerSlidersFragment.getPercentString(maximumValue, maximumBound, maxPercentage, "%d"));
            canvas.translate(-canvas.getWidth() + labelWidthRight, -sliderIntensityTextSize * 2 / 3);

        } else {
            // marginLeft centres the thumb column horizontally, and the track is moved down by
            // labelTop plus half a thumb.
            canvas.translate(marginLeft, 0);

            canvas.translate(trackOffset, trackEndOffset + labelTop);
            drawTrackWithSize(trackStrokeWidth, sliderSize, canvas);
            canvas.translate(-trackOffset, -trackEndOffset - labelTop);

            // Values grow upward in portrait, so the minimum thumb drawn here lies below the
            // maximum thumb.
            float topThumbPosition = positionForValue(minimumValue, true);
            canvas.translate(0, topThumbPosition - (thumbWidth / 2));
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(0, -topThumbPosition + (thumbWidth / 2));

            float bottomThumbPosition = positionForValue(maximumValue, false);
            canvas.translate(0, bottomThumbPosition - (thumbWidth / 2));
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(0, -bottomThumbPosition + (thumbWidth / 2));

            canvas.translate(-marginLeft, 0);
            // Get the abbreviated colour name if required
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setTextSize(sliderColorTextSize);
            // In portrait the title may use the whole canvas width before it is abbreviated.
            if (mTextPaint.measureText(colorName) > canvas.getWidth()) {
                colorName = PowerSlider.getColorAbbreviation(mColor, getContext());
            }
            // Top title text
            drawTextWithSize(canvas.getWidth(), labelTop / 2, canvas, colorName);
            // Bold value text
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setTextSize(sliderIntensityTextSize);
            // Top value text
            canvas.translate(0, labelTop / 2);
            // The upper value fills the lower half of the top band, under the title, and the lower
            // value is drawn in the bottom band of height labelBottom.
            drawTextWithSize(canvas.getWidth(), labelTop / 2, canvas, PowerSlidersFragment.getPercentString(maximumValue, maximumBound, maxPercentage, "%d"));
            canvas.translate(0, -labelTop / 2);
            // Bottom value text
            canvas.translate(0, canvas.getHeight() - labelBottom);
            drawTextWithSize(canvas.getWidth(), labelBottom, canvas, PowerSlidersFragment.getPercentString(minimumValue, maximumBound, maxPercentage, "%d"));
            canvas.translate(0, -canvas.getHeight() + labelBottom);
        }

    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A square view counts as portrait.
        isLandscape = w > h;

        // Example at density 2 with w=800 and h=100: thumbWidth 70, trackEndOffset 35,
        // labelWidthRight 90, sliderSize 800-70-90-70 = 570, effectiveSliderSize 500 and
        // hyperHeight 153.
        float mDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
        thumbWidth = (int) (mDensity * 35.0f);
        marginTop = (h - thumbWidth) / 2;
        labelWidthLeft = thumbWidth;
        labelWidthRight = (int) (mDensity * 45.0f);

        trackEndOffset = thumbWidth / 2;
        trackStrokeWidth = thumbWidth / 4;
        // The track starts at labelWidthLeft + trackEndOffset and ends half a thumb short of the
        // right label column.
        sliderSize = w - thumbWidth - labelWidthRight - 2 * trackEndOffset;
        effectiveSliderSize = sliderSize - thumbWidth;
        hyperHeight = sliderSize * 27 / 100;
        trackOffset = thumbWidth * 3 / 8;
        // The thin available-range lines sit about in the middle of the track, offset by 3/8 of
        // the stroke and 1/4 of it wide.
        availableOffset = trackStrokeWidth * 3 / 8;
        availableStrokeWidth = trackStrokeWidth / 4;

        tickWidth = thumbWidth / 4;
        thumbShadow = thumbWidth / 8;

        // Portrait drops the side label columns and reserves the labelTop and labelBottom bands
        // instead, so sliderSize and hyperHeight are recomputed from the height.
        if (!isLandscape) {
            marginLeft = (w - thumbWidth) / 2;
            labelTop = (int) (mDensity * 30.0f);
            labelBottom = (int) (mDensity * 20.0f);
            labelWidthLeft = 0;
            labelWidthRight = 0;
            sliderSize = h - labelTop - labelBottom - thumbWidth;
            effectiveSliderSize = sliderSize - thumbWidth;
            hyperHeight = sliderSize * 27 / 100;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the coordinate along the track is used.
        float touchCoordinate = isLandscape ? event.getX() : event.getY();
        // On release or cancel, a drag in progress is reported once through onFinish and the state
        // returns to IDLE, so the branches below change no value.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Alert the final values
            if (mListener != null && mState != State.IDLE) {
                mListener.onFinish(PowerRangeSlider.this, mState == State.DRAG_LEFT);
            }
            mState = State.IDLE;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Determines whether the top or bottom slider was tapped, and sets the corresponding state
            if (touchCoordinate > (positionForValue(maximumValue, false) - (thumbWidth / 2))
                    && touchCoordinate < (positionForValue(maximumValue, false) + (thumbWidth / 2))) {
                // The maximum thumb is tested first, so it wins where the two hit areas meet. A
                // touch that hits neither thumb leaves the state as it was, normally IDLE.
                mState = State.DRAG_RIGHT;
            } else if (touchCoordinate > (positionForValue(minimumValue, true) - (thumbWidth / 2))
                    && touchCoordinate < (positionForValue(minimumValue, true) + (thumbWidth / 2))) {
                mState = State.DRAG_LEFT;
            }
        }
        // An ACTION_DOWN on a thumb also reaches this point, so the value jumps to the touched
        // spot and onChange fires before any move.
        if (mState == State.DRAG_RIGHT) { // Bottom thumb
            // Set the maximum value within allowable boundaries, pull the minimum value down with it, and update the activity
            minimumValue = (Math.min(maximumValue = Math.min(Math.max(valueForPosition(touchCoordinate, false), minimumBound), Math.max(enforcedBound, hyperDivider)), minimumValue));
            if (mListener != null) {
                mListener.onChange(mColor, minimumValue, maximumValue);
            }
        } else if (mState == State.DRAG_LEFT) { // Top thumb
            // Set the minimum value within allowable boundaries, and update the activity
            minimumValue = Math.min(Math.max(valueForPosition(touchCoordinate, true), minimumBound), maximumValue);
            if (mListener != null) {
                mListener.onChange(mColor, minimumValue, maximumValue);
            }
        }
        // Every event, handled or not, triggers a redraw and is consumed.
        invalidate(); // Refresh the view
        return true;
    }

    /**
     * Calculates the area the slider's thumb should be present.
     *
     * @param value   value of thumb to calculate area for
     * @param minimum boolean true if the value provided is the minimum thumb
     * @return float position of thumb for given value
     */
    private float positionForValue(double value, boolean minimum) {
        // Shifting the upper thumb by one thumb width lets both thumbs show equal values side by
        // side without overlapping.
        int thumbMidpoint = minimum ? 0 : thumbWidth;

        if (!hyperdriveEnabled) {//normal slider
            if (isLandscape) {
                // Example with the sizes above, bounds 0..1000 and value 500: 500 × 0.5 + 35 + 70
                // = 355 for the lower thumb and 425 for the upper thumb.
                return (float) (effectiveSliderSize * ((value - minimumBound) / (maximumBound - minimumBound))) + trackEndOffset + labelWidthLeft + thumbMidpoint;
            } else {
                // Portrait measures from the bottom edge, so higher values move the thumb up.
                return getHeight() - ((float) effectiveSliderSize * (float) ((value - minimumBound) / (maximumBound - minimumBound)) + trackEndOffset + labelBottom + thumbMidpoint);
            }
        } else {//hyperdrive enabled
            // Here the track has two linear pieces. Values from minimumBound to hyperDivider fill
            // effectiveSliderSize - hyperHeight pixels, and values from hyperDivider to
            // maximumBound fill the last hyperHeight pixels; with the sizes above that is 347 and
            // 153 pixels.
            if (value < hyperDivider) { //normal values
                if (isLandscape) {
                    return (float) ((effectiveSliderSize - hyperHeight) * ((value - minimumBound) / (hyperDivider - minimumBound)))
                            + trackEndOffset + labelWidthLeft + thumbMidpoint;
                } else {
                    // In portrait the hyperdrive position is measured downward from labelTop, with
                    // the hyperdrive piece at the top and the minimum thumb one thumb width lower.
                    return effectiveSliderSize - (float) (effectiveSliderSize - hyperHeight) * (float) ((value - minimumBound) / (hyperDivider - minimumBound))
                            + labelTop + trackEndOffset + (minimum ? thumbWidth : 0);
                }
            } else { //hypermode values
                if (isLandscape) {
                    // Example with maximumBound 1500: value 1000 gives 347 + 105 = 452 and value
                    // 1500 gives 153 + 347 + 105 = 605 for the lower thumb, so the two pieces meet
                    // at hyperDivider.
                    return (float) (hyperHeight * ((value - hyperDivider) / (maximumBound - hyperDivider)) + effectiveSliderSize - hyperHeight
                            + trackEndOffset + labelWidthLeft + thumbMidpoint);
                } else {
                    return hyperHeight - (float) hyperHeight * (float) ((value - hyperDivider) / (maximumBound - hyperDivider))
                            + labelTop + trackEndOffset + (minimum ? thumbWidth : 0);
                }
            }
        }
    }

    /**
     * Converts an area of the slider to the slider value.
     *
     * @param xValue  xPosition in view to calculate value for
     * @param minimum boolean true if the value provided is the left thumb xValue
     * @return corresponding slider value
     */
    private double valueForPosition(float xValue, boolean minimum) {
        // Inverts positionForValue piece by piece, so the thumb offset for a given thumb must
        // match the one used there.
        int thumbMidpoint = minimum ? 0 : thumbWidth;
        if (!hyperdriveEnabled) {
            // Normal usable sliding surface
            if (isLandscape) {
                // Example: x = 355 for the lower thumb with the sizes above gives (355 - 35 - 70)
                // × 1000 / 500 = 500. Points off the track give values outside the bounds, which
                // onTouchEvent clamps.
                return (xValue - trackEndOffset - labelWidthLeft - thumbMidpoint) * (maximumBound - minimumBound) / effectiveSliderSize + minimumBound;
            } else {
                return ((-(xValue - getHeight()) - thumbMidpoint - labelBottom - trackEndOffset) / (effectiveSliderSize)) * (maximumBound - minimumBound) + minimumBound;
            }
        } else {
            // Normal value range
            if (
                    (xValue - thumbMidpoint < effectiveSliderSize - hyperHeight + labelWidthLeft + trackEndOffset && isLandscape)
                            || (xValue - (minimum ? thumbWidth : 0) > hyperHeight + labelTop + trackEndOffset && !isLandscape)) {

                // The piece is chosen by the pixel where the hyperdrive piece begins. A point
                // before it in landscape, or below it on screen in portrait, uses the normal
                // piece.
                if (isLandscape) {
                    return (xValue - trackEndOffset - labelWidthLeft - (float) thumbMidpoint) * (hyperDivider - minimumBound) / (effectiveSliderSize - hyperHeight) + minimumBound;
                } else {
                    return (float) (xValue - labelTop - (minimum ? thumbWidth : 0) - (effectiveSliderSize) - trackEndOffset) * -(hyperDivider - minimumBound) / (effectiveSliderSize - hyperHeight) + minimumBound;
                }

            } else {
                // Hyper mode starts

                if (isLandscape) {
                    // Example with maximumBound 1500: x = 605 gives (605 + 153 - 500 - 35 - 70) ×
                    // 500 / 153 + 1000 = 1500.
                    return (xValue + hyperHeight - effectiveSliderSize - trackEndOffset - labelWidthLeft - (float) thumbMidpoint) * (maximumBound - hyperDivider) / hyperHeight + hyperDivider;
                } else {
                    return (float) (xValue - labelTop - hyperHeight - trackEndOffset - (minimum ? thumbWidth : 0)) * -(maximumBound - hyperDivider) / hyperHeight + hyperDivider;
                }
            }
        }
    }


    private void drawTrackWithSize(float shortDimension, float longDimension, Canvas canvas) {
        // The canvas is already translated to the track start, so the label and end offsets are
        // subtracted to make each position local to the track. xEnforced uses the smaller of
        // enforcedBound and hyperDivider.
        float xMinimum = positionForValue(minimumValue, true) - (isLandscape ? labelWidthLeft : labelTop) - trackEndOffset;
        float xMaximum = positionForValue(maximumValue, false) - (isLandscape ? labelWidthLeft : labelTop) - trackEndOffset;
        float xEnforced = positionForValue(Math.min(enforcedBound, hyperDivider), false) - trackEndOffset;
        xEnforced -= isLandscape ? labelWidthLeft : labelTop;

        mRect.set(0, 0, shortDimension, longDimension);
        mFillPaint.setColor(trackColor);
        // The background track is drawn first, then the available lines, the separators and the
        // selected range are painted over it in that order.
        canvas.drawRoundRect(mRect, trackStrokeWidth / 2, trackStrokeWidth / 2 , mFillPaint);

        if (hyperdriveEnabled) { //present hyperdrive tracks
            // A thin line in the channel colour runs from the lower thumb to hyperSeparator pixels
            // short of xEnforced, drawn only while the minimum value is still in the normal piece.
            if (minimumValue < hyperDivider) { //Lower available values track
                if (isLandscape) {
                    mRect.set(xMinimum, availableOffset, xEnforced - hyperSeparator, availableOffset + availableStrokeWidth);
                } else {
                    mRect.set(availableOffset, xEnforced, availableOffset + availableStrokeWidth, xMinimum);
                }
                mFillPaint.setColor(mColor.getColor());
                canvas.drawRect(mRect, mFillPaint);
            }

            // A gradient line marks the usable hyperdrive values, drawn only when enforcedBound
            // lies above hyperDivider. Its length is limited to the hyperdrive piece less
            // availableOffset and tickHeight.
            if (enforcedBound > hyperDivider) { // Hypermode available values track
                float enforcedX = positionForValue(enforcedBound, false) - trackEndOffset - (isLandscape ? labelWidthLeft : labelTop);
                float startX = positionForValue(hyperDivider, false) - trackEndOffset - (isLandscape ? labelWidthLeft : labelTop);
                float trackLenght = Math.abs(positionForValue(hyperDivider, false) - positionForValue(maximumBound, false)) - availableOffset - tickHeight;
                // mColorArray is shared, so these colours are replaced again before the
                // selected-range gradient is built.
                mColorArray[0] = hyperLightColor;
                mColorArray[1] = hyperColor;

                if (isLandscape) {
                    mRect.set(tickHeight + Math.max(startX, xMinimum), availableOffset, Math.min(enforcedX - startX, trackLenght) + startX,
                            availableOffset + availableStrokeWidth);
                    mLinearGradient = new LinearGradient(tickHeight + startX, availableOffset,
                            startX + Math.min(enforcedX - startX, trackLenght), availableOffset + availableStrokeWidth, mColorArray,
                            mColorPositions, Shader.TileMode.REPEAT);
                } else {

                    mRect.set(availableOffset, enforcedX + availableOffset, availableOffset + availableStrokeWidth,
                            Math.min(xMinimum, enforcedX + availableOffset + Math.max(0, Math.min(startX - enforcedX - availableOffset - tickHeight, trackLenght))));
                    mLinearGradient = new LinearGradient(availableOffset, availableOffset + enforcedX, availableOffset,
                            enforcedX + availableOffset + Math.max(0, Math.min(startX - enforcedX - availableOffset - tickHeight, trackLenght)), mColorArray,
                            mColorPositions, Shader.TileMode.REPEAT);
                }
                mGradientFill.setShader(mLinearGradient);
                canvas.drawRect(mRect, mGradientFill);
            }

            // Present separators
            mFillPaint.setColor(tickColor);
            // Separator ticks tickWidth long sit on both sides of the track where the hyperdrive
            // piece begins, tickOffset pixels away from the track.
            if (isLandscape) {
                mRect.set(sliderSize - hyperHeight - tickHeight, -tickOffset - tickWidth, sliderSize - hyperHeight, -tickOffset - tickWidth + tickWidth);
                canvas.drawRect(mRect, mFillPaint);
                mRect.set(sliderSize - hyperHeight - tickHeight, tickOffset + longDimension, sliderSize - hyperHeight, tickOffset + longDimension + tickWidth);
                canvas.drawRect(mRect, mFillPaint);
            } else {
                mRect.set(-tickOffset - tickWidth, hyperHeight, -tickOffset - tickWidth + tickWidth, hyperHeight + tickHeight);
                canvas.drawRect(mRect, mFillPaint);
                mRect.set(tickOffset + shortDimension, hyperHeight, tickOffset + shortDimension + tickWidth, hyperHeight + tickHeight);
                canvas.drawRect(mRect, mFillPaint);
            }
        }

        // The shared array is set back to the channel colours, since the hyperdrive branch may
        // have left its own colours in it.
        mColorArray[0] = mColor.getColor();
        mColorArray[1] = mColor.getLightColor();


        // The selected range spans from the lower thumb centre to the upper one. In portrait the
        // upper thumb has the smaller y, so xMaximum is the top edge.
        if (isLandscape) {
            mRect.set(xMinimum, 0, xMaximum, longDimension);
            mLinearGradient = new LinearGradient(xMinimum, 0, xMaximum, longDimension, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
        } else {
            mRect.set(0, xMaximum, shortDimension, xMinimum);
            mLinearGradient = new LinearGradient(0, xMaximum, shortDimension, xMinimum, mColorArray, mColorPositions, Shader.TileMode.REPEAT);
        }

        mGradientFill.setShader(mLinearGradient);
        //Let the corners be rounded
        canvas.drawRoundRect(mRect, mRect.height(), mRect.height(), mGradientFill);

    }

    private void drawThumbWithSize(float thumbWidth, float thumbHeight, Canvas canvas) {
        // thumbWidth here is the parameter. The white disc is inset by thumbShadow so the shadow
        // fits inside the square. Example: width 70 and shadow 8 put the disc at 8..62 and the dot
        // at 26..44, since 8 + 54/3 = 26.
        mRect.set(thumbShadow, thumbShadow, thumbWidth - thumbShadow, thumbHeight - thumbShadow);
        mShadowedFill.setColor(Color.WHITE);
        canvas.drawRoundRect(mRect, mRect.width() / 2, mRect.height() / 2, mShadowedFill);
        float thumbStroke = thumbShadow + (thumbWidth - 2 * thumbShadow) / 3;
        mRect.set(thumbStroke, thumbStroke, thumbWidth - thumbStroke, thumbHeight - thumbStroke);
        mFillPaint.setColor(mColor.getColor());
        canvas.drawRoundRect(mRect, mRect.width() / 2, mRect.height() / 2, mFillPaint);
    }

    private void drawTextWithSize(float xArea, float yArea, Canvas canvas, String text) {
        // getTextBounds fills mRectT with the glyph bounds relative to the baseline. Subtracting
        // their exactCenterY from yArea/2 centres the glyphs vertically; for example, bounds
        // -20..0 with yArea 100 give a baseline at 60.
        mRectT.set(0, 0, (int) xArea, (int) (yArea));
        mTextPaint.getTextBounds(text, 0, text.length(), mRectT);
        canvas.drawText(text, xArea / 2, yArea / 2 - mRectT.exactCenterY(), mTextPaint);
    }

    /**
     * Updates the values for the view.
     *
     * @param minimumValue  The lower value
     * @param maximumValue  The upper value
     * @param hyperdriveMax The maximum usable value for the Hyperdrive mode
     */
    public void updateValues(double minimumValue, double maximumValue, double hyperdriveMax) {
        // Values are stored without clamping against the bounds or each other, and no listener is
        // called.
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.enforcedBound = hyperdriveMax;
        invalidate();
    }

    public Prime.Color getColor() {
        return mColor;
    }

    /**
     * Like the other setters below, this only stores the value; it appears at the next redraw,
     * such as the one updateValues triggers.
     */
    public void setColor(Prime.Color mColor) {
        this.mColor = mColor;
    }

    public double getMaximumValue() {
        return maximumValue;
    }

    public double getMinimumValue() {
        return minimumValue;
    }

    public void setListener(PowerRangeSliderChangeListener listener) {
        mListener = listener;
    }

    public void setMaximumBound(double bound) {
        this.maximumBound = bound;
    }

    public void setHyperdriveEnabled(boolean enabled) {
        this.hyperdriveEnabled = enabled;
    }

    public void setMaxPercentage(double max) {
        this.maxPercentage = max;
    }

    /**
     * DRAG_LEFT is the minimum thumb and DRAG_RIGHT the maximum thumb in both orientations.
     */
    private enum State {
        IDLE, DRAG_LEFT, DRAG_RIGHT
    }

    /**
     * onChange fires on every touch event while a thumb is being dragged, including the first
     * ACTION_DOWN on it.
     */
    public interface PowerRangeSliderChangeListener {

        /**
         * Transmits slider value
         *
         * @param color   returns the color of the slider
         * @param minimum returns the minimum slider value
         * @param maximum returns the maximum slider value
         */
        void onChange(Prime.Color color, double minimum, double maximum);

        /**
         * Called once when a drag ends by release or cancel; left is true when the minimum thumb
         * was dragged.
         */
        void onFinish(PowerRangeSlider slider, boolean left);
    }


}
