/*
 * Shows a one-section list of troubleshooting tools for the selected tank, and opens the matching
 * screen when a row is tapped. rows() rebuilds the row list from the selected tank's devices on
 * every table query. Verify settings always comes first. The network search, clock error and
 * network role rows appear only when at least one device supports the matching attribute.
 * numberOfRows, updateRow and didSelectRow each call rows() on their own, so they agree only while
 * the selected tank and its devices stay the same between calls. Each row uses the generic cell
 * layout, and tapping a row pushes the chosen fragment through the tab interface of the base
 * fragment.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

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

public class TroubleshootFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate {

    /**
     * Attaches an empty Bundle as arguments; nothing in this fragment reads arguments back.
     */
    public static TroubleshootFragment createInstance() {
        Bundle args = new Bundle();
        TroubleshootFragment fragment = new TroubleshootFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        UITableView tableView = mView.findViewById(R.id.tableView);
        // Setting the delegate makes the table ask this fragment for its sections, rows, cells and
        // selection handling.
        tableView.delegate = this;
        return mView;
    }

    /**
     * No state is kept, since the rows are rebuilt from the selected tank on each table query.
     */
    @Override
    public void saveInstanceState(Bundle bundle) {

    }

    @Override
    public void restoreInstanceState(Bundle bundle) {

    }

    /**
     * Nothing to refresh on appear or disappear, because every table query calls rows() again.
     */
    @Override
    public void viewWillAppear() {

    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.troubleshooting);
    }

    @Override
    public int numberOfSections(UITableView uiTableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView uiTableView, int i) {
        return rows().size();
    }

    @Override
    public String titleForHeader(UITableView uiTableView, int i) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView uiTableView, int i) {
        return "";
    }

    @Override
    public int cellLayoutId(UITableView uiTableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView uiTableView, int i) {
        // The id received here is the one cellLayoutId returns, so only cell_generic is expected;
        // any other id throws.
        switch (i) {
            case R.layout.cell_generic:
                return new GenericViewHolder(LayoutInflater.from(getContext()).inflate(i, uiTableView, false));
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + i);
        }
    }

    @Override
    public void updateRow(UITableView uiTableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        // Holders of any other type are left untouched.
        if (!(viewHolder instanceof GenericViewHolder)) {
            return;
        }
        GenericViewHolder holder = (GenericViewHolder)viewHolder;
        // indexPath.row indexes the list that rows() builds at this moment, and the switch covers
        // all four enum values.
        TroubleshootItem item = rows().get(indexPath.row);
        switch (item) {
            case VerifySettings:
                holder.label.setText(R.string.verify_settings);
                break;
            case SearchNetwork:
                holder.label.setText(R.string.search_network);
                break;
            case ClockError:
                holder.label.setText(R.string.check_clock_errors);
                break;
            case DeviceRole:
                holder.label.setText(R.string.network_role);
                break;
        }
    }

    @Override
    public boolean didSelectRow(UITableView uiTableView, IndexPath indexPath) {
        TroubleshootItem item = rows().get(indexPath.row);
        switch (item) {
            case VerifySettings:
                mTabInterface.push(VerifySettingsFragment.createInstance());
                break;
            case SearchNetwork:
                mTabInterface.push(SearchNetworkFragment.createInstance());
                break;
            case ClockError:
                mTabInterface.push(ClockErrorFragment.createInstance());
                break;
            case DeviceRole:
                mTabInterface.push(DeviceRoleFragment.createInstance());
                break;
        }
        // Returning true reports the tap as handled for every row.
        return true;
    }

    /**
     * The order is fixed by the sequence of checks below. For example, a tank whose devices
     * support only ClockErrorCount gives [VerifySettings, ClockError]. With no selected tank, the
     * list is just [VerifySettings].
     */
    private List<TroubleshootItem> rows() {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        // An anonymous List subclass whose initializer block adds the first row.
        List<TroubleshootItem> rows = new List<TroubleshootItem>() {
            {
                add(TroubleshootItem.VerifySettings);
            }
        };
        if (tank != null && tank.devices.contains(dev -> dev.isSupported(M.C2Attribute.NetworkedThreadDevices))) {
            rows.add(TroubleshootItem.SearchNetwork);
        }
        if (tank != null && tank.devices.contains(dev -> dev.isSupported(M.C2Attribute.ClockErrorCount))) {
            rows.add(TroubleshootItem.ClockError);
        }
        if (tank != null && tank.devices.contains(dev -> dev.isSupported(M.C2Attribute.DeviceRole))) {
            rows.add(TroubleshootItem.DeviceRole);
        }
        return rows;
    }

    /**
     * One value per possible row; rows() decides which values are shown and in what order.
     */
    enum TroubleshootItem {
        VerifySettings,
        SearchNetwork,
        ClockError,
        DeviceRole
    }
}
