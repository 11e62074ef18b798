/*
 * Shows one device's flow schedule and lets the user switch to a live pump-speed view that keeps
 * polling the device while it is on screen. mSpeedState links the two modes: null shows the
 * schedule; true shows speed and keeps the poll loop in getSpeed going; false marks speed mode cut
 * short by viewWillDisappear, which viewWillAppear then resumes. On each appearance the schedule
 * is fetched if it has never loaded, otherwise the device is checked for unsaved changes, which
 * raises DirtyScheduleDialog. That dialog calls back reload or save, and save sends the changes
 * through MultiCommFragment, whose callbacks refresh the display. updateDisplay rebuilds every
 * visible state from the device's loaded flags and feature values.
 */
package com.mivivio.prime.mobius.flow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.mivivio.prime.mobius.flow.view.PumpSpeedView;
import com.mivivio.prime.mobius.flow.view.RBlockScheduleView;
import com.mivivio.prime.mobius.flow.view.RScheduleViewDelegate;
import com.mivivio.prime.mobius.flow.view.ScheduleErrorView;
import com.mivivio.prime.mobius.settings.PumpSettingsFragment;
import com.c2.comm.M;
import com.c2.comm.model.BatterySpeed;
import com.c2.comm.model.BoostedBattery;
import com.c2.comm.model.Feature;
import com.c2.comm.model.FlowRange;
import com.c2.comm.model.MotorPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.VectraInfo;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FlowFragment extends MobiusTabBaseFragment implements DirtyScheduleDialog.OnClose, RScheduleViewDelegate, MultiCommFragment.FeatureListener {


    /**
     * Bundle key for mSpeedState, written only when the state is non-null.
     */
    private static final String KEY_STATE = "speed_state";
    /**
     * Key for the device serial in both the creation arguments and the saved state, so the device
     * can be found again in the selected tank.
     */
    public static final String KEY_SERIAL = "SERIAL";

    private Tank mTank = null;
    private TDevice mDevice = null;
    private ImageView mAlertIcon;
    private ImageView mDirtyIcon;
    private RBlockScheduleView mScheduleView;
    private Button mEditButton;
    private ScheduleErrorView mErrorView;
    private PumpSpeedView mSpeedView;
    /**
     * Boolean rather than boolean so that null, true and false can mean three modes (see the
     * overview).
     */
    private Boolean mSpeedState = null;
    /**
     * A cancelled java.util.Timer cannot schedule again, so getSpeed builds a new Timer for each
     * poll instead of reusing this one.
     */
    private Timer mUpdateTimer = new Timer();
    private ProgressBar mProgressBar;
    private TextView mCurrentGph;
    private TextView mCurrentLabel;

    /**
     * Only the serial goes into the arguments; mDevice is set by restoreInstanceState, which looks
     * the serial up among the selected tank's devices.
     */
    public static FlowFragment createInstance(TDevice device) {
        Bundle args = new Bundle();
        args.putString(KEY_SERIAL, device.serialNumber);

        FlowFragment fragment = new FlowFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_flow, container, false);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
        mCurrentGph = (TextView) mView.findViewById(R.id.current_gph);
        mAlertIcon = (ImageView) mView.findViewById(R.id.alert);
        mDirtyIcon = (ImageView) mView.findViewById(R.id.dirty);
        mScheduleView = (RBlockScheduleView) mView.findViewById(R.id.scheduleView);
        mSpeedView = (PumpSpeedView) mView.findViewById(R.id.speedView);
        mEditButton = (Button) mView.findViewById(R.id.edit_button);
        mErrorView = (ScheduleErrorView) mView.findViewById(R.id.errorView);
        mCurrentLabel = (TextView) mView.findViewById(R.id.current_label);

        // The schedule view's own edit button is hidden because mEditButton does the editing here.
        mScheduleView.showEditButton = false;

        mEditButton.setOnClickListener(v -> {
            mTabInterface.push(EditFlowFragment.createInstance(mDevice));
        });

        // Tapping the schedule tries to switch to speed mode, and tapping the speed view goes
        // back, so the two views act as one toggle.
        mScheduleView.setOnClickListener(v -> {
            showSpeed();
        });

        mSpeedView.setOnClickListener(v -> {
            showSchedule();
        });

        // This has no effect until mTank and mDevice are set, because updateDisplay returns early
        // while either is null.
        updateDisplay();

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first means repeated calls leave exactly the menu_add items rather than piling
        // copies on top of each other.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_add) {

            Intent intent = new Intent(getActivity(), DeviceSetupActivity.class);
            // The tank id extra is added only when a tank is selected.
            if (mTank != null) intent.putExtra("KEY_TANK_ID", mTank.getId());
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void viewWillAppear() {
        // Skips everything until the view exists and the fragment is attached.
        if (mView == null || getContext() == null) return;

        // The selected tank is read again on every appearance, so the schedule cursor uses that
        // tank's current date and time.
        mTank = TankList.list(getContext()).getSelectedTank();

        updateDisplay();

        // loaded() returns null until a load has been attempted, so the fetch runs only on the
        // first visit or after a reload reset; later visits check for unsaved changes instead.
        if (mDevice.loaded(Schedule.class) == null)
            getSchedule();
        else
            checkForDirtySettings();

        // false means speed mode was cut short by viewWillDisappear, so it is resumed here.
        if (mSpeedState != null && !mSpeedState)
            showSpeed();
    }

    @Override
    public void viewWillDisappear() {
        // Turning true into false stops the poll loop, because getSpeed only continues while the
        // state is true, and it also marks speed mode to resume later.
        if (mSpeedState != null && mSpeedState) {
            mSpeedState = false;
        }

        mUpdateTimer.cancel();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        if (mSpeedState != null)
            outState.putBoolean(KEY_STATE, mSpeedState);

        outState.putString(FlowFragment.KEY_SERIAL, mDevice.serialNumber);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        mTank = TankList.list(getContext()).getSelectedTank();

        if (mTank != null) {
            String serialNumber = savedInstanceState.getString(KEY_SERIAL);
            // mDevice keeps its previous value when no tank is selected.
            mDevice = mTank.devices.find(device -> device.serialNumber.equals(serialNumber));
        }

        if (savedInstanceState.containsKey(KEY_STATE))
            mSpeedState = savedInstanceState.getBoolean(KEY_STATE);
    }

    @Override
    public String getTitle(Context context) {
        if (mDevice != null) {
            // An empty user-given name falls back to the model name.
            if (mDevice.name.isEmpty())
                return mDevice.model.getName();
            else
                return mDevice.name;
        }

        return "";
    }

    @Override
    public void editPressed() {
        // Editing needs a BlockSchedule; any other schedule object is treated as a failed load and
        // offers a reload.
        if (mDevice.schedule instanceof BlockSchedule) {
            mTabInterface.push(EditFlowFragment.createInstance(mDevice));
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.the_schedule_failed_to_load);
            builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            });
            builder.setPositiveButton(R.string.reload, (dialog, which) -> {
                // Setting the loaded flag back to null makes updateDisplay show the progress bar
                // while getSchedule fetches again.
                mDevice.loaded(Schedule.class, null);
                updateDisplay();
                getSchedule();
            });

            builder.show();
        }
    }

    /**
     * Toggles into speed mode, or back to the schedule if already there. Nothing happens unless
     * the schedule loaded successfully and the device does not support motor power, because
     * motor-power devices show watts in schedule mode instead.
     */
    private void showSpeed() {
        if (mDevice == null) return;

        Boolean loadedSchedule = mDevice.loaded(Schedule.class);
        if (loadedSchedule == null || !loadedSchedule || MotorPower.checkSupport(mDevice)) return;


        short[] reads = mDevice.supportedIndexes(M.C2Attribute.PhysicalValues);
        // A device with no readable indexes gives an empty list, so the gallons-per-hour check
        // below fails and speed mode is never entered.
        List<Short> supportedValues = NumberUtilities.classify(reads != null ? reads : new short[0]);

        if (mSpeedState != null && mSpeedState)
            showSchedule();
        else if (supportedValues.contains(Short.valueOf((short) M.PhysicalValues.GallonsPerHour.getValue()))) {
            mSpeedState = true;
            getSpeed();
        }
    }

    /**
     * A FlowRange request already in flight may still start a new timer, but the getSpeed that
     * timer runs sees the state is not true and stops.
     */
    private void showSchedule() {
        mSpeedState = null;
        mUpdateTimer.cancel();
        updateDisplay();
    }

    private void updateDisplay() {
        // A null mAlertIcon means onCreateView has not run yet, so there are no views to update.
        if (mTank == null || mDevice == null || getActivity() == null || mAlertIcon == null) return;

        // Posted to the UI thread so the feature-update and save callbacks can call this from any
        // thread.
        getActivity().runOnUiThread(() -> {
            final Schedule schedule = mDevice.schedule;
            final Boolean deviceIsLoaded = mDevice.loaded(Schedule.class);

            // Every indicator is reset first, so each branch below only has to turn on what it
            // needs.
            mProgressBar.setVisibility(View.INVISIBLE);
            mDirtyIcon.setVisibility(View.INVISIBLE);
            mAlertIcon.setVisibility(View.INVISIBLE);
            mCurrentGph.setText("");
            mCurrentLabel.setVisibility(View.INVISIBLE);

            mSpeedView.setVisibility(View.INVISIBLE);
            mScheduleView.setVisibility(View.VISIBLE);
            mEditButton.setEnabled(mDevice.schedule instanceof BlockSchedule && mDevice.loaded(Schedule.class) != null);

            // The order of checks matters: null shows loading, false shows the alert, and a loaded
            // BlockSchedule shows the dirty icon, which takes priority over the bad-points alert.
            if (deviceIsLoaded == null) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else if (!deviceIsLoaded) {
                mAlertIcon.setVisibility(View.VISIBLE);
            } else if (schedule instanceof BlockSchedule) {
                if (schedule.dirty()) {
                    mDirtyIcon.setVisibility(View.VISIBLE);
                } else {
                    final List<Point> badPoints = ((BlockSchedule) schedule).badSchedulePoints(mDevice);
                    if (badPoints.size() > 0)
                        mAlertIcon.setVisibility(View.VISIBLE);
                }
            }

            mScheduleView.setErrorView(mErrorView);
            mScheduleView.setDevice(mDevice);
            if (mTank.getDateTime() != null)
                mScheduleView.setTime(mTank.getDateTime().minuteOfDay());

            final boolean metric = PumpSettingsFragment.isMetric(getActivity());


            // This unit label is replaced by watts further down for motor-power devices.
            mCurrentLabel.setText(metric ? R.string.lph : R.string.gph);


            // Speed mode hides the schedule view and tints the speed view with the colour of the
            // point in effect now.
            if (mSpeedState != null && mSpeedState) {

                mSpeedView.setVisibility(View.VISIBLE);
                mScheduleView.setVisibility(View.INVISIBLE);

                if (schedule instanceof BlockSchedule && mTank.getDateTime() != null) {
                    Point point = ((BlockSchedule) schedule).getCalculatedCurrentPoint(mTank.getDateTime().minuteOfDay(), mDevice);
                    if (point != null)
                        mSpeedView.setColor(point.getPumpPrimitive().getMode().color1());
                }

                // Flow is shown in GPH, or in LPH by multiplying by 3.78541 (litres per gallon);
                // for example 100 GPH shows as 378.5. The view is filled with the raw GPH against
                // maxGph, so the fill is the same in either unit.
                if (!mDevice.model.onlyShowFlowPercent() && mDevice.flowRange != null && mDevice.flowRange.currentGph != null) {
                    int currentGPH = mDevice.flowRange.currentGph;
                    float currentGPHValue = mDevice.flowRange.currentGph * (metric ? 3.78541f : 1);

                    mCurrentLabel.setVisibility(View.VISIBLE);
                    mCurrentGph.setText(String.format(Locale.ENGLISH, "%.1f", currentGPH == 0 ? 0 : currentGPHValue));

                    mSpeedView.setValues(currentGPH, mDevice.flowRange.maxGph);
                } else if (mDevice.model.onlyShowFlowPercent() && mDevice.flowRange != null && mDevice.flowRange.currentSpeed != null) {

                    mCurrentLabel.setVisibility(View.GONE);
                    mCurrentGph.setText(String.format(Locale.ENGLISH, "%.0f%%", Math.abs(mDevice.flowRange.currentSpeed / 10f)));

                    mSpeedView.setValues(Math.abs(mDevice.flowRange.currentSpeed), 1000f);
                }

            } else if (schedule instanceof BlockSchedule) {
                // Schedule mode shows the current rate, percentage or motor watts under the
                // schedule.
                mScheduleView.setSchedule((BlockSchedule) schedule);

                if (MotorPower.checkSupport(mDevice)) {
                    if (mDevice.motorPower != null) {
                        mCurrentLabel.setVisibility(View.VISIBLE);
                        mCurrentLabel.setText(R.string.watts);
                        mCurrentGph.setText(String.format(Locale.getDefault(), "%d", mDevice.motorPower.value));
                    }
                } else if (mTank.getDateTime() != null) {
                    Point point = ((BlockSchedule) schedule).getCalculatedCurrentPoint(mTank.getDateTime().minuteOfDay(), mDevice);
                    if (point != null) {
                        if (!mDevice.model.onlyShowFlowPercent()) {
                            Double gph = BlockSchedule.rate(mDevice, mTank.getDateTime().minuteOfDay(), point, metric);
                            if (gph != null) {
                                mCurrentGph.setText(String.format(Locale.ENGLISH, "%.1f", gph));
                                mCurrentLabel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Intensity uses the same tenths-of-a-percent scale, so it is divided
                            // by 10 for display.
                            Double intensity = BlockSchedule.intensity(mDevice, mTank.getDateTime().minuteOfDay(), point);
                            if (intensity != null) {
                                mCurrentGph.setText(String.format(Locale.ENGLISH, "%.0f%%", intensity / 10));
                                mCurrentLabel.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Requests only the Schedule feature. On the response the display is refreshed, the dirty
     * check runs, and PumpLogger runs for the tank if the fragment is still attached.
     */
    private void getSchedule() {
        final List<Class<? extends Feature>> features = new List<Class<? extends Feature>>() {{
            add(Schedule.class);
        }};

        Feature.updateFeatures(getContext(), mDevice, features, response -> {
            updateDisplay();
            checkForDirtySettings();

            if (getContext() != null)
                PumpLogger.run(getContext(), mTank);
        });
    }

    private void checkForDirtySettings() {
        // The dialog appears only while this fragment is the top of its tab stack, so a response
        // that arrives late does not pop it up over another screen.
        if (isDirty() && getActivity() != null && mTabInterface.getTabStacker().getCurrentTopFragment() instanceof FlowFragment) {
            getActivity().runOnUiThread(() -> {
                DirtyScheduleDialog scheduleDialog = new DirtyScheduleDialog();
                scheduleDialog.show(getChildFragmentManager(), "dirty_dialog");
            });
        }
    }

    /**
     * Poll loop: each FlowRange response schedules the next request 10 ms later, so the real rate
     * is set by the request round-trip. Errors skip the refresh but do not stop the loop; only a
     * state other than true does.
     */
    private void getSpeed() {
        if (mSpeedState != null && mSpeedState) {
            final List<Class<? extends Feature>> features = new List<Class<? extends Feature>>() {{
                add(FlowRange.class);
            }};
            Feature.updateFeatures(getContext(), mDevice, features, response -> {
                if (response.getResponseCode() == Response.ResponseCode.NO_ERROR)
                    updateDisplay();

                mUpdateTimer.cancel();
                mUpdateTimer = new Timer();
                mUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getSpeed();
                    }
                }, 10);
            });
        }
    }


    @Override
    public void reload(DirtyScheduleDialog object) {
        // Both the local schedule and its loaded flag are discarded before fetching, so unsaved
        // edits are dropped.
        mDevice.schedule = null;
        mDevice.clearLoaded(Schedule.class);
        getSchedule();
    }

    @Override
    public void save(DirtyScheduleDialog object) {
        save();
    }

    @Override
    public void scheduleChanged() {

    }

    /**
     * Sends the same four features that isDirty checks.
     */
    private void save() {
        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
            add(mDevice);
        }}, new List<Class<? extends Feature>>() {{
            add(Schedule.class);
            add(VectraInfo.class);
            add(BatterySpeed.class);
            add(BoostedBattery.class);
        }});
    }


    //Multi Comm Fragment
    @Override
    public void retry(int requestCode) {
        save();
    }

    @Override
    public void cancel(int requestCode) {

    }

    @Override
    public void finished(int requestCode, Response.ResponseCode code) {
        // Refreshes after any result code, so a failed save still redraws.
        updateDisplay();
    }

    /**
     * A feature counts as dirty only if its load succeeded, its object exists and that object
     * reports dirty; features that are still loading or failed to load are ignored.
     */
    private boolean isDirty() {
        final Boolean schedule = mDevice.loaded(Schedule.class);
        final Boolean vectra = mDevice.loaded(VectraInfo.class);
        final Boolean battery = mDevice.loaded(BatterySpeed.class);
        final Boolean boosted = mDevice.loaded(BoostedBattery.class);

        return (schedule != null && schedule && mDevice.schedule != null && mDevice.schedule.dirty() ||
                vectra != null && vectra && mDevice.vectraInfo != null && mDevice.vectraInfo.dirty() ||
                battery != null && battery && mDevice.batterySpeed != null && mDevice.batterySpeed.dirty() ||
                boosted != null && boosted && mDevice.boostedBattery != null && mDevice.boostedBattery.dirty());
    }

}
