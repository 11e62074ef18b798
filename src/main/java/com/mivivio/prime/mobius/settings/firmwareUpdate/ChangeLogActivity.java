/*
 * Activity whose only content is a ChangeLogFragment in a frame layout, with an up arrow in the
 * action bar that closes it.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;

public class ChangeLogActivity extends BaseActivity {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_layout);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }
        FragmentManager manager = getSupportFragmentManager();
        // Looks the fragment up by tag first because the fragment manager restores it after
        // recreation, and adding again would stack a second copy.
        Fragment fragment = manager.findFragmentByTag("change_log_fragment");
        if(!(fragment instanceof ChangeLogFragment)) {
            fragment = new ChangeLogFragment();
            manager.beginTransaction()
                   .add(R.id.fragment_container, fragment, "change_log_fragment")
                   .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes this activity instead of navigating to a parent screen.
        this.finish();
        return true;
    }
}
