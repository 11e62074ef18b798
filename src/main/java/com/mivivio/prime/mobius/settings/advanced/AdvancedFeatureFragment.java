/*
 * Shows and edits one advanced setting for the devices of the selected tank that support it.
 * Device values are fetched one device at a time: getInfo asks for the next device whose
 * AdvancedFeatures are not loaded yet, and its callback redraws the table and calls getInfo again.
 * The table has one row per device, plus an extra "all devices" row when more than one device
 * supports the setting. Tapping a row either toggles a boolean at once and saves, or opens a
 * ChooserDialog whose choice arrives in onClose and is written to the devices held in
 * _selectedDevices.
 */
package com.mivivio.prime.mobius.settings.advanced;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.M;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class AdvancedFeatureFragment extends MobiusTabBaseFragment implements ChooserDialog.ChooserDialogInterface, UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener {
    private static final String KEY_FEATURE = "FEATURE";

    /**
     * Starts as LocalControlEnabled until createInstance or restoreInstanceState sets it.
     */
    private M.C2Attribute feature = M.C2Attribute.LocalControlEnabled;
    private Tank tank;
    private UITableView tableView;
    /**
     * The devices that the last tapped row stands for; onClose writes the chosen dialog value only
     * to these.
     */
    private List<TDevice> _selectedDevices;

    /**
     * The feature is set on the field and also stored in the arguments as its short value, so the
     * same number that saveInstanceState writes is always present.
     */
    public static AdvancedFeatureFragment createInstance(M.C2Attribute feature) {
        Bundle args = new Bundle();
        args.putShort(KEY_FEATURE, feature.getValue());

        AdvancedFeatureFragment f = new AdvancedFeatureFragment();
        f.feature = feature;
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read once, at creation; a tank selected later is not picked up by this
        // fragment.
        tank = TankList.list(getContext()).getSelectedTank();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        tableView = mView.findViewById(R.id.tableView);
        tableView.delegate = this;

        return mView;
    }

    @Override
    public void viewWillAppear() {
        // Redraws first with whatever is already loaded, then starts loading any devices that
        // still lack their values.
        updateDisplay();
        getInfo();
    }

    @Override
    public void viewWillDisappear() {
    }

    @Override
    public void saveInstanceState(Bundle state) {
        state.putShort(KEY_FEATURE, feature.getValue());
    }

    @Override
    public void restoreInstanceState(Bundle state) {
        // Reverses saveInstanceState: the stored short is mapped back to its attribute.
        feature = M.C2Attribute.getAttribute(state.getShort(KEY_FEATURE));
    }

    public String getTitle(Context context) {
        return featureTitle(context, feature);
    }

    private void updateDisplay() {
        final android.app.Activity activity = getActivity();
        if (activity != null) {
            // invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, so the save
            // button follows any change in dirty state along with the table.
            activity.runOnUiThread(() -> {
                activity.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem save = menu.findItem(R.id.action_save);

        if (null == save) return;

        // Looks at every device in the tank, not only those that support this feature, so unsaved
        // edits made on another feature screen also show the button; a device with null features
        // counts as clean.
        save.setVisible(tank.devices.contains(d -> {
            AdvancedFeatures f = d.advancedFeatures;

            if (f == null) {
                return false;
            } else {
                return f.dirty();
            }
        }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private List<TDevice> devices() {
        // Recomputed on each call, so row counts and indexes always reflect the tank's current
        // device list.
        return tank.devices.filter(d -> d.isSupported(feature));
    }

    private void getInfo() {
        // loaded(...) returning null marks a device not yet fetched; each completed update calls
        // getInfo again, so devices are fetched one after another. The chain stops once no device
        // returns null or once the fragment is no longer visible.
        TDevice t = devices().find(d -> d.loaded(AdvancedFeatures.class) == null);

        if (t != null && isVisible())
            Feature.updateFeatures(getContext(), t, new List<Class<? extends Feature>>() {{
                add(AdvancedFeatures.class);
            }}, r -> {
                updateDisplay();
                getInfo();
            });
    }

    /**
     * UITableViewDelegate Methods
     */

    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    public String titleForFooter(UITableView tableView, int section) {
        // The feature description is placed under the last section only, below the per-device
        // rows.
        if (section == numberOfSections(tableView) - 1) {
            return featureDescription(getContext(), feature);
        } else {
            return "";
        }
    }

    public int numberOfSections(UITableView tableView) {
        // A single device needs no "all devices" row, so it gets one section; any other count gets
        // two, the first holding the combined row.
        return (devices().size() != 1) ? 2 : 1;
    }

    public int numberOfRows(UITableView tableView, int section) {
        // Section 0 of the two-section layout holds the one combined row, and section 1 holds one
        // row per device; in the one-section layout that section holds a single row.
        return ((devices().size() != 1) && (section != 0)) ? devices().size() : 1;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    public RecyclerView.ViewHolder cellForId(UITableView tableView, int cellLayout) {
        switch (cellLayout) {
            case R.layout.cell_generic: {
                View cell = LayoutInflater.from(getContext()).inflate(cellLayout, tableView, false);
                return new GenericViewHolder(cell);
            }

            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + cellLayout);
        }
    }

    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof GenericViewHolder)) return;
        GenericViewHolder holder = (GenericViewHolder) viewHolder;

        holder.icon.setVisibility(View.GONE);

        // Only devices whose values loaded successfully take part in the combined status; devices
        // still loading or not connected are left out.
        if ((devices().size() > 1) && (indexPath.section == 0)) {
            holder.label.setText(R.string.all_devices);
            List<AdvancedFeatures> allFeatures = devices()
                    .filter(d -> Boolean.TRUE.equals(d.loaded(AdvancedFeatures.class)) && (d.advancedFeatures != null))
                    .map(d -> d.advancedFeatures);
            // Shows the common status only when every loaded device gives the same text as the
            // first. For example, three devices that all show "Enabled" display "Enabled", but if
            // one shows "Disabled" the row displays "---". The row also shows "---" when no device
            // has loaded.
            if ((allFeatures.size() > 0) && !allFeatures.contains(f -> !status(getContext(), feature, allFeatures.get(0)).equals(status(getContext(), feature, f)))) {
                holder.description.setText(status(getContext(), feature, allFeatures.get(0)));
            } else {
                holder.description.setText("---");
            }
        } else {
            TDevice d = devices().get(indexPath.row);
            Boolean loaded = d.loaded(AdvancedFeatures.class);
            holder.label.setText(d.name.isEmpty() ? d.serialNumber.toUpperCase() : d.name);
            // Loaded values win, then unsupported devices; otherwise the load state chooses the
            // text.
            if ((loaded != null) && loaded && (d.advancedFeatures != null)) {
                holder.description.setText(status(getContext(), feature, d.advancedFeatures));
            } else if (!d.isSupported(feature)) {
                holder.description.setText(R.string.not_supported);
            } else {
                // null means not fetched yet and true means fetched but with no features object;
                // both show an ellipsis, while false shows not connected.
                holder.description.setText((loaded == null || loaded) ? R.string.ellipsis : R.string.not_connected);
            }
        }
    }

    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        if ((devices().size() > 1) && (indexPath.section == 0)) {
            // _selectedDevices must be set before handleEdit runs, because a dialog it opens
            // reports back through onClose, which reads this list.
            _selectedDevices = devices()
                    .filter(d -> Boolean.TRUE.equals(d.loaded(AdvancedFeatures.class)) && (d.advancedFeatures != null));
            List<AdvancedFeatures> allFeatures = _selectedDevices.map(d -> d.advancedFeatures);
            // handleEdit returns true only for the toggles, which are already applied, so they are
            // saved at once; chooser features save later in onClose.
            if (handleEdit(this, feature, allFeatures)) save();
        } else {
            TDevice d = devices().get(indexPath.row);
            // A single device row targets just that device, but it is edited only when its values
            // have loaded.
            _selectedDevices = new List<TDevice>() {{
                add(d);
            }};
            Boolean loaded = d.loaded(AdvancedFeatures.class);
            if ((loaded != null) && loaded && (d.advancedFeatures != null)) {
                if (handleEdit(this, feature, new List<AdvancedFeatures>() {{
                    add(d.advancedFeatures);
                }})) save();
            }
        }

        return true;
    }

    /**
     * Passed to ChooserDialog as its type and returned as key to getAdapter and onClose, so that
     * each can tell the auto-dim list from the fan-speed list.
     */
    private static final int KEY_AUTO_DIM_OPTION = 24;
    private static final int KEY_FAN_SPEED_OPTION = 25;

    public void onClose(int key, Object result) {

        // Only a ChooserOption holding a Short is applied; any other result, or a close with no
        // row tapped before, does nothing.
        if (result instanceof ChooserOption && _selectedDevices != null) {
            Object value = ((ChooserOption) result).value;
            if (value instanceof Short) {
                switch (key) {
                    case KEY_AUTO_DIM_OPTION:
                        _selectedDevices.each(d -> {
                            if (d.advancedFeatures != null)
                                d.advancedFeatures.autoDimTimeout = (Short) value;
                        });
                        save();
                        break;
                    case KEY_FAN_SPEED_OPTION:
                        _selectedDevices.each(d -> {
                            if (d.advancedFeatures != null)
                                d.advancedFeatures.maxFanSpeed = (Short) value;
                        });
                        save();
                        break;
                }

                updateDisplay();
            }
        }
    }

    public void cancel(int key) {
    }

    /**
     * Gives the dialog the option list for its key; null when detached from a context or for an
     * unknown key.
     */
    public ListAdapter getAdapter(int key) {
        if (getContext() != null) {
            switch (key) {
                case KEY_AUTO_DIM_OPTION:
                    return new ArrayAdapter<>(getContext(), R.layout.spinner_item, timeoutOptions(getContext()));
                case KEY_FAN_SPEED_OPTION:
                    return new ArrayAdapter<>(getContext(), R.layout.spinner_item, fanSpeedOptions());
            }
        }

        return null;
    }

    private void save() {
        // Sends AdvancedFeatures for every device that supports the feature, whichever row was
        // tapped.
        MultiCommFragment.createSave(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>() {{
            add(AdvancedFeatures.class);
        }});
    }

    // FeatureListener Methods

    public void retry(int jobId) {
        // Retrying repeats the whole save with the current device list.
        save();
    }

    public void finished(int jobId, Response.ResponseCode error) {
        // Redraws after any save result, which also updates the save button through updateDisplay.
        updateDisplay();
    }

    // Static Options

    public static List<ChooserOption> timeoutOptions(final Context context) {
        // Values are seconds, and 0 stands for always on; status matches stored timeouts against
        // these values to pick a label.
        return new List<ChooserOption>() {{
            add(new ChooserOption(context.getString(R.string.always_on), (short) 0));
            add(new ChooserOption(context.getString(R.string.thirty_seconds), (short) 30));
            add(new ChooserOption(context.getString(R.string.one_minute), (short) 60));
            add(new ChooserOption(context.getString(R.string.five_minutes), (short) 300));
            add(new ChooserOption(context.getString(R.string.ten_minutes), (short) 600));
            add(new ChooserOption(context.getString(R.string.thirty_minutes), (short) 1800));
            add(new ChooserOption(context.getString(R.string.one_hour), (short) 3600));
        }};
    }

    public static List<ChooserOption> fanSpeedOptions() {
        return new List<ChooserOption>() {{
            // -1 marks the unlimited 100% choice; status shows -1 as disabled. The other values
            // are the percentage times ten, e.g. 60% is 600.
            add(new ChooserOption("100%", (short) -1));
            add(new ChooserOption("80%", (short) 800));
            add(new ChooserOption("60%", (short) 600));
            add(new ChooserOption("40%", (short) 400));
            add(new ChooserOption("20%", (short) 200));
            add(new ChooserOption("10%", (short) 100));
        }};
    }

    public static String featureTitle(Context context, M.C2Attribute feature) {
        switch (feature) {
            case LocalControlEnabled:
                return context.getString(R.string.local_control);
            case AutoDimTimeout:
                return context.getString(R.string.led_auto_dim);
            case MaxFanSpeed:
                return context.getString(R.string.max_fan_speed);
            case FanShutdownEnabled:
                return context.getString(R.string.fan_shutdown_enabled);
            default:
                return "";
        }
    }

    static String featureDescription(Context context, M.C2Attribute feature) {
        switch (feature) {
            case LocalControlEnabled:
                return context.getString(R.string.enable_the_use_of_the_buttons_on_the_device);
            case AutoDimTimeout:
                return context.getString(R.string.dim_the_indicator_leds_after_the_specified_number_of_seconds);
            case MaxFanSpeed:
                return context.getString(R.string.limit_the_maximum_allowed_fan_speed_this_could_potentially_reduce_the_maximum_output_of_the_devices_main_leds);
            case FanShutdownEnabled:
                return context.getString(R.string.disabling_fan_shutdown_will_keep_the_fan_running_constantly);
            default:
                return "";
        }
    }

    public static String status(Context context, M.C2Attribute feature, AdvancedFeatures f) {
        switch (feature) {
            case LocalControlEnabled:
                // A missing value is shown as enabled.
                return context.getString((f.localControlEnabled == null) || f.localControlEnabled ? R.string.enabled : R.string.disabled);
            case AutoDimTimeout:
                short value = f.autoDimTimeout == null ? 0 : f.autoDimTimeout;
                // A timeout with no matching option falls back to a formatted duration, with
                // seconds times 1000 passed in; e.g. 90 gives 90000, with no option labelled. A
                // missing timeout is treated as 0.
                ChooserOption option = timeoutOptions(context).find(s -> (s.value instanceof Short) && ((Short) s.value == value));

                if (option == null) {
                    return TimeUtilities.formatDuration(context, value * 1000);
                } else {
                    return option.toString();
                }
            case MaxFanSpeed:
                // A missing value is treated as -1 and shown as disabled.
                short speed = f.maxFanSpeed == null ? -1 : f.maxFanSpeed;
                if (speed == -1) {
                    return context.getString(R.string.disabled);
                } else {
                    return NumberUtilities.asPercent(speed);
                }
            case FanShutdownEnabled:
                return context.getString((f.fanShutdownEnabled == null) || f.fanShutdownEnabled ? R.string.enabled : R.string.disabled);
            default:
                return "";
        }
    }

    public static boolean handleEdit(Fragment parent, M.C2Attribute feature, List<AdvancedFeatures> features) {
        // The first item's current value decides the new value for all items, so the combined row
        // sets every loaded device to the same state; an empty list changes nothing and returns
        // false.
        AdvancedFeatures f = features.first();

        if (f == null) return false;

        switch (feature) {
            case LocalControlEnabled:
                // Flips the first item's shown state: true becomes false, false becomes true, and
                // null, which is shown as enabled, becomes false.
                boolean localControlValue = f.localControlEnabled != null && !f.localControlEnabled;
                features.each(s -> s.localControlEnabled = localControlValue);
                return true;
            case AutoDimTimeout:
                ChooserDialog dd = new ChooserDialog();
                dd.setTitle(parent.getString(R.string.auto_dim_timeout));
                dd.setType(KEY_AUTO_DIM_OPTION);
                // Returns false because nothing has changed yet; the dialog's choice is applied
                // and saved in onClose of the fragment passed as parent.
                dd.show(parent.getChildFragmentManager(), "auto_dim_dialog");
                return false;
            case MaxFanSpeed:
                ChooserDialog df = new ChooserDialog();
                df.setTitle(parent.getString(R.string.max_fan_speed));
                df.setType(KEY_FAN_SPEED_OPTION);
                df.show(parent.getChildFragmentManager(), "fan_speed_dialog");
                return false;
            case FanShutdownEnabled:
                boolean fanShutdownValue = f.fanShutdownEnabled != null && !f.fanShutdownEnabled;
                features.each(s -> s.fanShutdownEnabled = fanShutdownValue);
                return true;
            default:
                return false;
        }
    }
}
