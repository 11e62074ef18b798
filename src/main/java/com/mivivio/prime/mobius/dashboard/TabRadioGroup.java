/*
 * Tab bar RadioGroup with an optional handler: when the handler's isEnabled returns false,
 * onInterceptTouchEvent claims the gesture so no tab button receives it; without a handler it
 * behaves as a plain RadioGroup.
 */
package com.mivivio.prime.mobius.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RadioGroup;

public class TabRadioGroup extends RadioGroup {
    public interface InterceptHandler {
        boolean isEnabled();
    }

    private InterceptHandler mHandler;

    public TabRadioGroup (Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event){
        if (mHandler != null) {
            if (mHandler.isEnabled()) {
                return super.onInterceptTouchEvent(event);
            } else {
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setHandler (InterceptHandler handler){
        mHandler = handler;
    }
}
