/*
 * Lists the user's saved flow presets that hold a pump schedule for this device's primitive, each
 * with its name, a small schedule preview and the names of the modes it uses. Tapping a row asks
 * for confirmation, applies the preset's schedule to the device and saves it through
 * MultiCommFragment; when the save finishes, the fragment pops itself off the tab stack. Deleting
 * a row removes the preset from the stored user list and rebuilds the filtered copy, so row
 * indexes keep matching the list.
 */
package com.mivivio.prime.mobius.flow;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.flow.view.MiniRBlockScheduleView;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Template;
import com.c2.comm.model.Templates;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class FlowPresetFragment extends MobiusTabBaseFragment implements UITableView.UITableViewEditDelegate, UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener {

    private static final String KEY_SERIAL = "SERIAL";
    private TDevice device;
    /**
     * A copy of the user templates, filtered to the ones that have a schedule for
     * device.primitive; rows index into this copy.
     */
    private Templates presets;

    public static FlowPresetFragment createInstance(TDevice device) {
        Bundle args = new Bundle();
        args.putString(KEY_SERIAL, device.serialNumber);

        FlowPresetFragment fragment = new FlowPresetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the copy is loaded here; filtering waits for onCreateView because it needs the
        // device.
        presets = Templates.user_copy(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        // device is set only in restoreInstanceState, so that must run before this line.
        presets.templates = presets.templates.filter(template -> template.pumpSchedule(device.primitive) != null);
        final UITableView tableView = (UITableView) mView.findViewById(R.id.tableView);

        tableView.delegate = this;
        tableView.editDelegate = this;

        return mView;
    }

    @Override
    public void viewWillAppear() {

    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putString(KEY_SERIAL, device.serialNumber);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        final String serial = savedInstanceState.getString(KEY_SERIAL);
        // Resolves the serial against the currently selected tank's devices.
        device = TankList.list(getContext()).getSelectedTank().devices.find(item -> item.serialNumber.equals(serial));
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.presets);
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return presets.count();
    }


    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        switch (id) {
            case R.layout.cell_flow_preset: {
                final View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);
                return new FlowPresetViewHolder(view);
            }
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
        // Ignores holders of any other type.
        if (!(cell instanceof FlowPresetViewHolder)) return;

        FlowPresetViewHolder viewHolder = (FlowPresetViewHolder) cell;
        final Template template = presets.templates.get(indexPath.row);
        viewHolder.mainLabel.setText(template.name);

        final BlockSchedule schedule = template.pumpSchedule(device.primitive);

        if (schedule != null) {
            viewHolder.scheduleView.setSchedule(schedule);

            //create a list of strings for the modes
            final List<String> modes = schedule.points.map(point -> point.getPumpPrimitive().getMode())
                    .removeDuplicates()
                    .map(mode -> mode.text())
                    .prefix(3).map(id -> getString((int) id));

            viewHolder.subLabel.setText(TextUtils.join(", ", modes.toArray()));
        }
    }


    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_flow_preset;
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        final Schedule schedule = presets.get(indexPath.row).pumpSchedule(device.primitive);

        // Returning false with no dialog when the preset has no schedule for this primitive.
        if (schedule == null) return false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.overwrite_settings_message);
        builder.setTitle(R.string.overwrite_settings_title);

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
        }).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The schedule is applied to the in-memory device first, so save sends the preset's
            // schedule.
            Schedule.apply(device, schedule);
            save();
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    @Override
    public boolean verifyDelete(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public boolean canDelete(UITableView tableView, IndexPath indexPath) {
        return true;
    }

    @Override
    public boolean canMove(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public boolean canLongPress(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public void didDelete(UITableView tableView, IndexPath indexPath) {
        // Removes the preset from the stored user list, then rebuilds the filtered copy the same
        // way onCreateView does, so row indexes line up with the list again.
        Templates.user_list(getContext()).remove(getContext(), presets.get(indexPath.row));
        presets = Templates.user_copy(getContext());
        presets.templates = presets.templates.filter(template -> template.pumpSchedule(device.primitive) != null);
    }

    @Override
    public boolean checkMove(UITableView tableView, IndexPath indexPath, IndexPath target) {
        return false;
    }

    @Override
    public void moveRow(UITableView tableView, IndexPath start, IndexPath end) {

    }

    @Override
    public void longPressedRow(UITableView tableView, IndexPath indexPath) {

    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    /**
     * Only the Schedule feature is sent, because applying a preset changes nothing else.
     */
    private void save() {
        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
            add(device);
        }}, new List<Class<? extends Feature>>() {{
            add(Schedule.class);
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
        // Pops back after any result code, whether the save succeeded or not.
        mTabInterface.pop();
    }


    /**
     * Holds the cell_flow_preset views: title, mode subtitle and mini schedule preview.
     */
    public static class FlowPresetViewHolder extends RecyclerView.ViewHolder {
        public TextView mainLabel;
        public TextView subLabel;
        public MiniRBlockScheduleView scheduleView;

        public FlowPresetViewHolder(View itemView) {
            super(itemView);
            mainLabel = (TextView) itemView.findViewById(R.id.mainLabel);
            subLabel = (TextView) itemView.findViewById(R.id.subLabel);
            scheduleView = (MiniRBlockScheduleView) itemView.findViewById(R.id.scheduleView);
        }
    }
}
