/*
 * Draws one card in a list of pump modes: a white rounded card with a soft shadow, a header band
 * in the mode's first color, an optional repeating white waveform taken from the mode's graph
 * section, the mode name, and a short wrapped info text below the header. Every size is given in
 * dp and multiplied by the pixels-per-dp factor computed once in the constructor. setMode replaces
 * the mode and requests a redraw, and draw reads the mode afresh each time.
 */
package com.mivivio.prime.pump.control.view;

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

import com.c2.comm.M;
import com.c2.comm.utilities.UIColor;

import org.javatuples.Triplet;

public class ModeListItemView extends View {

    private M.PumpMode mMode;
    private RectF mRect;
    private Paint mFillPaint, mWhitePaint, mItemFont;
    private TextPaint mInfoFont;
    private Path mPath;
    /**
     * Converted from dp to pixels in the constructor, so a graph point with y of 1.0 rises 20dp
     * above the header's bottom edge.
     */
    private float GRAPH_HEIGHT = 20.0f;
    float px = 1;

    public ModeListItemView(Context context) {
        super(context);

        mMode = M.PumpMode.ConstantSpeed;
        mPath = new Path();
        mFillPaint = new Paint();
        mWhitePaint = new Paint();
        mRect = new RectF();
        mItemFont = new Paint();
        mInfoFont = new TextPaint();

        // Pixels per dp; on a 3x-density screen this is 3.0, so the 12*px text size becomes 36
        // pixels.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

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

        // A software layer lets the shadow set on the fill paint appear around the card shape.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mFillPaint);


        GRAPH_HEIGHT *= px;

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        mRect.inset(3 * px, 3 * px);

        mFillPaint.setShadowLayer( 3f * px, 0, 0, 0xffcccccc);
        mFillPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(mRect, 12 * px, 12 * px, mFillPaint);

        // Header band: inset 14dp from the card's left, right and top edges, and 50dp high,
        // running from the card top plus 14dp to the card top plus 64dp.
        mRect.set(mRect.left + 12*px + 2*px, mRect.top + 12*px + 2*px, mRect.right - 12*px - 2*px, mRect.top + 62*px + 2*px);

        mPath.reset();
        mPath.addRoundRect(mRect, 4 * px, 4 * px, Path.Direction.CW);

        // The fill paint is shared, so its shadow is cleared here to keep the header flat; the
        // next draw sets the shadow again for the card.
        mFillPaint.setShadowLayer(0, 0, 0, 0);
        mFillPaint.setColor(mMode.color1());
        canvas.drawPath(mPath, mFillPaint);


        Triplet<PointF[], Float, Boolean> graphSection = mMode.graphSection();
        if (graphSection != null && graphSection.getValue0().length > 0) {
            canvas.save();
            // The wave is clipped to the header's rounded outline, after which mPath is reused to
            // build the wave shape.
            canvas.clipPath(mPath);
            mPath.reset();

            mPath.moveTo(mRect.right, mRect.bottom);
            mPath.lineTo(mRect.left, mRect.bottom);
            mPath.lineTo(mRect.left, mRect.bottom - graphSection.getValue0()[0].y * GRAPH_HEIGHT);
            PointF lastPoint = null;

            // The point pattern repeats every value1 dp across the header. With value1 of 40 and a
            // point at x 0.5, that point lands at 20, 60, 100 dp and so on from the left edge.
            for (float xOffset = 0; xOffset < mRect.width(); xOffset += graphSection.getValue1() * px) {

                if (graphSection.getValue2()) {

                    for (PointF p : graphSection.getValue0()) {
                        float x = mRect.left + xOffset + graphSection.getValue1() * p.x * px;
                        float y = mRect.bottom - p.y * GRAPH_HEIGHT;

                        // Smoothing: the previous point serves as the control point, and the curve
                        // ends halfway to the current point. lastPoint carries over between
                        // repeats, so the wave stays continuous across them.
                        if (lastPoint != null) {
                            float controlX = lastPoint.x;
                            float controlY = lastPoint.y;
                            float nextX = (lastPoint.x + x) / 2;
                            float nextY = (lastPoint.y + y) / 2;
                            mPath.quadTo(controlX, controlY, nextX, nextY);
                        }

                        lastPoint = new PointF(x, y);
                    }
                } else {
                    for (PointF p : graphSection.getValue0()) {
                        mPath.lineTo( mRect.left + xOffset + graphSection.getValue1() * p.x * px, mRect.bottom - p.y * GRAPH_HEIGHT);
                    }
                }
            }

            // Closing joins the last point back to the bottom-right corner, so the area under the
            // wave is filled in half-transparent white.
            mPath.close();
            canvas.drawPath(mPath, mWhitePaint);
            canvas.restore();
        }


        canvas.drawText(mMode.toString(), mRect.left + 8*px, mRect.top + 18*px, mItemFont);
        // The info text wraps to the header width minus 8dp on each side and starts 14dp below the
        // header. The canvas is translated because a StaticLayout draws at the origin.
        StaticLayout myStaticLayout = new StaticLayout(mMode.infoShort(), mInfoFont, (int) (mRect.width() - 16*px), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(mRect.left + 8*px,mRect.top + 64f*px);
        myStaticLayout.draw(canvas);
        canvas.restore();

    }

    public void setMode(M.PumpMode mode) {
        mMode = mode;
        invalidate();
    }

    public M.PumpMode getMode() { return mMode;}
}
