package com.mivivio.prime.mobius.dashboard.tabstacker;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the fragment that hosts the tabs; the fragments in the tab stacks reach it as
 * their parent fragment.
 */
public interface TabStackerRootInterface {
    void push(Fragment fragment);

    void pop();

    void replace(Fragment fragment);

    void setTabsEnabled(boolean enabled);

    void setTabsVisible(boolean visible);

    void setTitle(String title);

    void setLoading(boolean loading);

    TabStacker getTabStacker();
}
