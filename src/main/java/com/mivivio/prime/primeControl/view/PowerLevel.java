package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mivivio.prime.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a circular chart showing the power draw of the individual light components.<br><br>
 * 
 * The list of entries is passed in via a call to setValues().  The number of entries dictates the number of concentric rings
 * that the view will draw.  Each ring is drawn as a grey track with a gradient arc starting at the top whose length is
 * proportional to the entry's value relative to its maximum.<br><br>
 * 
 * The center of the view shows the power icon, drawn as a bitmap.<br><br>
 * 
 * Touching the view cycles through the entries.  The wattage of the selected entry is drawn next to the end of its arc,
 * and its type is shown in the attached labels.
 */
public class PowerLevel extends View {

	private float strokeWidth = 0, halfStrokeWidth = 0, ringSpacing = 6, halfCanvasWidth = 0, canvasWidth = 0, 
			ringWidth = 0, halfRingWidth = 0, marginTop = 0, marginLeftRight = 0, fontSize = 0, px = 0;

	private int currentProduct = 0, trackColor = Color.argb(255, 242, 244, 247);

	private List<Entry> values = new ArrayList<Entry>();
	
	private RectF mRect = new RectF();
	private Path mPath = new Path();
	private Rect mTextBounds = new Rect();

    private Paint mTextPaint, mStrokePaint = new Paint(), mGradientPaint;
    
    private SweepGradient mGradient;
    
    private ControlLabels mLabels;
    
    private float[] mRingPositions;
    
    private int[] mRingColors;
    
    private Bitmap mPowerBitmap;
    
    /** 
     * Public constructor for the power chart.<br><br>
     * 
     * Sets up the paint objects that will be drawing the circles and text on the canvas.
     * 
	 * @param c context, given by the framework
	 * @param attrs passed in AttributeSet object given by the framework representing a parsed set of attributes in an XML tag from a layout
     */
	public PowerLevel(Context c, AttributeSet attrs) {
		super(c, attrs);

		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setAntiAlias(true);

		mGradientPaint = new Paint();
		mGradientPaint.setStyle(Paint.Style.STROKE);
		mGradientPaint.setAntiAlias(true);

		mTextPaint = new Paint();
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setColor(Color.rgb(40, 43, 47));
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setAntiAlias(true);

		// The repeated 0.75 stop makes a hard colour change. SweepGradient position 0 is at three
		// o'clock and y points down, so 0.75 falls at the top, where every arc starts.
		mRingPositions = new float[] { 0.0f, 0.75f, 0.75f, 1.0f };
		mRingColors = new int[] { Color.rgb(0, 152, 214), Color.rgb(83, 1, 162), Color.rgb(18, 177, 240), Color.rgb(0, 152, 214) };

		/* Setup the single pixel size for the font size as well as drawing the stroke lines */
		Resources r = getResources();
		// One dp expressed in pixels.
		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
		
		/*  load the power icon from the resources */
		mPowerBitmap = BitmapFactory.decodeResource(r, R.drawable.icon_power);
	}
	
	/**
	 * Draws the circles and text using paint objects within the view's canvas object.<br><br>
	 * 
	 * Calculates the ring thickness and spacing based on how many rings are to be displayed, then draws each ring
	 * with its filled arc. For the selected entry it draws the wattage text next to the end of its arc, updates the
	 * labels and draws small marker lines across the rings at that angle.
	 * 
	 * @param c View.onDraw(Canvas) passed in canvas object that handles all the drawing of this view
	 * 
	 * @see com.mivivio.prime.primeControl.view.PowerLevel#colorOnCircle(float)
	 * @see com.mivivio.prime.primeControl.view.PowerLevel#pointOnCircle(float, float)
	 * @see com.mivivio.prime.primeControl.view.ControlLabels#setLabel(String,String)
	 */
	@Override
	public void onDraw(Canvas c) {
		
		/* Layout values are computed from the canvas size on every draw */
        canvasWidth = c.getWidth();
        halfCanvasWidth = canvasWidth / 2;

        /* Calculate appropriate thicknesses */
        strokeWidth = Math.min(0.19f * canvasWidth / values.size(), 23f);
        halfStrokeWidth = strokeWidth / 2;

        ringSpacing = Math.min(0.03f * canvasWidth / values.size(), 6);

        /* Update the font size based on the current pixel size */
		fontSize = 10 * px;
		mTextPaint.setTextSize(fontSize);

        /* Calculate margins for the text views */
		mTextPaint.getTextBounds("100W", 0, 4, mTextBounds);
		marginLeftRight = mTextBounds.width();
		// Reserves room above the rings for wattage text drawn near the top.
		marginTop = 2 * mTextBounds.height() + ringSpacing;
        ringWidth = canvasWidth - (marginLeftRight * 2);
        halfRingWidth = ringWidth / 2;

        /* Recalculate gradient based on the new positioning */
        mGradient = new SweepGradient(marginLeftRight + halfRingWidth, marginTop + halfRingWidth, mRingColors, mRingPositions);

		/* setup the paint for the base circles */
		mStrokePaint.setColor(trackColor);
		mStrokePaint.setStrokeWidth(strokeWidth);

        /* setup the paint for the gradient arc */
		mGradientPaint.setShader(mGradient);
		mGradientPaint.setStrokeWidth(strokeWidth);
		
        /*  draw the power icon */
        c.drawBitmap(mPowerBitmap, marginLeftRight + halfRingWidth - (mPowerBitmap.getWidth() / 2), marginTop + halfRingWidth - (mPowerBitmap.getHeight() / 2), null);

        /* Loop through the rings and draw them to the view */
        int i = 0;
        for (Entry v : values) {
        	// Ring i is inset by i * (strokeWidth + ringSpacing). The extra half stroke is needed
        	// because strokes are centred on the path.
        	mRect.set(marginLeftRight + halfStrokeWidth + (strokeWidth * i) + (ringSpacing * i), marginTop + halfStrokeWidth + (strokeWidth * i) + (ringSpacing * i), 
        			canvasWidth - (marginLeftRight + halfStrokeWidth + (strokeWidth * i) + (ringSpacing * i)), marginTop + ringWidth - (halfStrokeWidth + (strokeWidth * i) + (ringSpacing * i)));
        	mPath.reset();
        	mPath.addArc(mRect, 0, 360);
        	c.drawPath(mPath, mStrokePaint);
        	mPath.reset();
        	// A negative sweep runs counterclockwise from the top (-90 degrees). For example,
        	// value 250 of max 1000 sweeps -90 degrees and ends at nine o'clock.
        	mPath.addArc(mRect, -90, Math.round((-360.0) * v.value / v.max));
			c.drawPath(mPath, mGradientPaint);
			
			i++;
        }
        
		/* For the selected product draw the label, wattage and markers */
        if (currentProduct < values.size()) {
        	Entry v = values.get(currentProduct);
        	
        	if (mLabels != null) {
        		mLabels.setLabel(getContext().getString(R.string.power_usage), v.type);
        	}
        	
            // For example, a value of 42500 gives Math.round(42.5) = 43.
            String sPower = getContext().getString(R.string.wattage_format, Math.round((v.value / 1000.0)));
            // The same arc end, in radians, for pointOnCircle. For example, a fraction of 0.25
            // gives 2π - (π/2 + π/2) = π, which is the left side, matching the arc end above.
            float ending = (float) (2 * Math.PI - ((2 * Math.PI * v.value / v.max) + Math.PI/2));
	                        
			mTextPaint.getTextBounds(sPower, 0, sPower.length(), mTextBounds);
        
            /* Draw either LEFT or RIGHT positioned text */
            boolean left = v.value < (v.max/2),
            		top = v.value < (v.max/4) || v.value > (3 * v.max/4);
            Point p;
            
            if (top) {
            	p = pointOnCircle(ending, (float) (halfRingWidth + (ringSpacing)));
            	// Shifts the text so its right edge, not its left, meets the arc end.
            	if (left) p.x -= mTextBounds.width();
            	p.y -= mTextBounds.height()/2;
            }
            else {
            	p = pointOnCircle(ending, (float) (halfRingWidth + (ringSpacing)));
            	if (left) p.x -= mTextBounds.width();
            	// drawText positions by baseline, so this pushes the whole text below the arc end.
            	p.y += mTextBounds.height() + ringSpacing;
            }
            c.drawText(sPower, p.x, p.y, mTextPaint);
        
        
            /* Draw the small marker lines across the rings at the selected product's angle */
            int c1 = colorOnCircle((float) (v.value / v.max));
            // Markers cover only the rings from the outermost in to the selected one.
            for (int t = 0; t < currentProduct+1; t++) {
            	mPath.reset();
            	// The first segment spans the gap just outside ring t. For t = 0 it sits outside
            	// the outermost ring.
            	Point start = pointOnCircle(ending, (float) (halfRingWidth - (strokeWidth*t) - (ringSpacing*t)));
            	mPath.moveTo(start.x, start.y);
            	Point end = pointOnCircle(ending, (float) (halfRingWidth - (strokeWidth*(t)) - (ringSpacing*(t-1))));
            	mPath.lineTo(end.x, end.y);
            	mStrokePaint.setColor(c1);
            	// This width is in raw pixels and is reset on the next draw.
            	mStrokePaint.setStrokeWidth(3);
            	c.drawPath(mPath, mStrokePaint);
            
            	// When ring t's own arc reaches past this angle, its segment is drawn white over
            	// the gradient. Otherwise the selected colour is kept over the grey track.
            	if (t != currentProduct && values.get(t).value / values.get(t).max > v.value / v.max){
            		mStrokePaint.setColor(Color.WHITE);
            	}
            	mPath.reset();
            	// The second segment crosses ring t's stroke band.
            	start = pointOnCircle(ending, (float) (halfRingWidth - ((t+1)*strokeWidth) - (ringSpacing*(t))));
            	mPath.moveTo(start.x, start.y);
            	end = pointOnCircle(ending, (float) (halfRingWidth - (t*strokeWidth) - (t*ringSpacing)));
            	mPath.lineTo(end.x, end.y);
            	c.drawPath(mPath, mStrokePaint);
            }
        }
	}

	/**
	 * On screen touch listener.<br><br>
	 * 
	 * When a touch is released on the view, the selection cycles to the next ring, displaying that one when the view is redrawn 
	 * 
	 * @param event MotionEvent object
	 * 
	 * @return always true
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// Wraps the selection back to the first ring. With an empty list the divisor is 1, so
			// currentProduct stays 0 and there is no division by zero. For example, three entries
			// cycle 0, 1, 2, 0.
			currentProduct = (++currentProduct) % Math.max(values.size(), 1);
		}
		invalidate();
		
		return true;
	}	

    /**
     * Called during new layout calculations
     * 
     * @param w current width of the view
     * @param h current height of the view
     * @param oldw previous calculated width of the view
     * @param oldh previous calculated height of the view
     */
	@Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Sets the entries to chart and redraws the view.
     * 
     * @param li entries for the value charting of the current configuration
     */
    public void setValues(ArrayList<PowerLevel.Entry> li) {
    	// Keeps the caller's list itself, so later changes to it appear on the next draw.
    	values = li;
    	invalidate();
    }
	
    /**
     * Returns the point at the given angle and distance from the center of the rings.
     * 
     * @param angle angle in radians
     * @param radius distance from the center
     * @return point on the circle
     */
	public Point pointOnCircle(float angle, float radius) {
		Point p = new Point();
		// canvasWidth / 2 equals marginLeftRight + halfRingWidth, because ringWidth is the canvas
		// width minus both margins.
		p.x = (int) (canvasWidth / 2 + radius * Math.cos(angle));
		p.y = (int) (halfRingWidth + marginTop + radius * Math.sin(angle));
		return p;
	}
	
	/**
	 * Blends the second and third ring colors according to the given fraction.
	 */
	public int colorOnCircle(float percent) {
		// A fraction of 0 gives mRingColors[1] and a fraction of 1 gives mRingColors[2]. These are
		// the colours on either side of the hard stop, so the markers roughly follow the arc's end
		// colour.
		float inverse = 1 - percent;
		int c1 = mRingColors[1], c2 = mRingColors[2];
		int r = (int) (Color.red(c2) * percent + Color.red(c1) * inverse);
		int g = (int) (Color.green(c2) * percent + Color.green(c1) * inverse);
		int b = (int) (Color.blue(c2) * percent + Color.blue(c1) * inverse);

		return Color.rgb(r,  g,  b);
	}
	
	/**
	 * Sets the labels that show the selected entry's type.
	 * 
	 * @param l labels to update, may be null
	 */
	public void setLabels(ControlLabels l) {
		mLabels = l;
	}
	

	/**
	 * value and max share units, and the wattage text divides value by 1000.
	 */
	public static class Entry {
		public Entry(double value, double max, String type) {
			super();
			this.value = value;
			this.max = max;
			this.type = type;
		}
		public double value;
		public double max;
		public String type;
	}
}
