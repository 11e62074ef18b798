/*
 * Draws a white rounded rectangle with a soft grey shadow on top of the view's normal content. The
 * constructor converts fixed dp sizes to pixels once, and draw() reuses the same paint and
 * rectangle on every frame.
 */
package com.mivivio.prime.mobius.flow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ShadowedLayout extends View {
    float SHADOW_INSET;
    float CORNER_RADIUS;
    Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF mRect = new RectF();
    public ShadowedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setShadowLayer(5 * scale, 0, 0, 0xFFCCCCCC);
        mShadowPaint.setColor(0xFFFFFFFF);
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setAntiAlias(true);
        // Shadow layers on filled shapes need a software layer to render reliably, because
        // hardware-accelerated drawing may skip them.
        setLayerType(View.LAYER_TYPE_SOFTWARE, mShadowPaint);
        SHADOW_INSET = 5 * scale;
        CORNER_RADIUS = 8 * scale;
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The rectangle is inset on all sides so the 5 dp blur stays inside the bounds; at scale 2
        // a 200x100 view gets a rect of 10,10 to 190,90.
        mRect.set(SHADOW_INSET, SHADOW_INSET, getWidth() - SHADOW_INSET, getHeight() - SHADOW_INSET);
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mShadowPaint);
    }
}
