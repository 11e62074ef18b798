/*
 * A ListView whose scrolling can be switched off with setScrollingEnabled. While it is locked,
 * touches are not intercepted and a down event is refused, so child views get the touches instead.
 */
package com.mivivio.prime.directorEffects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class LockableListView extends ListView
{
	private boolean mScrollable = true;

	public LockableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if(ev.getAction() == MotionEvent.ACTION_DOWN && !mScrollable)
		{
			// Refusing the down event means the list gets none of the rest of that gesture, so no
			// scroll starts.
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if(!mScrollable)
		{
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	public boolean isScrollable()
	{
		return mScrollable;
	}

	public void setScrollingEnabled(boolean enabled)
	{
		mScrollable = enabled;
	}
}
