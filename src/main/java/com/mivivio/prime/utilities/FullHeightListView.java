/*
 * A ListView that ignores the height limit from its parent when measuring, so it can grow to the
 * height of its rows.
 */
package com.mivivio.prime.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FullHeightListView extends ListView {
	
	public FullHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FullHeightListView(Context context) {
		super(context);
	}
	
	public FullHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The height spec is replaced with AT_MOST and a very large size, so ListView sizes to its
	    // rows and is not capped. Shifting right by two keeps the size inside the bits that
	    // MeasureSpec leaves for the size.
	    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
