/*
 * Shows the flow-capable devices of the selected tank as a grid, each cell with a small schedule
 * view and status icons, and loads any missing schedules one device at a time. onCreateView builds
 * the grid and calls updateDisplay, which rebuilds mDevices from mTank on the UI thread. It then
 * calls getSchedules, which chains Schedule.update calls and redraws after each callback. The
 * adapter and the click handler both index the same mDevices list. The device's isScheduleLoaded
 * is read as three states: null shows progress, false a failed load, and true a loaded schedule.
 */
package com.mivivio.prime.pump.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.control.view.MiniRBlockScheduleView;
import com.mivivio.prime.pump.control.view.ScheduleErrorView;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.DateTime;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.mivivio.prime.pump.model.schedule.BlockSchedule;
import com.mivivio.prime.pump.model.schedule.Schedule;
import com.c2.comm.responses.Response;

import java.util.ArrayList;

public class FlowCollectionFragment extends Fragment implements TabStacker.TabStackInterface,
                                                                AdapterView.OnItemClickListener
{
	private View mView;
	/**
	 * Tank selected when the view was created; it is not re-read when the tab is presented again.
	 */
	private Tank mTank;
	/**
	 * Flow devices of mTank in tank order; it is rebuilt only inside updateDisplay's UI-thread
	 * runnable, and adapter positions, getSchedules indexes and click positions all refer to it.
	 */
	ArrayList<TDevice> mDevices = new ArrayList<>();
	FlowCollectionAdapter mAdapter;

	/**
	 * Set in onAttach from the parent fragment; it stays null if there is no parent fragment.
	 */
	private TabStackerRootInterface mTabInterface;

	public FlowCollectionFragment()
	{

	}

	public static FlowCollectionFragment createInstance()
	{
		Bundle arguments = new Bundle();

		FlowCollectionFragment fragment = new FlowCollectionFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.fragment_flow_collection, container, false);

		TankList tankList = TankList.list(getContext());
		mTank = tankList.getSelectedTank();

		final GridView grid = (GridView)mView.findViewById(R.id.grid);
		mAdapter = new FlowCollectionAdapter(getActivity());
		grid.setAdapter(mAdapter);

		grid.setOnItemClickListener(this);

		// Hands the new view to the stacker when the fragment is already attached; onAttach covers
		// the case where the view exists first.
		if (mTabInterface != null)
		{
			mTabInterface.getTabStacker().restoreView(this, mView);
		}

		// Called from the UI thread, runOnUiThread runs the runnable at once, so mDevices is
		// filled before getSchedules(0) walks it.
		updateDisplay();
		getSchedules(0);

		return mView;
	}

	/**
	 * Without an activity nothing happens, and with no tank mDevices is left as it was; posting to
	 * the UI thread lets schedule callbacks call this from any thread.
	 */
	private void updateDisplay()
	{
		if (getActivity() == null)
		{
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (mTank != null)
				{
					mDevices.clear();
					for (TDevice device : mTank.getDevices())
					{
						if (device.getModel().isFlow())
						{
							mDevices.add(device);
						}
					}

					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * A device whose load state is null waits for its Schedule.update callback before the next
	 * index; any other device is skipped at once, and the chain stops at mDevices.size(). For
	 * example, with three devices where the middle one is loaded: update(0), callback, skip 1,
	 * update(2), callback, stop.
	 */
	private void getSchedules(final int index)
	{
		if (index < mDevices.size())
		{
			if (mDevices.get(index).isScheduleLoaded() == null)
			{
				Schedule.update(getContext(), mDevices.get(index), new Schedule.ScheduleCallback() {
					@Override
					public void callback(Response response, @Nullable Schedule schedule) {
						updateDisplay();
						getSchedules(index + 1);
					}
				});
			}
			else
			{
				getSchedules(index + 1);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position maps straight into mDevices because the adapter's getCount and getItem read
		// the same list.
		TDevice device = mDevices.get(position);
		Schedule schedule = device.getSchedule();
		Boolean connected = device.isScheduleLoaded();

		// Selecting first lets FlowFragment and the reload button below find this device as the
		// tank's selected device.
		mTank.selectDevice(device);

		// A loaded block schedule opens the detail view and a false state offers a reload. A null
		// state (still loading) only changes the selection.
		if (schedule instanceof BlockSchedule && connected != null && connected)
		{
			mTabInterface.push(FlowFragment.createInstance());
		}
		else if (connected != null && !connected)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage("The schedule failed to load.");
			builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Looks up the selected device when the button is pressed, which is the one
					// chosen above unless the selection changed meanwhile.
					TDevice device = mTank.getSelectedDevice();
					if (device != null)
					{
						// Setting the state back to null makes the redraw show this cell's
						// progress bar until the reload callback redraws again.
						device.setScheduleLoaded(null);
						updateDisplay();

						Schedule.update(getContext(), device, new Schedule.ScheduleCallback() {
							@Override
							public void callback(Response response, @Nullable Schedule schedule) {
								updateDisplay();
							}
						});
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Built with no backing list of its own; getItem and getCount read mDevices, so
	 * notifyDataSetChanged after a rebuild is enough.
	 */
	private class FlowCollectionAdapter extends ArrayAdapter<TDevice>
	{
		FlowCollectionAdapter(Activity activity)
		{
			super(activity, R.layout.grid_item_flow);
		}

		@Nullable
		@Override
		public TDevice getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			TDevice device = getItem(position);

			if (convertView == null)
			{
				LayoutInflater layoutInflater = LayoutInflater.from(getContext());
				convertView = layoutInflater.inflate(R.layout.grid_item_flow, null);
			}

			if (device == null)
			{
				return convertView;
			}

			TextView mainLabel = (TextView)convertView.findViewById(R.id.mainLabel);
			TextView subLabel = (TextView)convertView.findViewById(R.id.subLabel);
			ImageView dirty = (ImageView)convertView.findViewById(R.id.dirty);
			ImageView alert = (ImageView)convertView.findViewById(R.id.alert);
			ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.progress);
			MiniRBlockScheduleView scheduleView = (MiniRBlockScheduleView)convertView.findViewById(R.id.scheduleView);

			ScheduleErrorView errorView = (ScheduleErrorView)convertView.findViewById(R.id.errorView);

			// Cells are recycled through convertView, so every icon is hidden first and only those
			// matching this device's state are shown again.
			dirty.setVisibility(View.INVISIBLE);
			alert.setVisibility(View.INVISIBLE);
			progress.setVisibility(View.INVISIBLE);

			scheduleView.setErrorView(errorView);

			DateTime time = mTank.getDateTime();
			if (time != null)
			{
				scheduleView.setTime(time.minuteOfDay());
			}

			scheduleView.setDevice(device);

			Schedule schedule = device.getSchedule();
			Boolean connected = device.isScheduleLoaded();

			if (schedule instanceof BlockSchedule && connected != null && connected)
			{
				BlockSchedule blockSchedule = (BlockSchedule)schedule;
				// The dirty icon wins: the bad-points alert shows only when the schedule isn't
				// dirty.
				alert.setVisibility(blockSchedule.badSchedulePoints(device).size() > 0 && !schedule.isDirty() ? View.VISIBLE : View.INVISIBLE);
				dirty.setVisibility(schedule.isDirty() ? View.VISIBLE : View.INVISIBLE);
				scheduleView.setSchedule(blockSchedule);
			}
			else if (connected != null && !connected)
			{
				alert.setVisibility(View.VISIBLE);
				scheduleView.setSchedule(null);
			}
			else
			{
				// A null load state shows the progress bar with no schedule drawn.
				progress.setVisibility(View.VISIBLE);
				scheduleView.setSchedule(null);
			}

			// Unnamed devices show the control group name over the model name without that prefix.
			// Named ones show their name over the model's short name.
			if (device.getName().isEmpty())
			{
				mainLabel.setText(device.getModel().controlGroup().getName());
				subLabel.setText(device.getModel().getNameWithoutControlGroupPrefix());
			}
			else
			{
				mainLabel.setText(device.getName());
				subLabel.setText(device.getModel().getShortName());
			}

			return convertView;
		}
	}

	@Override
	public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason)
	{
		// Redraws from the same mTank, while the title comes from a fresh lookup of the selected
		// tank.
		updateDisplay();

		Tank tank = TankList.list(getContext()).getSelectedTank();
		if (tank != null)
		{
			activity.setTitle(tank.getName());
		}
	}

	@Override
	public void onTabFragmentDismissed(TabStacker.DismissReason reason) {

	}

	@Override
	public View onSaveTabFragmentInstance(Bundle savedInstanceState) {
		return mView;
	}

	@Override
	public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {

	}

	@Override
	public boolean onBackPressed() {
		// returns yes to tell the activity to move up 1 level
		return true;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// A parent that isn't a TabStackerRootInterface throws ClassCastException, which is
			// logged, leaving mTabInterface unchanged.
			mTabInterface = (TabStackerRootInterface)getParentFragment();

			// On reattach the view already exists, so it is handed back to the stacker here as
			// well as in onCreateView.
			if (mView != null && mTabInterface != null)
			{
				mTabInterface.getTabStacker().restoreView(this, mView);
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
}
