/*
 * Draws a square two-ring dial and turns drags on it into two values: on the outer 300° arc a
 * temperature from 0 to 15000, which touch snaps to steps of 500, and on the inner arc a
 * brightness from 0 to 100. onMeasure keeps the view square, and onSizeChanged scales the stroke,
 * spacing and gradients to its width. Each onDraw reads the knob colour off the outer gradient at
 * the temperature position, rebuilds the inner gradient around that colour, and fills the centre
 * with a blend from black toward it by brightness. onTouchEvent picks a ring on ACTION_DOWN,
 * follows the finger until ACTION_UP or ACTION_CANCEL, reports both values to the listener and
 * redraws.
 */
package com.mivivio.prime.primeControl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleSlider extends View
{
  /**
   * Which ring the current gesture drives; while IDLE, touch events change neither value.
   */
  private enum State
  {
    IDLE,
    OUTER,
    INNER
  }

  /**
   * Pixel sizes start from these defaults and are replaced from the view width in onSizeChanged.
   */
  private int STROKE_WIDTH = 160;
  private int HALF_STROKE_WIDTH = STROKE_WIDTH / 2;
  private int RING_SPACING = 45;
  /**
   * Canvas angles, clockwise from 3 o'clock: the arc starts at 120° (lower left) and spans 300°,
   * so it ends at 60° and leaves a 60° gap centred at the bottom.
   */
  private int ANGLE_START = 120, ANGLE_SWEEP = 300;

  /**
   * Despite the names, touch gives mTempPercent 0..15000 and mBrightPercent 0..100.
   */
  private int mTempPercent = 0, mBrightPercent = 0;

  private State mState = State.IDLE;


  private Path mPath = new Path();
  private RectF mRect = new RectF();
  private SweepGradient mGradientLarge, mGradientSmall;

  /**
   * Stops are fractions of a full turn clockwise from 3 o'clock, as SweepGradient reads them; the
   * first and last colours match, so the gradient has no seam there.
   */
  private int[] mLargeRingColors;
  private float[] mLargeRingPositions;
  /**
   * Slots 0, 1 and 3 are rewritten on every draw by updateInnerRingColors; slot 2 stays black and
   * is the dark end of the centre blend.
   */
  private int[] mSmallRingColors;
  private float[] mSmallRingPositions;

  private Paint mStrokePaint, mFillPaint, mCirclePaint;

  private CircleSliderChangeListener mListener;


  public interface CircleSliderChangeListener
  {
    void onValueChange(int temperature, int brightness, boolean up);
  }


  public CircleSlider(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    mFillPaint = new Paint();
    mFillPaint.setStyle(Paint.Style.FILL);
    mFillPaint.setAntiAlias(true);
    // The translucent shadow falls under the centre disc and both knobs, which are all drawn with
    // this paint.
    mFillPaint.setShadowLayer(
        10, 0, 0,
        Color.argb(0x78, 0x00, 0x00, 0x00)
    );

    mStrokePaint = new Paint();
    mStrokePaint.setStyle(Paint.Style.STROKE);
    mStrokePaint.setAntiAlias(true);
    mStrokePaint.setStrokeWidth(STROKE_WIDTH);

    mCirclePaint = new Paint();
    mCirclePaint.setStyle(Paint.Style.STROKE);
    mCirclePaint.setAntiAlias(true);
    mCirclePaint.setStrokeWidth(10);
    mCirclePaint.setColor(Color.argb(0x78, 0xF2, 0xF4, 0xF7));


    mLargeRingColors = new int[6];
    mLargeRingPositions = new float[6];
    mLargeRingColors[0] = Color.rgb(139, 207, 221);
    mLargeRingPositions[0] = 0.0f / 6.0f;
    mLargeRingColors[1] = Color.rgb(40, 154, 216);
    mLargeRingPositions[1] = 1.0f / 6.0f;
    mLargeRingColors[2] = Color.rgb(234, 72, 11);
    mLargeRingPositions[2] = 2.0f / 6.0f;
    mLargeRingColors[3] = Color.rgb(234, 222, 119);
    mLargeRingPositions[3] = 3.0f / 6.0f;
    mLargeRingColors[4] = Color.rgb(202, 231, 225);
    mLargeRingPositions[4] = 4.5f / 6.0f;
    mLargeRingColors[5] = Color.rgb(139, 207, 221);
    mLargeRingPositions[5] = 6.0f / 6.0f;

    mSmallRingColors = new int[4];
    mSmallRingPositions = new float[4];
    mSmallRingColors[0] = Color.rgb(26, 105, 160);
    mSmallRingPositions[0] = 0.0f / 6.0f;
    mSmallRingColors[1] = Color.rgb(40, 154, 216);
    mSmallRingPositions[1] = 1.0f / 6.0f;

    mSmallRingColors[2] = 0xFF000000;
    mSmallRingPositions[2] = 2.0f / 6.0f;
    mSmallRingColors[3] = Color.rgb(26, 105, 160);
    mSmallRingPositions[3] = 6.0f / 6.0f;
  }


  @Override
  public void onDraw(Canvas canvas)
  {
    final int len = canvas.getWidth();
    int tempColor = getTempColorFromGradient(mTempPercent);
    // Must run before getCenterColor, which reads slot 1, the slot this call sets to the current
    // temperature colour.
    updateInnerRingColors(tempColor);
    int brightColor = getCenterColor(mBrightPercent);

    // Set again because onSizeChanged replaces STROKE_WIDTH after the paint was built.
    mStrokePaint.setStrokeWidth(STROKE_WIDTH);

    // Draw outer ring
    mRect.set(
        HALF_STROKE_WIDTH,
        HALF_STROKE_WIDTH,
        len - HALF_STROKE_WIDTH,
        len - HALF_STROKE_WIDTH
    );
    // The rect is inset by half a stroke so the stroke's outer edge meets the view edge; with
    // w=1000 the centreline radius is 500-79=421.
    mPath.addArc(mRect, ANGLE_START, ANGLE_SWEEP);
    mStrokePaint.setShader(mGradientLarge);
    canvas.drawPath(mPath, mStrokePaint);

    // Draw inner ring
    mRect.set(
        STROKE_WIDTH + HALF_STROKE_WIDTH + RING_SPACING,
        STROKE_WIDTH + HALF_STROKE_WIDTH + RING_SPACING,
        len - (STROKE_WIDTH + HALF_STROKE_WIDTH + RING_SPACING),
        len - (STROKE_WIDTH + HALF_STROKE_WIDTH + RING_SPACING)
    );

    // The inner rect is inset one stroke, half a stroke and the spacing (w=1000 gives radius
    // 500-159-79-50=212); the reset keeps the outer arc out of the inner stroke.
    mPath.reset();
    mPath.addArc(mRect, ANGLE_START, ANGLE_SWEEP);

    mStrokePaint.setShader(mGradientSmall);
    canvas.drawPath(mPath, mStrokePaint);

    // Draw filled center
    mFillPaint.setColor(brightColor);
    // The radius leaves room for two strokes and two spacings: w=1000 gives 500-318-100=82.
    canvas.drawCircle(len / 2, len / 2, len / 2 - 2 * RING_SPACING - 2 * STROKE_WIDTH, mFillPaint);


    mFillPaint.setColor(tempColor);
    // Draw drag circle
    int[] outerRingDrag = getPositionOnOuterRing(mTempPercent);
    // The knob radius equals half the stroke, so it covers the band; the outline ring sits 5px
    // inside it.
    canvas.drawCircle(outerRingDrag[0], outerRingDrag[1], HALF_STROKE_WIDTH, mFillPaint);
    canvas.drawCircle(outerRingDrag[0], outerRingDrag[1], HALF_STROKE_WIDTH - 5, mCirclePaint);

    mFillPaint.setColor(brightColor);
    int[] innerRingDrag = getPositionOnInnerRing(mBrightPercent);
    canvas.drawCircle(innerRingDrag[0], innerRingDrag[1], HALF_STROKE_WIDTH, mFillPaint);
    canvas.drawCircle(innerRingDrag[0], innerRingDrag[1], HALF_STROKE_WIDTH - 5, mCirclePaint);
  }


  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // The smaller offered size is used for both sides, forcing a square.
    int size = Math.min(
        MeasureSpec.getSize(widthMeasureSpec),
        MeasureSpec.getSize(heightMeasureSpec)
    );

    int measureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    super.onMeasure(measureSpec, measureSpec);
  }


  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);

    // With w=1000: stroke 159, half stroke 79, spacing 50.
    STROKE_WIDTH = (int) Math.floor(w * 0.159);
    HALF_STROKE_WIDTH = (int) (STROKE_WIDTH / 2.0);
    RING_SPACING = (int) Math.floor(w * 0.05);
    // The width gives both centre coordinates because onMeasure keeps the view square.
    mGradientLarge = new SweepGradient(w / 2, w / 2, mLargeRingColors, mLargeRingPositions);
    mGradientSmall = new SweepGradient(w / 2, w / 2, mSmallRingColors, mSmallRingPositions);
  }


  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    double dist = getDistanceFromCenter(event.getX(), event.getY());
    boolean inner = isInnerArc(dist);
    boolean outer = isOuterArc(dist);

    // The state is reset before the update below, so the release event itself does not move either
    // value.
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
    {
      mState = State.IDLE;
    }
    else if (event.getAction() == MotionEvent.ACTION_DOWN && inner)
    {
      mState = State.INNER;
    }
    else if (event.getAction() == MotionEvent.ACTION_DOWN && outer)
    {
      mState = State.OUTER;
    }

    // Within a gesture the value keeps following the finger even after it leaves the band.
    if (mState == State.INNER)
    {
      mBrightPercent = getPercentageOfArc(event.getX(), event.getY(), 100);
    }
    else if (mState == State.OUTER)
    {
      // Integer division floors to a multiple of 500, e.g. 7499 becomes 7000.
      mTempPercent = getPercentageOfArc(event.getX(), event.getY(), 15000) / 500 * 500;
    }

    if (mListener != null)
    {
      // Called on every event, idle moves included; the flag is true for ACTION_UP but not for
      // ACTION_CANCEL.
      mListener.onValueChange(mTempPercent, mBrightPercent, event.getAction() == MotionEvent.ACTION_UP);
    }

    invalidate();

    // Consuming every event keeps the MOVE and UP events of the gesture coming.
    return true;
  }


  private boolean isInnerArc(double dist)
  {
    // The inner band lies between half width minus two strokes and spacing, and half width minus
    // one stroke and spacing: 132..291 for w=1000.
    return dist <= (getWidth() / 2) - STROKE_WIDTH - RING_SPACING && dist >= (getWidth() / 2) - STROKE_WIDTH - STROKE_WIDTH - RING_SPACING;
  }


  private boolean isOuterArc(double dist)
  {
    // The outer band is the outermost stroke width: 341..500 for w=1000.
    return dist <= (getWidth() / 2) && dist >= (getWidth() / 2) - STROKE_WIDTH;
  }


  /**
   * Given coordinates,
   * determine distance from center of circle in pixels.
   *
   * @param x The x-coordinate.
   * @param y The y-coordinate.
   *
   * @return The distance from the center of circle in pixels.
   */
  private double getDistanceFromCenter(double x, double y)
  {
    double adjX = x - (getWidth() / 2);
    double adjY = (y - (getWidth() / 2)) * -1;
    return Math.sqrt(Math.pow(adjX, 2) + Math.pow(adjY, 2));
  }


  /**
   * Turns a touch point into its clockwise angle from the arc start, clamped to 0..300 and scaled
   * to 0..max.
   */
  private int getPercentageOfArc(double x, double y, int max)
  {
    double adjX = x - (getWidth() / 2);
    // Y is negated to work with y up; the canvas start angle of 120° then becomes the unit vector
    // (-0.5, -√3/2).
    double adjY = (y - (getWidth() / 2)) * -1;

    //get the direction vector of the start of the arc
    double adjX2 = -0.5;
    double adjY2 = Math.sqrt(3.0) * -1.0 / 2.0;

    // angle between the touch vector and the start of the arc
    double dot = adjX * adjX2 + adjY * adjY2;
    double lenV1 = Math.sqrt(adjX * adjX + adjY * adjY);
    double lenV2 = Math.sqrt(adjX2 * adjX2 + adjY2 * adjY2);
    // acos only gives 0..180 degrees, whichever side of the start vector the touch lies on.
    long angle = Math.round(Math.acos(dot / (lenV1 * lenV2)) * 180.0 / Math.PI);

    // If the final end point is lower than the original
    // then we must subtract the angle.
    if (adjX * Math.sin(-1.0471975511965976) + adjY * Math.cos(-1.0471975511965976) < 0)
    {
      // The test above takes the dot product with (-√3/2, 1/2), perpendicular to the start and
      // pointing the way the arc sweeps; a negative result means the touch is more than 180°
      // along.
      angle = 360 - angle;
    }

    // The 300..360 gap is split at 330: touches nearer the start give 0, those nearer the end give
    // 300.
    if (angle > 330)
      angle = 0;
    else if (angle > ANGLE_SWEEP)
      angle = ANGLE_SWEEP;

    // Long division truncates before rounding; straight above the centre is 150°, giving 50 for
    // max 100 and 7500 for max 15000.
    return (int) Math.round((angle * max) / ANGLE_SWEEP);
  }


  private int[] getPositionOnOuterRing(int val)
  {
    // Radius of the outer band's centreline.
    double arcRadius = (getWidth() / 2) - HALF_STROKE_WIDTH;
    double xOffset = -(arcRadius * Math.cos(1.0471975511965976));
    // 1.0471975511965976 is π/3, so this offset is (-r/2, -r√3/2) with y up, the point where the
    // arc starts.
    double yOffset = -(arcRadius * Math.sin(1.0471975511965976));

    double angle = (val * 300.0) / 15000.0;
    // Mapping angles above 180 to their negative equivalent leaves sine and cosine unchanged.
    if (angle > 180)
    {
      angle = -(360 - angle);
    }

    // Negating makes the rotation below run clockwise as seen on screen.
    angle = -angle * Math.PI / 180.0;
    double x = xOffset * Math.cos(angle) - yOffset * Math.sin(angle);
    double y = xOffset * Math.sin(angle) + yOffset * Math.cos(angle);

    // Y is flipped back to screen coordinates; val=7500 gives 150° and the top of the ring, (cx,
    // cy-r).
    return new int[] {(int) (x + (getWidth() / 2)), (int) (y * -1 + (getWidth() / 2))};
  }


  private int[] getPositionOnInnerRing(int val)
  {
    // The same mapping on the inner centreline, with 0..100 spread over 300°.
    double arcRadius = (getWidth() / 2) - STROKE_WIDTH - HALF_STROKE_WIDTH - RING_SPACING;
    double xOffset = -(arcRadius * Math.cos(1.0471975511965976));
    double yOffset = -(arcRadius * Math.sin(1.0471975511965976));

    double angle = val * 300.0 / 100.0;
    if (angle > 180)
    {
      angle = -(360 - angle);
    }

    angle = -angle * Math.PI / 180.0;
    double x = xOffset * Math.cos(angle) - yOffset * Math.sin(angle);
    double y = xOffset * Math.sin(angle) + yOffset * Math.cos(angle);

    return new int[] {(int) (x + (getWidth() / 2)), (int) (y * -1 + (getWidth() / 2))};
  }


  private int getTempColorFromGradient(int val)
  {
    int r = 0, g = 0, b = 0;
    float scaledAngle;
    // Converts temperature to the screen angle, then to a gradient fraction; integer math:
    // val=7500 gives 270, i.e. 0.75.
    scaledAngle = (120 + ((val * 300) / 15000)) % 360;
    scaledAngle = scaledAngle / 360;

    for (int i = 0; i < mLargeRingPositions.length - 1; i++)
    {

      // The first matching interval wins, and a point on a stop gets the upper colour (delta 1),
      // so 0.75 yields mLargeRingColors[4]; if nothing matches, the result stays black.
      if (scaledAngle >= mLargeRingPositions[i] && scaledAngle <= mLargeRingPositions[i + 1])
      {
        int lowerColor = mLargeRingColors[i];
        int upperColor = mLargeRingColors[i + 1];

        // We now need to interpolate between the
        // two colours based on the position.
        float delta = (scaledAngle - mLargeRingPositions[i]) /
                      (mLargeRingPositions[i + 1] - mLargeRingPositions[i]);
        r = (int) (((Color.red(upperColor) * delta) + (Color.red(lowerColor) * (1 - delta))));
        g = (int) (((Color.green(upperColor) * delta) + (Color.green(lowerColor) * (1 - delta))));
        b = (int) (((Color.blue(upperColor) * delta) + (Color.blue(lowerColor) * (1 - delta))));

        break;
      }
    }

    return Color.rgb(r, g, b);
  }


  private void updateInnerRingColors(int color)
  {

    mSmallRingColors[1] = color;

    float pct = 0.8f;
    int rgb = mSmallRingColors[2];
    // With slot 2 black, this is 80% of the temperature colour: (100,200,50) gives (80,160,40).
    int darkerVersion = Color.rgb(
        (int) ((pct * Color.red(color)) + ((1 - pct) * Color.red(rgb))),
        (int) ((pct * Color.green(color)) + ((1 - pct) * Color.green(rgb))),
        (int) ((pct * Color.blue(color)) + ((1 - pct) * Color.blue(rgb)))
    );

    // Slots 0 and 3 share one colour so the inner gradient meets itself seamlessly at 3 o'clock.
    mSmallRingColors[3] = mSmallRingColors[0] = darkerVersion;
    mGradientSmall = new SweepGradient(
        getWidth() / 2, getWidth() / 2,
        mSmallRingColors, mSmallRingPositions
    );
  }


  private int getCenterColor(int val)
  {
    // Slot 1 holds the current temperature colour only after updateInnerRingColors has run.
    int lowerColor = mSmallRingColors[2];
    int upperColor = mSmallRingColors[1];

    // We now need to interpolate between the
    // two colours based on the position.
    float delta = val / 100.0f;

    return Color.rgb(
        (int) ((Color.red(upperColor) * delta) + (Color.red(lowerColor) * (1 - delta))),
        (int) ((Color.green(upperColor) * delta) + (Color.green(lowerColor) * (1 - delta))),
        (int) ((Color.blue(upperColor) * delta) + (Color.blue(lowerColor) * (1 - delta)))
    );
  }


  public void setValues(int brightnessVal, int tempVal)
  {
    // The temperature is shifted down by 5000 and stored as shifted, without snapping; the
    // listener gets the stored values with the flag true.
    tempVal -= 5000;
    mTempPercent = tempVal;
    mBrightPercent = brightnessVal;

    if (mListener != null)
    {
      mListener.onValueChange(mTempPercent, mBrightPercent, true);
    }

    invalidate();
  }


  public void setListener(CircleSliderChangeListener listener)
  {
    mListener = listener;
  }
}
