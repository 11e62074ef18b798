/*
 * Draws a one-dimensional intensity slider as a custom View and turns touch drags into values
 * between 0 and a settable maximum. onSizeChanged picks the orientation from the aspect ratio and
 * derives the track, thumb and marker geometry from the short side. onDraw then draws the track
 * through drawTrackWithSize and the thumb through drawThumbWithSize, and refreshes an optional
 * label. positionForValue and valueForPosition map values to view coordinates and back as inverses
 * of each other. An optional hyperdrive mode squeezes values above 1000 into the far 27% of the
 * track. onTouchEvent clamps each dragged value, stores it and reports it to a listener, while
 * updateValues lets the owner push a value and an enforced bound back in.
 */
package com.mivivio.prime.mobius.lighting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.prime.mobius.lighting.MobiusSlidersFragment;
import com.mivivio.prime.primeControl.view.ControlLabels;
import com.c2.comm.M;
import com.c2.comm.utilities.UIColor;

public class MobiusSlider
        extends View {

    /**
     * Lower end of the value range; every mapping subtracts it, and drags are clamped to it.
     */
    private final double minimumBound = 0;
    /**
     * Upper end of the value range, mapped to the far end of the track.
     */
    private double maximumBound = 1000;
    /**
     * Passed with intensityValue and maximumBound to the label formatter in onDraw; no geometry
     * uses it.
     */
    private double maxPercentage = 100;
    /**
     * Current value; it drives the thumb position and the progress fill, and is written by drags,
     * updateValues and setIntensityValue.
     */
    private double intensityValue = 200;
    /**
     * Caps the drawn available strip and, when it is above hyperDivider, the drag limit; see
     * onTouchEvent for the clamp.
     */
    private double enforcedBound = 1000;
    /**
     * When true, the value mapping splits the track at hyperDivider and drawTrackWithSize adds the
     * strip, the gradient and the tick markers.
     */
    private boolean hyperdriveEnabled = false;
    /**
     * Value where the hyperdrive section begins; it is also the lowest drag limit, whatever
     * enforcedBound is.
     */
    private final double hyperDivider = 1000;

    /**
     * Source of the fill colours through getColor/getLightColor, and the key handed to the
     * listener and the label.
     */
    private M.VisualID mColor = M.VisualID.CoolWhite;

    // Thumb
    private int thumbWidth = 0;                // Width of the thumb.
    private int thumbShadow = 0;               // size of shadow around the thumb.

    private final int tickHeight = 2;          // actually width for vertical display.
    private int tickWidth = 0;                  // actually height for vertical display.
    private final int tickOffset = 5;           // distance from the tick to the edge of the track.
    /**
     * Also used as the thickness of the tick marks, in raw pixels rather than dp.
     */
    private final int hyperSeparator = 2;       // spacing around the hyperdrive marker


    private boolean landscape = false;
    private int hyperHeight = 0;                // Height of the Hyperdrive marker separating normal and hyperdrive.
    private int trackStrokeWidth = 0;           // the stroke width for the track side, also available area
    private int trackOffset = 0;                // offset away from the side of the view.
    private int trackEndOffset = 0;             // offset away from the end of the view

    /**
     * Inset and width of the thin strip drawn inside the track in hyperdrive mode; onSizeChanged
     * sets both so the strip sits centred across the track.
     */
    private int availableOffset = 0;
    private int availableStrokeWidth = 0;

    private int sliderSize = 0;        // stores the length of the slider, excluding thumb overhang

    // Drawing for intensity gradient
    private final float[] mColorPositions = new float[] {0.0f, 1.0f};
    /**
     * Scratch colours that are overwritten right before each LinearGradient is built; the red and
     * blue start values only feed the constructor's placeholder gradient.
     */
    private final int[] mColorArray = new int[]{Color.RED, Color.BLUE};

    /**
     * DRAG lasts from ACTION_DOWN until ACTION_UP, and only DRAG lets touch events change the
     * value.
     */
    private enum State {
        IDLE,
        DRAG
    }

    /**
     * onChange fires on every touch event of a drag with the clamped value; onFinish fires on
     * ACTION_UP, and only if a drag was in progress.
     */
    public interface MobiusSliderChangeListener {
        void onChange(M.VisualID visualID, double value);
        void onFinish();
    }

    /**
     * Read in onSizeChanged and in every draw, so it must be set before layout; wide sliders let
     * the track fill the short side and draw a ring thumb instead of a filled one.
     */
    public boolean isWide = false;
    /**
     * Pixels per dp for this display.
     */
    private final float px;
    private final RectF mRect;

    private final Paint mFillPaint;
    private final Paint mStrokePaint;
    private final Paint mShadowedFill;
    private final Paint mGradientFill;

    private LinearGradient mLinearGradient;


    private final int trackColor = Color.argb(255, 242, 244, 247);       //#F2F4F7
    private final int hyperLightColor    = Color.argb(255,  86,  48, 146);       //#563092
    private final int hyperColor   = Color.argb(255,   0, 173, 234);       //#00adea
    private final int tickColor    = Color.argb(255, 216, 224, 232);       //#D8E0E8

    private State mState;

    private MobiusSliderChangeListener mListener;

    private ControlLabels mLabels;

    /**
     * Sets up the paints and the dp-based shadow size; all geometry waits for onSizeChanged.
     */
    public MobiusSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Collect pixels for dp
        mState = State.IDLE;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics());
        // 4dp; it is also how far the thumb circle is inset inside its square, and half of it is
        // the ring stroke in wide mode.
        thumbShadow = (int)(4 * px);


        mRect = new RectF();

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mShadowedFill = new Paint();
        mShadowedFill.setStyle(Paint.Style.FILL);
        mShadowedFill.setAntiAlias(true);
        // Software layer: hardware-accelerated canvases may ignore setShadowLayer on shapes other
        // than text, which would drop the thumb shadow.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowedFill);

        mGradientFill = new Paint();
        mGradientFill.setStyle(Paint.Style.FILL);
        mGradientFill.setAntiAlias(true);


        // Zero-length placeholder so the field is not null; drawTrackWithSize builds a new
        // gradient before each gradient draw.
        mLinearGradient = new LinearGradient(0, 0, 0, 0, mColorArray,
                mColorPositions, Shader.TileMode.REPEAT);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Blur radius thumbShadow with half-transparent black and no offset, so the shadow rings
        // the thumb evenly.
        mShadowedFill.setShadowLayer(thumbShadow, 0, 0, Color.argb(120, 0, 0, 0));

        // Each translate is undone right after its draw, so the next step starts from view
        // coordinates. Non-wide tracks are inset by trackEndOffset along their length and by
        // trackOffset across; wide tracks span the whole view, hence the extra 2 * trackEndOffset
        // of length.
        if (landscape) {
            canvas.translate(isWide ? 0 : trackEndOffset, trackOffset);
            drawTrackWithSize(sliderSize + (isWide ? (trackEndOffset * 2) : 0), trackStrokeWidth, canvas);
            canvas.translate(isWide ? 0  : -trackEndOffset, -trackOffset);

            // positionForValue already includes trackEndOffset, so dX is the thumb centre in view
            // coordinates; shifting back by half of thumbWidth puts the thumb square's origin
            // there.
            float dX = positionForValue(this.intensityValue);
            canvas.translate(dX - thumbWidth / 2f, 0);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(-dX + thumbWidth / 2f, 0);
        } else {
            canvas.translate(trackOffset, isWide ? 0 : trackEndOffset);
            drawTrackWithSize(trackStrokeWidth, sliderSize + (isWide ? (trackEndOffset * 2) : 0), canvas);
            canvas.translate(-trackOffset, isWide ? 0  : -trackEndOffset);

            // Same as landscape, but along y, where higher values sit nearer the top.
            float dY = positionForValue(this.intensityValue);
            canvas.translate(0, dY - thumbWidth / 2f);
            drawThumbWithSize(thumbWidth, thumbWidth, canvas);
            canvas.translate(0, -dY + thumbWidth / 2f);
        }

        // The label is rebuilt on every draw, so it follows drags and updateValues without extra
        // calls.
        if (mLabels !=null) {
            mLabels.setLabel(mColor, MobiusSlidersFragment.getPercentString(intensityValue, maximumBound, maxPercentage, "%d"));
        }
    }


    /**
     * Defers fully to View's measuring, so the size comes from the layout and the geometry is
     * derived later in onSizeChanged.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A square view counts as portrait.
        this.landscape = h < w;

        // The thumb is a square of the short side, and trackEndOffset is half of it, so a thumb
        // centred on either end stays inside the view. For example, a non-wide view of 400x40
        // gives thumbWidth 40, trackEndOffset 20, sliderSize 360, hyperHeight 97 (integer
        // division), trackStrokeWidth 10 and trackOffset 15.
        if (this.landscape) {
            this.thumbWidth = h;
            trackEndOffset = h / 2;
            this.trackStrokeWidth = isWide ? h : h / 4;
            int sliderWidth = w - 2 * trackEndOffset;
            this.sliderSize = sliderWidth;
            this.hyperHeight = sliderWidth * 27 / 100;
            // 3/8 + 1/4 + 3/8 of the short side, which centres the quarter-width track.
            trackOffset = isWide ? 0 : (h * 3) / 8;
        } else {
            this.thumbWidth = w;
            trackEndOffset = w / 2;
            this.trackStrokeWidth = isWide ? w : w / 4;
            int sliderHeight = h - 2 * (trackEndOffset);
            this.sliderSize = sliderHeight;
            this.hyperHeight = sliderHeight * 27 / 100;
            trackOffset = isWide ?  0 : w * 3 / 8;
        }

        // Wide tracks get a fixed 3dp line centred in the full-width track. Narrow tracks get a
        // quarter of the track width at a 3/8 inset, again centred: a 10px track gives a 2px strip
        // at offset 3.
        if (isWide) {
            this.availableStrokeWidth = (int)(3 * px);   // 3dp for wide
            this.availableOffset = (this.trackStrokeWidth - availableStrokeWidth) / 2;
        } else {
            this.availableStrokeWidth = this.trackStrokeWidth / 4;
            this.availableOffset = this.trackStrokeWidth * 3 / 8;
        }

        // Length of the hyperdrive tick marks drawn outside the track.
        tickWidth = this.thumbWidth / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Get this for 1D sliders
        float pos = this.landscape ? event.getX() : event.getY();

        // ACTION_UP ends the drag, and the state reset means this up event does not change the
        // value.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if (this.mListener != null && mState == State.DRAG) {
                this.mListener.onFinish();
            }
            mState = State.IDLE;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The down event falls through to the update below, so a tap jumps the thumb to the
            // touch point.
            mState = State.DRAG;
        }

        if (mState == State.DRAG) {
            // Clamps to 0 below and to max(enforcedBound, 1000) above. With enforcedBound 600 the
            // upper limit is 1000; with 1500 it is 1500.
            double value = Math.min (Math.max(valueForPosition(pos), minimumBound), Math.max(enforcedBound, hyperDivider));
            this.intensityValue = value;
            if (mListener != null) {
                mListener.onChange(mColor, value);
            }
        }

        // Redraws after every event, including those that change nothing.
        this.invalidate();

        // Consuming every event, ACTION_DOWN included, is what keeps the later move and up events
        // coming to this view.
        return true;
    }

    /**
     * Draws into a canvas translated to the track origin for non-wide sliders, or left at the view
     * origin for wide ones. It draws the background track, then the hyperdrive strip, gradient and
     * ticks when enabled, then the progress fill. mRect is reused for each shape, so each set call
     * must come just before its draw.
     */
    private void drawTrackWithSize(float width, float height, Canvas canvas) {

        mRect.set(0, 0, width, height);

        // Full available track
        mFillPaint.setColor(trackColor);
        // A corner radius of half the stroke width gives round ends.
        canvas.drawRoundRect(mRect, trackStrokeWidth/2, trackStrokeWidth/2, mFillPaint);

        // Marker end position of enforced bound (or maximum value if not enforced)
        float fillEnd = positionForValue(Math.min(this.enforcedBound, hyperDivider));
        // positionForValue returns view coordinates, and non-wide drawing is translated by
        // trackEndOffset, so that offset is subtracted here and in the similar steps below.
        fillEnd -= this.isWide ? 0 : trackEndOffset;

        // The landscape strip runs from the track start to just before fillEnd. The portrait strip
        // runs from just below fillEnd to the bottom, because values grow upward there.
        // hyperSeparator leaves the gap.
        if (this.hyperdriveEnabled) {
            if (landscape) {
                if (this.isWide) {
                    mRect.set(trackEndOffset,
                            availableOffset,
                            fillEnd - hyperSeparator,
                            availableOffset + this.availableStrokeWidth);
                } else {
                    mRect.set(availableOffset,
                            availableOffset,
                            fillEnd - hyperSeparator,
                            availableOffset + this.availableStrokeWidth);
                }
            } else {
                if (this.isWide) {
                    mRect.set(availableOffset,
                            fillEnd + hyperSeparator,
                            availableOffset + this.availableStrokeWidth,
                            height - trackEndOffset);
                } else {
                    mRect.set(availableOffset,
                            fillEnd + hyperSeparator,
                            availableOffset + this.availableStrokeWidth,
                            height - availableOffset);
                }
            }
            // Fill in normal section below the hyperdrive divider
            mFillPaint.setColor(UIColor.create(mColor.getColor()));
            canvas.drawRect(mRect, mFillPaint);

            // check whether the enforced bound reaches into hyperdrive (are we above 1000?)
            if (enforcedBound > hyperDivider) {
                // The gradient bar runs from the divider to the enforced bound, capped at
                // maxLength. For example, a wide landscape slider with sliderSize 360, hyperHeight
                // 97, trackEndOffset 20, maximumBound 2000 and enforcedBound 1500 gives
                // thousandPosition 283, enforcedPosition 331.5, maxLength 117, and a bar 48.5
                // long.
                float enforcedPosition;
                float thousandPosition;    // Position of the hyperdrive bound
                // The channel start (max of gradient) is set by the hyperdrive bound
                if (landscape) {
                    // The gradient runs from the light colour to the hyperdrive colour as x
                    // increases.
                    mColorArray[0] = hyperLightColor;
                    mColorArray[1] = hyperColor;

                    if (this.isWide) {
                        enforcedPosition = positionForValue(enforcedBound);
                        thousandPosition = positionForValue(hyperDivider);
                        float maxLength = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) + trackEndOffset;
                        mRect.set(thousandPosition,
                                availableOffset,
                                thousandPosition + Math.min(enforcedPosition - thousandPosition, maxLength),
                                availableOffset + this.availableStrokeWidth);

                        mLinearGradient = new LinearGradient(thousandPosition, availableOffset,
                                thousandPosition + Math.min(enforcedPosition - thousandPosition, maxLength),
                                availableOffset + this.availableStrokeWidth,
                                mColorArray, mColorPositions, Shader.TileMode.REPEAT);

                    } else {
                        enforcedPosition = positionForValue(enforcedBound) - trackEndOffset;
                        thousandPosition = positionForValue(hyperDivider) - trackEndOffset;
                        float maxLength = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) - availableOffset;

                        mRect.set(thousandPosition,
                                availableOffset,
                                thousandPosition + Math.min((enforcedPosition - thousandPosition), maxLength),
                                availableOffset + this.availableStrokeWidth);

                        mLinearGradient = new LinearGradient(thousandPosition, availableOffset,
                                thousandPosition + Math.min((enforcedPosition - thousandPosition), maxLength),
                                availableOffset + this.availableStrokeWidth,
                                mColorArray, mColorPositions, Shader.TileMode.REPEAT);
                    }


                } else {
                    // The colours are reversed because the portrait rect starts at
                    // enforcedPosition, the higher value with the smaller y, and runs down to the
                    // divider. Math.max(0, …) keeps the height from going negative.
                    mColorArray[0] = hyperColor;
                    mColorArray[1] = hyperLightColor;

                    if (this.isWide) {
                        enforcedPosition = positionForValue(enforcedBound);
                        thousandPosition = positionForValue(hyperDivider);
                        float maxLength = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) + trackEndOffset;

                        mRect.set(availableOffset,
                                enforcedPosition,
                                availableOffset + this.availableStrokeWidth,
                                enforcedPosition + Math.max(0,Math.min(thousandPosition - enforcedPosition, maxLength)));

                        mLinearGradient = new LinearGradient(availableOffset, enforcedPosition,
                                availableOffset + this.availableStrokeWidth,
                                enforcedPosition + Math.max(0,Math.min(thousandPosition - enforcedPosition, maxLength)),
                                mColorArray, mColorPositions, Shader.TileMode.REPEAT);
                    } else {
                        enforcedPosition = positionForValue(enforcedBound) - trackEndOffset;
                        thousandPosition = positionForValue(hyperDivider) - trackEndOffset;
                        float maxLength = Math.abs(positionForValue(hyperDivider) - positionForValue(maximumBound)) - availableOffset;
                        mRect.set(availableOffset,
                                availableOffset + enforcedPosition,
                                availableOffset + this.availableStrokeWidth,
                                availableOffset + enforcedPosition + Math.max(0,Math.min((thousandPosition - enforcedPosition) - availableOffset, maxLength)));

                        mLinearGradient = new LinearGradient(availableOffset, availableOffset + enforcedPosition,
                                availableOffset + this.availableStrokeWidth,
                                availableOffset + enforcedPosition + Math.max(0,Math.min((thousandPosition - enforcedPosition) - availableOffset, maxLength)),
                                mColorArray, mColorPositions, Shader.TileMode.REPEAT);
                    }
                }
                // The shader must be set before the draw, since mGradientFill is shared with the
                // progress fill.
                mGradientFill.setShader(mLinearGradient);
                canvas.drawRect(mRect, mGradientFill);
            }

            // draw hyperdrive markers
            if (!this.isWide) {

                // Vertical / horizontal marker.
                mFillPaint.setColor(tickColor);

                // The ticks sit at the divider, which is sliderSize - hyperHeight along a
                // landscape track and hyperHeight down a portrait one. Each is drawn tickOffset
                // outside a long edge, in the margin left by trackOffset. With tickWidth 10, the
                // first landscape tick spans y from -15 to -5.
                if (landscape) {
                    mRect.set(sliderSize - hyperHeight - hyperSeparator,
                            -tickOffset - tickWidth,
                            sliderSize - hyperHeight,
                            -tickOffset - tickWidth + tickWidth);
                } else {
                    mRect.set(-tickOffset - tickWidth,
                            hyperHeight,
                            -tickOffset,
                            hyperHeight + hyperSeparator);
                }
                canvas.drawRect(mRect, mFillPaint);

                // The second tick goes on the opposite long edge, past the track's far side.
                if (landscape) {
                    mRect.set(sliderSize - hyperHeight - hyperSeparator,
                            height + tickOffset,
                            sliderSize - hyperHeight,
                            height + tickOffset + tickWidth);
                } else {
                    mRect.set(width + tickOffset,
                            hyperHeight,
                            width + tickOffset + tickWidth,
                            hyperHeight + hyperSeparator);
                }
                canvas.drawRect(mRect, mFillPaint);
            }
        }

        float position = positionForValue(intensityValue);
        // Draw the progress segment
        if (landscape) {
            // The landscape gradient goes from the base colour at the track start to the light
            // colour at the value.
            mColorArray[0] = UIColor.create(mColor.getColor());
            mColorArray[1] = UIColor.create(mColor.getLightColor());

            // A non-wide fill ends at the thumb centre, which is position - trackEndOffset in
            // translated coordinates. The wide canvas is not translated, so position +
            // trackEndOffset reaches the thumb's far edge.
            mRect.set(0,
                    0,
                    position + (this.isWide ? trackEndOffset : -trackEndOffset),
                    height);

            mLinearGradient = new LinearGradient(0, 0,
                    (this.isWide ? trackEndOffset : -trackEndOffset) + position,
                    height, mColorArray, mColorPositions, Shader.TileMode.REPEAT);

            mGradientFill.setShader(mLinearGradient);
            canvas.drawRoundRect(mRect, mRect.height(), mRect.height(), mGradientFill);
        } else {
            // The portrait gradient mirrors landscape: light colour at the value, near the top,
            // and base colour at the bottom, where the track starts.
            mColorArray[0] = UIColor.create(mColor.getLightColor());
            mColorArray[1] = UIColor.create(mColor.getColor());
            // The fill runs from the value position down to the track bottom, so it grows upward
            // as the value rises.
            mRect.set(0,
                    position - trackEndOffset,
                    width,
                    height);

            mLinearGradient = new LinearGradient(0,
                    position - trackEndOffset,
                    width,
                    height, mColorArray, mColorPositions, Shader.TileMode.REPEAT);

            mGradientFill.setShader(mLinearGradient);
            canvas.drawRoundRect(mRect, mRect.width(), mRect.width(), mGradientFill);
        }
    }

    /**
     * Draws into a canvas translated so the thumb square starts at the origin, insetting by
     * thumbShadow on each side so the shadow fits within the square.
     */
    private void drawThumbWithSize(float width, float height, Canvas canvas) {

        if (this.isWide) {
            // Wide thumbs are a translucent white ring whose stroke is half the shadow size.
            mRect.set(thumbShadow, thumbShadow, width - thumbShadow, height - thumbShadow);
            mStrokePaint.setColor(Color.argb(136, 255, 255, 255));
            mStrokePaint.setStrokeWidth(thumbShadow/2f);
            canvas.drawRoundRect(mRect, mRect.width() / 2f, mRect.height() / 2f, mStrokePaint);

        } else {

            // A white shadowed disc, then a coloured dot on top.
            mRect.set(thumbShadow, thumbShadow, width - thumbShadow, height - thumbShadow);
            mShadowedFill.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(mRect, mRect.width() / 2f, mRect.height() / 2f, mShadowedFill);

            // The dot's diameter is a third of the disc's. For example, a 40px thumb with a 4px
            // shadow gives a 32px disc and a dot of about 10.7px.
            float percentOffset = (width - thumbShadow * 2) / 3f;
            mRect.set(thumbShadow + percentOffset,
                    thumbShadow + percentOffset,
                    width - thumbShadow - percentOffset,
                    height - thumbShadow - percentOffset);
            mFillPaint.setColor(UIColor.create(mColor.getColor()));
            canvas.drawRoundRect(mRect, mRect.width() / 2f, mRect.height() / 2f, mFillPaint);
        }
    }


    /**
     * The owner pushes both the value and the bound, then redraws; unlike a drag, this neither
     * clamps nor calls the listener.
     */
    public void updateValues(double value, double bound) {
        this.intensityValue = value;
        this.enforcedBound = bound;
        this.invalidate();
    }

    /**
     * Works only after onSizeChanged has set sliderSize, trackEndOffset and hyperHeight.
     */
    private float positionForValue(double value) {
        if (!hyperdriveEnabled) {
            // return 1D Position for generalised bounds
            if (landscape) {
                // 0 maps to trackEndOffset and maximumBound to sliderSize + trackEndOffset. With
                // sliderSize 360, trackEndOffset 20 and maximum 1000, the value 500 maps to 200.
                return sliderSize * (float) (((value - minimumBound) / (maximumBound - minimumBound))) + trackEndOffset;
            } else {
                // Inverted, so 0 lands at the bottom (380) and the maximum at the top (20).
                return sliderSize - sliderSize * (float) ((value - minimumBound) / (maximumBound - minimumBound)) + trackEndOffset;
            }
        } else {
            // hyperdrive remapping
            if (value < hyperDivider) {
                // below hyperdrive
                if (landscape) {
                    // Values 0 to 1000 fill the first sliderSize - hyperHeight pixels: 500 maps to
                    // 263 * 0.5 + 20 = 151.5.
                    return (sliderSize - hyperHeight) * (float) ((value - minimumBound) / hyperDivider) + trackEndOffset;
                } else {
                    return sliderSize - (sliderSize - hyperHeight) * (float) (((value - minimumBound) / hyperDivider)) + trackEndOffset;
                }

            } else {
                // above hyperdrive
                if (landscape) {
                    // The last hyperHeight pixels cover 1000 to maximumBound, so 1000 lands at
                    // 283, where the lower branch ends. This needs maximumBound above
                    // hyperDivider.
                    return hyperHeight * (float) (((value - hyperDivider) / (maximumBound - hyperDivider))) + (sliderSize - hyperHeight) + trackEndOffset;
                } else {
                    // Portrait puts 1000 at hyperHeight + trackEndOffset (117) and maximumBound at
                    // 20.
                    return hyperHeight - hyperHeight * (float) ((value - hyperDivider) / (maximumBound - hyperDivider)) + trackEndOffset;
                }
            }
        }
    }

    /**
     * 1D value given for position.
     * This is the inverse of the position for value function.
     */
    private double valueForPosition(float position) {
        // Divides by sliderSize, so it needs the geometry from onSizeChanged.
        if (!this.hyperdriveEnabled) {
            if (this.landscape) {
                // Position 200 gives (200 - 20) * 1000 / 360 = 500.
                return minimumBound + (position - trackEndOffset) * ((maximumBound - minimumBound) / sliderSize);
            } else {
                // Position 200 gives (200 - 360 - 20) * -(1000 / 360) = 500.
                return minimumBound + ((position - sliderSize - trackEndOffset) * -((maximumBound - minimumBound) / sliderSize));
            }
        } else {
            // The split is where positionForValue puts the divider: a landscape x below 283, or a
            // portrait y of 117 or more, falls in the range below the divider.
            if ((position < sliderSize - hyperHeight + trackEndOffset && this.landscape) ||
                    (position >= hyperHeight + trackEndOffset && !this.landscape)) {
                if (landscape) {
                    return minimumBound + (position - trackEndOffset) * ((hyperDivider - minimumBound) / (sliderSize - hyperHeight));
                } else {
                    // Position 117 gives (117 - 380) * -(1000 / 263) = 1000.
                    return minimumBound + ((position - sliderSize - trackEndOffset) * -((hyperDivider - minimumBound) / (sliderSize - hyperHeight)));
                }
            } else {
                if (landscape) {
                    return hyperDivider + ((position + hyperHeight - sliderSize - trackEndOffset) * ((maximumBound - hyperDivider) / hyperHeight));
                } else {
                    // With maximumBound 2000, position 20 gives 1000 + (20 - 97 - 20) * -(1000 /
                    // 97) = 2000.
                    return hyperDivider + ((position - hyperHeight - trackEndOffset) * -((maximumBound - hyperDivider) / hyperHeight));
                }
            }
        }
    }


    /**
     * The setters here only store the value and do not call invalidate, so a redraw, for example
     * through updateValues, is needed for a change to show.
     */
    public void setColor(M.VisualID color) {
        mColor = color;
    }

    public void setHyperdriveEnabled(boolean hyperdriveEnabled) {
        this.hyperdriveEnabled = hyperdriveEnabled;
    }

    public void setIntensityValue(double intensityValue) {
        this.intensityValue = intensityValue;
    }

    public void setListener(MobiusSliderChangeListener listener) {
        this.mListener = listener;
    }

    public void setMaximumBound(double maximumBound) {
        this.maximumBound = maximumBound;
    }

    /**
     * A null label is allowed; onDraw skips the label update then.
     */
    public void setLabels(ControlLabels labels){
        this.mLabels = labels;
    }

    public void setMaxPercentage(double maxPercentage) {
        this.maxPercentage = maxPercentage;
    }

    /**
     * Returns the last value set by a drag, updateValues or setIntensityValue.
     */
    public double getIntensityValue() {
        return intensityValue;
    }

    public M.VisualID getColor() {
        return mColor;
    }
}
