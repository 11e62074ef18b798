/*
 * Shows a ControlFragment in the activity's fragment container and keeps that same fragment
 * instance when the activity is recreated. onSaveInstanceState stores the fragment reference under
 * CONTROL_FRAGMENT, and onCreate reads it back. A new fragment is added only on first launch or
 * when no fragment was restored.
 */
package com.mivivio.prime.directorControl;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.primeControl.controller.ControlFragment;

/***
 * Hosts the Control Fragment
 */

public class DirectorControlActivity extends BaseActivity {

    //Fragment
    private ControlFragment mControlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_frame_layout);

        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState != null) {
            mControlFragment = (ControlFragment)
                    fm.getFragment(savedInstanceState, "CONTROL_FRAGMENT");
        }

        // The replace transaction runs only when no fragment was restored, so recreation does not
        // add a second copy over the restored one.
        if (mControlFragment == null) {
            mControlFragment = new ControlFragment();
            fm.beginTransaction()
                    .replace(R.id.fragment_container, mControlFragment)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        getSupportFragmentManager().putFragment(savedInstanceState,
                "CONTROL_FRAGMENT", mControlFragment);
    }
}
