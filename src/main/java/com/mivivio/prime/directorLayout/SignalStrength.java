/*
 * Draws a five-bar signal meter from the value passed to setSignalStrength, which stores it and
 * invalidates. Each bar is a square as tall as the canvas and turns dark once the value reaches
 * that bar's threshold. Bars below their threshold are light gray, except the first, which turns
 * red below 10.
 */
package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SignalStrength extends View {

    private Paint mSignalColor, mNoSignalColor, mRedSignalColor;
    /**
     * Compared against 10, 20, 40, 60 and 80; a value of 45 fills the first three bars and leaves
     * two gray.
     */
    private int mSignalStrength = 0;

    public SignalStrength(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mSignalColor = new Paint();
        mSignalColor.setStyle(Paint.Style.FILL);
        mSignalColor.setAntiAlias(true);
        mSignalColor.setColor(Color.argb(254, 45, 45, 45));
        mNoSignalColor = new Paint();
        mNoSignalColor.setStyle(Paint.Style.FILL);
        mNoSignalColor.setAntiAlias(true);
        mNoSignalColor.setColor(Color.argb(254, 185, 185, 185));
        mRedSignalColor = new Paint();
        mRedSignalColor.setStyle(Paint.Style.FILL);
        mRedSignalColor.setAntiAlias(true);
        mRedSignalColor.setColor(Color.argb(254, 206, 0, 0));
    }

    @Override
    public void onMeasure(int width, int height) {
        super.onMeasure(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int h = canvas.getHeight();
        // Bars start every 1.5 heights, so all five need a width of 7 times the height; at height
        // 20 they span x 0–20, 30–50, 60–80, 90–110 and 120–140.
        canvas.drawRect(0, 0, h, h, mSignalStrength >= 10 ? mSignalColor : mRedSignalColor);
        canvas.drawRect((int)(1.5 * h), 0, (int)(2.5 * h), h, mSignalStrength >= 20 ? mSignalColor : mNoSignalColor);
        canvas.drawRect(3 * h, 0, 4 * h, h, mSignalStrength >= 40 ? mSignalColor : mNoSignalColor);
        canvas.drawRect((int)(4.5 * h), 0, (int)(5.5 * h), h, mSignalStrength >= 60 ? mSignalColor : mNoSignalColor);
        canvas.drawRect(6 * h, 0, 7 * h, h, mSignalStrength >= 80 ? mSignalColor : mNoSignalColor);
    }

    /**
     * Calls invalidate directly, so it should be called on the UI thread.
     */
    public void setSignalStrength(int signalStrength) {
        mSignalStrength = signalStrength;
        invalidate();
    }
}
