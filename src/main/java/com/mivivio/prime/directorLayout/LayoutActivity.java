/*
 * Hosts the blueprint fragment used to group lights and routes its requests and those of the light
 * dialog. The activity keeps the shared TankList model, saves it with the blueprint fragment
 * reference, and after a model change asks the blueprint fragment to redraw.
 */
package com.mivivio.prime.directorLayout;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.BaseActivity;

// Director-Layout 'Activity' class
// Layout editor used for grouping of lights

public class LayoutActivity extends BaseActivity implements BlueprintFragment.OnClickListener, LightDialogFragment.OnClickListener {
    private TankList mTankList;
    private FragmentManager mFragmentManager;
    private BlueprintFragment mBlueprintFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_frame_layout);

        // The saved bundle is passed so the light list saved in onSaveInstanceState can be
        // restored.
        mTankList = TankList.getInstance(savedInstanceState);

        mFragmentManager = getSupportFragmentManager();

        // A fragment left under the "loading" tag is removed once this screen is created.
        if (mFragmentManager.findFragmentByTag("loading") != null)
            mFragmentManager.beginTransaction().remove(mFragmentManager.findFragmentByTag("loading")).commit();

        if (savedInstanceState != null) {
            mBlueprintFragment = (BlueprintFragment) mFragmentManager.getFragment(savedInstanceState, "BLUEPRINT_FRAGMENT");
        }

        // A new fragment is added only when none was restored, so recreation does not stack a
        // second blueprint over the first.
        if (mBlueprintFragment == null) {
            mBlueprintFragment = new BlueprintFragment();
            mFragmentManager.beginTransaction().add(R.id.fragment_container, mBlueprintFragment).commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFragmentManager.putFragment(outState, "BLUEPRINT_FRAGMENT", mBlueprintFragment);
        mTankList.saveTankList(outState);
    }

    @Override
    public void openLightDialog(int serialNumber) {
        LightDialogFragment lightDialogFragment = new LightDialogFragment();
        lightDialogFragment.setSerialNumber(serialNumber);
        // Added without a container id, so the dialog fragment shows as a window.
        mFragmentManager.beginTransaction().add(lightDialogFragment, "light_dialog").commit();
    }

    @Override
    public void undiscover(int serialNumber) {
        mTankList.undiscoverLight(serialNumber);
        // The model is changed first, and then the whole blueprint is rebuilt from it so the light
        // disappears from the grid.
        mBlueprintFragment.populateFromModel();
    }

    @Override
    public void moveLightToGroup(int serialNumber, int groupID) {
        mBlueprintFragment.moveLightToGroup(serialNumber, groupID);
    }

    @Override
    public void updateLightModel(int serialNumber) {
        mBlueprintFragment.updateLightView(serialNumber);
    }

}
