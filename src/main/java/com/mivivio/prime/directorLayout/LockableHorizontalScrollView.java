package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose scrolling can be switched off with setScrollingEnabled.
 */
public class LockableHorizontalScrollView extends HorizontalScrollView {

    private boolean mScrollable = true;

    public LockableHorizontalScrollView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            // Declining ACTION_DOWN means the rest of that gesture is not delivered here either,
            // so the view never starts scrolling.
            case MotionEvent.ACTION_DOWN :
                // if we can scroll pass the event to the superclass
                if (mScrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return mScrollable; // mScrollable is always false at this point
            default :
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if we are not scrolling
        if (!mScrollable) return false;

        // When scrolling is enabled, the superclass decides whether to take the gesture from the
        // children.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces an exact height rounded down to a multiple of 5, so 523 px becomes 520.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) / 5 * 5, MeasureSpec.EXACTLY));
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }
}
