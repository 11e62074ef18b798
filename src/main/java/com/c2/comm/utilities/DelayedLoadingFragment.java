package com.c2.comm.utilities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment without a view that waits and then tells its parent fragment (a DelayListener) that
 * the loading time is over, e.g. while a device restarts.
 */
public class DelayedLoadingFragment extends Fragment {
    private static final String KEY_DELAY = "delay";

    public interface DelayListener {
        void loadingComplete();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable complete = this::complete;

    /** Adds the fragment to the parent's child fragment manager; the parent hears after ms. */
    public static DelayedLoadingFragment create(FragmentManager fragmentManager, long ms) {
        DelayedLoadingFragment fragment = new DelayedLoadingFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_DELAY, ms);
        fragment.setArguments(args);
        fragmentManager.beginTransaction().add(fragment, "delayed_loading").commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.postDelayed(complete, requireArguments().getLong(KEY_DELAY));
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(complete);
        super.onDestroy();
    }

    private void complete() {
        if (getParentFragment() instanceof DelayListener) {
            ((DelayListener) getParentFragment()).loadingComplete();
        }
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
