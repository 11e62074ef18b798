/*
 * Lets the user edit one pump device's block schedule: a timeline view holds the blocks, and a
 * panel switches between a grid of draggable pump modes and a detail fragment for the selected
 * block. The device is found by serial number in the selected tank, and its schedule is edited
 * directly. The timeline's delegate callbacks, the dialog close callbacks and the touch listener
 * all end in selectionChanged or scheduleChanged. Those two methods keep the visible panel, the
 * live demo, the action menu and the stored tank list in step with the schedule. Saving first
 * checks the schedules of every device with the same primitive for timing conflicts. Only if none
 * is found does it hand the device's Schedule feature to MultiCommFragment, whose result either
 * pops the fragment or restores the menu.
 */
package com.mivivio.prime.mobius.flow;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.flow.view.ModeListItemView;
import com.mivivio.prime.mobius.flow.view.VBlockScheduleView;
import com.mivivio.prime.mobius.flow.view.VBlockScheduleViewDelegate;
import com.mivivio.prime.mobius.lighting.LiveDemoHandler;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Template;
import com.c2.comm.model.Templates;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.TimeUtilities;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class EditFlowFragment extends MobiusTabBaseFragment implements VBlockScheduleViewDelegate, BlockInfoFragmentDelegate, ChooserDialog.ChooserDialogInterface, TextEditDialog.OnClose, LiveDemoHandler.LiveDemoHandlerDelegate, MultiCommFragment.FeatureListener {
    /**
     * Argument and saved-state key for the device serial number; the serial is all the fragment
     * stores, and the device object is looked up again from it.
     */
    public static final String KEY_SERIAL = "SERIAL";
    /**
     * Type codes given to ChooserDialog and TextEditDialog and matched again in onClose and
     * getAdapter to tell which picker has closed.
     */
    static final int KEY_START_TIME = 36, KEY_END_TIME = 37, KEY_MASTER = 122;
    private static final int KEY_PRESET_NAME = 277;

    private VBlockScheduleView mScheduleView;
    private LinearLayout mListView;
    private ScrollView mListContainer;
    private TextView mListHeader;
    private FrameLayout mBlockInfoContainer;
    private BlockSchedule mSchedule;
    private Tank tank;
    private TDevice mDevice;
    private BlockInfoFragment mBlockInfoFragment;
    private MenuItem mActionDone, mActionSave, mActionPreset;
    private LiveDemoHandler liveDemoHandler;
    private boolean mPickingMode = false;

    /**
     * Puts only the serial in the arguments; mDevice and mSchedule are filled later by
     * restoreInstanceState, which searches the selected tank for that serial.
     */
    public static EditFlowFragment createInstance(TDevice device) {
        Bundle args = new Bundle();
        args.putString(KEY_SERIAL, device.serialNumber);

        EditFlowFragment fragment = new EditFlowFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance; it calls back through getDevice and getTank, which
        // return the fields set in restoreInstanceState.
        liveDemoHandler = new LiveDemoHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_edit_flow, container, false);
        mBlockInfoContainer = mView.findViewById(R.id.block_info_container);
        mListView = mView.findViewById(R.id.list_view);
        mListContainer = mView.findViewById(R.id.list_container);
        mListHeader = mView.findViewById(R.id.list_header);
        mScheduleView = mView.findViewById(R.id.scheduleView);

        FragmentManager childFragmentManager = getChildFragmentManager();
        // The detail panel for the selected block; it is added to block_info_container and stays
        // there, and selectionChanged only toggles which container is visible.
        mBlockInfoFragment = new BlockInfoFragment();

        // mDevice is handed over as it stands when the view is built, so it is null if no restore
        // has happened yet.
        mBlockInfoFragment.setDevice(mDevice);
        mBlockInfoFragment.setArguments(savedInstanceState);
        childFragmentManager.beginTransaction()
                .add(R.id.block_info_container, mBlockInfoFragment, "info_fragment")
                .commit();

        // Both calls are safe before any restore: updateDisplay returns early without a device or
        // schedule, and selectionChanged only needs mSchedule once both containers exist.
        updateDisplay();
        selectionChanged();

        return mView;
    }

    @Override
    public void viewWillAppear() {
        // Without a device or schedule (for example, when no device in the selected tank matches
        // the serial), nothing can be edited, so the fragment pops its tab stack back to the root,
        // but only while it is the top fragment.
        if (mDevice != null && mSchedule != null) {
            updateDisplay();
            selectionChanged();
            // Runs on every appearance, so a block whose master became invalid while the user was
            // elsewhere is selected again and asks for a master.
            checkForBadPoints();
        } else {
            if (mTabInterface != null) {
                if (mTabInterface.getTabStacker().getCurrentTopFragment() == this) {
                    mTabInterface.getTabStacker().popToTop(true);
                }
            }
        }
    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        // mDevice must be non-null here; only the serial is written, matching what
        // restoreInstanceState reads.
        bundle.putString(KEY_SERIAL, mDevice.serialNumber);
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        // The device is always looked for in the tank selected at restore time, not in the tank it
        // came from.
        tank = TankList.list(getContext()).getSelectedTank();
        String serial = bundle.getString(KEY_SERIAL);

        mDevice = tank.devices.find(device -> device.serialNumber.equals(serial));
        if (mDevice != null) {
            // The device's schedule must be a BlockSchedule; the cast throws for any other type.
            // If no device matches the serial, both fields stay as they were.
            mSchedule = (BlockSchedule)mDevice.schedule;
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.customize);
    }

    /**
     * Rebuilds the mode grid on the UI thread and re-binds the timeline to the schedule; it is a
     * no-op without a device, a schedule or an activity.
     */
    private void updateDisplay() {
        if (mDevice == null || mSchedule == null || getActivity() == null) { return; }
        getActivity().runOnUiThread(() -> {
            mScheduleView.setSchedule(mSchedule);
            mScheduleView.setDelegate(this);
            mListView.removeAllViews();

            // closedLoop stays null when the device has no vectraInfo, and that null is passed on
            // to supportedModes.
            Boolean closedLoop = mDevice.vectraInfo == null ? null : mDevice.vectraInfo.closedLoop;

            ArrayList<M.PumpMode> modes = M.PumpMode.supportedModes(mDevice.primitive, closedLoop);
            // after each removal the scan starts over from the first mode
            for (int i = 0; i < modes.size(); ++i) {
                // Sync is the only slave mode kept by this first check; the second check below
                // drops it too when no master exists.
                if (modes.get(i).isSlaveMode() && modes.get(i) != M.PumpMode.Sync) {
                    modes.remove(i);
                    i = -1;
                    continue;
                }
                // if there are no valid masters for this device, remove any modes that are slave modes
                if (PumpPrimitive.validMasters(mDevice).size() == 0 && modes.get(i).isSlaveMode()) {
                    modes.remove(i);
                    i = -1;
                }
            }

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            // Pixels per dp; the column width, cell height and margin below are all given in dp
            // and scaled by this.
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

            int columnWidth = (int)(400 * dp);
            // One column per 400 dp of screen width, and never fewer than one. Example: 2560 px
            // wide at 2 px/dp gives 800 px columns, so 3 columns; 1080 px at 2.625 px/dp gives
            // 1050 px columns, so 1 column.
            int columns = Math.max(width / columnWidth, 1);

            // Row count is the mode count divided by the column count, rounded up: 7 modes in 3
            // columns give 3 rows.
            for (int i = 0; i < Math.ceil((float)modes.size() / (float)columns); ++i) {
                LinearLayout horizontal = new LinearLayout(getContext());
                horizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                horizontal.setOrientation(LinearLayout.HORIZONTAL);

                for (int j = i * columns; j < (i + 1) * columns; ++j) {
                    // Width 0 with weight 1 splits each row evenly, so every cell has the same
                    // width whatever the cell holds.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, (int)(138 * dp), 1);
                    layoutParams.setMargins(0, 0, 0, (int)(6 * dp));

                    if (j < modes.size()) {
                        M.PumpMode mode = modes.get(j);
                        ModeListItemView mModeListItemView = new ModeListItemView(getContext());
                        mModeListItemView.setLayoutParams(layoutParams);
                        mModeListItemView.setMode(mode);
                        // The shared listener both starts drags onto the timeline and, in picking
                        // mode, handles taps that assign a mode.
                        mModeListItemView.setOnTouchListener(mDragListener);
                        horizontal.addView(mModeListItemView);

                    } else {
                        // Pads a short last row; with 7 modes in 3 columns the third row has one
                        // mode and two Spaces, so that mode keeps the width of the cells above it.
                        Space filler = new Space(getContext());
                        filler.setLayoutParams(layoutParams);
                        horizontal.addView(filler);
                    }
                }

                mListView.addView(horizontal);
            }
        });
    }

    /**
     * Inflating the menu runs after the fragment's state is set, so scheduleChanged is called here
     * to give the three actions their first visibility; before this the menu fields are null and
     * scheduleChanged skips them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_edit_flow, menu);
        mActionDone = menu.findItem(R.id.action_done);
        mActionSave = menu.findItem(R.id.action_save);
        mActionPreset = menu.findItem(R.id.action_preset);
        scheduleChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            doneEditingBlock();
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            saveSchedule();
            return true;
        } else if (item.getItemId() == R.id.action_preset) {
            presetOptions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the selected block's pump primitive to the device through the live-demo handler so the
     * pump shows the block while it is being edited; with no selection nothing is sent.
     */
    private void sendLiveDemo() {
        Point selected = mSchedule.getSelected();
        if (selected == null) { return; }
        liveDemoHandler.send(selected.getPumpPrimitive(), (short)30, mDevice);
    }

    ///////////////////
    /// EDIT DELEGATE
    ///////////////////

    @Override
    public void selectionChanged() {
        if (mBlockInfoFragment != null) {
            mBlockInfoFragment.blockUpdated();
        }

        if (mListContainer != null && mBlockInfoContainer != null) {
            // mSchedule must be non-null once both containers exist; an NPE here means
            // selectionChanged ran before restoreInstanceState.
            if (mSchedule.getSelected() != null) {
                mListContainer.setVisibility(View.INVISIBLE);
                mBlockInfoContainer.setVisibility(View.VISIBLE);
                sendLiveDemo();

            } else {
                mListContainer.setVisibility(View.VISIBLE);
                mBlockInfoContainer.setVisibility(View.INVISIBLE);

                // With no block selected there is nothing to assign a mode to, so tap-to-assign is
                // turned off and the header goes back to the drag hint.
                setPickingMode(false);
            }
        }
        scheduleChanged();
    }

    @Override
    public void selectedBlockTimeChanging() {
        mBlockInfoFragment.blockTimesUpdated();
        sendLiveDemo();
    }

    @Override
    public void selectedBlockTimeChanged() {
        mBlockInfoFragment.blockTimesUpdated();
        selectionChanged();
    }

    @Override
    public void blockDeleted() {
        selectionChanged();
    }

    @Override
    public void blockMoved() {
        selectionChanged();
    }

    @Override
    public void blockAdded(Point point) {
        if (point != null && point.getPumpPrimitive().getMode().isSlaveMode()) {
            forceMasterSelection();
        }
    }

    @Override
    public void blockChanging() {
        mScheduleView.invalidate();
        sendLiveDemo();
    }

    @Override
    public void blockChanged() {
        mScheduleView.invalidate();
        sendLiveDemo();
        scheduleChanged();
    }

    @Override
    public void pickMode() {
        setPickingMode(true);
        animateListView(true);
    }

    @Override
    public void deleteBlock() {
        mScheduleView.deleteSelectedBlock();
        setPickingMode(false);
    }

    @Override
    public void selectNext() {
        mSchedule.selectNext();
        mScheduleView.invalidate();
        selectionChanged();
    }

    @Override
    public void selectPrev() {
        mSchedule.selectPrev();
        mScheduleView.invalidate();
        selectionChanged();
    }

    ////////////////////
    /// CHOOSER DELEGATE
    ////////////////////

    private void checkForBadPoints() {
        ArrayList<Point> badPoints = mSchedule.badSchedulePoints(mDevice);
        if (badPoints.size() > 0) {
            mSchedule.setSelected(badPoints.get(0));
            selectionChanged();
            forceMasterSelection();
        }
    }

    @Override
    public void onClose(int type, Object selected) {
        Point selectedPoint = mSchedule.getSelected();

        // Saves the whole schedule as a user template, then opens the preset list.
        if (type == KEY_PRESET_NAME && selected instanceof String) {
            BlockSchedule schedule = new BlockSchedule(mSchedule);
            schedule.points.each(blockPoint -> {
                if (blockPoint.getPumpPrimitive().getMode().isSlaveMode()) {
                    // Eight zero bytes replace the Master parameter of slave-mode blocks in the
                    // copy; elsewhere this parameter holds the last eight bytes of a chosen
                    // master's address.
                    blockPoint.getPumpPrimitive().set(M.PumpParameterEntry.Master, new byte[]{0,0,0,0,0,0,0,0});
                }
            });
            Template template = new Template();
            template.name = (String)selected;
            template.schedules.add(schedule);

            Templates.user_list(getContext()).add(getContext(), template);

            mTabInterface.push(FlowPresetFragment.createInstance(mDevice));

        } else if (selectedPoint != null) {
            if (type == KEY_START_TIME && selected instanceof TimeSpinnerEntry) {
                TimeSpinnerEntry timeSpinnerEntry = (TimeSpinnerEntry)selected;
                // updateStart receives the chosen minute of day and the schedule's interval;
                // blockChanged then redraws, demos, updates the menu and saves.
                mSchedule.updateStart(selectedPoint, timeSpinnerEntry.getTime(), mSchedule.INTERVAL_SM());
                mBlockInfoFragment.blockTimesUpdated();
                blockChanged();

            } else if (type == KEY_END_TIME && selected instanceof TimeSpinnerEntry) {
                TimeSpinnerEntry timeSpinnerEntry = (TimeSpinnerEntry)selected;
                mSchedule.updateEnd(selectedPoint, timeSpinnerEntry.getTime(), mSchedule.INTERVAL_SM());
                mBlockInfoFragment.blockTimesUpdated();
                blockChanged();

            } else {
                // A master that has an address is written into the block, and the bad-point walk
                // continues; a master without an address falls through to the check below.
                if (type == KEY_MASTER && selected instanceof TDevice) {
                    TDevice device = (TDevice) selected;
                    if (device.address != null) {
                        IPv6 ipv6 = device.address;
                        selectedPoint.getPumpPrimitive().set(M.PumpParameterEntry.Master, ipv6.last8());
                        mScheduleView.invalidate();
                        selectionChanged();
                        checkForBadPoints();
                        return;
                    }
                }

                // Reached by any other close while a block is selected, including a master choice
                // without an address: a block left with no valid master is removed rather than
                // kept broken.
                if (selectedPoint.getPumpPrimitive().master(mDevice) == null) {
                    mScheduleView.deleteSelectedBlock();
                }
            }
        }
    }

    @Override
    public void cancel(int type) {

    }

    @Override
    public ListAdapter getAdapter(int type) {
        if (getContext() == null) { return null; }
        final Point selectedPoint = mSchedule.getSelected();

        if (type == KEY_START_TIME && selectedPoint != null && mSchedule != null) {
            ArrayList<TimeSpinnerEntry> entries = new ArrayList<>();

            Pair<Integer, Integer> range = mSchedule.getValidStartRange(selectedPoint);
            // A range whose end is earlier than its start runs past midnight, so a day (1440
            // minutes) is added to the end. Example with a 30-minute interval: (1380, 60) becomes
            // (1380, 1500), and the entries are minutes 1380, 1410, 0, 30 and 60 after the modulo
            // below.
            if (range.second < range.first) {
                range = new Pair<>(range.first, range.second + 1440);
            }

            // Snaps the first entry onto a multiple of INTERVAL_SM() so every entry lies on the
            // schedule's time grid.
            float start = Math.round(range.first / mSchedule.INTERVAL_SM()) * mSchedule.INTERVAL_SM();

            for (int min = (int)start; min <= range.second; min += mSchedule.INTERVAL_SM()) {
                boolean use24HourFormat = DateFormat.is24HourFormat(getContext());
                // The modulo folds the minutes past midnight back into 0..1439 for display and for
                // the value onClose gets back.
                entries.add(new TimeSpinnerEntry(min % 1440, use24HourFormat));
            }

            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, entries);

        } else if (type == KEY_END_TIME && selectedPoint != null && mSchedule != null) {
            ArrayList<TimeSpinnerEntry> entries = new ArrayList<>();

            Pair<Integer, Integer> range = mSchedule.getValidEndRange(selectedPoint);
            // Same midnight wrap as for the start range, applied to the valid end range of the
            // selected block.
            if (range.second < range.first) {
                range = new Pair<>(range.first, range.second + 1440);
            }

            float start = Math.round(range.first / mSchedule.INTERVAL_SM()) * mSchedule.INTERVAL_SM();

            for (int min = (int)start; min <= range.second; min += mSchedule.INTERVAL_SM()) {
                boolean use24HourFormat = DateFormat.is24HourFormat(getContext());
                entries.add(new TimeSpinnerEntry(min % 1440, use24HourFormat));
            }

            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, entries);

        } else if (type == KEY_MASTER && selectedPoint != null) {
            // The same list whose size forceMasterSelection checks, so this dialog is only opened
            // when it has at least one entry.
            ArrayList<TDevice> items = PumpPrimitive.validMasters(mDevice);

            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, items);

        } else {
            return null;
        }
    }

    ///////////////////
    /// LIVE DEMO DELEGATE
    ///////////////////

    @Override
    public TDevice getDevice() {
        return mDevice;
    }

    @Override
    public Tank getTank() {
        return tank;
    }

    /**
     * Does nothing without a selected block or a context. Otherwise it opens the master chooser,
     * or deletes the selected block if no device can act as master. The view is preferred for the
     * deletion so that its delegate callbacks run; the model is used directly only when the view
     * does not exist.
     */
    private void forceMasterSelection() {
        if (mSchedule.getSelected() == null) { return; }

        if (getContext() == null) { return; }

        if (PumpPrimitive.validMasters(mDevice).size() > 0) {
            ChooserDialog chooserDialog = new ChooserDialog();
            chooserDialog.setTitle(getString(R.string.master));
            chooserDialog.setType(KEY_MASTER);
            chooserDialog.show(getChildFragmentManager(), "master_dialog");
        } else {
            if (mScheduleView != null) {
                mScheduleView.deleteSelectedBlock();
            } else {
                mSchedule.delete(mSchedule.getSelected());
            }
        }
    }

    /**
     * Picks exactly one menu action: Done while a block is selected, Save when the schedule is
     * dirty with nothing selected, and Preset otherwise. It then writes the whole tank list to
     * storage, so every edit that reaches here is persisted locally even before it is sent to the
     * device.
     */
    private void scheduleChanged() {
        if (mActionSave != null && mActionDone != null) {
            if (mSchedule.getSelected() != null) {
                mActionDone.setVisible(true);
                mActionSave.setVisible(false);
                mActionPreset.setVisible(false);

            } else if (mSchedule.dirty()) {
                mActionDone.setVisible(false);
                mActionSave.setVisible(true);
                mActionPreset.setVisible(false);

            } else {
                mActionDone.setVisible(false);
                mActionSave.setVisible(false);
                mActionPreset.setVisible(true);
            }
        }

        if (getContext() != null) {
            TankList.list(getContext()).save(getContext());
        }
    }

    /**
     * Checks the collapsed schedule of every device in the tank with the same primitive, this one
     * included, before sending anything. If a conflict is found it shows a dialog instead of
     * saving.
     */
    private void saveSchedule() {
        List<org.javatuples.Pair<TDevice, BlockSchedule>> pairs = new List<>();
        List<TDevice> otherDevices = tank.devices
                .filter(device -> device.primitive == mDevice.primitive);
        for (TDevice otherDevice : otherDevices) {
            if (otherDevice.schedule instanceof BlockSchedule) {
                BlockSchedule otherSchedule = (BlockSchedule)otherDevice.schedule;
                pairs.add(new org.javatuples.Pair<>(otherDevice, otherSchedule.collapsedSchedule(otherDevice)));
            }
        }

        // The first pair that is this device and has invalid points; its first invalid point is
        // the conflict reported from this device's side.
        org.javatuples.Pair<TDevice, BlockSchedule> badPair = pairs
                .find(pair -> pair.getValue0().equals(mDevice) &&
                        pair.getValue1().checkForInvalidPoints(pair.getValue0()).size() > 0);

        Point badPoint = badPair == null ? null : badPair.getValue1().checkForInvalidPoints(badPair.getValue0()).get(0);
        M.PumpSliderSettings badPointSettings = null;
        if (badPoint != null && badPoint.problemParam != null) {
            // The slider settings of the offending parameter give the minimum pulse time that the
            // message quotes.
            badPointSettings = badPoint.problemParam.sliderSettings(mDevice.primitive, badPoint.getPumpPrimitive().getMode(), mDevice.model);
        }

        // Finds any checked device, this one included, with an invalid point whose parentDevice is
        // this device, so a conflict caused by this device in another schedule is reported from
        // that schedule's side.
        org.javatuples.Pair<TDevice, BlockSchedule> problemPair = pairs.find(
                pair -> pair.getValue1().checkForInvalidPoints(pair.getValue0()).contains(point -> mDevice.equals(point.parentDevice)));

        Point problemPoint;
        if (problemPair == null) {
            problemPoint = null;
        } else {
            problemPoint = problemPair.getValue1().checkForInvalidPoints(problemPair.getValue0()).find(point -> mDevice.equals(point.parentDevice));
        }
        M.PumpSliderSettings problemSettings = null;
        if (problemPoint != null && problemPoint.problemParam != null) {
            problemSettings = problemPoint.problemParam.sliderSettings(problemPair.getValue0().primitive, problemPoint.getPumpPrimitive().getMode(), problemPair.getValue0().model);
        }

        if (badPoint != null && badPoint.parentDevice != null && badPointSettings != null) {
            // A device with an empty name is shown by its short model name followed by the serial
            // in parentheses.
            String parentName = badPoint.parentDevice.name.isEmpty() ?
                    badPoint.parentDevice.model.getShortName() + "(" + badPoint.parentDevice.serialNumber + ")" : badPoint.parentDevice.name;
            String deviceName = mDevice.name.isEmpty() ?
                    mDevice.model.getShortName() + "(" + mDevice.serialNumber + ")" : mDevice.name;
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.is_pulsing_too_quickly_for_2_to_sync_the_minimum_pulse_time_for_3_is_4_please_update_the_schedules, parentName, deviceName, mDevice.model.getShortName(), TimeUtilities.formatDuration(getContext(), badPointSettings.min)))
                    .setPositiveButton(R.string.okay, (DialogInterface dialogInterface, int i) -> { }).create().show();

        } else if (problemPair != null && problemSettings != null) {
            String deviceName = mDevice.name.isEmpty() ?
                    mDevice.model.getShortName() + "(" + mDevice.serialNumber + ")" : mDevice.name;
            String otherDeviceName = problemPair.getValue0().name.isEmpty() ?
                    problemPair.getValue0().model.getShortName() + "(" + problemPair.getValue0().serialNumber + ")" : problemPair.getValue0().name;
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.is_pulsing_too_quickly_for_2_to_sync_the_minimum_pulse_time_for_3_is_4_please_update_the_schedules, deviceName, otherDeviceName, problemPair.getValue0().model.getShortName(), TimeUtilities.formatDuration(getContext(), problemSettings.min)))
                    .setPositiveButton(R.string.okay, (DialogInterface dialogInterface, int i) -> { }).create().show();

        } else {
            // No conflict: Done and Save are hidden while the transfer runs, and only this
            // device's Schedule feature is sent. The result comes back through retry or finished.
            mActionDone.setVisible(false);
            mActionSave.setVisible(false);
            MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{ add(mDevice); }}, new List<Class<? extends Feature>>() {{ add(Schedule.class); }});
        }
    }

    @Override
    public void retry(int retryNumber) {
        saveSchedule();
    }

    @Override
    public void finished(int progress, Response.ResponseCode responseCode) {
        // On success the fragment closes; on any other code scheduleChanged shows Save again,
        // since the schedule is still dirty.
        if (responseCode == Response.ResponseCode.NO_ERROR) {
            mTabInterface.pop();
        } else {
            scheduleChanged();
        }
    }

    /**
     * Clearing the selection ends block editing; selectionChanged then shows the mode list and
     * switches the menu to Save or Preset.
     */
    private void doneEditingBlock() {
        setPickingMode(false);
        mSchedule.setSelected(null);
        mScheduleView.invalidate();
        selectionChanged();
    }

    /**
     * Bottom sheet with select, save and cancel; the share button and the separator above it are
     * hidden. Saving asks for a name, and the KEY_PRESET_NAME branch of onClose stores the
     * template.
     */
    private void presetOptions() {
        org.javatuples.Pair<BottomSheetDialog, View> bottomSheet = BottomSheetHelper.create(getActivity(), (ViewGroup)getView(), R.layout.fragment_preset_sheet_dialog);
        BottomSheetDialog bottomSheetDialog = bottomSheet.getValue0();
        View inflate = bottomSheet.getValue1();

        Button selectPreset = inflate.findViewById(R.id.bottom_sheet_select_preset);
        Button savePreset = inflate.findViewById(R.id.bottom_sheet_save_preset);
        Button sharePreset = inflate.findViewById(R.id.bottom_sheet_share_preset);
        Button cancel = inflate.findViewById(R.id.cancelButton);
        inflate.findViewById(R.id.separator2).setVisibility(View.GONE);
        sharePreset.setVisibility(View.GONE);

        selectPreset.setOnClickListener((View v) -> {
            bottomSheetDialog.dismiss();
            mTabInterface.push(FlowPresetFragment.createInstance(mDevice));
        });

        savePreset.setOnClickListener((View v) -> {
            bottomSheetDialog.dismiss();
            TextEditDialog textEditDialog = new TextEditDialog();
            textEditDialog.setTitle(getString(R.string.preset_name));
            textEditDialog.setType(KEY_PRESET_NAME);
            textEditDialog.show(getChildFragmentManager(), "preset_name_dialog");
        });

        cancel.setOnClickListener((View v) -> bottomSheetDialog.dismiss());
    }

    /**
     * Showing slides the list from one parent width to the right into place; hiding slides it out
     * to the right. It is made visible first in both cases so the slide can be seen. When the hide
     * ends, the list is made invisible and its offset reset, and picking mode is switched off.
     */
    private void animateListView(boolean show) {
        mListContainer.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, show ? 1 : 0,
                Animation.RELATIVE_TO_PARENT, show ? 0 : 1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    mListContainer.setVisibility(View.INVISIBLE);
                    mListContainer.setTranslationX(0);
                    setPickingMode(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mListContainer.startAnimation(animation);
    }

    /**
     * Drag shadow that draws the dragged mode's icon bitmap at full size.
     */
    public class LJDragShadowBuilder extends View.DragShadowBuilder {
        private final Bitmap image;

        LJDragShadowBuilder(Bitmap bitmap) {
            image = bitmap;
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            canvas.drawBitmap(image, 0, 0, null);
        }

        @Override
        public void onProvideShadowMetrics(android.graphics.Point outShadowSize, android.graphics.Point outShadowTouchPoint) {
            outShadowSize.x = image.getWidth();
            outShadowSize.y = image.getHeight();
            // The touch point is the bitmap's centre, so the icon stays centred under the finger
            // during the drag.
            outShadowTouchPoint.x = outShadowSize.x / 2;
            outShadowTouchPoint.y = outShadowSize.y / 2;
        }
    }

    /**
     * Uses press duration to tell drags from taps on mode cells: a move more than 100 ms after the
     * press starts a drag, and a release within 100 ms counts as a tap.
     */
    private final View.OnTouchListener mDragListener = new View.OnTouchListener() {
        private static final int MAX_CLICK_DURATION = 100;
        private long startClickTime;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (view instanceof ModeListItemView) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration > MAX_CLICK_DURATION) {
                            M.PumpMode mode = ((ModeListItemView) view).getMode();
                            // The clip data is empty; the timeline learns the mode from its
                            // dragMode field, which is set just before the drag starts.
                            ClipData dragData = ClipData.newPlainText("", "");
                            Bitmap image = mode.getIcon(getResources());
                            LJDragShadowBuilder shadowBuilder = new LJDragShadowBuilder(image);
                            mScheduleView.dragMode = mode;
                            view.startDrag(dragData, shadowBuilder, null, 0);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        long clickDuration2 = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        // Taps only assign a mode in picking mode, that is after pickMode;
                        // otherwise a quick tap does nothing.
                        if (clickDuration2 < MAX_CLICK_DURATION && mPickingMode) {
                            view.performClick();
                            Point point = mSchedule.getSelected();
                            if (point != null) {
                                point.getPumpPrimitive().setMode(((ModeListItemView) view).getMode());
                                // fixParameters adjusts the block's parameters for the new mode on
                                // this device before the redraw and selectionChanged.
                                point.getPumpPrimitive().fixParameters(mDevice);
                                mScheduleView.invalidate();
                                selectionChanged();
                                animateListView(false);

                                // A slave mode without a valid master asks for one right away, the
                                // same rule as for dropped blocks.
                                if (point.getPumpPrimitive().getMode().isSlaveMode()) {
                                    if (point.getPumpPrimitive().master(mDevice) == null) {
                                        forceMasterSelection();
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            // Every event is consumed, including those on views that are not mode cells, so no
            // other click handling sees them.
            return true;
        }
    };

    /**
     * Sets the flag the touch listener checks for taps, and the list header that tells the user
     * whether to tap or drag.
     */
    private void setPickingMode(boolean pickingMode) {
        mPickingMode = pickingMode;

        if (pickingMode) {
            mListHeader.setText(R.string.select_mode);
        } else {
            mListHeader.setText(R.string.drag_mode_onto_timeline);
        }

        // The list is scrolled back to the top each time the mode changes, so the header and first
        // modes are in view.
        mListContainer.fullScroll(View.FOCUS_UP);
    }
}
