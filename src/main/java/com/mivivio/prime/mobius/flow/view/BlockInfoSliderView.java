/*
 * Draws a pump block editor: a grid of option tiles on the left and one vertical slider per
 * adjustable pump parameter on the right, both taken from the current PumpPrimitive. Each draw
 * lays the block out from the view size and the primitive's parameters, then records every tile
 * and slider rectangle, so touch handling hit-tests against the last drawn frame. A drag on a
 * slider maps the finger's y back to a value stepped by the slider settings and writes it into the
 * primitive in place. Taps on a tile or on a slider's value text go to the listener.
 */
package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.c2.comm.utilities.UIColor;

import java.util.ArrayList;

/**
 * Draws option tiles in a grid on the left and vertical sliders on the right, the whole block
 * centred horizontally. A touch on a slider starts a drag that edits that parameter; a tap on a
 * slider's value above it asks for the value to be typed (speeds) or picked (times). A tap on an
 * option applies the option at once.
 */
@SuppressWarnings("unused")
public class BlockInfoSliderView extends View {

    /**
     * valueChanging fires on every drag step and on an option tap. valueChanged fires only when a
     * slider drag ends, on ACTION_UP or ACTION_CANCEL. chooseTime and editIntensity ask for a
     * time or a speed to be entered, after a tap on that slider's value.
     */
    public interface OnValueChanged {
        void valueChanging();
        void valueChanged();
        void chooseTime(M.PumpParameterEntry entry, Integer initialValue);
        void editIntensity(M.PumpParameterEntry entry);
    }

    /**
     * Model and primitive type feed settings(), which picks each parameter's slider ranges; they
     * keep these defaults until setDevices gives a device.
     */
    private M.Model mModel = M.Model.Nero5;
    private M.PrimitiveType mPrimitiveType = M.PrimitiveType.PumpV1;
    private PumpPrimitive mPrimitive = new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed);
    public TextView countdownLabel;

    /**
     * Layout sizes from here on are written in dp; the constructor multiplies each one by px once,
     * so they hold pixels after construction.
     */
    private float SLIDER_MARGIN_TOP = 48;
    private float SLIDER_MARGIN_BOT = 16;
    private float SLIDER_MARGIN_LR = 16;
    private float SLIDER_DIVIDER = 30;
    private float OPTION_WIDTH = 112;
    private float OPTION_DIVIDER = 8;
    private float OPTION_SELECTED_OUTER_STROKE = 3;
    private float OPTION_SELECTED_INNER_STROKE = 1;
    private int OPTION_SELECTED_OUTER_COLOR = UIColor.create(0xE0E3E8);
    private int OPTION_SELECTED_INNER_COLOR = UIColor.create(0x4E5D6F);
    private float OPTION_SELECTED_INNER_OFFSET = 2;
    private float OPTION_INNER_STROKE = 1;
    private int OPTION_INNER_COLOR = UIColor.create(0xE5E5E5);
    private float OPTION_INNER_OFFSET = 11;
    private float TIME_GRADIENT_HEIGHT = 30;

    /**
     * A listener that does nothing, so touch handling can call it before setListener is used.
     */
    private OnValueChanged mListener = new BlockInfoSliderView.OnValueChanged() {
        @Override
        public void valueChanging(){}
        @Override
        public void valueChanged(){}
        @Override
        public void chooseTime(M.PumpParameterEntry entry, Integer initialValue){}
        @Override
        public void editIntensity(M.PumpParameterEntry entry){}
    };
    /**
     * Pixels per dp, set in the constructor; every px*N expression below is N dp.
     */
    private float px = 1;

    /**
     * Hit rectangles for the option tiles, rebuilt on each draw in the same order as
     * optionParams(), so index i matches option i.
     */
    ArrayList<RectF> mOptionBackgrounds = new ArrayList<>();
    /**
     * The parameter being dragged: set when ACTION_DOWN lands inside a slider, cleared on
     * ACTION_UP or ACTION_CANCEL.
     */
    @Nullable M.PumpParameterEntry mDownParam = null;

    /**
     * Three rows with two dividers share the view height, capped at 100dp; e.g. height 300 with px
     * 1 gives (300 - 16) / 3 ≈ 94.7.
     */
    private float OPTION_HEIGHT() { return Math.min(px*100,(getHeight() - (OPTION_ROWS - 1) * OPTION_DIVIDER)/((float)OPTION_ROWS)); }
    private int OPTION_ROWS = 3;
    private int mLabel1Color = UIColor.create(0x8C949E);
    private Paint mLabel1Font = new Paint();
    private int mLabel2Color = UIColor.create(0x303443);
    private Paint mLabel2Font = new Paint();
    private Paint mOptionFont = new Paint();
    private Paint mFillPaint = new Paint();
    private Paint mStrokePaint = new Paint();
    private Path mPath = new Path();

    /**
     * Each pair is an option and whether it is drawn as selected.
     */
    private ArrayList<Pair<M.Optionable,Boolean>> optionParams() {
        ArrayList<Pair<M.Optionable,Boolean>> arr = new ArrayList<>();

        // Ramp type options appear only when the primitive holds a RampType entry; otherwise the
        // list is empty and no option column is laid out.
        if( mPrimitive.get(M.PumpParameterEntry.RampType) != null )
           {
            // Linear starts as selected, so it stays marked when the stored value matches none of
            // the three.
            arr.add(new Pair<M.Optionable, Boolean>(M.RampType.Linear, true));
            arr.add(new Pair<M.Optionable, Boolean>(M.RampType.Logarithmic, false));
            arr.add(new Pair<M.Optionable, Boolean>(M.RampType.Sinusoidal, false));
            Object object = mPrimitive.get(M.PumpParameterEntry.RampType);
            if( object == null || !(object instanceof M.RampType ) ) return arr;
            M.RampType value = (M.RampType) object;
            for( int i = 0; i < arr.size(); i++ )
                if( arr.get(i).first == value ) {
                    // Moves the mark from Linear to the stored value; e.g. Sinusoidal leaves
                    // Linear false and Sinusoidal true, and Linear is set false then true again.
                    arr.set( 0, new Pair<>(arr.get(0).first, false ));
                    arr.set( i, new Pair<>(arr.get(i).first, true ));
                    break;
                }
        }
        return arr;
    }
    /**
     * Each slider pairs a parameter with its current value, in params() order, for parameters that
     * have slider settings; a Short value is widened to int, and values of other types leave the
     * parameter out.
     */
    private ArrayList<Pair<M.PumpParameterEntry,Integer>> sliderParams() {
        ArrayList<Pair<M.PumpParameterEntry,Integer>> arr = new ArrayList<>();
        for( M.PumpParameterEntry entry : mPrimitive.params()) {
            if (settings(entry) != null) {
                Object object = mPrimitive.get(entry);
                if (object instanceof Short) arr.add( new Pair<>(entry,(int) ((Short) object)));
                else if (object instanceof Integer) arr.add( new Pair<>(entry,(Integer) object));
            }
        }
        return arr;
    }

    /** Speeds and, for this pump, times. */
    @Nullable
    private M.PumpSliderSettings settings(M.PumpParameterEntry entry) {
        return entry.sliderSettings(mPrimitiveType, mPrimitive.getMode(), mModel);
    }

    private float SLIDER_HEIGHT() { return getHeight() - SLIDER_MARGIN_TOP - SLIDER_MARGIN_BOT; }
    /**
     * Sliders share the width left after the side margins, the options block and the dividers,
     * capped at 70dp each; e.g. with px 1, width 600, one option column and two sliders: (600 - 32
     * - 112 - 30) / 2 = 213, so 70.
     */
    private float SLIDER_WIDTH() { return Math.min(px*70,(getWidth() - 2*SLIDER_MARGIN_LR - OPTIONS_WIDTH() - (sliderParams().size()-1)*SLIDER_DIVIDER)/((float)sliderParams().size())); }
    private float SLIDERS_WIDTH() { return SLIDER_WIDTH()*sliderParams().size() + Math.max(0,sliderParams().size() - 1)*SLIDER_DIVIDER; }
    /**
     * Sliders are right-aligned inside the centred block; in the example above the block is 306
     * wide, starts at 147, and the sliders start at 147 + 306 - 170 = 283.
     */
    private float SLIDERS_X_ORIGIN() { return OPTIONS_X_ORIGIN() + TOTAL_WIDTH() - SLIDERS_WIDTH(); }

    private float OPTIONS_X_ORIGIN() { return (getWidth() - TOTAL_WIDTH())/2; }

    /**
     * The 24-pixel gap between options and sliders is added only when both groups are present.
     */
    private float TOTAL_WIDTH() { return OPTIONS_WIDTH() + ( OPTION_COLS() > 0 && sliderParams().size() > 0 ? 24 : 0) + SLIDERS_WIDTH(); }
    /**
     * Ceiling of options over OPTION_ROWS: 3 options give one column, 4 give two.
     */
    private int OPTION_COLS() { return optionParams().size() == 0 ? 0 : (Math.max(optionParams().size(),1) - 1)/OPTION_ROWS + 1; }
    private float OPTIONS_WIDTH() { return OPTION_COLS()*OPTION_WIDTH + Math.max(0,OPTION_COLS() - 1)*OPTION_DIVIDER; }



    public BlockInfoSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Number of pixels in one dp on this display.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);

        mLabel1Font.setColor(mLabel1Color);
        mLabel1Font.setStyle(Paint.Style.FILL);
        mLabel1Font.setTextAlign(Paint.Align.CENTER);
        mLabel1Font.setAntiAlias(true);
        mLabel1Font.setTextSize(px*12);

        mLabel2Font.setColor(mLabel2Color);
        mLabel2Font.setStyle(Paint.Style.FILL);
        mLabel2Font.setTextAlign(Paint.Align.CENTER);
        mLabel2Font.setAntiAlias(true);
        mLabel2Font.setTextSize(px*14);
        mLabel2Font.setFakeBoldText(true);

        mOptionFont.setColor(Color.BLACK);
        mOptionFont.setStyle(Paint.Style.FILL);
        mOptionFont.setTextAlign(Paint.Align.CENTER);
        mOptionFont.setAntiAlias(true);
        mOptionFont.setTextSize(px*10);
        mOptionFont.setFakeBoldText(true);

        SLIDER_MARGIN_TOP *= px;
        SLIDER_MARGIN_BOT *= px;
        SLIDER_MARGIN_LR *= px;
        SLIDER_DIVIDER *= px;

        OPTION_WIDTH *= px;
        OPTION_DIVIDER *= px;
        OPTION_SELECTED_OUTER_STROKE *= px;
        OPTION_SELECTED_INNER_STROKE *= px;
        OPTION_SELECTED_INNER_OFFSET *= px;
        OPTION_INNER_STROKE *= px;
        OPTION_INNER_OFFSET *= px;

        TIME_GRADIENT_HEIGHT *= px;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The hit lists are rebuilt from scratch each draw so they match what is on screen now.
        mSliderBackgrounds.clear();
        mOptionBackgrounds.clear();

        for( int i = 0; i < optionParams().size(); i++ ) {

            Pair<M.Optionable,Boolean> option = optionParams().get(i);

            // Options fill column by column: index 4 with three rows lands in column 1, row 1.
            int col = i/OPTION_ROWS;
            int row = i%OPTION_ROWS;
            float x = OPTIONS_X_ORIGIN() + col*(OPTION_WIDTH + OPTION_DIVIDER);
            float y = row*(OPTION_HEIGHT() + OPTION_DIVIDER);
            RectF frame = new RectF( x, y, x + OPTION_WIDTH, y + OPTION_HEIGHT() );
            // A selected tile gets two concentric rings; an unselected tile gets one thin ring
            // inset 11dp.
            if( option.second ) {
                RectF outer_frame = new RectF( frame );
                // Insetting by half the stroke keeps the stroke's outer edge on the frame.
                outer_frame.inset( OPTION_SELECTED_OUTER_STROKE/2, OPTION_SELECTED_OUTER_STROKE/2 );
                mStrokePaint.setStrokeWidth( OPTION_SELECTED_OUTER_STROKE );
                mStrokePaint.setColor( OPTION_SELECTED_OUTER_COLOR );
                canvas.drawRoundRect( outer_frame, px*12, px*12, mStrokePaint );

                RectF inner_frame = new RectF( frame );
                inner_frame.inset( OPTION_SELECTED_INNER_OFFSET + OPTION_SELECTED_OUTER_STROKE, OPTION_SELECTED_INNER_OFFSET + OPTION_SELECTED_OUTER_STROKE);
                mStrokePaint.setStrokeWidth( OPTION_SELECTED_INNER_STROKE );
                mStrokePaint.setColor( OPTION_SELECTED_INNER_COLOR );
                // The inner corner radius shrinks with the inset so the two rounded rings stay
                // roughly parallel.
                canvas.drawRoundRect( inner_frame, px*12 - OPTION_SELECTED_INNER_OFFSET - OPTION_SELECTED_OUTER_STROKE/2, px*12 - OPTION_SELECTED_INNER_OFFSET - OPTION_SELECTED_OUTER_STROKE/2, mStrokePaint );

                // The selected tile's hit area is its outer ring, while an unselected tile only
                // answers taps inside its smaller inner ring.
                mOptionBackgrounds.add( outer_frame );
            } else {
                RectF inner_frame = new RectF( frame );
                inner_frame.inset( OPTION_INNER_OFFSET, OPTION_INNER_OFFSET);
                mStrokePaint.setStrokeWidth( OPTION_INNER_STROKE );
                mStrokePaint.setColor( OPTION_INNER_COLOR );
                canvas.drawRoundRect( inner_frame, px*12, px*12, mStrokePaint );

                mOptionBackgrounds.add( inner_frame );
            }

            String label_string = getContext().getString(option.first.text());
            // Label is centred on the hit rectangle, whose centre equals the tile centre since
            // both insets are symmetric, and sits 16dp above the tile bottom.
            canvas.drawText( label_string, mOptionBackgrounds.get(i).centerX(), y + OPTION_HEIGHT() - 16*px, mOptionFont);

            // Only PumpMode options carry an icon; ramp types draw text alone.
            Bitmap image = option.first instanceof M.PumpMode ? ((M.PumpMode) option.first).getIcon(getResources()) : null;

            if( image != null )
                canvas.drawBitmap(image,x+frame.width()/2 - image.getWidth()/2,y+frame.height()/2 - image.getHeight()/2 - 8,mFillPaint);
        }

        for( int i = 0; i < sliderParams().size(); i++ ) {
            Pair<M.PumpParameterEntry, Integer> slider = sliderParams().get(i);
            M.PumpSliderSettings settings = settings(slider.first);
            if (settings == null) continue;
            canvas.save();
            // Y of the top of the filled part, from the clamped value.
            float top = valueToPosition(slider.second, settings.min, settings.max);
            RectF frame = new RectF(SLIDERS_X_ORIGIN() + i*(SLIDER_WIDTH() + SLIDER_DIVIDER),
                    SLIDER_MARGIN_TOP,
                    SLIDERS_X_ORIGIN() + i*(SLIDER_WIDTH() + SLIDER_DIVIDER) + SLIDER_WIDTH(),
                    getHeight() - SLIDER_MARGIN_BOT);

            // Name and value text sit at 10dp and 30dp, inside the 48dp top margin above the
            // slider.
            // Times have no formatter and show as a short duration.
            canvas.drawText(getContext().getString(settings.label).toUpperCase(), frame.centerX(), px*10, mLabel1Font);
            canvas.drawText(settings.formatter != null ? settings.formatter.format(slider.second.shortValue())
                            : TimeUtilities.formatSuperShortDuration(getContext(), slider.second), frame.centerX(), px*30, mLabel2Font);

            mFillPaint.setColor( mSliderColor );
            mPath.reset();
            mPath.addRoundRect(frame, px*22, px*22, Path.Direction.CW );
            canvas.drawPath( mPath, mFillPaint );
            // Clipping to the rounded background makes the plain fill rectangle below take the
            // slider's rounded bottom corners; save and restore undo the clip for the next slider.
            canvas.clipPath(mPath);

            mFillPaint.setColor(mPrimitive.getMode().color1());
            // Fill runs from the value position down to the slider bottom, so the filled height
            // grows with the value.
            canvas.drawRect(SLIDERS_X_ORIGIN() + i * (SLIDER_WIDTH() + SLIDER_DIVIDER),top,SLIDERS_X_ORIGIN() + i * (SLIDER_WIDTH() + SLIDER_DIVIDER) + SLIDER_WIDTH(),getHeight() - SLIDER_MARGIN_BOT,mFillPaint);
            canvas.restore();

            // Added in sliderParams() order, so the touch handler can map a rectangle index back
            // to its parameter.
            mSliderBackgrounds.add( frame );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Sliders are hit-tested before options, using rectangles from the last draw.
        if( event.getAction() == MotionEvent.ACTION_DOWN ) {
            float x = event.getX();
            float y = event.getY();
            for( int i = 0; i < mSliderBackgrounds.size(); i++ ) {
                RectF frame = mSliderBackgrounds.get(i);
                if( frame.contains(x,y) ) {
                    mDownParam = sliderParams().get(i).first;
                    // Returning true claims the gesture so the following MOVE and UP events arrive
                    // here.
                    return true;
                }
                // The name and value drawn in the top margin above the slider.
                if( x >= frame.left && x <= frame.right && y < SLIDER_MARGIN_TOP ) {
                    Pair<M.PumpParameterEntry, Integer> slider = sliderParams().get(i);
                    // A 4-sized entry is treated as a time and opens the picker with its current
                    // value; any other size asks for a speed to be typed.
                    if( slider.first.size() == 4 ) mListener.chooseTime(slider.first, slider.second);
                    else mListener.editIntensity(slider.first);
                    // Returning false ends this gesture, so no drag starts from a tap on the value
                    // text.
                    return false;
                }
            }
            for( int i = 0; i < mOptionBackgrounds.size(); i++ )
                if( mOptionBackgrounds.get(i).contains(x,y) ) {
                    Pair<M.Optionable,Boolean> option = optionParams().get(i);
                    if (option.first instanceof M.PumpMode) {
                        // Master and MaxSpeed are read before setMode and written back after it,
                        // so switching mode keeps these two values.
                        Object master = mPrimitive.get(M.PumpParameterEntry.Master);
                        Object max_speed = mPrimitive.get(M.PumpParameterEntry.MaxSpeed);

                        mPrimitive.setMode((M.PumpMode) option.first);

                        mPrimitive.set(M.PumpParameterEntry.Master, master);
                        mPrimitive.set(M.PumpParameterEntry.MaxSpeed, max_speed);
                    } else if( option.first instanceof M.RampType ) {
                        mPrimitive.set( M.PumpParameterEntry.RampType, option.first );
                    }
                    // An option tap reports valueChanging only; valueChanged is kept for the end
                    // of a slider drag.
                    mListener.valueChanging();
                    invalidate();
                    return false;
                }
            return false;
        } else if( event.getAction() == MotionEvent.ACTION_MOVE ) {
            if( mDownParam != null ) {
                M.PumpSliderSettings settings = settings(mDownParam);
                if( settings != null ) {
                    // Only the y coordinate matters; the finger may leave the slider sideways and
                    // still drag it.
                    Integer value = positionToValue(event.getY(),settings.min,settings.max,settings.interval);
                    // Entry size picks the stored type: 2 stores a short, 4 an Integer; any other
                    // size stores nothing but still notifies.
                    if( mDownParam.size() == 2 )
                        mPrimitive.set(mDownParam, value.shortValue());
                    else if( mDownParam.size() == 4 )
                        mPrimitive.set(mDownParam, value);
                    mListener.valueChanging();
                    invalidate();
                }
            }
            return true;
        } else if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
            // valueChanged fires only if a slider drag was active, not after an option or
            // value-text tap.
            if( mDownParam != null ) mListener.valueChanged();
            mDownParam = null;
        }
        // Any other action, and the end of a drag, falls through to a redraw and claims the event.
        invalidate();
        return true;
    }

    /**
     * Hit rectangles for the sliders, rebuilt on each draw in sliderParams() order.
     */
    ArrayList<RectF> mSliderBackgrounds = new ArrayList<>();
    private int mSliderColor = UIColor.create(0xF0F0F4);

    private float valueToPosition( Integer value, Integer minimum, Integer maximum ) {
        float height = SLIDER_HEIGHT();
        // Clip and scale to 0->1
        value = Math.min( Math.max( value, minimum ), maximum );
        float fraction = value - minimum;
        fraction = fraction/(maximum - minimum);

        float position = height*fraction;

        // Max maps to the slider top and min to its bottom; e.g. min 0, max 100, value 25, height
        // 200, top margin 48 gives 48 + 200 - 50 = 198.
        return SLIDER_MARGIN_TOP + SLIDER_HEIGHT() - position;
    }

    /**
     * Inverse of valueToPosition, clamped to the range, then rounded to the nearest multiple of
     * steps counted from zero.
     */
    private int positionToValue( float pos, Integer minimum, Integer maximum, Integer steps ) {
        float value = -(pos - SLIDER_MARGIN_TOP - SLIDER_HEIGHT())*(maximum-minimum)/SLIDER_HEIGHT();
        value = Math.min( maximum, value + minimum );
        value = Math.max( minimum, value );
        // E.g. top 48, height 200, range 0 to 1000, steps 10, pos 98: 150 × 1000 / 200 = 750,
        // which is already a multiple of 10.
        return Math.round(value/steps)*steps;
    }

    /** The devices the block plays on; the first one's model and primitive set the time ranges. */
    public void setDevices( List<TDevice> devices ) {
        // When first() gives null the previous model and primitive type are kept.
        TDevice device = devices.first();
        if( device != null ) {
            mModel = device.model;
            mPrimitiveType = device.primitive;
        }
        invalidate();
    }

    /**
     * The view edits this object in place during drags and option taps, so the caller sees the
     * changes through its own reference.
     */
    public void setPrimitive( PumpPrimitive primitive ) {
        mPrimitive = primitive;
        invalidate();
    }

    public void setListener( OnValueChanged listener ) {
        mListener = listener;
    }

}
