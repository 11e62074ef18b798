/*
 * Drives the swipe-to-dismiss list with hand-built touch events on a plain activity. setUp gives
 * the list three rows at a fixed 480 by 800 size, marks row 0 as not swipable and records each
 * dismissed position in mDismissed. swipe sends a down, four moves and an up across one row, then
 * idles the looper so the row's animations finish. The tests check which swipes dismiss, that the
 * row's moving part returns to zero offset, and the undo popup shown when the dismiss callback
 * returns an Undoable.
 */
package com.mivivio.prime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.mivivio.prime.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer's swipe-to-delete rests on these rules: a row the should-swipe callback allows, moved
 * past half its width towards the start, is handed to the dismiss callback; a header row, a short
 * move or a move the other way is not.
 */
@RunWith(RobolectricTestRunner.class)
public class EnhancedListViewTest {
    /**
     * Width in pixels; a swipe must pass half of it, 240, to dismiss.
     */
    private static final int WIDTH = 480;

    private EnhancedListView mList;
    /**
     * Positions handed to the dismiss callback, in order.
     */
    private final List<Integer> mDismissed = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new EnhancedListView(activity);
        // Row 0 is a header, as in the device list.
        mList.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_view_device, R.id.device_name,
                Arrays.asList("Wi-Fi", "Prime", "Hydra 26 HD")));
        mList.setDismissCallback((listView, position) -> {
            mDismissed.add(position);
            // Returning null gives no Undoable, so the dismissal has nothing to undo.
            return null;
        });
        mList.setShouldSwipeCallback((listView, position) -> position != 0);
        mList.enableSwipeToDismiss();
        mList.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        // The id of the view inside each row that moves with the finger.
        mList.setSwipingLayout(R.id.swiping_layout);
        activity.setContentView(mList, new ViewGroup.LayoutParams(WIDTH, 800));
        // Measured and laid out by hand so the rows have real positions and widths before any
        // touch arrives.
        mList.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, WIDTH, 800);
    }

    private View swipingLayout(int position) {
        // With the list unscrolled and all three rows shown, child index equals adapter position.
        return mList.getChildAt(position).findViewById(R.id.swiping_layout);
    }

    /** Drags from fromX to toX across the middle of the row at position, then lets go. */
    private void swipe(int position, float fromX, float toX) {
        View row = mList.getChildAt(position);
        // The vertical middle of the row, so every event lands on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four even steps; for example, from 460 to 40 the moves land at 355, 250, 145 and 40.
            float x = fromX + (toX - fromX) * i / 4;
            mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        // Two seconds covers the dismiss or return animation, so its end callbacks run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void aRowSwipedPastHalfTowardsTheStartIsDismissedAtItsPosition() {
        // A move of 420 pixels towards the start, past the 240 half.
        swipe(2, WIDTH - 20, 40);

        assertEquals(Arrays.asList(2), mDismissed);
        // The row's moving part is put back for the view's reuse.
        assertEquals(0f, swipingLayout(2).getTranslationX(), 0f);
    }

    @Test
    public void headerRowsShortMovesAndMovesTowardsTheEndDismissNothing() {
        // Row 0 fails the should-swipe check, whatever the distance.
        swipe(0, WIDTH - 20, 40);
        // Only 160 pixels, short of 240.
        swipe(1, WIDTH - 20, WIDTH - 180);
        // Towards the end, the opposite of the set direction.
        swipe(1, 20, WIDTH - 40);

        assertTrue(mDismissed.isEmpty());
        assertEquals(0f, swipingLayout(1).getTranslationX(), 0f);
    }

    @Test
    public void aReturnedUndoableCanBeUndoneUntilDiscarded() {
        int[] undone = {0};
        int[] discarded = {0};
        // Replaces setUp's callback for this test only.
        mList.setDismissCallback((listView, position) -> new EnhancedListView.Undoable() {
            @Override
            public void undo() {
                undone[0]++;
            }

            @Override
            public void discard() {
                discarded[0]++;
            }
        });

        swipe(1, WIDTH - 20, 40);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        // A click on the popup's content runs undo and hides the popup.
        popup.getContentView().performClick();
        assertEquals(1, undone[0]);
        assertFalse(popup.isShowing());

        swipe(1, WIDTH - 20, 40);
        // discardUndo ends the pending removal, so discard runs once and the popup hides.
        mList.discardUndo();
        assertEquals(1, discarded[0]);
        assertFalse(popup.isShowing());
        // The popup's undo is gone once the removal is final.
        popup.getContentView().performClick();
        assertEquals(1, undone[0]);
    }
}
