/*
 * Lets a handler block touches on the tab buttons: when its isEnabled returns false, the group
 * intercepts every touch so no child receives it, and with no handler or on true the normal
 * RadioGroup handling applies.
 */
package com.mivivio.prime.pump.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RadioGroup;

/**
 * RadioGroup Subclass which intercepts touch events
 *
 */

public class TabRadioGroup extends RadioGroup{

	public TabRadioGroup(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	private InterceptHandler mHandler;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		if (mHandler != null){
			if (mHandler.isEnabled()){
				return super.onInterceptTouchEvent(event);
			} else {
				// Returning true claims the touch for the group, so the tab button under it never
				// gets the click.
				return true;
			}
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}

	public void setHandler(InterceptHandler handler){
		mHandler = handler;
	}

	public interface InterceptHandler{
		boolean isEnabled();
	}

}
