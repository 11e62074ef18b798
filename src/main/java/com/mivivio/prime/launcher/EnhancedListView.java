package com.mivivio.prime.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mivivio.prime.R;

/**
 * A ListView whose rows can be swiped away. A row that the should-swipe callback allows follows
 * the finger horizontally; released past half its width in the allowed direction, it slides out
 * and the dismiss callback removes it. An Undoable returned by that callback is offered in an
 * undo popup until the next dismissal or discardUndo.
 */
public class EnhancedListView extends ListView {

    public enum UndoStyle { SINGLE_POPUP }

    /**
     * START lets a row move only towards the start of the line (left in left-to-right layouts).
     */
    public enum SwipeDirection { BOTH, START }

    public interface OnDismissCallback {
        /**
         * Removes the row at position; returns how to bring it back, or null if it can't be.
         */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public interface OnShouldSwipeCallback {
        boolean onShouldSwipe(EnhancedListView listView, int position);
    }

    public static abstract class Undoable {
        public abstract void undo();

        /**
         * Called when the removal becomes final.
         */
        public void discard() {
        }
    }

    private OnDismissCallback mDismissCallback;
    private OnShouldSwipeCallback mShouldSwipeCallback;
    private UndoStyle mUndoStyle = UndoStyle.SINGLE_POPUP;
    private SwipeDirection mSwipeDirection = SwipeDirection.BOTH;
    private boolean mSwipeEnabled;
    private int mSwipingLayout;

    private final int mSlop;
    private float mDownX, mDownY;
    private int mDownPosition = INVALID_POSITION;
    private View mSwipeView;
    private boolean mSwiping;

    private Undoable mPendingUndo;
    private PopupWindow mUndoPopup;

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDismissCallback(OnDismissCallback callback) {
        mDismissCallback = callback;
    }

    public void setShouldSwipeCallback(OnShouldSwipeCallback callback) {
        mShouldSwipeCallback = callback;
    }

    public void setUndoStyle(UndoStyle undoStyle) {
        mUndoStyle = undoStyle;
    }

    public void enableSwipeToDismiss() {
        if (mDismissCallback == null)
            throw new IllegalStateException("Set a dismiss callback before enabling swipe to dismiss.");
        mSwipeEnabled = true;
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    /**
     * The id of the view inside each row that moves with the finger; without one the whole row
     * moves.
     */
    public void setSwipingLayout(int swipingLayoutId) {
        mSwipingLayout = swipingLayoutId;
    }

    /**
     * Makes a pending removal final and hides the undo popup.
     */
    public void discardUndo() {
        if (mPendingUndo != null)
            mPendingUndo.discard();
        mPendingUndo = null;
        if (mUndoPopup != null)
            mUndoPopup.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled)
            return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mSwipeView = null;
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                if (mDownPosition != INVALID_POSITION && (mShouldSwipeCallback == null
                        || mShouldSwipeCallback.onShouldSwipe(this, mDownPosition))) {
                    View row = getChildAt(mDownPosition - getFirstVisiblePosition());
                    View inner = mSwipingLayout != 0 && row != null ? row.findViewById(mSwipingLayout) : null;
                    mSwipeView = inner != null ? inner : row;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mSwipeView == null)
                    break;
                float dx = ev.getX() - mDownX;
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    requestDisallowInterceptTouchEvent(true);
                    // Cancels the press on the row, so the swipe isn't also a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mSwipeView.setTranslationX(allowed(dx) ? dx : 0);
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    float moved = ev.getX() - mDownX;
                    final View view = mSwipeView;
                    final int position = mDownPosition;
                    mSwiping = false;
                    mSwipeView = null;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && allowed(moved)
                            && Math.abs(moved) > view.getWidth() / 2f) {
                        view.animate().translationX(Math.signum(moved) * view.getWidth())
                                .withEndAction(() -> {
                                    view.setTranslationX(0);
                                    dismiss(position);
                                });
                    } else {
                        view.animate().translationX(0);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Whether a move of dx pixels goes in the allowed direction; start is on the right in
     * right-to-left layouts.
     */
    private boolean allowed(float dx) {
        if (mSwipeDirection == SwipeDirection.BOTH)
            return true;
        boolean towardsStart = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? dx > 0 : dx < 0;
        return towardsStart;
    }

    private void dismiss(int position) {
        // Only one removal can be undone at a time: an earlier one becomes final now.
        discardUndo();
        Undoable undoable = mDismissCallback.onDismiss(this, position);
        if (undoable != null) {
            mPendingUndo = undoable;
            showUndoPopup();
        }
    }

    private void showUndoPopup() {
        if (mUndoPopup == null) {
            Button undo = new Button(getContext());
            undo.setText(R.string.undo);
            undo.setOnClickListener(v -> {
                Undoable pending = mPendingUndo;
                mPendingUndo = null;
                mUndoPopup.dismiss();
                if (pending != null)
                    pending.undo();
            });
            mUndoPopup = new PopupWindow(undo, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        mUndoPopup.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, getHeight() / 10);
    }
}
