/*
 * Paints a white rounded rectangle with a soft gray shadow over the view, inset so the blurred
 * shadow fits within the view's edges.
 */
package com.mivivio.prime.pump.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ShadowedLayout extends View {

    Paint mShadowPaint;
    RectF mRect;

    float SHADOW_INSET;
    float CORNER_RADIUS;

    public ShadowedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRect = new RectF();

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setShadowLayer(5f * px, 0, 0, 0xffcccccc);
        mShadowPaint.setColor(Color.WHITE);
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setAntiAlias(true);

        // A software layer lets the paint's shadow layer appear around the shape.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowPaint);

        SHADOW_INSET = 5 * px;
        CORNER_RADIUS = 8 * px;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The inset equals the 5dp shadow radius on every side. The rectangle, with 8dp corners,
        // is drawn after super.draw, so it covers anything the view drew itself.
        mRect.set(SHADOW_INSET, SHADOW_INSET, getWidth() - SHADOW_INSET, getHeight() - SHADOW_INSET);

       canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mShadowPaint);
    }
}
