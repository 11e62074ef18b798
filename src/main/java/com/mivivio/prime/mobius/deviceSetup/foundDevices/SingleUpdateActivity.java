/*
 * Hosts a single UpdateFragment under an action bar with a back arrow. After recreation the
 * fragment found by its tag is reused instead of adding a second one, and a new one is told to go
 * back when it finishes. Both the up arrow and the back button ask the fragment first and leave
 * only when its onBackPressed returns true.
 */
package com.mivivio.prime.mobius.deviceSetup.foundDevices;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateFragment;
import com.c2.comm.utilities.UIColor;

public class SingleUpdateActivity extends BaseActivity  {
    
    UpdateFragment updateFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_frame_layout);
        
        findViewById(R.id.parent).setBackgroundColor(UIColor.create(16119285));
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icon_back);
        }
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag lookup finds the fragment the manager restores after recreation, so it is not
        // added twice.
        Fragment fragment = fragmentManager.findFragmentByTag("update_fragment");
        
        if (fragment instanceof UpdateFragment) {
            updateFragment = (UpdateFragment) fragment;
        } else {
            updateFragment = new UpdateFragment();
            updateFragment.goBackWhenFinished = true;
            fragmentManager.beginTransaction().add(R.id.fragment_container, updateFragment, "update_fragment").commit();
        }
        
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow finishes the activity only when the fragment agrees; otherwise the
        // navigation is consumed as not handled.
        if (updateFragment.onBackPressed()) {
            finish();
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void onBackPressed() {
        // The back press is ignored unless the fragment allows leaving.
        if (updateFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
    
}
