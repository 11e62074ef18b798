/*
 * Gives a text view a leading icon chosen from its own text. Each text change looks the text up in
 * the groups string array and uses the drawable at the same index in group_drawables, or a blue
 * circle when no entry matches.
 */
package com.mivivio.prime.directorLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.mivivio.prime.R;

public class GroupTextView extends AppCompatTextView {
    public GroupTextView(Context context) {
        super(context);
    }

    public GroupTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        String groupName;
        int groupResId;

        // The full current text is read instead of the changed range, so any edit leads to a new
        // lookup of the whole text.
        groupName = this.getText().toString();

        String[] groups = this.getResources().getStringArray(R.array.groups);
        TypedArray group_drawables = this.getResources().obtainTypedArray(R.array.group_drawables);

        // If the text matches an entry of groups, retrieve the drawable at that index
        int groupIdNum;
        boolean found = false;
        // On a match the loop breaks and groupIdNum keeps the matching index; with "B" at index 1,
        // the drawable at index 1 is used.
        for (groupIdNum = 0; groupIdNum < groups.length; groupIdNum++) {
            if (groupName.equals(groups[groupIdNum])) {
                found = true;
                break;
            }
        }

        if (found) {
            // If group_drawables has no resource at that index, getResourceId returns 0 and the
            // icon is cleared.
            groupResId = group_drawables.getResourceId(groupIdNum, 0);
        } else {
            groupResId = R.drawable.group_circle_blue;
        }

        // The padding between icon and text is 20 pixels, not density-scaled.
        this.setCompoundDrawablePadding(20);
        this.setCompoundDrawablesWithIntrinsicBounds(groupResId, 0, 0, 0);

        // The typed array is recycled on every call, after its resource id has been read.
        group_drawables.recycle();
    }
}
