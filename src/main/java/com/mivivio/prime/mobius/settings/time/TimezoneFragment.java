/*
 * A screen listing the distinct display names of the prime time zones, filtered by a search box,
 * with the selected tank's current zone in bold. Tapping a name writes it into the tank's DateTime
 * and sends it to the tank's first device. A successful reply pops back to the previous tab, and a
 * failed one builds an ErrorMessage. The selected zone is looked up from TankList each time it is
 * needed rather than stored.
 */
package com.mivivio.prime.mobius.settings.time;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.mivivio.prime.primeSettings.TimeZone;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class TimezoneFragment extends MobiusTabBaseFragment
        implements UITableView.UITableViewDelegate {

    UITableView tableView;
    SearchView searchView;

    /**
     * The primeSettings time-zone table, the one DateTime keeps.
     */
    List<TimeZone> zones = new List<TimeZone>() {{
        addAll(java.util.Arrays.asList(TimeZone.getPrimeTimeZones()));
    }};

    /**
     * Display strings, not TimeZone objects; rows and selection read from this list, so selection
     * passes a name to setTimezone.
     */
    List<String> filteredZones = new List<>();

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.timezone);
    }
    public static TimezoneFragment createInstance() {
        Bundle args = new Bundle();
        TimezoneFragment fragment = new TimezoneFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first list holds only the entry whose name matches the current zone, or every zone
        // when there is no current zone. Duplicate names are then dropped, so a current zone
        // appears once.
        if (getContext() != null) {
            Tank tank = TankList.list(getContext()).getSelectedTank();
            String selectedZone = (tank != null && tank.getDateTime() != null) ? tank.getDateTime().timezone(getContext()) : "";
            filteredZones = zones.filter((z) -> {
                return selectedZone.equals(z.toString(getContext())) || selectedZone.isEmpty();
            }).map((z) -> {
                return z.toString(getContext());
            });
            filteredZones = filteredZones.removeDuplicates();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        mView.setBackgroundColor(Color.WHITE);

        searchView = mView.findViewById(R.id.searchView);
        searchView.setVisibility(View.VISIBLE);
        tableView = (UITableView)mView.findViewById(R.id.tableView);
        tableView.hasHeaderSeparator = false;
        tableView.delegate = this;

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                updateFilter(query);
                tableView.reloadData();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateFilter(newText);
                tableView.reloadData();
                return false;
            }
        });

        return mView;
    }

    /**
     * Case-insensitive substring match on display names, so typing "pa" keeps any name containing
     * "PA", "Pa" or "pa". Empty text restores the initial view: the current zone alone, or every
     * zone when none is set.
     */
    private void updateFilter(String text) {
        if (getContext() == null) {
            return;
        }
        Tank tank = TankList.list(getContext()).getSelectedTank();
        String selectedZone = (tank != null && tank.getDateTime() != null) ? tank.getDateTime().timezone(getContext()) : "";
        filteredZones = zones.filter((z) -> {
            // When text is empty, the first test matches every name, since every string contains
            // the empty string.
            return z.toString(getContext()).toLowerCase().contains(text.toLowerCase()) ||
                    (text.isEmpty() && selectedZone.equals(z.toString(getContext()))) ||
                    (text.isEmpty() && selectedZone.isEmpty());
        }).map((z) -> {
            return z.toString(getContext());
        });
        filteredZones = filteredZones.removeDuplicates();
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return filteredZones.size();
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
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        switch (layoutId) {
            case R.layout.cell_generic:
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                View view = inflater.inflate(layoutId, tableView, false);
                return new GenericViewHolder(view);
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
        // Recycled holders may carry a description or badge from other screens, so both are reset
        // before the label is set.
        if (!(cell instanceof GenericViewHolder)) {
            return;
        }
        GenericViewHolder genericHolder = (GenericViewHolder)cell;
        genericHolder.description.setText("");
        genericHolder.badge.setVisibility(View.GONE);
        genericHolder.label.setText(filteredZones.get(indexPath.row));
        Tank tank = TankList.list(getContext()).getSelectedTank();
        String selectedZone = (tank != null && tank.getDateTime() != null) ? tank.getDateTime().timezone(getContext()) : "";
        // Bold marks the row whose text equals the tank's current zone string, compared on display
        // text.
        genericHolder.label.setTypeface(null, genericHolder.label.getText().equals(selectedZone) ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Returns false without saving when no tank or DateTime is selected.
     */
    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        String value = filteredZones.get(indexPath.row);
        if (tank != null && tank.getDateTime() != null) {
            tank.getDateTime().setTimezone(getContext(), value);
            saveDateTime();
            return true;
        }
        return false;
    }

    /**
     * Sends only the zone to the first device. The loading state is cleared on the UI thread for
     * either outcome, and nothing happens if the activity is gone when the reply arrives.
     */
    private void saveDateTime() {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank != null && tank.getDateTime() != null) {
            mTabInterface.setLoading(true);
            tank.getDateTime().saveTimezone(getContext(), (CommDevice) tank.getDevices().get(0), true, (response) -> {
                FsciConfirmResponse message = new FsciConfirmResponse(response);
                if (getActivity() != null) {
                    if (message.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        getActivity().runOnUiThread(() -> {
                            mTabInterface.setLoading(false);
                            // Leaves this screen only after the device confirms the new zone.
                            mTabInterface.pop();
                        });
                    } else {
                        androidx.fragment.app.FragmentActivity activity = getActivity();
                        activity.runOnUiThread(() -> {
                            mTabInterface.setLoading(false);
                            ErrorMessage error = new ErrorMessage(activity, response.getResponseCode(), false);
                        });
                    }
                }
            });
        }
    }
}
