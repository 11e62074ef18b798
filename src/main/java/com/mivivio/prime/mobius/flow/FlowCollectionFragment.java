/*
 * Shows the selected tank's flow-category devices in a grid, one cell per device with a mini block
 * schedule, the current mode, speed and on-time. On creation the tank's devices are filtered into
 * a shared list that the inner adapter reads directly. getSchedules then loads missing schedules
 * one device at a time; each completion refreshes the grid and asks for the next, and once no
 * device is left unattempted it runs PumpLogger. Tapping a device with a loaded block schedule
 * pushes its flow screen, and tapping a failed one offers a reload. Long-pressing sends an
 * identify signal and opens a sheet whose rename goes through TextEditDialog and comes back via
 * onClose.
 */
package com.mivivio.prime.mobius.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.mivivio.prime.mobius.flow.view.MiniRBlockScheduleView;
import com.mivivio.prime.mobius.flow.view.ScheduleErrorView;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import org.javatuples.Pair;

public class FlowCollectionFragment extends MobiusTabBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TextEditDialog.OnClose {
    /**
     * Passed to TextEditDialog as its type and matched again in onClose, so a dialog result is
     * routed to the rename path.
     */
    private static final int FLOW_NAME_KEY = 349;
    private GridView mGrid;
    private FlowCollectionAdapter mAdapter;
    /**
     * Shared with FlowCollectionAdapter, whose getItem and getCount read this field rather than
     * ArrayAdapter's own storage, so changes here only appear after notifyDataSetChanged.
     */
    private List<TDevice> devices = new List<>();
    /**
     * Pixels per dp, set in onCreate and used for the time label's corner radius and stroke width.
     */
    private float px = 1.0f;
    private Tank mTank;
    /**
     * Keeps at most one schedule request in flight; it is cleared only in that request's callback.
     */
    private boolean busyGettingSchedule = false;
    /**
     * Device whose rename dialog is open, read back in onClose once the dialog returns text.
     */
    private TDevice _tmpDeviceNameEdit;

    public static FlowCollectionFragment createInstance() {
        Bundle args = new Bundle();
        FlowCollectionFragment fragment = new FlowCollectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no selected tank, devices stays the empty list, so the adapter reports zero items.
        mTank = TankList.list(getContext()).getSelectedTank();
        if (mTank != null) {
            devices = mTank.devices.filter(pump -> pump.primitive.category() == M.DeviceCategory.Flow);
        }
        // Converts 1 dp to pixels, e.g. 2.0 on a screen with density 2.
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,getResources().getDisplayMetrics());
    }

    // this is called just after on create..
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_flow_collection, container, false);
        mGrid = mView.findViewById(R.id.grid);
        mAdapter = new FlowCollectionAdapter(getActivity());
        mGrid.setAdapter(mAdapter);
        mGrid.setOnItemClickListener(this);
        mGrid.setOnItemLongClickListener(this);

        updateDisplay();

        // grab the schedules
        getSchedules();

        return mView;
    }

    @Override
    public void viewWillAppear() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // this is called when we first see this page and the next time
                // we return to this page after something else has been viewed
                if (mTank != null) {
                    // Refills from the tank's current devices so the grid matches the tank when
                    // the page is shown again.
                    devices.clear();
                    devices.addAll(mTank.getDevices().filter(pump -> pump.primitive.category() == M.DeviceCategory.Flow));
                    mGrid.setEnabled(true);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        getSchedules();
    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public String getTitle(Context context) {
        // Title falls back to an empty string when no tank is selected.
        if (mTank!=null)
            return mTank.getName();
        return "";
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public void saveInstanceState(Bundle bundle) {

    }

    @Override
    public void restoreInstanceState(Bundle bundle) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_flow_collection, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_collection) {
            Intent intent;

            intent = new Intent(getActivity(), DeviceSetupActivity.class);

            // The tank id extra is only added when a tank exists.
            if (mTank != null) intent.putExtra("KEY_TANK_ID", mTank.getId());
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Posts the refresh to the UI thread so schedule callbacks can call this; it is
            // skipped when the fragment is detached.
            getActivity().runOnUiThread(() -> mAdapter.notifyDataSetChanged());
        }
    }

    private void getSchedules() {
        // Fetching only runs while attached and on top of the tab stack, so loading pauses while
        // another screen is pushed and resumes through viewWillAppear.
        if (getActivity() != null && mTabInterface != null && mTabInterface.getTabStacker().getCurrentTopFragment() instanceof FlowCollectionFragment) {
            // Picks the first device whose schedule flag is null, meaning not yet attempted or
            // reset by a reload; devices flagged true or false are skipped, so a failed load is
            // not retried on its own.
            TDevice pumpToGet = devices.find(string -> string.loaded(Schedule.class) == null);
            if (pumpToGet != null) {
                // While a request is running this call is dropped; that request's callback calls
                // getSchedules again and picks up the next device.
                if (!busyGettingSchedule) {
                    busyGettingSchedule = true;
                    Feature.updateFeatures(getContext(), pumpToGet, new List<Class<? extends Feature>>() {{
                        add(Schedule.class);
                    }}, response -> {
                        // Each completion clears the flag, redraws and recurses, so three unloaded
                        // devices produce three sequential requests followed by one PumpLogger
                        // run.
                        busyGettingSchedule = false;
                        updateDisplay();
                        getSchedules();
                    });
                }
            } else {
                // Reached when no device has a null flag, which includes an empty device list.
                PumpLogger.run(getContext(), mTank);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TDevice dev = devices.get(position);
        Schedule schedule = dev.schedule;
        // Tri-state flag: null while not yet loaded, true on success, false on failure.
        Boolean loaded = dev.loaded(Schedule.class);
        // Selecting the device first lets the reload handler fetch it again through
        // getSelectedDevice.
        mTank.selectDevice(dev);
        // A loaded schedule that is not a BlockSchedule, or a flag still null, falls through and
        // the tap does nothing.
        if (schedule instanceof BlockSchedule && loaded != null && loaded) {
            mTabInterface.push(FlowFragment.createInstance(dev));
        } else if (loaded != null && !loaded) {
            AlertDialog.Builder alert = new AlertDialog.Builder(FlowCollectionFragment.this.getContext());
            alert.setMessage(R.string.the_schedule_failed_to_load);
            alert.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            });
            alert.setPositiveButton(R.string.reload, (dialog, which) -> {
                TDevice dev1 = mTank.getSelectedDevice();
                if (dev1 != null) {
                    // Resetting the flag to null makes getSchedules treat this device as
                    // unattempted and request it again.
                    dev1.loaded(Schedule.class, null);
                    updateDisplay();
                    getSchedules();
                }
            });
            alert.show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final TDevice dev = devices.get(position);
        if (getActivity() != null) {

            // The identify request goes out as soon as the press happens, before the sheet is
            // shown, and its response is ignored.
            identifyDevice(dev);
            Pair<BottomSheetDialog, View> res = BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.fragment_pump_list_sheet_dialog);
            BottomSheetDialog dialog = res.getValue0();
            View view1 = res.getValue1();
            TextView serial = view1.findViewById(R.id.serial_number);
            serial.setText(dev.serialNumber.toUpperCase());
            Button editButton = view1.findViewById(R.id.editButton);
            Button cancelButton = view1.findViewById(R.id.cancelButton);

            cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
            });

            editButton.setOnClickListener(v -> {
                _tmpDeviceNameEdit = dev;
                TextEditDialog fragment = new TextEditDialog();
                fragment.setStartText(dev.name);
                fragment.setTitle(getString(R.string.name));
                fragment.setType(FLOW_NAME_KEY);
                fragment.show(getChildFragmentManager(), "name_dialog");
                dialog.dismiss();
            });
        }
        // Returning true consumes the long press so onItemClick does not also fire.
        return true;
    }

    private void identifyDevice(TDevice iden) {
        SetC2AttrFsciRequest deviceIdentify = new SetC2AttrFsciRequest(iden, response -> {
        });
        deviceIdentify.addAttribute(M.C2Attribute.Signal, new byte[][]{{1, 3}});
        Comm.sendRequest(getContext(), deviceIdentify);
    }

    @Override
    public void onClose(int type, Object object) {
        switch (type) {
            case FLOW_NAME_KEY:
                // Results that are not a String, or that arrive with no device recorded, are
                // ignored.
                if (object instanceof String && _tmpDeviceNameEdit != null) {
                    //set / update the name
                    _tmpDeviceNameEdit.saveName(getContext(), (String) object, response -> {
                    });
                    // tell the tank list to save itself because the name of this unit might have changed
                    TankList.list(getContext()).save(getContext());
                    // Redraws so the grid shows the new name.
                    updateDisplay();
                }
                break;
        }

    }

    /**
     * Renders one grid cell per device; all data comes from the fragment's devices list and mTank.
     */
    private class FlowCollectionAdapter extends ArrayAdapter<TDevice> {
        FlowCollectionAdapter(Activity context) {
            // No items are handed to the superclass; getItem and getCount supply them instead.
            super(context, R.layout.grid_item_flow);
        }

        @Override
        public TDevice getItem(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public View getView(int position, View old, ViewGroup parent) {
            final TDevice dev = getItem(position);
            View view = old;

            // Reuses the recycled cell when one is offered and inflates only when none is.
            if (old == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_flow, parent, false);
            }

            if (dev == null) {
                return view;
            }

            TextView mainLabel = view.findViewById(R.id.mainLabel);
            TextView subLabel = view.findViewById(R.id.subLabel);
            ImageView dirty = view.findViewById(R.id.dirty);
            ImageView alert = view.findViewById(R.id.alert);
            ProgressBar progress = view.findViewById(R.id.progress);
            MiniRBlockScheduleView scheduleView = view.findViewById(R.id.scheduleView);
            ScheduleErrorView scheduleErrorView = view.findViewById(R.id.errorView);
            TextView speedLabel = view.findViewById(R.id.speedLabel);
            TextView timeLabel = view.findViewById(R.id.timeLabel);
            ImageView speedTag = view.findViewById(R.id.slaveIcon);

            View top = view.findViewById(R.id.border_top);
            View right = view.findViewById(R.id.border_right);

            int columns = mGrid.getNumColumns();

            // Top border only on the first row; with 3 columns, positions 0 to 2 show it.
            top.setVisibility(position < columns ? View.VISIBLE : View.INVISIBLE);
            // Right border on every cell except the last column; with 3 columns, position 5 gives
            // 6 % 3 == 0 and is hidden.
            right.setVisibility(!((position + 1) % columns == 0) ? View.VISIBLE : View.INVISIBLE);

            // Every indicator is reset first because recycled cells would otherwise keep another
            // device's state.
            dirty.setVisibility(View.INVISIBLE);
            alert.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
            speedTag.setVisibility(View.GONE);
            timeLabel.setVisibility(View.GONE);

            subLabel.setText("");
            speedLabel.setText("");
            timeLabel.setBackground(null);

            scheduleView.setErrorView(scheduleErrorView);


            // mTank is non-null here, since devices is only filled when a tank exists and an empty
            // list yields no cells.
            DateTime now = mTank.getDateTime();
            if (now!=null) scheduleView.setTime(now.minuteOfDay());

            scheduleView.setDevice(dev);

            Schedule schedule = dev.schedule;
            Boolean scheduleLoaded = dev.loaded(Schedule.class);

            if (schedule instanceof BlockSchedule && scheduleLoaded != null && scheduleLoaded) {
                BlockSchedule blockSchedule = (BlockSchedule) schedule;
                // The warning shows only for bad points on an unmodified schedule; once dirty, the
                // dirty icon shows instead.
                alert.setVisibility(blockSchedule.badSchedulePoints(dev).size() > 0 && !schedule.dirty() ? View.VISIBLE : View.INVISIBLE);
                dirty.setVisibility(schedule.dirty() ? View.VISIBLE : View.INVISIBLE);
                scheduleView.setSchedule(blockSchedule);

                Point point = null;
                if (now!=null)
                    point = blockSchedule.getPointForTime(now.minuteOfDay());

                if (now!=null && point!=null) {

                    // A slave-mode point names its master, using its name or else its upper-cased
                    // serial, or shows an invalid-parent text when no master is found.
                    if (point.getPumpPrimitive().getMode().isSlaveMode()) {
                        speedTag.setVisibility(View.VISIBLE);
                        TDevice master = point.getPumpPrimitive().master(dev);
                        if (master != null) {
                            if (master.name.isEmpty()) {
                                subLabel.setText(master.serialNumber.toUpperCase());
                            } else {
                                subLabel.setText(master.name);
                            }
                        } else {
                            subLabel.setText(R.string.invalid_parent);
                        }
                    } else {
                        subLabel.setText(point.getPumpPrimitive().getMode().text());
                    }

                    Object speedObj = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                    Object timeObj = point.getPumpPrimitive().get(M.PumpParameterEntry.OnTime);

                    if (speedObj instanceof Short) {
                        speedLabel.setTextColor(point.getPumpPrimitive().getMode().color1());
                        // The speed value is divided by ten before formatting, so 755 gives 75.5,
                        // which %.0f renders as "76%".
                        speedLabel.setText(String.format(Locale.ENGLISH, "%.0f%%", ((double) ((Short) speedObj)) / 10.0d));
                    }

                    if (timeObj instanceof Integer) {
                        timeLabel.setTextColor(point.getPumpPrimitive().getMode().color1());
                        // The spaces pad the text inside the outlined background drawn below.
                        timeLabel.setText((" " + TimeUtilities.formatSuperShortDuration(getContext(), ((Integer) timeObj)) + " "));
                        timeLabel.setVisibility(View.VISIBLE);

                        GradientDrawable shape1 = new GradientDrawable();
                        shape1.setShape(GradientDrawable.RECTANGLE);
                        // Eight values give x and y radii for four corners, each 3 dp.
                        shape1.setCornerRadii(new float[]{3 * px, 3 * px, 3 * px, 3 * px, 3 * px, 3 * px, 3 * px, 3 * px});
                        shape1.setColor(Color.TRANSPARENT);
                        // The 1 dp stroke is truncated to whole pixels, e.g. 2.625 becomes 2.
                        shape1.setStroke((int) px, point.getPumpPrimitive().getMode().color1());
                        timeLabel.setBackground(shape1);
                    }
                }
            } else if (scheduleLoaded != null && !scheduleLoaded) {
                // A failed load shows the warning icon and an empty schedule.
                alert.setVisibility(View.VISIBLE);
                scheduleView.setSchedule(null);
            } else {
                // A null flag means still loading, so the spinner is shown.
                progress.setVisibility(View.VISIBLE);
                scheduleView.setSchedule(null);
            }

            // An empty name falls back to the model's short name.
            if (dev.name.isEmpty()) {
                mainLabel.setText(dev.model.getShortName());
            } else {
                mainLabel.setText(dev.name);
            }

            return view;
        }
    }
}
