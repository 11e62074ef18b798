/*
 * Lists the advanced settings that at least one device in the selected tank supports, one row per
 * setting in a single section, and opens an AdvancedFeatureFragment for the tapped setting. The
 * section list is rebuilt by sections() on every table callback, so the counts, labels and
 * selection all read the same current list. Rows keep a fixed order, and if no device supports any
 * of these settings the section has no rows.
 */
package com.mivivio.prime.mobius.settings.advanced;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.M;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class AdvancedFeaturesFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate {
    private Tank tank;
    private UITableView tableView;

    public static AdvancedFeaturesFragment createInstance() {
        Bundle args = new Bundle();

        AdvancedFeaturesFragment f = new AdvancedFeaturesFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read once, at creation, and every later sections() call checks that same
        // tank.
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
        // Only redraws; this screen loads nothing itself, because support is read from the device
        // list.
        updateDisplay();
    }

    @Override
    public void viewWillDisappear() {
    }

    @Override
    public void saveInstanceState(Bundle state) {
    }

    @Override
    public void restoreInstanceState(Bundle state) {
    }

    public String getTitle(Context context) {
        return context.getString(R.string.advanced);
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Reloading on the UI thread lets the table rebuild its rows from a fresh sections()
            // call.
            getActivity().runOnUiThread(() -> tableView.reloadData());
        }
    }

    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    public int numberOfSections(UITableView tableView) {
        return sections().size();
    }

    public int numberOfRows(UITableView tableView, int section) {
        return sections().get(section).size();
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
            case R.layout.cell_generic:
                View cell = LayoutInflater.from(getContext()).inflate(cellLayout, tableView, false);
                return new GenericViewHolder(cell);
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + cellLayout);
        }
    }

    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (!(viewHolder instanceof GenericViewHolder)) return;
        GenericViewHolder holder = (GenericViewHolder) viewHolder;

        // Uses the same index into sections() as numberOfRows, so the row's label matches what
        // didSelectRow will open.
        M.C2Attribute feature = sections().get(indexPath.section).get(indexPath.row);
        switch (feature) {
            case LocalControlEnabled:
                holder.label.setText(R.string.local_control);
                break;
            case AutoDimTimeout:
                holder.label.setText(R.string.led_auto_dim);
                break;
            case MaxFanSpeed:
                holder.label.setText(R.string.max_fan_speed);
                break;
            case FanShutdownEnabled:
                holder.label.setText(R.string.fan_shutdown_enabled);
                break;
            default:
                break;
        }
    }

    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        M.C2Attribute feature = sections().get(indexPath.section).get(indexPath.row);
        // The tapped attribute is handed to the detail screen, which stores it in its arguments
        // and saved state.
        mTabInterface.push(AdvancedFeatureFragment.createInstance(feature));

        return true;
    }

    private List<List<M.C2Attribute>> sections() {
        // Always exactly one section exists, even when empty, so numberOfSections returns 1 and
        // section 0 is always valid.
        List<List<M.C2Attribute>> result = new List<List<M.C2Attribute>>() {{
            add(new List<>());
        }};

        // A setting is listed when any one device in the tank supports it, not only when all do;
        // e.g. one supporting device out of three is enough.
        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.LocalControlEnabled)))
            result.get(0).add(M.C2Attribute.LocalControlEnabled);

        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.AutoDimTimeout)))
            result.get(0).add(M.C2Attribute.AutoDimTimeout);

        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.MaxFanSpeed)))
            result.get(0).add(M.C2Attribute.MaxFanSpeed);

        if (tank.devices.contains(d -> d.isSupported(M.C2Attribute.FanShutdownEnabled)))
            result.get(0).add(M.C2Attribute.FanShutdownEnabled);

        return result;
    }
}
