/*
 * Hosts four tab buttons above a child-fragment area managed by a TabStacker, where each tab keeps
 * its own stack of pages named "tab_" plus the tab index. Tab clicks, the tab group's touch
 * interceptor, reselecting a tab and the toolbar back arrow all first ask the current top page,
 * through TabStackInterface.onBackPressed, whether it may be left, and go ahead only on true.
 * selectTab builds a tab's first page when the stacker has none, and rebuilds the control tab when
 * the selected tank changes between one device and several. onCreateView must run before the other
 * methods, because it creates mTabStacker and mView.
 */
package com.mivivio.prime.pump.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.pump.control.FlowCollectionFragment;
import com.mivivio.prime.pump.control.FlowFragment;
import com.mivivio.prime.pump.dashboard.tabstacker.AnimationSet;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.devices.PumpListFragment;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.mivivio.prime.pump.settings.PumpSettingsFragment;

import java.util.ArrayList;

/**
 * Dynamic Tabs (Single or Multi)
 * Frame for Views
 */

public class PumpTabFragment extends Fragment implements TabStackerRootInterface, View.OnClickListener {

	private static final String SELECTED_TAB = "KEY_SELECTED_TAB";
	private static final String TABS_ENABLED = "KEY_TABS_ENABLED";
	private static final String MULTI_CONTROL = "KEY_MULTI_CONTROL";
	private TabStacker mTabStacker;
	TabRadioGroup mTabs;
	private View mView;
	/**
	 * Order matters: a button's position here is the tab index kept in mSelectedIndex, used in the
	 * stack name and in selectTab's switch, so dashboard is 0 and settings is 3.
	 */
	private ArrayList<Integer> mTabIds = new ArrayList<Integer>() {{
		add(R.id.tab_dashboard);
		add(R.id.tab_control);
		add(R.id.tab_devices);
		add(R.id.tab_settings);
	}};
	private int mSelectedIndex = 0;
	private boolean mTabsEnabled = false;
	/**
	 * Records whether the control tab's page was built for several devices, so selectTab can tell
	 * when that page no longer matches the selected tank.
	 */
	private boolean mMultiControl = false;

	/**
	 * Used only by push, so pages pushed on a tab slide in and out, while the first page of each
	 * tab is added with no animation.
	 */
	private AnimationSet mAnimationSet = new AnimationSet(
			R.anim.slide_in_right,
			R.anim.slide_out_right,
			R.anim.slide_in_right,
			R.anim.slide_out_right);

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable
			ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.fragment_pump_tab, container, false);

		//Create TabStacker
		mTabStacker = new TabStacker(this.getActivity(),
				getChildFragmentManager(),
				R.id.fragmentHolder);

		// Stacks and tab state are restored before selectTab runs below, so it switches to the
		// restored stack instead of building a fresh first page.
		if(savedInstanceState != null){
			mTabStacker.restoreInstance(savedInstanceState);
			mSelectedIndex = savedInstanceState.getInt(SELECTED_TAB);
			mTabsEnabled = savedInstanceState.getBoolean(TABS_ENABLED);
			mMultiControl = savedInstanceState.getBoolean(MULTI_CONTROL);
		}

		mTabs = (TabRadioGroup) mView.findViewById(R.id.tabs);
		// The handler returns the top page's onBackPressed result; on false, TabRadioGroup takes
		// every touch and the tab buttons never receive it.
		mTabs.setHandler(new TabRadioGroup.InterceptHandler() {
			@Override
			public boolean isEnabled() {
				// Check Top page methods
				Fragment fragment = mTabStacker.getCurrentTopFragment();
				if(fragment instanceof TabStacker.TabStackInterface){
					TabStacker.TabStackInterface fInterface =
							(TabStacker.TabStackInterface) fragment;
					return fInterface.onBackPressed();
				}else{
					return true;
				}
			}
		});

		// Attach Listeners
		for (int i=0; i< mTabIds.size(); i++){
			Button mButton = (Button) mView.findViewById(mTabIds.get(i));
			mButton.setOnClickListener((View.OnClickListener) this);
		}

		// Select initial Tab
		selectTab(mTabIds.get(mSelectedIndex), true);
		setTabsEnabled(mTabsEnabled);

		return mView;
	}

	@Override
	public void onClick(View v) {

		// Check Top page methods
		Fragment fragment = mTabStacker.getCurrentTopFragment();
		if(fragment instanceof TabStacker.TabStackInterface){
			TabStacker.TabStackInterface fInterface =
					(TabStacker.TabStackInterface) fragment;

			// if top method returns true change tab
			if(fInterface.onBackPressed()){
				selectTab(v.getId(), false);
			}
		}else{
			selectTab(v.getId(), false);
		}
	}

	private void selectTab(int id, boolean quiet){
		Tank tank = TankList.list(getContext()).getSelectedTank();

		// Calculate if Single or Multi Pump Controller
		boolean fishWaveControl = true;
		if (tank != null){
			// More than one device means multi control and one or zero means single; with no
			// selected tank the value stays true. Example: 3 devices gives true, 1 device gives
			// false.
			if (tank.getDevices().size() > 1 ){
				fishWaveControl = true;
			}else{
				fishWaveControl = false;
			}

			// With exactly one device, that device is selected on the tank each time a tab is
			// chosen.
			if (tank.getDevices().size() == 1 ){
				tank.selectDevice((TDevice) tank.getDevices().get(0));
			}
		}

		// An id missing from mTabIds gives -1, so no tab changes, but the action bar is still
		// updated.
		int tabIndex = mTabIds.indexOf(id);
		if (tabIndex >= 0) {
			mSelectedIndex = tabIndex;

			String tabName = "tab_"+mSelectedIndex;

			// Choosing the tab already shown, outside a quiet call, returns it to its first page
			// if the top page allows leaving.
			if (mTabStacker.getCurrentTabName().equals(tabName) &&
					!quiet){
				// Check Top page methods
				Fragment fragment = mTabStacker.getCurrentTopFragment();
				if(fragment instanceof TabStacker.TabStackInterface){
					TabStacker.TabStackInterface fInterface =
							(TabStacker.TabStackInterface) fragment;

					// if top method returns true pop to the tab's first page
					if(fInterface.onBackPressed()){
						mTabStacker.popToTop(false);
					}
				}else{
					mTabStacker.popToTop(false);
				}

			} else if (!mTabStacker.switchToTab(tabName) ||
					( mSelectedIndex == 1 && fishWaveControl != mMultiControl ) ) {

				mMultiControl = fishWaveControl;

				switch (mSelectedIndex){
					case 0:
						mTabStacker.addFragment(PumpDashboardFragment.createInstance(),
								null);
						break;

					case 1:
						// The old control page is cleared first, so the stack holds only the page
						// for the current mode.
						mTabStacker.clearTabStack();
						if (mMultiControl) {
							mTabStacker.addFragment(FlowCollectionFragment.createInstance(),
									null);
						}else{
							// Single Control
							mTabStacker.addFragment(FlowFragment.createInstance(),
									null);
						}
						break;

					case 2:
						mTabStacker.addFragment(PumpListFragment.createInstance(),
								null);
						break;

					case 3:
						mTabStacker.addFragment(PumpSettingsFragment.createInstance(),
								null);
						break;
				}
			}
		}

		updateActionBar();
	}

	private void updateActionBar(){
		if (getActivity() instanceof LauncherActivity ) {
			final LauncherActivity activity = (LauncherActivity) getActivity();

			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {

				// With more than one page on the current tab, the toolbar shows an up arrow that
				// calls pop; otherwise it shows the hamburger, which opens the drawer from the
				// start edge.
				if (mTabStacker.getCurrentTabSize() > 1) {
					// Is a stacked page
					activity.getDrawerToggle().setDrawerIndicatorEnabled(false);
					actionBar.setDisplayHomeAsUpEnabled(true);

					//setToolbar Back Arrow to go back on stack
					activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pop();
						}
					});

				} else {
					// On top page show hamburger
					activity.getDrawerToggle().setDrawerIndicatorEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(false);
					// Brings the drawer indicator back in line with the drawer's state after it is
					// re-enabled.
					activity.getDrawerToggle().syncState();

					activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.getDrawerLayout().openDrawer(GravityCompat.START);
						}
					});
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState){
		// Tab state is stored beside the stacker's own state so that onCreateView can restore both
		// from the same bundle.
		mTabStacker.saveInstance(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(SELECTED_TAB, mSelectedIndex);
		savedInstanceState.putBoolean(TABS_ENABLED, mTabsEnabled);
		savedInstanceState.putBoolean(MULTI_CONTROL, mMultiControl);
	}

	/** TabStackerRootInterface Methods **/

	@Override
	public TabStacker getTabStacker(){
		return mTabStacker;
	}

	@Override
	public void push(Fragment fragment){
		mTabStacker.addFragment(fragment,
				mAnimationSet);
		updateActionBar();
	}

	@Override
	public void pop(){

		// Check Top page methods
		Fragment fragment = mTabStacker.getCurrentTopFragment();
		if(fragment instanceof TabStacker.TabStackInterface){
			TabStacker.TabStackInterface fInterface =
			(TabStacker.TabStackInterface) fragment;

			// if top method returns true go back on stack
			if(fInterface.onBackPressed()){
				mTabStacker.onBackPressed();
			}
		}else{
			mTabStacker.onBackPressed();
		}
		// Runs whether or not the page was popped, so the toolbar matches the stack depth.
		updateActionBar();
	}

	@Override
	public void setTabsEnabled(boolean enabled){
		mTabsEnabled = enabled;
		// Every direct child of the tab group is switched, and the flag is kept so the same state
		// is applied after a restore.
		RadioGroup buttonGroup = (RadioGroup) mView.findViewById(R.id.tabs);

		for (int i = 0; i< buttonGroup.getChildCount(); i++){
			View button = (View) buttonGroup.getChildAt(i);
			button.setEnabled(mTabsEnabled);
		}
	}

	@Override
	public void setTitle(String title){
		Activity activity = getActivity();
		// The title is set only when the host is an AppCompatActivity.
		if (activity instanceof AppCompatActivity) {
			activity.setTitle(title);
		}
	}

}
