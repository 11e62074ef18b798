/*
 * A ViewPager whose touch paging can be switched off. While mConsumePageChange is true, both touch
 * hooks return false, so drags reach other views and the pager cannot be swiped to another page.
 */
package com.mivivio.prime.directorWizard.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
    private boolean mConsumePageChange = false;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here stops the pager from taking the gesture away from its children
        // while paging is blocked.
        if (mConsumePageChange)
            return false;

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mConsumePageChange)
            return false;

        return super.onTouchEvent(event);
    }

    public boolean isConsumePageChange() {
        return mConsumePageChange;
    }

    public void setConsumePageChange(boolean consumePageChange) {
        mConsumePageChange = consumePageChange;
    }
}
