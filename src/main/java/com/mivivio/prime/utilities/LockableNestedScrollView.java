package com.mivivio.prime.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class LockableNestedScrollView extends NestedScrollView {
	
	private boolean mScrollable = true;
	
	public LockableNestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false on ACTION_DOWN while locked makes this view decline the whole gesture,
		// so it gets no later events from it.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// if we can scroll pass the event to the superclass
				if (mScrollable) return super.onTouchEvent(ev);
				// only continue to handle the touch event if scrolling enabled
				return mScrollable;
			default:
				return super.onTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, touches are never stolen from children.
		if(!mScrollable)
			return false;
		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * The width mode is forced to EXACTLY whatever the parent asked, e.g. 1083 px is measured as
	 * 1080 px.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Round the width down to a multiple of 5
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 5 * 5, MeasureSpec.EXACTLY), heightMeasureSpec);
	}
	
	public boolean isScrollable() {
		return mScrollable;
	}
	
}
