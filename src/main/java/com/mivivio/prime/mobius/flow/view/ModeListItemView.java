/*
 * Draws a card for one pump mode. The card has a shadowed rounded background and a coloured band
 * filled with a repeating translucent graph pattern taken from the mode. The mode name is drawn in
 * the band and a wrapped short description below it. draw paints everything from the current mode,
 * and setMode triggers a redraw.
 */
package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.mivivio.prime.R;
import com.c2.comm.M;
import com.c2.comm.utilities.UIColor;

import org.javatuples.Quartet;

public class ModeListItemView extends View {

    private M.PumpMode mMode = M.PumpMode.ConstantSpeed;

    private final Paint mFillPaint = new Paint();
    private final Paint mWhitePaint = new Paint();
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    /**
     * Height of the graph pattern, given in dp and converted to pixels at the end of the
     * constructor; graph y values are scaled by it.
     */
    private float GRAPH_HEIGHT = 20;

    private final Paint mItemFont = new Paint();
    private final TextPaint mInfoFont = new TextPaint();
    final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                       1, getResources().getDisplayMetrics()); // Pixels per dp

    public ModeListItemView(Context context) {
        super(context);

        mItemFont.setColor(Color.WHITE);
        mItemFont.setStyle(Paint.Style.FILL);
        mItemFont.setTextAlign(Paint.Align.LEFT);
        mItemFont.setAntiAlias(true);
        mItemFont.setTextSize(12 * px);
        mItemFont.setFakeBoldText(true);

        mInfoFont.setColor(UIColor.create(0x78808B));
        mInfoFont.setStyle(Paint.Style.FILL);
        mInfoFont.setTextAlign(Paint.Align.LEFT);
        mInfoFont.setAntiAlias(true);
        mInfoFont.setTextSize(12 * px);

        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);

        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setAntiAlias(true);
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setAlpha(125);

        // Software rendering makes the shadow layer set on the fill paint appear around the round
        // rectangle.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mFillPaint);

        GRAPH_HEIGHT *= px;
    }

    @Override public void draw(Canvas c) {
        super.draw(c);

        mRect.set(0, 0, getWidth(), getHeight());
        // The 3 dp inset leaves room for the 3 dp shadow.
        mRect.inset(3 * px, 3 * px);

        mFillPaint.setShadowLayer(3 * px, 0, 0, UIColor.withAlpha(Color.LTGRAY, 0.6f));
        mFillPaint.setColor(getResources().getColor(R.color.colorBackground, null));
        c.drawRoundRect(mRect, 12 * px, 12 * px, mFillPaint);

        // The band sits 14 dp inside the card and is 50 dp tall (top + 14 to top + 64).
        mRect.set(mRect.left + 14 * px, mRect.top + 14 * px, mRect.right - 14 * px, mRect.top + 64 * px);

        mPath.reset();
        mPath.addRoundRect(mRect, 4 * px, 4 * px, Path.Direction.CW);

        // Clears the shadow so that the band is drawn without one.
        mFillPaint.setShadowLayer(0, 0, 0, 0);

        mFillPaint.setColor(mMode.color1());
        c.drawPath(mPath, mFillPaint);

        // Draw graph pattern
        Quartet<PointF[], Float, Boolean, ?> graphSection = mMode.graphSection();
        if (graphSection != null && graphSection.getValue0().length > 0) {
            c.save();

            // Clipping to the band keeps the pattern inside its rounded corners.
            c.clipPath(mPath);

            mPath.reset();

            // Starts at bottom-right, goes to bottom-left and up to the first point's height, so
            // closing the path fills the area under the curve.
            mPath.moveTo(mRect.right, mRect.bottom);
            mPath.lineTo(mRect.left, mRect.bottom);
            mPath.lineTo(mRect.left, mRect.bottom - GRAPH_HEIGHT * graphSection.getValue0()[0].y);

            PointF lastPoint = null;
            PointF currPoint;
            // Repeats the period across the band width; a 20 dp period on a 300 px band at px = 2
            // starts at i = 0, 40, …, 280, eight times.
            for (float i = 0; i < mRect.width(); i+= graphSection.getValue1() * px) {
                if (graphSection.getValue2()) { // render with smoothed quadratic curves
                    for (PointF pt : graphSection.getValue0()) {
                        float x = mRect.left + i + graphSection.getValue1() * pt.x * px;
                        float y = mRect.bottom - GRAPH_HEIGHT * pt.y;

                        currPoint = new PointF(x, y);

                        if (lastPoint != null) {
                            // Curves toward the midpoint, using the previous point as the control
                            // point. lastPoint carries across periods, so the smoothing stays
                            // continuous between repeats.
                            float xc = (lastPoint.x + currPoint.x) / 2;
                            float yc = (lastPoint.y + currPoint.y) / 2;
                            mPath.quadTo(lastPoint.x, lastPoint.y, xc, yc);
                        }

                        lastPoint = currPoint;
                    }
                } else {
                    for (PointF pt : graphSection.getValue0()) {
                        mPath.lineTo(mRect.left + i + graphSection.getValue1() * pt.x * px,
                                     mRect.bottom - GRAPH_HEIGHT * pt.y);
                    }
                }
            }

            // Closing returns to bottom-right, sealing the filled area.
            mPath.close();

            c.drawPath(mPath, mWhitePaint);

            c.restore();
        }

        mItemFont.setColor(mMode.textColor());
        c.drawText(getContext().getString(mMode.text()),
                   mRect.left + 8 * px,
                   mRect.top + 18 * px,
                   mItemFont);

        // The description wraps to the band width minus 8 dp on each side.
        StaticLayout layout = new StaticLayout(getContext().getString(mMode.infoShort()), mInfoFont, (int)(mRect.width() - 16 * px), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        c.save();
        // Places the description 14 dp below the band's bottom edge, since mRect.top is the band's
        // top.
        c.translate(mRect.left + 8 * px, mRect.top + 64 * px);
        layout.draw(c);
        c.restore();
    }

    public void setMode(M.PumpMode mode) {
        mMode = mode;
        invalidate();
    }

    public M.PumpMode getMode() {
        return mMode;
    }
}
