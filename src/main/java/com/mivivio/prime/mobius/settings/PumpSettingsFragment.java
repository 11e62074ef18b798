/*
 * Shows the selected tank's settings as a grouped table. The fixed three-section list in sections
 * maps each row position to a CELL. updateRow fills each row from the tank and the unit
 * preference. didSelectRow edits in place (the name through TextEditDialog, the units by flipping
 * a shared preference), pushes a child screen, or starts a reboot. A reboot broadcasts a
 * soft-reset attribute to the tank. When the response arrives, it disconnects everything and
 * starts a 4 s DelayedLoadingFragment, and loadingComplete, the DelayListener callback, then
 * relaunches LauncherActivity. The tank is fetched in onCreate, and the table callbacks require it
 * to be non-null.
 */
package com.mivivio.prime.mobius.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.settings.advanced.AdvancedFeaturesFragment;
import com.mivivio.prime.mobius.settings.feedMode.FeedModeFragment;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateFragment;
import com.mivivio.prime.mobius.settings.time.TimeFragment;
import com.mivivio.prime.mobius.settings.troubleshoot.TroubleshootFragment;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.DelayedLoadingFragment;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class PumpSettingsFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate, TextEditDialog.OnClose, DelayedLoadingFragment.DelayListener {

	/**
	 * Preference file and key for the unit choice; only isMetric and setMetric use them.
	 */
	private static final String METRIC_KEY = "IS_METRIC";
	private static final String UNIT_SETTINGS = "UNIT_SETTINGS";

	/**
	 * Tag given to the name dialog and checked in onClose, to recognise its result.
	 */
	private static final int TANK_NAME_KEY = 127;

	private UITableView tableView = null;
    private Tank tank = null;
    /**
     * Set true when reboot starts; nothing in this class clears it.
     */
    public boolean rebooting = false;


	public static PumpSettingsFragment createInstance() {
		Bundle args = new Bundle();

		PumpSettingsFragment fragment = new PumpSettingsFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Captured once; the row texts and the reboot request all use this tank.
        tank = TankList.list(getContext()).getSelectedTank();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_tableview, container, false);
		mView.setBackgroundColor(Color.WHITE);

        // Until this runs, the field holds an empty list, so the table would show no rows.
        sections = sections();


        tableView = mView.findViewById(R.id.tableView);
		tableView.hasHeaderSeparator = false;
		tableView.setLight(true);
		tableView.delegate = this;

		return mView;
	}

    @Override
	public void viewWillAppear() {
		// Reload data
		tableView.reloadData();
	}

    /**
     * Reads the selected tank afresh from the given context instead of the tank field, and returns
     * an empty string when none is selected.
     */
    @Override
    public String getTitle(Context context) {
        Tank t = TankList.list(context).getSelectedTank();
        if (t != null)
            return t.getName();
        else
            return "";
    }

	@Override
	public void viewWillDisappear() {

	}

	@Override
	public void restoreInstanceState(final Bundle savedInstanceState)	{

	}

	@Override
	public void saveInstanceState(final Bundle outState) {

	}

    /**
     * Declaration order does not set the display order; sections() does.
     */
    enum CELL {
        TankName, Unit, Time, Devices, FeedMode, Advanced, Reboot, Troubleshooting
    }

    private List<List<CELL>> sections = new List<>();
    /**
     * Builds three sections: name and units; time, devices, feed mode, advanced and reboot; then
     * troubleshooting. A row is addressed by section and row, e.g. section 1 row 4 is Reboot.
     */
    private List<List<CELL>> sections() {
        List<CELL> sect0 = new List<CELL>() {{
            add(PumpSettingsFragment.CELL.TankName);
            add(CELL.Unit);
        }};
        List<CELL> sect1 = new List<CELL>() {{
            add(PumpSettingsFragment.CELL.Time);
            add(CELL.Devices);
            add(CELL.FeedMode);
            add(CELL.Advanced);
            add(CELL.Reboot);
        }};
        List<CELL> sect2 = new List<CELL>() {{
            add(PumpSettingsFragment.CELL.Troubleshooting);
        }};
        return new List<List<CELL>>() {{
           add(sect0);
           add(sect1);
           add(sect2);
        }};
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return sections.size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return sections.get(section).size();
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        // Every row uses the same layout, so cellForId only has to handle cell_generic and throws
        // for any other id.
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        switch(layoutId) {
            case R.layout.cell_generic:
                View v = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
                return new GenericViewHolder(v);
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        if (!(holder instanceof GenericViewHolder))
            return;
        GenericViewHolder genericViewHolder = (GenericViewHolder) holder;
        // Recycled holders keep the previous row's text and visibility, so each update first
        // resets them to a blank state.
        genericViewHolder.description.setText("");
        genericViewHolder.badge.setVisibility(View.GONE);
        genericViewHolder.icon.setVisibility(View.GONE);
        genericViewHolder.accessory.setImageResource(R.drawable.disclosure_indicator);
        genericViewHolder.accessory.setVisibility(View.GONE);

        CELL cellType = sections.get(indexPath.section).get(indexPath.row);
        switch (cellType) {
            case TankName:
                genericViewHolder.label.setText(R.string.tank_name);
                genericViewHolder.description.setText(tank.getName());
                break;
            case Unit:
                genericViewHolder.label.setText(R.string.units);
                // The description reflects the stored preference, which defaults to standard.
                genericViewHolder.description.setText(isMetric(getContext()) ? R.string.unit_metric : R.string.unit_standard);
                break;
            case Time:
                genericViewHolder.label.setText(R.string.time_date);
                // With no date and time on the tank, the description stays blank from the reset
                // above.
                if (tank.getDateTime() != null)
                    genericViewHolder.description.setText(tank.getDateTime().dateString());
                genericViewHolder.accessory.setVisibility(View.VISIBLE);
                break;
            case Devices:
                genericViewHolder.label.setText(R.string.devices);
                // Counts the devices that report at least one pending firmware update. While the
                // fragment has no activity, nothing is counted. For example, 3 devices with one
                // needing updates give a badge of "1".
                int count = 0;
                for (TDevice device : tank.devices) {
                    if (getActivity() != null) {
                        if (device.needsFirmwareUpdate(getActivity().getApplication()).size() > 0)
                            count++;
                    }
                }
                genericViewHolder.badge.setText(String.valueOf(count));
                // A zero count hides the badge entirely rather than showing "0".
                genericViewHolder.badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                genericViewHolder.accessory.setVisibility(View.VISIBLE);
                break;
            case FeedMode:
                genericViewHolder.label.setText(R.string.feed_mode);
                genericViewHolder.accessory.setVisibility(View.VISIBLE);
                break;
            case Advanced:
                genericViewHolder.label.setText(R.string.advanced);
                genericViewHolder.accessory.setVisibility(View.VISIBLE);
                break;
            case Reboot:
                genericViewHolder.label.setText(R.string.reboot_all_devices);
                genericViewHolder.accessory.setVisibility(View.VISIBLE);
                break;
            case Troubleshooting:
                genericViewHolder.label.setText(R.string.troubleshooting);
                genericViewHolder.accessory.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        // Uses the same lookup as updateRow, so a tap always matches the row as drawn.
        CELL cellType = sections.get(indexPath.section).get(indexPath.row);
        switch (cellType) {
            case TankName:
                TextEditDialog editDialog = new TextEditDialog();
                editDialog.setStartText(tank.getName());
                editDialog.setTitle(getString(R.string.name));
                editDialog.setType(TANK_NAME_KEY);
                editDialog.show(getChildFragmentManager(), "tank_name_dialog");
                break;

            case Unit:
                if (getContext() != null) {
                    // Flips the unit in place and redraws, with no navigation.
                    setMetric(getContext(), !isMetric(getContext()));
                    tableView.reloadData();
                }
                break;
            case Time:
                mTabInterface.push(TimeFragment.createInstance());
                break;
            case Devices:
                mTabInterface.push(UpdateFragment.createInstance(tank));
                break;
            case FeedMode:
                mTabInterface.push(FeedModeFragment.createInstance());
                break;
            case Advanced:
                mTabInterface.push(AdvancedFeaturesFragment.createInstance());
                break;
            case Reboot:
                reboot();
                break;
            case Troubleshooting:
                mTabInterface.push(TroubleshootFragment.createInstance());
                break;
        }
        // Reports every tap as handled.
        return true;
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * Shows a loading dialog, then broadcasts one soft-reset request to the tank's group. The
     * request is built against the first device in the tank's list. Exiting only starts in the
     * response callback.
     */
    private void reboot() {
        rebooting = true;
        FragmentManager fm = getChildFragmentManager();
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(fm, "loading_dialog");

        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(tank.devices.get(0), (Response response) -> {
            Comm.disconnectAll();
            delayedExit();
        });

        // The attribute value is an array holding one single-byte array with the soft-reset code.
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{ new byte[]{M.Reset.Soft.getValue()}});

        request.setGroup(tank.group);
        Comm.broadcast(tank, request);
    }

    private void delayedExit() {
        // Waits 4000 ms before loadingComplete relaunches the launcher.
        DelayedLoadingFragment.create(getChildFragmentManager(), 4000L);
    }

    @Override
    public void loadingComplete() {
        Intent intent = new Intent(getContext(), LauncherActivity.class);
        // With CLEAR_TOP, an existing LauncherActivity in the task is brought forward and the
        // activities above it are finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("REOPEN_DEVICE", true);
        startActivity(intent);
    }

    @Override
    public void onClose(int key, Object obj) {
        // Only a String result from the name dialog is applied; other keys or types are ignored.
        if (key == TANK_NAME_KEY && obj instanceof String) {
            tank.setName((String)obj);
            // Saves the whole tank list so the new name persists.
            TankList.list(getContext()).save(getContext());
            tableView.reloadData();
        }
    }

    /**
     * Returns false, meaning standard units, when the context is null or no value has been stored.
     */
    public static boolean isMetric(Context context) {
		if(context != null) {
			SharedPreferences prefs = context.getSharedPreferences(UNIT_SETTINGS, Context.MODE_PRIVATE);
			return prefs.getBoolean(METRIC_KEY, false);
		}

		return false;
	}

	private static void setMetric(Context context, boolean metric) {
		if(context != null) {
			SharedPreferences prefs = context.getSharedPreferences(UNIT_SETTINGS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(METRIC_KEY, metric);
			// apply writes to disk in the background, but the in-memory preferences already hold
			// the new value, so the immediate reloadData shows it.
			editor.apply();
		}
	}

}
