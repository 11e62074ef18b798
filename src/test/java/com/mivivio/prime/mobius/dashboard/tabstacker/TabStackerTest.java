/*
 * Tests TabStacker, which keeps a separate fragment stack per named tab inside one container. Host
 * and HostFragment give it an activity or a fragment's child manager to work in, and Screen
 * records when it is built and how often viewWillAppear runs. The tests push with replaceFragment
 * and addFragment, switch tabs, go back, pop and clear, checking which fragments end attached,
 * detached or removed. The last test recreates the activity to show the stacks return through
 * saveInstance and restoreInstance.
 */
package com.mivivio.prime.mobius.dashboard.tabstacker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TabStackerTest {

    /** Stacks its tabs straight in the activity's content. */
    public static class Host extends FragmentActivity {
        TabStacker stacker;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            // Using android.R.id.content as the container puts tab screens straight into the
            // activity's root content view.
            stacker = new TabStacker(this, getSupportFragmentManager(), android.R.id.content);
        }
    }

    /**
     * Holds the tabs in its child fragment manager and builds its stacker before super.onCreate,
     * as the tank tab host does.
     */
    public static class HostFragment extends Fragment {
        /**
         * The container id the stacker is given; onCreateView assigns the same id to its
         * FrameLayout so the stacker's transactions find their container.
         */
        static final int HOLDER = 0x7f0f0001;
        TabStacker stacker;

        @Override
        public void onCreate(Bundle saved) {
            // The stacker is built and restored before super.onCreate, so its stacks exist when
            // super.onCreate restores the child fragments.
            stacker = new TabStacker(getActivity(), getChildFragmentManager(), HOLDER);
            if (saved != null) {
                stacker.restoreInstance(saved);
            }
            super.onCreate(saved);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            FrameLayout holder = new FrameLayout(inflater.getContext());
            holder.setId(HOLDER);
            return holder;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // The stacker's state goes into the same bundle that restoreInstance later reads in
            // onCreate.
            stacker.saveInstance(outState);
            super.onSaveInstanceState(outState);
        }
    }

    /** Notes whether it was on top of its tab while building its view, and each appearance. */
    public static class Screen extends MobiusTabBaseFragment {
        boolean onTopWhileBuilt;
        int appearances;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            // Assumes its activity is a Host; records whether the stacker already reports this
            // fragment as top at the moment its view is built.
            onTopWhileBuilt = ((Host) getActivity()).stacker.getCurrentTopFragment() == this;
            mView = new FrameLayout(inflater.getContext());
            return super.onCreateView(inflater, container, saved);
        }

        @Override
        protected void viewWillAppear() {
            appearances++;
        }
    }

    @Test
    public void aPushedScreenIsOnTopWhileItBuildsItsViewAndAppearsOnceEachTime() {
        TabStacker stacker = Robolectric.setupActivity(Host.class).stacker;
        stacker.switchToTab("tab_a");
        Screen root = new Screen();
        stacker.replaceFragment(root, null);
        // The first push builds the root while it is already on top and counts one appearance.
        assertTrue(root.onTopWhileBuilt);
        assertEquals(1, root.appearances);

        stacker.replaceFragment(new Screen(), null);
        stacker.onBackPressed();
        // Pushing a second screen and going back brings root back, counting a second appearance.
        assertEquals(2, root.appearances);
    }

    private static boolean shown(Fragment fragment) {
        return fragment.isAdded() && !fragment.isDetached();
    }

    @Test
    public void eachTabKeepsItsOwnStack() {
        TabStacker stacker = Robolectric.setupActivity(Host.class).stacker;
        // switchToTab returns false for a tab with no stack yet; switching back to tab_a below,
        // which has a stack, returns true.
        assertFalse(stacker.switchToTab("tab_a"));
        Fragment rootA = new MobiusTabBaseFragment();
        Fragment topA = new MobiusTabBaseFragment();
        stacker.replaceFragment(rootA, null);
        stacker.replaceFragment(topA, null);
        // replaceFragment detaches the screen below rather than removing it, so it can be
        // reattached when popped back to.
        assertTrue(rootA.isDetached());
        assertTrue(shown(topA));

        assertFalse(stacker.switchToTab("tab_b"));
        assertEquals("tab_b", stacker.getCurrentTabName());
        assertEquals(0, stacker.getCurrentTabSize());
        Fragment rootB = new MobiusTabBaseFragment();
        stacker.replaceFragment(rootB, null);
        // Pushing on tab_b detaches tab_a's top, so only the current tab's top is attached.
        assertTrue(topA.isDetached());
        assertEquals(1, stacker.getCurrentTabSize());

        assertTrue(stacker.switchToTab("tab_a"));
        assertEquals(2, stacker.getCurrentTabSize());
        assertSame(topA, stacker.getCurrentTopFragment());
        assertTrue(shown(topA));
        // Returning to tab_a reattaches only its top; tab_b's root and tab_a's root both stay
        // detached.
        assertTrue(rootB.isDetached());
        assertTrue(rootA.isDetached());
    }

    @Test
    public void backStopsAtTheRootOfTheTab() {
        TabStacker stacker = Robolectric.setupActivity(Host.class).stacker;
        stacker.switchToTab("tab_a");
        Fragment root = new MobiusTabBaseFragment();
        Fragment second = new MobiusTabBaseFragment();
        stacker.replaceFragment(root, null);
        stacker.replaceFragment(second, null);

        // Back pops the top, removing it from the manager, and returns true; at the root it
        // returns false and changes nothing.
        assertTrue(stacker.onBackPressed());
        assertFalse(second.isAdded());
        assertSame(root, stacker.getCurrentTopFragment());
        assertTrue(shown(root));
        assertFalse(stacker.onBackPressed());
        assertSame(root, stacker.getCurrentTopFragment());

        // addFragment leaves the fragment below attached; popping to the top drops all above root
        Fragment over = new MobiusTabBaseFragment();
        stacker.replaceFragment(new MobiusTabBaseFragment(), null);
        stacker.addFragment(over, null);
        assertEquals(3, stacker.getCurrentTabSize());
        // The stack holds root, a replaced screen and the added one, so popping to the top goes
        // from 3 entries to 1.
        stacker.popToTop(false);
        assertEquals(1, stacker.getCurrentTabSize());
        assertFalse(over.isAdded());
        assertTrue(shown(root));

        // Clearing removes the root as well, leaving an empty stack with no top fragment.
        stacker.clearTabStack();
        assertEquals(0, stacker.getCurrentTabSize());
        assertNull(stacker.getCurrentTopFragment());
        assertFalse(root.isAdded());
    }

    @Test
    public void stacksSurviveTheActivityBeingRecreated() {
        // A plain FragmentActivity holds the HostFragment under the tag "host" so it can be found
        // again after recreation.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new HostFragment(), "host").commitNow();
        TabStacker stacker = ((HostFragment) controller.get().getSupportFragmentManager().findFragmentByTag("host")).stacker;
        stacker.switchToTab("tab_a");
        stacker.replaceFragment(new MobiusTabBaseFragment(), null);
        stacker.replaceFragment(new MobiusTabBaseFragment(), null);
        stacker.switchToTab("tab_b");
        stacker.replaceFragment(new MobiusTabBaseFragment(), null);

        // recreate rebuilds the activity and its fragments, so the stacker must be fetched again
        // from the new HostFragment.
        controller.recreate();
        stacker = ((HostFragment) controller.get().getSupportFragmentManager().findFragmentByTag("host")).stacker;
        assertEquals("tab_b", stacker.getCurrentTabName());
        assertEquals(1, stacker.getCurrentTabSize());
        Fragment rootB = stacker.getCurrentTopFragment();
        // The tab that was current before recreation is current again, with its top resumed.
        assertTrue(rootB.isResumed());

        assertTrue(stacker.switchToTab("tab_a"));
        assertEquals(2, stacker.getCurrentTabSize());
        assertTrue(stacker.getCurrentTopFragment().isResumed());
        // Switching to tab_a after recreation detaches tab_b's root, and back still pops within
        // tab_a's restored two-entry stack.
        assertTrue(rootB.isDetached());
        assertTrue(stacker.onBackPressed());
        assertTrue(stacker.getCurrentTopFragment().isResumed());
    }
}
