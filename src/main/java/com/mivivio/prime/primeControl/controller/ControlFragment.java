/*
 * Runs the control screen for the selected device. It fetches five pieces of device state through
 * asynchronous Prime requests: the schedule-enabled flag, the schedule, the colors, the power
 * products and the time. Each response listener sets its own loaded flag and calls onDataLoaded,
 * which only acts once all five flags are true. It then shows the graph in auto mode, the sliders
 * in manual mode, or the no-colors panel, and refreshes the action bar menu, whose items also
 * depend on those flags. Easy setup and point editing open a pop-up fragment over the graph after
 * backing up the ramp; finishing or undoing pops it, re-enables the schedule and saves. Non-AiFi
 * devices are queried per selected group, and loaded flags, mode and child fragments survive
 * recreation through the saved-state bundle.
 */
package com.mivivio.prime.primeControl.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mivivio.comm.DirectorRequests.GetColorsRequest;
import com.mivivio.comm.DirectorRequests.GetGroupModeRequest;
import com.mivivio.comm.DirectorRequests.GetGroupRampRequest;
import com.mivivio.comm.DirectorRequests.GetTimeRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetIntensitiesRequest;
import com.mivivio.comm.PrimeRequests.GetMinuteRequest;
import com.mivivio.comm.PrimeRequests.GetPowerRequest;
import com.mivivio.comm.PrimeRequests.GetScheduleEnabledRequest;
import com.mivivio.comm.PrimeRequests.GetScheduleRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorControl.GroupPresetsActivity;
import com.mivivio.prime.directorControl.NoColorsFragment;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.AiFiColorList;
import com.mivivio.prime.primeControl.model.ColorModel;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the child fragments' listener interfaces and the extra-colors dialog listener, so the
 * graph, sliders, easy setup pop-up and dialog all call back into this fragment.
 */
public class ControlFragment extends Fragment implements GraphFragment.OnClickListener,
        PowerSlidersFragment.OnClickListener, PowerEasySetupFragment.OnClickListener,
        ExtraColorsDialog.ExtraColorsListener {

  /**
   * Public request code for preset selection; onActivityResult handles it exactly like the private
   * group-preset code below.
   */
  public static final int CODE_SELECT_PRESET = 837;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreateView; a key changed in one
   * place must change in the other.
   */
  private static final String KEY_AUTO = "AUTO";
  private static final String KEY_PRODUCT_LIST = "PRODUCT_LIST";
  private static final String KEY_TIME_LAST_LOADED = "TIME_LAST_LOADED";
  private static final String KEY_ENABLE_LOADED = "ENABLE_LOADED";
  private static final String KEY_SCHEDULE_LOADED = "SCHEDULE_LOADED";
  private static final String KEY_COLORS_LOADED = "COLORS_LOADED";
  private static final String KEY_POWER_LOADED = "POWER_LOADED";
  private static final String KEY_TIME_LOADED = "TIME_LOADED";
  private static final String KEY_SLIDER_FRAGMENT = "SLIDER_FRAGMENT";
  private static final String KEY_GRAPH_FRAGMENT = "GRAPH_FRAGMENT";
  private static final String KEY_NO_COLORS_FRAGMENT = "NO_COLORS_FRAGMENT";
  private static final String KEY_EASY_SETUP_VISIBLE = "EASY_SETUP_VISIBLE";
  private static final String KEY_MODIFY_POINT_VISIBLE = "MODIFY_POINT_VISIBLE";
  private static final String KEY_GRAPH_SLIDERS_FRAGMENT = "GRAPH_SLIDERS_FRAGMENT";
  private static final int CODE_SELECT_GROUP_PRESET = 789;

  /**
   * True when the device schedule is enabled (graph shown), false for manual control (sliders
   * shown); set from the enabled response and by switchMode.
   */
  private boolean mAuto;
  private RampModel mRamp;
  /**
   * Time of the last time response; onResume fetches the time again once this is more than 300000
   * ms old.
   */
  private Date mTimeLastLoaded;
  private DeviceList mDeviceList;
  private TankList mTankList;
  private FragmentManager mFragmentManager;
  private PowerSlidersFragment mSliderFragment;
  private PowerSlidersFragment mGraphSliders;
  private NoColorsFragment mNoColorsFragment;
  private GraphFragment mGraphFragment;
  /**
   * Handles of in-flight requests, kept so onPause can cancel them.
   */
  private Prime.RequestTask mScheduleRequest;
  private Prime.RequestTask mColorRequest;
  private Prime.RequestTask mEnabledRequest;
  private Prime.RequestTask mPowerRequest;
  private Prime.RequestTask mTimeRequest;
  /**
   * Each flag turns true in its request listener, and onDataLoaded does nothing until all five are
   * true.
   */
  private boolean mScheduleLoaded;
  private boolean mEnableLoaded;
  private boolean mColorsLoaded;
  private boolean mPowerLoaded;
  private boolean mTimeLoaded;
  /**
   * Pop-up state, saved across recreation; it hides most menu items and stops onDataLoaded from
   * switching containers.
   */
  private boolean mIsEasySetupVisible = false;
  private boolean mIsModifyPointVisible = false;
  /**
   * Products from the power response, with no duplicates by isEqual; shared with the slider, graph
   * and pop-up fragments and stored as JSON in the bundle.
   */
  private List<Product> mProductList = new List<>();

  private ProgressBar mProgressBar;
  private AiFiColorList mColorList;
  private FrameLayout mGraphContainer;
  private FrameLayout mSliderContainer;
  private FrameLayout mNoColorsContainer;
  /**
   * Replaced in onActivityCreated by the action bar's own radio group when there is one.
   */
  private RadioGroup mAutoSwitch;
  private Timer mTimer;
  /**
   * Exists only between onResume and onPause; while it is null, onDataLoaded does nothing and
   * showProgressBar runs directly.
   */
  private android.os.Handler mHandler;

  /**
   * The extra-colors dialog is only offered while this is true. It is cleared when state is
   * restored or once all data has loaded, and set again after a preset is chosen.
   */
  boolean firstLoad = true;

  /**
   * All flags start false, so the first onResume sends every request.
   */
  public ControlFragment() {
    mScheduleLoaded = false;
    mColorsLoaded = false;
    mPowerLoaded = false;
    mEnableLoaded = false;
    mTimeLoaded = false;
    mTimeLastLoaded = new Date();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // A detached fallback, so calls on mAutoSwitch in onPrepareOptionsMenu and onDataLoaded still
    // work when there is no support action bar.
    mAutoSwitch = new RadioGroup(getActivity());
    if (getActivity() instanceof AppCompatActivity) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar
                .LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity
                .CENTER);
        LayoutInflater inflator = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated switch becomes the action bar's custom view and replaces the title.
        View v = inflator.inflate(R.layout.auto_switch, null);
        mAutoSwitch = v.findViewById(R.id.auto_switch);
        actionBar.setCustomView(v, params);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops the per-minute clock tick started in onCreateView.
    if (mTimer != null)
      mTimer.cancel();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_director_control, container, false);
    // The models are obtained with the saved bundle, which onSaveInstanceState fills through
    // saveColorList and saveRampModel.
    mTankList = TankList.getInstance(savedInstanceState);
    mColorList = AiFiColorList.getInstance(savedInstanceState);
    mDeviceList = DeviceList.get(getActivity().getApplicationContext());
    mRamp = RampModel.getInstance(savedInstanceState);
    mTimer = new Timer();

    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // Runs on the Timer's own thread, so the update is posted to the main thread. It moves the
        // device clock forward one minute per tick between time reloads.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> mRamp.setActualTime(mRamp.getActualTime() + 1));
      }
    };
    // The first tick comes after 60 s, then one every 60 s; a time of 600 loaded now reads 603
    // after three ticks unless getTime overwrites it.
    mTimer.schedule(task, 60000, 60000);

    mFragmentManager = getChildFragmentManager();
    mProgressBar = view.findViewById(R.id.progressBar);
    // On recreation, firstLoad is cleared so the extra-colors dialog is not offered again, and the
    // last-loaded time falls back to now when the key is missing.
    if (savedInstanceState != null) {
      firstLoad = false;
      mAuto = savedInstanceState.getBoolean(KEY_AUTO);
      Gson gson = new Gson();
      Type productType = new TypeToken<List<Product>>() {
      }.getType();
      mProductList = gson.fromJson(savedInstanceState.getString(KEY_PRODUCT_LIST), productType);
      mTimeLastLoaded = new Date(savedInstanceState.getLong(KEY_TIME_LAST_LOADED, new Date().getTime()));
      mEnableLoaded = savedInstanceState.getBoolean(KEY_ENABLE_LOADED, false);
      mScheduleLoaded = savedInstanceState.getBoolean(KEY_SCHEDULE_LOADED, false);
      mColorsLoaded = savedInstanceState.getBoolean(KEY_COLORS_LOADED, false);
      mPowerLoaded = savedInstanceState.getBoolean(KEY_POWER_LOADED, false);
      mTimeLoaded = savedInstanceState.getBoolean(KEY_TIME_LOADED, false);
      mIsEasySetupVisible = savedInstanceState.getBoolean(KEY_EASY_SETUP_VISIBLE, false);
      mIsModifyPointVisible = savedInstanceState.getBoolean(KEY_MODIFY_POINT_VISIBLE, false);
      // Child fragments come back by saved reference; any still null is created fresh below. The
      // graph sliders are restored only under the same condition used to save them.
      mSliderFragment = (PowerSlidersFragment) mFragmentManager.getFragment(savedInstanceState, KEY_SLIDER_FRAGMENT);
      mGraphFragment = (GraphFragment) mFragmentManager.getFragment(savedInstanceState, KEY_GRAPH_FRAGMENT);
      mNoColorsFragment = (NoColorsFragment) mFragmentManager.getFragment(savedInstanceState, KEY_NO_COLORS_FRAGMENT);
      if (mIsModifyPointVisible)
        mGraphSliders = (PowerSlidersFragment) mFragmentManager.getFragment(savedInstanceState,
                KEY_GRAPH_SLIDERS_FRAGMENT);
    }

    mNoColorsContainer = view.findViewById(R.id.fragment_no_colors);
    mSliderContainer = view.findViewById(R.id.fragment_sliders);
    mGraphContainer = view.findViewById(R.id.fragment_graph);
    // On first creation savedInstanceState is null, so the new slider fragment gets null
    // arguments.
    if (mSliderFragment == null) {
      mSliderFragment = new PowerSlidersFragment();
      mSliderFragment.setArguments(savedInstanceState);
      mFragmentManager.beginTransaction().add(R.id.fragment_sliders, mSliderFragment, "slider_fragment")
              .commit();
    }

    if (mGraphFragment == null) {
      mGraphFragment = new GraphFragment();
      mGraphFragment.setRamp(mRamp);
      mFragmentManager.beginTransaction().add(R.id.fragment_graph, mGraphFragment, "graph_fragment")
              .commit();
    }
    // Set outside the null check so a restored graph fragment also reports to this instance.
    mGraphFragment.setListener(this);

    if (mNoColorsFragment == null) {
      mNoColorsFragment = new NoColorsFragment();
      mFragmentManager.beginTransaction().add(R.id.fragment_no_colors, mNoColorsFragment, "no_colors_fragment")
              .commit();
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Created on the main thread, so runnables posted from request listeners run there.
    mHandler = new android.os.Handler();
    // Only data not yet loaded is requested, so a resume after a complete load sends nothing
    // except a due time refresh.
    if (!mEnableLoaded)
      getScheduleEnabled();
    if (!mScheduleLoaded)
      getSchedule();
    if (!mColorsLoaded)
      getColors();
    if (!mPowerLoaded)
      getPower();
    // Example: last load at t, resumed at t + 360000 ms, which is past t + 300000, so the time is
    // fetched again.
    if (!mTimeLoaded || mTimeLastLoaded.getTime() + 300000 < new Date().getTime())
      getTime();
    // Covers resumes where every flag is already true and no listener will fire, and the non-AiFi
    // case where getPower sets its flag without calling onDataLoaded.
    onDataLoaded();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Drops pending UI runnables; with the handler null, a late onDataLoaded call does nothing
    // until the next onResume.
    mHandler.removeCallbacksAndMessages(null);
    mHandler = null;
    // A request whose listener has not yet set its flag leaves it false, so the next onResume
    // sends it again.
    if (mScheduleRequest != null)
      mScheduleRequest.cancel(true);
    if (mColorRequest != null)
      mColorRequest.cancel(true);
    if (mEnabledRequest != null)
      mEnabledRequest.cancel(true);
    if (mPowerRequest != null)
      mPowerRequest.cancel(true);
    if (mTimeRequest != null)
      mTimeRequest.cancel(true);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    MenuItem groupItem = menu.findItem(R.id.action_control_group);
    MenuItem toggleItem = menu.findItem(R.id.action_control_toggle);
    MenuItem sharePreset = menu.findItem(R.id.action_share_preset);
    Device selectedDevice = mDeviceList.getSelectedDevice();
    boolean isLoadingFinished = mPowerLoaded && mEnableLoaded
            && mScheduleLoaded && mTimeLoaded && mColorsLoaded;
    // If device is director and is done loading
    if ((selectedDevice != null && selectedDevice.getType() == Device.type.DIRECTOR)
            && (isLoadingFinished && !mIsModifyPointVisible && !mIsEasySetupVisible)) {
      // The group icon is tinted with the selected group's color.
      Group group = mTankList.getGroupSelection();
      groupItem.getIcon().setColorFilter(ContextCompat.getColor(getContext(), group.getColor())
              , PorterDuff.Mode.SRC_ATOP);
      groupItem.setVisible(true);
    } else {
      groupItem.setVisible(false);
    }

    // && binds tighter than ||, so the toggle shows whenever point editing is open, or else when
    // in manual mode, not in easy setup and fully loaded.
    if (mIsModifyPointVisible || !mAuto && !mIsEasySetupVisible && isLoadingFinished)
      toggleItem.setVisible(true);
    else
      toggleItem.setVisible(false);

    // Check to switch between auto and manual
    if (isLoadingFinished && !mIsEasySetupVisible && !mIsModifyPointVisible
            && mRamp.getColors().size() != 0) {
      mAutoSwitch.setVisibility(View.VISIBLE);
    } else {
      mAutoSwitch.setVisibility(View.GONE);
    }

    // Show Share option if AiFi device &  finished loading & auto mode
    if (isLoadingFinished && mAuto && selectedDevice != null
            && selectedDevice.getType() != Device.type.DIRECTOR
            && !mIsEasySetupVisible && !mIsModifyPointVisible)
      sharePreset.setVisible(true);
    else
      sharePreset.setVisible(false);

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_control, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // While point editing is open, the toggle goes to the pop-up sliders instead of the main ones.
    if (item.getItemId() == R.id.action_control_toggle) {
      if (mIsModifyPointVisible)
        mGraphSliders.toggleControl(item);
      else
        mSliderFragment.toggleControl(item);
    } else if (item.getItemId() == R.id.action_control_group) {
      // Playback is stopped before leaving for the group presets screen.
      mGraphFragment.stopPlay();
      Intent intent = new Intent(getActivity(), GroupPresetsActivity.class);
      // Works out to mAuto && weather < 2: auto with weather 1 gives true, auto with weather 2
      // gives false, and manual always gives false.
      intent.putExtra("PRESETS_VISIBLE", !(!mAuto || mTankList.getSelectedTank().getWeatherEnabled() >= 2));
      startActivityForResult(intent, CODE_SELECT_GROUP_PRESET);
    } else if (item.getItemId() == R.id.action_share_preset) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      // The ramp file is shared through the FileProvider authority with read permission granted;
      // if the file or context is null, nothing happens.
      File dataFile = mRamp.getRampDownloadableFile(getContext());
      Context context = getContext();
      if (dataFile != null && context != null) {
        Uri uri = FileProvider.getUriForFile(context, "com.mivivio.prime.provider", dataFile);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("text/xml");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share Preset"));
      }
    } else if (item.getItemId() == android.R.id.home) {
      // Back from a pop-up asks whether to keep the changes: No undoes, Yes finishes, and
      // returning true consumes the event. Otherwise the event goes to super.
      if (mIsEasySetupVisible || mIsModifyPointVisible) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.accept);
        builder.setMessage(R.string.keep_changes)
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                  if (mIsEasySetupVisible)
                    onUndoEasySetup();
                  else
                    onUndoModifyingPoint();
                })
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                  if (mIsEasySetupVisible)
                    onFinishEasySetup();
                  else
                    onFinishModifyingPoint();
                });
        builder.create();
        builder.show();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Only acts when the checked option differs from mAuto, so checking the current mode again just
   * refreshes the menu. Auto enables the schedule and shows the graph; manual stops playback,
   * disables the schedule, shows the sliders and calls sendIntensities.
   */
  public void switchMode(View radioGroup) {
    if (radioGroup instanceof RadioGroup) {
      RadioGroup radio = (RadioGroup) radioGroup;
      if (radio.getCheckedRadioButtonId() == R.id.auto && !mAuto) {
        mRamp.enableSchedule(getActivity());
        mGraphContainer.setVisibility(View.VISIBLE);
        mSliderContainer.setVisibility(View.INVISIBLE);
        mAuto = true;
      } else if (radio.getCheckedRadioButtonId() == R.id.manual && mAuto) {
        mGraphFragment.stopPlay(true);
        mRamp.disableSchedule(getActivity());
        mGraphContainer.setVisibility(View.INVISIBLE);
        mSliderContainer.setVisibility(View.VISIBLE);
        mSliderFragment.sendIntensities();
        mAuto = false;
      }
      getActivity().invalidateOptionsMenu();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Both preset codes mark schedule, enable and colors as unloaded, so the next onResume
    // requests them again; power and time stay loaded. firstLoad is set so the extra-colors check
    // runs again.
    if (requestCode == CODE_SELECT_GROUP_PRESET) {
      if (resultCode == Activity.RESULT_OK) {
        firstLoad = true;
        mScheduleLoaded = false;
        mEnableLoaded = false;
        mColorsLoaded = false;
        showProgressBar();
      }
    } else if (requestCode == CODE_SELECT_PRESET) {
      if (resultCode == Activity.RESULT_OK) {
        firstLoad = true;
        mScheduleLoaded = false;
        mEnableLoaded = false;
        mColorsLoaded = false;
        showProgressBar();
      }
    }

  }

  // Easy setup listener
  @Override
  public void easySetup() {
    // For director devices the schedule is disabled while editing. The ramp is backed up first so
    // undo can revert it. The pop-up replaces fragment_pop_up and hides the graph in one
    // back-stack transaction, which popBackStack later reverses.
    if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR)
      mRamp.disableSchedule(getActivity());
    mIsEasySetupVisible = true;
    PowerEasySetupFragment fragment = new PowerEasySetupFragment();
    mRamp.backUpCurrentSettings();
    fragment.setProductList(mProductList);
    getActivity().invalidateOptionsMenu();
    mFragmentManager.beginTransaction()
            .replace(R.id.fragment_pop_up, fragment).addToBackStack("easy_setup")
            .hide(mGraphFragment).commit();
  }

  // Listener for modify point
  @Override
  public void onModifyPoint() {
    if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR)
      mRamp.disableSchedule(getActivity());
    mIsModifyPointVisible = true;
    // A new pop-up slider fragment is made on each call and set to work against the graph.
    mGraphSliders = new PowerSlidersFragment();
    mRamp.backUpCurrentSettings();
    mGraphSliders.setDisplayingGraph();
    mGraphSliders.setProductList(mProductList);
    getActivity().invalidateOptionsMenu();
    mFragmentManager.beginTransaction()
            .replace(R.id.fragment_pop_up, mGraphSliders).addToBackStack("modify_point")
            .hide(mGraphFragment).commit();
  }

  @Override
  public void onFinishModifyingPoint() {
    // The flag is cleared before invalidateOptionsMenu so the menu comes back. Popping the stack
    // undoes the replace and hide. The schedule is re-enabled for any device type, then the ramp
    // is saved.
    mIsModifyPointVisible = false;
    mFragmentManager.popBackStack();
    mGraphContainer.setVisibility(View.VISIBLE);
    mRamp.enableSchedule(getActivity());
    mRamp.save(getActivity());
    getActivity().invalidateOptionsMenu();
    mGraphFragment.refreshGraph();
  }

  @Override
  public void onUndoModifyingPoint() {
    mIsModifyPointVisible = false;
    // Reverting before save makes the saved ramp equal the backup taken in onModifyPoint.
    mRamp.revertToPreviousSetting();
    mFragmentManager.popBackStack();
    mGraphContainer.setVisibility(View.VISIBLE);
    mRamp.enableSchedule(getActivity());
    mRamp.save(getActivity());
    getActivity().invalidateOptionsMenu();
    mGraphFragment.refreshGraph();
  }

  @Override
  public void onFinishEasySetup() {
    // Same steps as onFinishModifyingPoint, for the easy setup pop-up.
    mIsEasySetupVisible = false;
    mFragmentManager.popBackStack();
    mGraphContainer.setVisibility(View.VISIBLE);
    mRamp.enableSchedule(getActivity());
    mRamp.save(getActivity());
    getActivity().invalidateOptionsMenu();
    mGraphFragment.refreshGraph();
  }

  @Override
  public void onUndoEasySetup() {
    mIsEasySetupVisible = false;
    // Reverts to the backup from easySetup before the ramp is saved.
    mRamp.revertToPreviousSetting();
    mFragmentManager.popBackStack();
    mGraphContainer.setVisibility(View.VISIBLE);
    mRamp.enableSchedule(getActivity());
    mRamp.save(getActivity());
    getActivity().invalidateOptionsMenu();
    mGraphFragment.refreshGraph();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Everything put here is read back in onCreateView. putFragment needs each fragment to be in
    // mFragmentManager, and the graph sliders are stored only while point editing is open.
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean(KEY_AUTO, mAuto);
    savedInstanceState.putString(KEY_PRODUCT_LIST, new Gson().toJson(mProductList));
    savedInstanceState.putLong(KEY_TIME_LAST_LOADED, mTimeLastLoaded.getTime());
    savedInstanceState.putBoolean(KEY_ENABLE_LOADED, mEnableLoaded);
    savedInstanceState.putBoolean(KEY_SCHEDULE_LOADED, mScheduleLoaded);
    savedInstanceState.putBoolean(KEY_COLORS_LOADED, mColorsLoaded);
    savedInstanceState.putBoolean(KEY_POWER_LOADED, mPowerLoaded);
    savedInstanceState.putBoolean(KEY_TIME_LOADED, mTimeLoaded);
    savedInstanceState.putBoolean(KEY_EASY_SETUP_VISIBLE, mIsEasySetupVisible);
    savedInstanceState.putBoolean(KEY_MODIFY_POINT_VISIBLE, mIsModifyPointVisible);
    mFragmentManager.putFragment(savedInstanceState, KEY_SLIDER_FRAGMENT, mSliderFragment);
    mFragmentManager.putFragment(savedInstanceState, KEY_GRAPH_FRAGMENT, mGraphFragment);
    mFragmentManager.putFragment(savedInstanceState, KEY_NO_COLORS_FRAGMENT, mNoColorsFragment);
    if (mIsModifyPointVisible)
      mFragmentManager.putFragment(savedInstanceState, KEY_GRAPH_SLIDERS_FRAGMENT, mGraphSliders);
    mColorList.saveColorList(savedInstanceState);
    mRamp.saveRampModel(savedInstanceState);
  }

  private void showProgressBar() {
    // Posted through the handler, or run at once while paused. The null check covers calls
    // made before the view exists.
    Runnable runnable = () -> {
      if (mProgressBar != null) {
        mProgressBar.setVisibility(View.VISIBLE);
        // All three containers are hidden until onDataLoaded picks one to show again.
        mSliderContainer.setVisibility(View.GONE);
        mGraphContainer.setVisibility(View.GONE);
        mNoColorsContainer.setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
      }
    };
    if(mHandler != null)
      mHandler.post(runnable);
    else
      runnable.run();
  }

  @Override
  public void removeExtraColors() {
    // Iterates from the end so removing an item never shifts an index not yet visited; only ramp
    // colors the device list lacks are removed, then the graph is refreshed and the ramp saved.
    for (int i = mRamp.getColors().size() - 1; i >= 0; i--) {
      Prime.Color color = mRamp.getColors().get(i).getColorName();
      if (!mColorList.containsColor(color))
        mRamp.removeColor(color);
    }
    mGraphFragment.refreshGraph();
    mRamp.save(getActivity());
  }

  /**
   * Called by every listener and by onResume, but only passes the check once all five flags are
   * true; after that, each later call runs the whole body again.
   */
  private void onDataLoaded() {
    Runnable runnable = () -> {
      if (mPowerLoaded && mScheduleLoaded && mColorsLoaded &&
              mEnableLoaded && mTimeLoaded) {
        mProgressBar.setVisibility(View.GONE);
        // Adds a ramp entry for each color the device reports that the ramp does not yet have.
        for (Prime.Color color : Prime.Color.values()) {
          if (mColorList.containsColor(color))
            mRamp.populateColorIfNoneExist(color);
        }
        boolean foundExtra = false;
        // An extra color is in the ramp but not in the device's list. Because firstLoad is cleared
        // right after, the dialog appears at most once per load cycle.
        for (ColorModel color : mRamp.getColors()) {
          if (!mColorList.containsColor(color.getColorName())
                  && firstLoad) {
            foundExtra = true;
            break;
          }
        }
        if (foundExtra) {
          ExtraColorsDialog extraColorsDialog = new ExtraColorsDialog();
          extraColorsDialog.show(getChildFragmentManager(), "extra_colors_dialog");
        }
        firstLoad = false;
        mSliderFragment.setProductList(mProductList);
        mGraphFragment.setProductList(mProductList);
        mGraphFragment.refreshGraph();
        mSliderFragment.populateSliders();
        // With no colors, only the no-colors panel shows. Auto without a pop-up shows the graph,
        // manual shows the sliders, and auto with a pop-up open leaves the containers as they are.
        if (mRamp.getColors().size() == 0) {
          mNoColorsContainer.setVisibility(View.VISIBLE);
          mSliderContainer.setVisibility(View.GONE);
          mGraphContainer.setVisibility(View.GONE);
        } else if (mAuto && !mIsEasySetupVisible && !mIsModifyPointVisible) {
          // The listener is detached before the programmatic check so switchMode, which enables or
          // disables the device schedule, is not triggered; it is reattached below.
          mAutoSwitch.setOnCheckedChangeListener(null);
          mAutoSwitch.check(R.id.auto);
          mGraphContainer.setVisibility(View.VISIBLE);
          mSliderContainer.setVisibility(View.GONE);
          mNoColorsContainer.setVisibility(View.GONE);
        } else if (!mAuto) {
          mAutoSwitch.setOnCheckedChangeListener(null);
          mAutoSwitch.check(R.id.manual);
          mSliderContainer.setVisibility(View.VISIBLE);
          mGraphContainer.setVisibility(View.GONE);
          mNoColorsContainer.setVisibility(View.GONE);
        }
        mAutoSwitch.setOnCheckedChangeListener((radioGroup, option) -> switchMode(radioGroup));
        FragmentActivity activity = getActivity();
        if(activity != null)
          activity.invalidateOptionsMenu();
      }
    };
    if(mHandler != null)
      mHandler.post(runnable);
  }

  private void getScheduleEnabled() {
    // Non-AiFi devices ask for the selected group's mode instead. On a JSON error mAuto keeps its
    // old value but the flag is still set. On an error response only an ErrorMessage is shown and
    // the flag stays false.
    PrimeRequest enabledRequest = new GetScheduleEnabledRequest(mDeviceList.getSelectedDeviceHostName());
    if (!DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
      enabledRequest = new GetGroupModeRequest(mDeviceList.getSelectedDeviceHostName(),
              mTankList.getGroupSelection().getId());
    }
    enabledRequest.setOnResponseListener((data, responseCode) -> {
      if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
        try {
          if (data.has("response"))
            mAuto = data.getJSONObject("response").getBoolean("mode");
          else
            mAuto = data.getBoolean("enable");
        } catch (JSONException e1) {
          e1.printStackTrace();
        } finally {
          mEnableLoaded = true;
          onDataLoaded();
        }
      } else {
        new ErrorMessage(getActivity(), responseCode, true);
      }
    });
    mEnabledRequest = Prime.SendAndReturn(enabledRequest);
  }

  private void getSchedule() {
    PrimeRequest scheduleRequest = new GetScheduleRequest(mDeviceList.getSelectedDeviceHostName());
    if (!DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
      Group selectedGroup = mTankList.getGroupSelection();
      scheduleRequest = new GetGroupRampRequest(mDeviceList.getSelectedDeviceHostName(),
              selectedGroup.getId());
    }

    scheduleRequest.setOnResponseListener((data, responseCode) -> {
      if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
        try {

          // With a "response" object, the group presets are rebuilt: a no-preset entry with id 0
          // comes first, and the entry whose id equals current_preset is marked. For example,
          // current 3 and presets 1 and 3 marks preset 3.
          mRamp.setColors(data, mDeviceList);
          if (data.has("response")) {
            JSONObject presetData = data.getJSONObject("response").getJSONObject("preset");
            int currentPresetId = presetData.getInt("current_preset");
            JSONArray presets = presetData.getJSONArray("presets");
            Group selectedGroup = mTankList.getGroupSelection();
            selectedGroup.clearPresets();
            selectedGroup.addPreset(getString(R.string.no_preset), 0, currentPresetId == 0);
            for (int i = 0; i < presets.length(); i++) {
              String presetName = presets.getJSONObject(i).getString("name");
              int presetId = presets.getJSONObject(i).getInt("id");
              selectedGroup.addPreset(presetName, presetId,
                      presetId == currentPresetId);
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();

        } finally {
          mScheduleLoaded = true;
          onDataLoaded();
        }
      } else {
        new ErrorMessage(getActivity(), responseCode, true);
      }
    });
    mScheduleRequest = Prime.SendAndReturn(scheduleRequest);
  }

  private void getColors() {
    PrimeRequest colorRequest = new GetIntensitiesRequest(mDeviceList.getSelectedDeviceHostName());
    if (!DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
      Group selectedGroup = mTankList.getGroupSelection();
      colorRequest = new GetColorsRequest(mDeviceList.getSelectedDeviceHostName(),
              selectedGroup.getId());
    }
    colorRequest.setOnResponseListener((data, responseCode) -> {
      if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
        try {
          // The list is emptied first so colors the device no longer reports are dropped.
          mColorList.empty();
          // A "response" object holds a color array; otherwise each color is a top-level key
          if (data.has("response")) {
            JSONArray colors = data.getJSONObject("response").getJSONArray("colors");
            for (int i = 0; i < colors.length(); i++) {
              String color = colors.getJSONObject(i).getString("color");
              // Intensities in the array form are multiplied by ten, so 45 becomes 450; the
              // top-level form below adds its values unscaled.
              int level = colors.getJSONObject(i).getInt("intensity") * 10;
              for (Prime.Color each : Prime.Color.values()) {
                // Names are matched to the lowercased enum name; a name matching no Prime.Color is
                // skipped.
                if (each.toString().toLowerCase().equals(color)) {
                  mColorList.addColor(each, level);
                }
              }
            }
          } else {
            for (Prime.Color color : Prime.Color.values()) {
              String colorName = color.toString().toLowerCase();
              if (data.has(colorName)) {
                mColorList.addColor(color, data.getInt(colorName));
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } finally {
          mColorsLoaded = true;
          onDataLoaded();
        }
      } else {
        new ErrorMessage(getActivity(), responseCode, true);
      }
    });
    mColorRequest = Prime.SendAndReturn(colorRequest);
  }

  /**
   * Get the power data for AiFi devices
   */
  private void getPower() {
    // For non-AiFi devices the flag is set without a request and without calling onDataLoaded; the
    // onResume call covers that case.
    Device.type deviceType = mDeviceList.getSelectedDevice().getType();
    if (DeviceList.isAiFiType(deviceType)) {
      GetPowerRequest powerRequest = new GetPowerRequest(mDeviceList.getSelectedDeviceHostName());
      powerRequest.setOnResponseListener((data, responseCode) -> {
        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
          try {
            JSONArray products = data.getJSONArray("devices");
            // Create a new product for this device
            for (int i = 0; i < products.length(); i++) {
              Product dev = new Product(products.getJSONObject(i));
              // Check if device already stored, if not add it to list of devices
              boolean isStored = false;
              // The list is kept across loads, so a repeated response only adds products not
              // already present.
              for (Product product : mProductList) {
                if (dev.isEqual(product)) {
                  isStored = true;
                  break;
                }
              }
              if (!isStored)
                mProductList.add(dev);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          } finally {
            mPowerLoaded = true;
            onDataLoaded();
          }
        } else {
          // Unlike the other requests, an error response still marks power as loaded, so it never
          // blocks the screen.
          mPowerLoaded = true;
          onDataLoaded();
        }

      });
      mPowerRequest = Prime.SendAndReturn(powerRequest);
    } else {
      mPowerLoaded = true;
    }
  }

  private void getTime() {
    // AiFi devices are asked for a minute value; others return hours and minutes under "response".
    Device.type deviceType = mDeviceList.getSelectedDevice().getType();
    PrimeRequest timeRequest = new GetTimeRequest(mDeviceList.getSelectedDeviceHostName());
    if (DeviceList.isAiFiType(deviceType)) {
      timeRequest = new GetMinuteRequest(mDeviceList.getSelectedDeviceHostName());
    }
    timeRequest.setOnResponseListener((data, responseCode) -> {
      if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
        try {
          if (data.has("response")) {
            JSONObject time = data.getJSONObject("response");
            int hours = time.getInt("hours");
            int mins = time.getInt("minutes");
            // For example, 7 hours 43 minutes gives 463; the current time rounds to the nearest
            // ten, 46.3 to 46 and so 460, while 465 gives 46.5, which rounds up to 470.
            int totalMinutes = hours * 60 + mins;
            mRamp.setActualTime(totalMinutes);
            mRamp.setCurrentTime(Math.round((float) totalMinutes / 10) * 10);
          } else {
            // The actual time keeps the exact minute for the timer tick; only the current time is
            // rounded.
            int currentTime = data.getInt("minute");
            mRamp.setActualTime(data.getInt("minute"));
            mRamp.setCurrentTime(Math.round((float) currentTime / 10) * 10);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } finally {
          // The flag and timestamp are set even after a JSON error, so a bad response is not
          // retried until the five-minute age check.
          mTimeLoaded = true;
          mTimeLastLoaded = new Date();
          onDataLoaded();
        }
      } else {
        new ErrorMessage(getActivity(), responseCode, true);
      }
    });
    mTimeRequest = Prime.SendAndReturn(timeRequest);
  }
}
