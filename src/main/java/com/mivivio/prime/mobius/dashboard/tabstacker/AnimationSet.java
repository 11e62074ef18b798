package com.mivivio.prime.mobius.dashboard.tabstacker;

/**
 * The four animation resources of a tab stack move: enter and exit when a fragment is pushed,
 * popEnter and popExit when it is popped again.
 */
public class AnimationSet {
    public final int enter;
    public final int exit;
    public final int popEnter;
    public final int popExit;

    public AnimationSet(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }
}
