/*
 * Hosts the pump screen's bottom tab bar and one fragment stack per tab, kept by TabStacker. The
 * selected tank's devices decide which tabs are shown. Tab clicks go through onClick to selectTab,
 * which does one of three things: it pops a reselected tab to its root, switches to the chosen
 * tab, or builds that tab's root fragment when TabStacker.switchToTab returns false.
 * updateActionBar then sets the toolbar's up or drawer button, the tab bar's visibility and the
 * requested orientation. Child fragments navigate through the push, pop, replace, loading and
 * tab-enable callbacks. A receiver registered in onCreate watches for unexpected disconnects and
 * sends the user back to LauncherActivity.
 */
package com.mivivio.prime.mobius.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.dashboard.tabstacker.AnimationSet;
import com.mivivio.prime.mobius.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.mobius.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.mobius.flow.FlowCollectionFragment;
import com.mivivio.prime.mobius.flow.FlowFragment;
import com.mivivio.prime.mobius.lighting.MobiusControlFragment;
import com.mivivio.prime.mobius.settings.PumpSettingsFragment;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateFragment;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.google.gson.Gson;

import java.util.ArrayList;

public class PumpTabFragment extends Fragment implements TabStackerRootInterface, View.OnClickListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String SELECTED_TAB = "KEY_SELECTED_TAB";
    private static final String TABS_ENABLED = "KEY_TABS_ENABLED";
    private static final String MULTI_CONTROL = "KEY_MULTI_CONTROL";
    /**
     * Static, so the loading state outlives a recreated fragment; onResume reapplies it through
     * setLoading.
     */
    private static boolean sLoading;
    /**
     * Set by the disconnect receiver when the fragment is not resumed, so the exit happens in
     * onResume instead. Cleared in onCreate so a new instance does not inherit a stale exit.
     */
    private static boolean sExitUponResume = false;
    /**
     * Each id gets this fragment as click listener in onCreateView, and each id also forms the
     * TabStacker tab name as "tab_" + id.
     */
    private final ArrayList<Integer> mTabIds = new ArrayList<Integer>() {
        {
            add(R.id.tab_dashboard);
            add(R.id.tab_lighting);
            add(R.id.tab_saddle);
            add(R.id.tab_flow);
            add(R.id.tab_settings);
        }
    };
    private TabRadioGroup mTabs;
    private TabStacker mTabStacker;

    private int mSelectedId = R.id.tab_dashboard;
    private boolean mTabsEnabled = false;
    /**
     * True when the tank had more than one device the last time a tab root was built; a change
     * forces the flow tab to be rebuilt.
     */
    private boolean mMultiControl = false;
    private View mView;
    /**
     * Used by push and replace; tab roots built in selectTab pass null and appear without
     * animation.
     */
    private final AnimationSet mAnimationSet = new AnimationSet(R.anim.slide_in_right,
                                                               R.anim.slide_out_left,
                                                               R.anim.slide_in_left,
                                                               R.anim.slide_out_right);

    @Override
    public void onCreate (Bundle savedInstanceState){
        // The stacker is created and its saved stack restored before super.onCreate, which
        // restores the child fragments that stack refers to.
        mTabStacker = new TabStacker(getActivity(), getChildFragmentManager(), R.id.fragmentHolder);
        if (savedInstanceState != null){
            mTabStacker.restoreInstance(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        sExitUponResume = false;

        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering this action.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(mDisconnectBroadcastReceiver, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mDisconnectBroadcastReceiver, new IntentFilter("com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED"));
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_pump_tab, container, false);
        if (savedInstanceState != null){
            // Saved values replace the field defaults before the first selectTab and
            // setTabsEnabled below.
            mSelectedId = savedInstanceState.getInt(SELECTED_TAB);
            mTabsEnabled = savedInstanceState.getBoolean(TABS_ENABLED);
            mMultiControl = savedInstanceState.getBoolean(MULTI_CONTROL);
        }
        mTabs = mView.findViewById(R.id.tabs);
        // Decides whether TabRadioGroup lets touches reach the tabs. When the top fragment treats
        // tab clicks as back, its onBackPressed result decides, and false makes the group swallow
        // the touch.
        mTabs.setHandler(() -> {
            Fragment fragment = mTabStacker.getCurrentTopFragment();
            if (fragment instanceof TabStacker.TabStackInterface){
                TabStacker.TabStackInterface tabStackInterface = (TabStacker.TabStackInterface)fragment;
                if (tabStackInterface.tabsClickTriggersBack()) {
                    return tabStackInterface.onBackPressed();
                }
            }
            return true;
        });
        for (int i = 0; i < mTabIds.size(); i++) {
            Button button = mView.findViewById(mTabIds.get(i));
            button.setOnClickListener(this);
        }

        //determine visibility of lighting tab
        Tank thisTank = TankList.list(getContext()).getSelectedTank();
        if (thisTank != null && getContext() != null) {
            // VisualV1 devices are split by isSaddle. With both kinds, the lighting tab reads
            // "main" with icon_16 and the saddle tab reads "supplemental". With saddle devices
            // only, the lighting tab is gone and the saddle tab reads "lighting" with the control
            // icon.
            boolean hasVisualV = thisTank.devices.contains(d -> d.primitive == M.PrimitiveType.VisualV1 && !d.model.isSaddle());
            boolean hasSaddle = thisTank.devices.contains(d -> d.primitive == M.PrimitiveType.VisualV1 && d.model.isSaddle());

            RadioButton btn = mView.findViewById(R.id.tab_lighting);
            btn.setVisibility(hasVisualV ? View.VISIBLE : View.GONE);
            btn.setText(hasSaddle ? R.string.main : R.string.lighting);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), hasSaddle ? R.drawable.icon_16 : R.drawable.tab_control, getContext().getTheme()), null, null);
            btn = mView.findViewById(R.id.tab_saddle);
            btn.setVisibility(hasSaddle ? View.VISIBLE : View.GONE);
            btn.setText(hasVisualV ? R.string.supplemental : R.string.lighting);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), hasVisualV ? R.drawable.tab_saddle : R.drawable.tab_control, getContext().getTheme()), null, null);

            // Without a device whose model guesses the Flow category, the flow tab is hidden; with
            // no selected tank, every tab stays visible.
            boolean hasFlow = thisTank.devices.contains(d -> d.model.categoryGuess() == M.DeviceCategory.Flow);
            if(!hasFlow) {
                mView.findViewById(R.id.tab_flow).setVisibility(View.GONE);
            }
        }

        // forceRefresh skips the reselect branch, so the first or restored tab always goes through
        // switchToTab.
        selectTab(mSelectedId, true);
        setTabsEnabled(mTabsEnabled);

        return mView;
    }

    @Override
    public void onResume(){
        super.onResume();
        setLoading(sLoading);
        // Performs an exit deferred by the disconnect receiver. CLEAR_TOP removes activities above
        // an existing LauncherActivity.
        if (sExitUponResume){
            Intent i;
            i = new Intent(getContext(), LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("CLEAR_DISPLAY", true);
            startActivity(i);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws when the receiver is not registered; the exception is only
        // printed.
        try {
            if (getActivity() != null){
                getActivity().unregisterReceiver(mDisconnectBroadcastReceiver);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick (View v){
        // When the top fragment treats tab clicks as back, the tab changes only if its
        // onBackPressed returns true; otherwise the click always selects.
        Fragment fragment = mTabStacker.getCurrentTopFragment();
        if (fragment instanceof TabStacker.TabStackInterface){
            TabStacker.TabStackInterface tabStackInterface = (TabStacker.TabStackInterface)fragment;
            if (tabStackInterface.tabsClickTriggersBack()) {
                if (tabStackInterface.onBackPressed()) {
                    selectTab(v.getId(), false);
                }
            } else {
                selectTab(v.getId(), false);
            }
        } else {
            selectTab(v.getId(), false);
        }
    }

    /**
     * Does nothing but refresh the action bar when no tank is selected. multiControl ends up true
     * only for a tank with more than one device.
     */
    private void selectTab (int id, boolean forceRefresh){
        System.out.println("Select Tab");
        Tank thisTank = TankList.list(getContext()).getSelectedTank();
        boolean multiControl = true;
        if (thisTank != null){
            if (thisTank.getDevices().size() > 1){
                multiControl = true;
            }
            else
                multiControl = false;

            // With exactly one device, that device becomes the tank's selected device before any
            // tab root is built.
            if (thisTank.getDevices().size() == 1){
                thisTank.selectDevice(thisTank.getDevices().get(0));
            }
        }
        
        if (thisTank != null){
            mSelectedId = id;

            // For example, an id of 2131230000 gives the name "tab_2131230000".
            String tabName = "tab_" + mSelectedId;
            // Reselecting the shown tab pops it back to its root fragment, unless the top
            // fragment's onBackPressed returns false.
            if (mTabStacker.getCurrentTabName().equals(tabName) && !forceRefresh){
                Fragment fragment = mTabStacker.getCurrentTopFragment();
                if (fragment instanceof TabStacker.TabStackInterface){
                    TabStacker.TabStackInterface tabStackInterface = (TabStacker.TabStackInterface)fragment;
                    if (tabStackInterface.onBackPressed()) {
                        mTabStacker.popToTop(false);
                    }
                } else {
                    mTabStacker.popToTop(false);
                }
            } else if  (!mTabStacker.switchToTab(tabName)
                       || mSelectedId == R.id.tab_flow && multiControl != mMultiControl) {
                mMultiControl = multiControl;
                if (mSelectedId == R.id.tab_dashboard) {
                    mTabStacker.replaceFragment(PumpDashboardFragment.createInstance(), null);
                } else if (mSelectedId == R.id.tab_lighting) {
                    mTabStacker.replaceFragment(MobiusControlFragment.createInstance(false), null);
                } else if (mSelectedId == R.id.tab_saddle) {
                    mTabStacker.replaceFragment(MobiusControlFragment.createInstance(true), null);
                } else if (mSelectedId == R.id.tab_flow) {
                    List<TDevice> flowDevices = thisTank.devices.filter(device -> device.primitive.category() == M.DeviceCategory.Flow);
                    System.out.println("Flow Device Count: " + flowDevices.size());
                    // The flow stack is cleared first, so a previous FlowFragment or collection is
                    // not left below the new root.
                    mTabStacker.clearTabStack();
                    // Exactly one flow device opens that device directly; zero or several show the
                    // collection.
                    if (flowDevices.size() == 1) {
                        mTabStacker.replaceFragment(FlowFragment.createInstance(flowDevices.get(0)), null);
                    } else {
                        mTabStacker.replaceFragment(FlowCollectionFragment.createInstance(), null);
                    }
                } else if (mSelectedId == R.id.tab_settings){
                    mTabStacker.replaceFragment(PumpSettingsFragment.createInstance(), null);
                }
            }
        }
        // Runs on every path, including when no tank is selected.
        updateActionBar();
    }

    private void updateActionBar () {
        if (getActivity() instanceof LauncherActivity) {
            final LauncherActivity activity = ((LauncherActivity) getActivity());
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);

                // With more than one fragment in the current tab, the toolbar shows an up arrow
                // that calls pop(); at the root it shows the drawer toggle, which opens the start
                // drawer.
                if (mTabStacker.getCurrentTabSize() > 1) {
                    activity.getDrawerToggle().setDrawerIndicatorEnabled(false);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    activity.getToolbar().setNavigationOnClickListener(view -> pop());
                } else {
                    // Top Level
                    activity.getDrawerToggle().setDrawerIndicatorEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    activity.getDrawerToggle().syncState();
                    activity.getToolbar().setNavigationOnClickListener(view -> activity.getDrawerLayout().openDrawer(GravityCompat.START));
                }
            }
        }
        Fragment currentFragment = mTabStacker.getCurrentTopFragment();
        int orientation = getActivity().getResources().getConfiguration().orientation;
        // MobiusControlFragment in landscape gets the full screen, without the tab bar.
        if (currentFragment instanceof MobiusControlFragment && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTabs.setVisibility(View.GONE);

        } else {
            mTabs.setVisibility(View.VISIBLE);
        }

        // Only MobiusTabBaseFragment tops change the requested orientation; other fragments keep
        // whatever was requested last.
        if (currentFragment instanceof MobiusTabBaseFragment) {
            if(((MobiusTabBaseFragment)currentFragment).canRotate()) {
                getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
            } else {
                getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState){
        // The stacker state is written here and read back in onCreate before super.onCreate.
        mTabStacker.saveInstance(outState);
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_TAB, mSelectedId);
        outState.putBoolean(TABS_ENABLED, mTabsEnabled);
        outState.putBoolean(MULTI_CONTROL, mMultiControl);
    }

    @Override
    public void push (Fragment fragment){
        // Each stack change refreshes the action bar, because the stack depth decides between the
        // up arrow and the drawer toggle.
        mTabStacker.replaceFragment(fragment, mAnimationSet);
        updateActionBar();
    }

    @Override
    public void pop (){
        // The top fragment can cancel the pop by returning false from onBackPressed.
        Fragment fragment = mTabStacker.getCurrentTopFragment();
        if (fragment instanceof TabStacker.TabStackInterface){
            TabStacker.TabStackInterface tabStackInterface = (TabStacker.TabStackInterface)fragment;
            if (tabStackInterface.onBackPressed()) {
                mTabStacker.onBackPressed();
            }
        } else {
            mTabStacker.onBackPressed();
        }
        updateActionBar();
    }

    @Override
    public void replace (Fragment fragment){
        // This replaces the whole current tab stack. Like push and pop, the action bar is
        // updated here.
        mTabStacker.clearTabStack();
        mTabStacker.addFragment(fragment, mAnimationSet);
        updateActionBar();
    }

    @Override
    public void setTabsEnabled (boolean enabled){
        // Needs mView, so it works only after onCreateView; the value is saved and reapplied on
        // recreation.
        mTabsEnabled = enabled;
        RadioGroup group = mView.findViewById(R.id.tabs);
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(mTabsEnabled);
        }
    }

    @Override
    public void setTabsVisible (boolean visible){
        mView.findViewById(R.id.tabs).setVisibility(visible ? View.VISIBLE : View.GONE);
        // Showing or hiding the bar always re-enables its tabs.
        setTabsEnabled(true);
    }

    @Override
    public void setTitle (String title){
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void setLoading (boolean loading){
        // When detached, it returns without recording the state. Otherwise the dialog change is
        // posted to the UI thread, because callers may be on other threads.
        if (getActivity() == null || getFragmentManager() == null){
            return;
        }
        sLoading = loading;
        getActivity().runOnUiThread(() -> {
            Fragment dialog = getFragmentManager().findFragmentByTag("loading_dialog");
            // The dialog is looked up by tag, so a true call that finds it, or a false call that
            // finds none, changes nothing.
            if (loading && dialog == null){
                dialog = new LoadingDialog();
                ((LoadingDialog)dialog).show(getFragmentManager(), "loading_dialog");
            } else if (!loading && dialog != null){
                try {
                    // A commit can throw once state is saved; the exception is only printed.
                    getFragmentManager().beginTransaction().remove(dialog).commit();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public TabStacker getTabStacker (){
        return mTabStacker;
    }

    /**
     * Reacts only to unexpected disconnects of a device whose pan id matches the selected tank's.
     * It leaves to LauncherActivity when no usable connection remains.
     */
    private final BroadcastReceiver mDisconnectBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CommDevice device = new Gson().fromJson(intent.getStringExtra("com.c2.comm.Comm.DEVICE"), CommDevice.class);
            boolean expected = intent.getBooleanExtra("com.c2.comm.Comm.EXPECTED", false);

            Tank selectedTank = TankList.list(context).getSelectedTank();
            if (selectedTank != null) {
                if (!expected && selectedTank.getPanId() == device.panId) {
                    // True when some tank device is connected and, if the tank has any device that
                    // is not bluetoothOnly, at least one such device is connected. For example, a
                    // tank with one bluetoothOnly device and one other, where only the
                    // bluetoothOnly device is connected, gives false.
                    boolean hasConnectedDevices = Comm.findConnectedDevices(selectedTank).size() != 0
                                                  && (!(selectedTank.devices.contains(d -> !d.model.bluetoothOnly()))
                                                      || Comm.findConnectedDevices(selectedTank).contains(d -> !d.model.bluetoothOnly()));
                    // The exit is held back while a firmware update is running or while the
                    // settings screen reboots the device.
                    boolean currentFragmentIsUpdater = mTabStacker.getCurrentTopFragment() instanceof UpdateFragment
                                                       && ((UpdateFragment)mTabStacker.getCurrentTopFragment()).isUpdating();
                    //Don't exit while the settings screen is rebooting the device
                    boolean currentFragmentIsSettings = mTabStacker.getCurrentTopFragment() instanceof PumpSettingsFragment && ((PumpSettingsFragment)mTabStacker.getCurrentTopFragment()).rebooting;

                    if (!hasConnectedDevices && !currentFragmentIsUpdater && !currentFragmentIsSettings) {
                        // A fragment that is not resumed only sets the static flag; onResume
                        // starts the launcher later.
                        if (!isResumed()) {
                            //exit once the fragment is resumed
                            sExitUponResume = true;
                        }
                        else {
                            Intent i = new Intent(context, LauncherActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("CLEAR_DISPLAY", true);
                            startActivity(i);
                        }
                    }
                }
            }
        }
    };
}
