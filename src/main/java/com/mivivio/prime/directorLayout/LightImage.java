/*
 * Paints a fixed pattern of coloured dots over the image from an array of colour names. A caller
 * passes the array to setLedColors and then calls refresh, which posts an invalidate so that
 * onDraw runs. onDraw looks up selected array entries through getColor to get colour resources,
 * then draws each circle at a position given as a fraction of the canvas width. Both x and y are
 * scaled by width, so the pattern keeps its shape at any size. One Paint is recoloured before
 * every circle.
 */
package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.mivivio.prime.R;

public class LightImage extends AppCompatImageView {

    /**
     * Every geometry constant is a fraction of the canvas width; on a 1000-pixel-wide canvas the
     * dot radius is 24 pixels.
     */
    private static final double RADIUS_PROP = 0.024;
    /**
     * Row constants are y fractions and column constants are x fractions; at width 1000, row 2
     * lies at y 225 and column 4 at x 335.
     */
    private static final double ROW_1_PROP = 0.17;
    private static final double ROW_2_PROP = 0.225;
    private static final double ROW_3_PROP = 0.285;
    private static final double COL_1_PROP = 0.109;
    private static final double COL_2_PROP = 0.170;
    private static final double COL_3_PROP = 0.220;
    private static final double COL_4_PROP = 0.335;
    private static final double COL_5_PROP = 0.391;
    private static final double COL_6_PROP = 0.451;
    private static final double COL_7_PROP = 0.554;
    private static final double COL_8_PROP = 0.614;
    private static final double COL_9_PROP = 0.673;
    private static final double COL_10_PROP = 0.776;
    private static final double COL_11_PROP = 0.837;
    private static final double COL_12_PROP = 0.897;

    private Paint mColorPaint;

    private Handler mHandler;

    /**
     * Colour names by index. onDraw checks index 0 only to see whether data is ready, and draws
     * from indices 1 to 34. A replacement array therefore needs at least 35 entries, and every
     * drawn entry must be non-null because getColor calls equals on it. The array starts all null,
     * so nothing is drawn until setLedColors supplies data.
     */
    String[] ledColors = new String[36];

    public LightImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mColorPaint = new Paint();
        mColorPaint.setStyle(Paint.Style.FILL);
        mColorPaint.setAntiAlias(true);
        // Handler() with no arguments binds to the Looper of the thread that runs this
        // constructor, and refresh later runs invalidate on that thread.
        mHandler = new Handler();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        // Skips drawing while the first entry is null, which covers the initial array; no other
        // index is checked here.
        if (ledColors[0] == null) return;
        float radius = (float) (RADIUS_PROP * width);
        //row 1
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[25]), null));
        // Row 1 uses indices 25, 28, 31 and 34, every third entry. Its first x of 0.17 of the
        // width equals COL_2_PROP, so the four row 1 dots line up above the row 3 dots at columns
        // 2, 5, 8 and 11.
        canvas.drawCircle((float) (ROW_1_PROP * width), (float) (ROW_1_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[28]), null));
        canvas.drawCircle((float) (COL_5_PROP * width), (float) (ROW_1_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[31]), null));
        canvas.drawCircle((float) (COL_8_PROP * width), (float) (ROW_1_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[34]), null));
        canvas.drawCircle((float) (COL_11_PROP * width), (float) (ROW_1_PROP * width), radius, mColorPaint);
        //row 2
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[12]), null));
        // Row 2 is the only full row: indices 12 to 23 in order, one per column from COL_1 to
        // COL_12.
        canvas.drawCircle((float) (COL_1_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[13]), null));
        canvas.drawCircle((float) (COL_2_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[14]), null));
        canvas.drawCircle((float) (COL_3_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[15]), null));
        canvas.drawCircle((float) (COL_4_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[16]), null));
        canvas.drawCircle((float) (COL_5_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[17]), null));
        canvas.drawCircle((float) (COL_6_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[18]), null));
        canvas.drawCircle((float) (COL_7_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[19]), null));
        canvas.drawCircle((float) (COL_8_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[20]), null));
        canvas.drawCircle((float) (COL_9_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[21]), null));
        canvas.drawCircle((float) (COL_10_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[22]), null));
        canvas.drawCircle((float) (COL_11_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[23]), null));
        canvas.drawCircle((float) (COL_12_PROP * width), (float) (ROW_2_PROP * width), radius, mColorPaint);
        //row 3
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[1]), null));
        // Row 3 uses indices 1, 4, 7 and 10, again every third entry, at the same x positions as
        // row 1.
        canvas.drawCircle((float) (COL_2_PROP * width), (float) (ROW_3_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[4]), null));
        canvas.drawCircle((float) (COL_5_PROP * width), (float) (ROW_3_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[7]), null));
        canvas.drawCircle((float) (COL_8_PROP * width), (float) (ROW_3_PROP * width), radius, mColorPaint);
        mColorPaint.setColor(getResources().getColor(getColor(ledColors[10]), null));
        canvas.drawCircle((float) (COL_11_PROP * width), (float) (ROW_3_PROP * width), radius, mColorPaint);
    }

    /**
     * Turns a colour name into a colour resource id by exact, case-sensitive match; any name not
     * listed falls back to R.color.unknown. onDraw then resolves the id with no theme.
     */
    private int getColor(String color) {
        int mColor;
        if (color.equals("cool_white")) {
            mColor = R.color.cool_white;
        } else if (color.equals("neutral_white")) {
            mColor = R.color.neutral_white;
        } else if (color.equals("warm_white")) {
            mColor = R.color.warm_white;
        } else if (color.equals("red")) {
            mColor = R.color.red;
        } else if (color.equals("deep_red")) {
            mColor = R.color.deep_red;
        } else if (color.equals("green")) {
            mColor = R.color.green;
        } else if (color.equals("blue")) {
            mColor = R.color.blue;
        } else if (color.equals("deep_blue")) {
            mColor = R.color.deep_blue;
        } else if (color.equals("royal")) {
            mColor = R.color.royal;
        } else if (color.equals("uv")) {
            mColor = R.color.uv;
        } else if (color.equals("violet")) {
            mColor = R.color.violet;
        } else {
            mColor = R.color.unknown;
        }
        return mColor;
    }

    /**
     * Can be called from a thread other than the view's own, because invalidate is posted to the
     * Handler's thread rather than run by the caller.
     */
    public void refresh() {
        final Runnable runnable = () -> LightImage.this.invalidate();
        mHandler.post(runnable);
    }

    /**
     * Keeps the caller's array reference instead of copying it and does not redraw, so refresh
     * must follow.
     */
    public void setLedColors(String[] colors) {
        ledColors = colors;
    }
}
