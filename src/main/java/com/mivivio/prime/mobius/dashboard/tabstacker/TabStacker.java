package com.mivivio.prime.mobius.dashboard.tabstacker;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one stack of fragments per tab in a single container. Only the top fragment of the
 * current tab is attached; the fragments below it and the stacks of the other tabs stay in the
 * fragment manager detached, so each tab comes back as it was left. Fragments are known by their
 * tags, which lets the stacks be saved and found again after the fragment manager restores them.
 */
public class TabStacker {

    public enum PresentReason { PUSHED, REVEALED, TAB_SELECTED }

    public enum DismissReason { COVERED, REMOVED, TAB_SELECTED }

    /**
     * Implemented by the fragments kept in the tab stacks.
     */
    public interface TabStackInterface {
        void onTabFragmentPresented(FragmentActivity activity, PresentReason reason);

        void onTabFragmentDismissed(DismissReason reason);

        View onSaveTabFragmentInstance(Bundle outState);

        void onRestoreTabFragmentInstance(Bundle savedInstanceState);

        /** False keeps the fragment from being left. */
        boolean onBackPressed();

        boolean canRotate();

        boolean tabsClickTriggersBack();

        boolean tabsVisible(Context context);

        boolean isLargeTitle();

        boolean isTransparentToolbar();

        boolean isScrollEnabled();
    }

    private static final String KEY_TABS = "TabStacker.tabs";
    private static final String KEY_STACK = "TabStacker.stack.";
    private static final String KEY_STATE = "TabStacker.state.";
    private static final String KEY_CURRENT = "TabStacker.current";
    private static final String KEY_NEXT_ID = "TabStacker.nextId";

    private final FragmentActivity mActivity;
    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final LinkedHashMap<String, ArrayList<String>> mStacks = new LinkedHashMap<>();
    private final HashMap<String, AnimationSet> mAnimations = new HashMap<>();
    private final HashMap<String, Bundle> mRestoredStates = new HashMap<>();
    private String mCurrentTab = "";
    private int mNextId = 0;

    public TabStacker(FragmentActivity activity, FragmentManager fragmentManager, int containerId) {
        mActivity = activity;
        mFragmentManager = fragmentManager;
        mContainerId = containerId;
        // A fragment the fragment manager recreates gets the tab state saved with the stacker
        // right after its own onCreate, before its view is built.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @Nullable Bundle savedInstanceState) {
                Bundle state = mRestoredStates.remove(f.getTag());
                if (state != null && f instanceof TabStackInterface) {
                    ((TabStackInterface) f).onRestoreTabFragmentInstance(state);
                }
            }
        }, false);
    }

    public void restoreInstance(Bundle savedInstanceState) {
        ArrayList<String> tabs = savedInstanceState.getStringArrayList(KEY_TABS);
        if (tabs == null) {
            return;
        }
        mStacks.clear();
        for (String tab : tabs) {
            ArrayList<String> tags = savedInstanceState.getStringArrayList(KEY_STACK + tab);
            mStacks.put(tab, tags != null ? tags : new ArrayList<>());
            for (String tag : mStacks.get(tab)) {
                Bundle state = savedInstanceState.getBundle(KEY_STATE + tag);
                if (state != null) {
                    mRestoredStates.put(tag, state);
                }
            }
        }
        mCurrentTab = savedInstanceState.getString(KEY_CURRENT, "");
        mNextId = savedInstanceState.getInt(KEY_NEXT_ID);
    }

    public void saveInstance(Bundle outState) {
        outState.putStringArrayList(KEY_TABS, new ArrayList<>(mStacks.keySet()));
        for (Map.Entry<String, ArrayList<String>> entry : mStacks.entrySet()) {
            outState.putStringArrayList(KEY_STACK + entry.getKey(), entry.getValue());
            for (String tag : entry.getValue()) {
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                if (fragment instanceof TabStackInterface) {
                    Bundle state = new Bundle();
                    ((TabStackInterface) fragment).onSaveTabFragmentInstance(state);
                    outState.putBundle(KEY_STATE + tag, state);
                }
            }
        }
        outState.putString(KEY_CURRENT, mCurrentTab);
        outState.putInt(KEY_NEXT_ID, mNextId);
    }

    /** The name of the tab shown, "" before any tab was. */
    public String getCurrentTabName() {
        return mCurrentTab;
    }

    public int getCurrentTabSize() {
        return currentStack().size();
    }

    @Nullable
    public Fragment getCurrentTopFragment() {
        ArrayList<String> stack = currentStack();
        return stack.isEmpty() ? null : mFragmentManager.findFragmentByTag(stack.get(stack.size() - 1));
    }

    /**
     * Shows the named tab as it was left. Returns false when that tab holds no fragment yet; it is
     * the current tab all the same, so the caller adds its root fragment next.
     */
    public boolean switchToTab(String name) {
        if (name.equals(mCurrentTab)) {
            return getCurrentTabSize() > 0;
        }
        Fragment old = getCurrentTopFragment();
        dismiss(old, DismissReason.TAB_SELECTED);
        mCurrentTab = name;
        Fragment top = getCurrentTopFragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (old != null) {
            transaction.detach(old);
        }
        if (top != null) {
            transaction.attach(top);
        }
        transaction.commitNow();
        present(top, PresentReason.TAB_SELECTED);
        return top != null;
    }

    /** Pushes the fragment onto the current tab in place of the fragment shown. */
    public void replaceFragment(Fragment fragment, @Nullable AnimationSet animations) {
        push(fragment, animations, true);
    }

    /** Pushes the fragment onto the current tab over the fragment shown, which stays attached. */
    public void addFragment(Fragment fragment, @Nullable AnimationSet animations) {
        push(fragment, animations, false);
    }

    /** Removes every fragment of the current tab. */
    public void clearTabStack() {
        dismiss(getCurrentTopFragment(), DismissReason.REMOVED);
        ArrayList<String> stack = currentStack();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (String tag : stack) {
            Fragment fragment = mFragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            mAnimations.remove(tag);
        }
        stack.clear();
        transaction.commitNow();
    }

    /** Pops the current tab back to its root fragment. */
    public void popToTop(boolean animate) {
        pop(getCurrentTabSize() - 1, animate);
    }

    /** Pops one fragment off the current tab; the root stays. Returns whether one was popped. */
    public boolean onBackPressed() {
        if (getCurrentTabSize() <= 1) {
            return false;
        }
        pop(1, true);
        return true;
    }

    /**
     * A fragment that keeps its view while detached hands it back from onCreateView; the view
     * leaves the parent it may still have so it can be added again.
     */
    public void restoreView(Fragment fragment, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private ArrayList<String> currentStack() {
        ArrayList<String> stack = mStacks.get(mCurrentTab);
        if (stack == null) {
            stack = new ArrayList<>();
            mStacks.put(mCurrentTab, stack);
        }
        return stack;
    }

    private void push(Fragment fragment, @Nullable AnimationSet animations, boolean detachTop) {
        Fragment top = getCurrentTopFragment();
        dismiss(top, DismissReason.COVERED);
        String tag = mCurrentTab + "#" + mNextId++;
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (animations != null) {
            transaction.setCustomAnimations(animations.enter, animations.exit);
            mAnimations.put(tag, animations);
        }
        if (top != null && detachTop) {
            transaction.detach(top);
        }
        transaction.add(mContainerId, fragment, tag);
        currentStack().add(tag);
        transaction.commitNow();
        present(fragment, PresentReason.PUSHED);
    }

    private void pop(int count, boolean animate) {
        if (count <= 0) {
            return;
        }
        ArrayList<String> stack = currentStack();
        dismiss(getCurrentTopFragment(), DismissReason.REMOVED);
        AnimationSet animations = mAnimations.get(stack.get(stack.size() - 1));
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (animate && animations != null) {
            transaction.setCustomAnimations(animations.popEnter, animations.popExit);
        }
        for (int i = 0; i < count; i++) {
            String tag = stack.remove(stack.size() - 1);
            mAnimations.remove(tag);
            Fragment fragment = mFragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        Fragment revealed = getCurrentTopFragment();
        if (revealed != null) {
            transaction.attach(revealed);
        }
        transaction.commitNow();
        present(revealed, PresentReason.REVEALED);
    }

    private void dismiss(@Nullable Fragment fragment, DismissReason reason) {
        if (fragment instanceof TabStackInterface) {
            ((TabStackInterface) fragment).onTabFragmentDismissed(reason);
        }
    }

    /** A fragment the commit resumed has appeared already (its onResume). */
    private void present(@Nullable Fragment fragment, PresentReason reason) {
        if (fragment instanceof TabStackInterface && !fragment.isResumed()) {
            ((TabStackInterface) fragment).onTabFragmentPresented(mActivity, reason);
        }
    }
}
