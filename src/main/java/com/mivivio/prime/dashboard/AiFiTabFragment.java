/*
 * Hosts a device's tabbed screen. A RadioGroup of tabs swaps a child fragment in the tab_view
 * container, tagged so it can be found again after recreation. A fresh start shows the dashboard
 * and asks to connect when the selected device's connection is not GOOD. The tabs stay disabled
 * until the dashboard calls onLoaded. Other code sets firmware update details (new-version flag,
 * next version, change logs, child devices, update list) and reads them back through getters;
 * these survive recreation in the saved state, with the lists stored as Gson JSON. Whenever the
 * tab or the update state changes, invalidateTabDisplay recomputes the tab bar's visibility and
 * the settings badge.
 */
package com.mivivio.prime.dashboard;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ConnectDialogFragment;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.controller.ControlFragment;
import com.mivivio.prime.primeEffects.EffectsFragment;
import com.mivivio.prime.primeLayout.SelectSlavesLayoutFragment;
import com.mivivio.prime.primeMain.UpdateList;
import com.mivivio.prime.primeSettings.SettingsFragment;
import com.mivivio.prime.primeSetup.ChildDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The two listener interfaces supply the onConnect and onLoaded callbacks handled below.
 */
public class AiFiTabFragment extends Fragment implements ConnectDialogFragment.Listener, DashboardFragment.Listener {

  /**
   * A fragment tag used with the child fragment manager, not a bundle key; the KEY_ constants
   * below are bundle keys.
   */
  private static final String CURRENT_FRAGMENT = "CURRENT_FRAGMENT";
  private static final String KEY_CHILD_DEVICES = "CHILD_DEVICES";
  private static final String KEY_NEW_VERSION = "NEW_VERSION";
  private static final String KEY_NEXT_VERSION = "NEXT_VERSION";
  private static final String KEY_CHANGE_LOGS = "CHANGE_LOGS";
  private static final String KEY_UPDATE_LIST = "UPDATE_LIST";
  private static final String KEY_LOADED = "LOADED";

  private RadioGroup mTabGroup;
  private TextView mSettingsBadge;

  private DeviceList mDeviceList;

  private ArrayList<ChildDevice> mChildDevices = new ArrayList<>();
  private boolean mNewVersion = false;
  private String mNextVersion = "";
  private ArrayList<String> mChangeLogs = new ArrayList<>();
  private UpdateList mUpdateList = new UpdateList();
  /**
   * Gates two things: whether the tabs are enabled, and whether the firmware-file check counts
   * toward the settings badge.
   */
  private boolean mLoaded = false;

  /**
   * The fragment last placed in tab_view. After recreation it is found again by tag rather than
   * saved in the bundle.
   */
  private Fragment mCurrentFragment;

  public AiFiTabFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The device list is fetched here as well as in onCreateView; populateTitleBar reads the
    // selected device's name from it.
    mDeviceList = DeviceList.get(getContext());

    populateTitleBar();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_aifi_tab, container, false);

    mDeviceList = DeviceList.get(getContext());

    if (savedInstanceState != null) {
      // On recreation the child fragment manager restores the tab fragment itself, so it is only
      // looked up; no new dashboard is created and no connect dialog is shown.
      mCurrentFragment = getChildFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
      mNewVersion = savedInstanceState.getBoolean(KEY_NEW_VERSION, false);
      mNextVersion = savedInstanceState.getString(KEY_NEXT_VERSION, "");
      mLoaded = savedInstanceState.getBoolean(KEY_LOADED, false);
      Gson gson = new Gson();
      // The TypeToken carries the generic element type that Gson needs to rebuild an
      // ArrayList<String>, which a plain Class object cannot express.
      mChangeLogs = gson.fromJson(savedInstanceState.getString(KEY_CHANGE_LOGS, ""),
          new TypeToken<ArrayList<String>>() {
          }.getType());
      mChildDevices = gson.fromJson(savedInstanceState.getString(KEY_CHILD_DEVICES),
          new TypeToken<ArrayList<ChildDevice>>() {
          }.getType());
      mUpdateList = gson.fromJson(savedInstanceState.getString(KEY_UPDATE_LIST, ""),
          UpdateList.class);
    } else {
      mCurrentFragment = new DashboardFragment();
      getChildFragmentManager().beginTransaction()
          .replace(R.id.tab_view, mCurrentFragment, CURRENT_FRAGMENT)
          .commit();

      // The connect dialog appears only when needToConnect returns something other than GOOD for
      // the selected device.
      if (ConnectDialogFragment.needToConnect(getActivity(), mDeviceList.getSelectedDevice()) !=
          ConnectDialogFragment.connectionRequirement.GOOD) {
        ConnectDialogFragment dF = new ConnectDialogFragment();
        dF.show(getChildFragmentManager(), "dialog_fragment_connect");
      }
    }

    mTabGroup = (RadioGroup) view.findViewById(R.id.tabs);
    mSettingsBadge = (TextView) view.findViewById(R.id.settings_badge);

    // Must run after both views are looked up, because it sets their visibility.
    invalidateTabDisplay();

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The listener is set on every resume and replaces the previous one. The argument i is the id
    // of the newly checked button.
    mTabGroup.setOnCheckedChangeListener((radioGroup, i) -> {
      populateTitleBar();

      if (i == R.id.tab_dashboard) {
        mCurrentFragment = new DashboardFragment();
      } else if (i == R.id.tab_control) {
        mCurrentFragment = new ControlFragment();
      } else if (i == R.id.tab_devices) {
        mCurrentFragment = new SelectSlavesLayoutFragment();
      } else if (i == R.id.tab_effects) {
        mCurrentFragment = new EffectsFragment();
      } else if (i == R.id.tab_settings) {
        mCurrentFragment = new SettingsFragment();
      }

      // Runs before the replace so that the tab bar's visibility reflects the newly chosen
      // fragment type.
      invalidateTabDisplay();

      getChildFragmentManager().beginTransaction()
          .replace(R.id.tab_view, mCurrentFragment, CURRENT_FRAGMENT)
          .commit();
    });

    // Tabs stay disabled until onLoaded runs. mLoaded is restored from saved state, so a recreated
    // screen that had already loaded does not lock again.
    if (!mLoaded) {
      for (int i = 0; i < mTabGroup.getChildCount(); i++) {
        mTabGroup.getChildAt(i).setEnabled(false);
      }
    }
  }


  @Override
  public void onConnect() {
    // The task fires once after 200 ms, and cancelling inside run ends the timer thread.
    // java.util.Timer runs the task on its own background thread, not the UI thread.
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        timer.cancel();
        if (mCurrentFragment instanceof DashboardFragment) {
          ((DashboardFragment) mCurrentFragment).getData();
        }
      }
    }, 200);
  }

  @Override
  public void onLoaded() {
    // Sets the flag and enables every tab button, undoing the lock applied in onResume.
    mLoaded = true;
    for (int i = 0; i < mTabGroup.getChildCount(); i++) {
      mTabGroup.getChildAt(i).setEnabled(true);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is passed on to the current tab fragment, if there is one.
    if (mCurrentFragment != null) {
      mCurrentFragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(KEY_NEW_VERSION, mNewVersion);
    outState.putString(KEY_NEXT_VERSION, mNextVersion);
    outState.putBoolean(KEY_LOADED, mLoaded);
    Gson gson = new Gson();
    outState.putString(KEY_CHANGE_LOGS, gson.toJson(mChangeLogs));
    outState.putString(KEY_CHILD_DEVICES, gson.toJson(mChildDevices));
    outState.putString(KEY_UPDATE_LIST, gson.toJson(mUpdateList));
  }

  private void invalidateTabDisplay() {
    int orientation = getActivity().getResources().getConfiguration().orientation;
    // The tab bar is GONE only when the control tab is showing in landscape; every other case
    // shows it.
    if (mCurrentFragment instanceof ControlFragment && orientation ==
        Configuration.ORIENTATION_LANDSCAPE) {
      mTabGroup.setVisibility(View.GONE);
    } else {
      mTabGroup.setVisibility(View.VISIBLE);
    }

    mDeviceList.getSelectedDevice().getFirmware();
    // The badge shows if any of three holds: a new version, a connected child that needs an
    // update, or a loaded device whose firmware file needs an update. Example: no new version, but
    // one connected child running outdated firmware, shows the badge.
    if (mNewVersion || childrenNeedUpdated() ||
        (mLoaded && mDeviceList.getSelectedDevice().needsUpdateFromFirmwareFile())) {
      mSettingsBadge.setVisibility(View.VISIBLE);
    } else {
      mSettingsBadge.setVisibility(View.GONE);
    }
  }


  private void populateTitleBar() {
    if (getActivity() instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) getActivity();
      // Sets the selected device's name as the title and clears any custom action bar view, so the
      // plain title is what appears.
      activity.setTitle(mDeviceList.getSelectedDevice().getName());

      ActionBar actionBar = activity.getSupportActionBar();

      if (actionBar != null) {
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(null);
      }
    }
  }

  public void setChildDevices(ArrayList<ChildDevice> childDevices) {
    mChildDevices = childDevices;
    // Both setters refresh the badge immediately; setUpdateList does not, because the badge does
    // not read mUpdateList.
    invalidateTabDisplay();
  }

  public void setFirmware(boolean newVersion, String nextVersion, ArrayList<String> changeLogs) {
    mNewVersion = newVersion;
    mNextVersion = nextVersion;
    mChangeLogs = changeLogs;
    invalidateTabDisplay();
  }

  public boolean childrenNeedUpdated() {
    // Children that are not connected are skipped even when their firmware is out of date. An
    // empty list returns false.
    for (ChildDevice device : mChildDevices) {
      if (device.isConnected() && DeviceList.needsUpdateFromFile(device.getFirmware(),
          device.getProduct_sub_type())) {
        return true;
      }
    }
    return false;
  }

  public ArrayList<String> getChangeLogs() {
    // The getters return the held objects themselves, so changes a caller makes to a returned list
    // show up here.
    return mChangeLogs;
  }

  public ArrayList<ChildDevice> getChildDevices() {
    return mChildDevices;
  }

  public String getNextVersion() {
    return mNextVersion;
  }

  public UpdateList getUpdateList() {
    return mUpdateList;
  }

  public boolean isNewVersion() {
    return mNewVersion;
  }

  public void setUpdateList(UpdateList updateList) {
    mUpdateList = updateList;
  }
}
