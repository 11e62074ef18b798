/*
 * Shows one device's flow schedule full size, with its current intensity, status icons and an edit
 * button, and prompts when that schedule is dirty. viewWillAppear runs from onCreateView, from
 * onAttach when this fragment is on top, and from onTabFragmentPresented. It re-reads the selected
 * tank and device, redraws, and then either closes, checks for a dirty schedule, or loads the
 * schedule first. The dirty-schedule dialog reports back through reload or save, and each redraws
 * when its request answers.
 */
package com.mivivio.prime.pump.control;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.control.view.RBlockScheduleView;
import com.mivivio.prime.pump.control.view.ScheduleErrorView;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.mivivio.prime.pump.model.schedule.BlockSchedule;
import com.mivivio.prime.pump.model.schedule.Schedule;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

public class FlowFragment extends Fragment implements DirtyScheduleDialog.OnClose,
													  TabStacker.TabStackInterface
{
	/**
	 * Both are re-read from TankList on each viewWillAppear; updateDisplay and the dialog
	 * callbacks use them.
	 */
	private Tank mTank = null;
	private TDevice mDevice = null;
	private View mView;


	/**
	 * Set in onCreateView; updateDisplay tests mProgressBar to tell whether they exist yet.
	 */
	private ProgressBar mProgressBar;
	private TextView mCurrentGph;
	private ImageView mAlertIcon;
	private ImageView mDirtyIcon;
	private RBlockScheduleView mScheduleView;
	private Button mEditButton;
	private ScheduleErrorView mErrorView;

	private TabStackerRootInterface mTabInterface;

	public FlowFragment()
	{
		super();
	}

	public static FlowFragment createInstance()
	{
		Bundle arguments = new Bundle();

		FlowFragment fragment = new FlowFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.fragment_flow, container, false);


		mProgressBar = (ProgressBar)mView.findViewById(R.id.progressBar);
		mCurrentGph = (TextView)mView.findViewById(R.id.current_gph);
		mAlertIcon = (ImageView)mView.findViewById(R.id.alert);
		mDirtyIcon = (ImageView)mView.findViewById(R.id.dirty);
		mScheduleView = (RBlockScheduleView)mView.findViewById(R.id.scheduleView);
		mEditButton = (Button)mView.findViewById(R.id.edit_button);
		mErrorView = (ScheduleErrorView)mView.findViewById(R.id.errorView);

		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTabInterface.push(EditFlowFragment.createInstance());
			}
		});

		// viewWillAppear returns early unless mTabInterface is set, which onAttach does before the
		// view is created.
		viewWillAppear();

		if (mTabInterface != null)
		{
			mTabInterface.getTabStacker().restoreView(this, mView);
		}

		return mView;
	}

	/**
	 * When no device is selected, this pops the stack to its top, but only if this fragment is
	 * showing. A finished load (true or false) goes straight to the dirty check, and an unfinished
	 * one loads first.
	 */
	private void viewWillAppear()
	{
		if (mView == null || mTabInterface == null)
		{
			return;
		}

		TankList tankList = TankList.list(getContext());
		mTank = tankList.getSelectedTank();

		if (mTank != null)
		{
			mDevice = mTank.getSelectedDevice();
		}

		updateDisplay();

		if (mDevice == null)
		{
			// no device is selected, so close
			if (mTabInterface != null && mTabInterface.getTabStacker().getCurrentTopFragment() == this)
			{
				mTabInterface.getTabStacker().popToTop(true);
			}
		}
		else if (mDevice.isScheduleLoaded() != null)
		{
			checkForDirtySchedule();
		}
		else
		{
			// note that getting the schedule will check for dirty schedule
			getSchedule();
		}
	}

	private void updateDisplay()
	{
		// With no device, no activity, or views not yet created, there is nothing to draw.
		if (mDevice == null || getActivity() == null || mProgressBar == null)
		{
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.INVISIBLE);
				mDirtyIcon.setVisibility(View.INVISIBLE);
				mAlertIcon.setVisibility(View.INVISIBLE);

				// Enabled whenever a block schedule exists and the load state isn't null, so a
				// false state with a block schedule still enables it.
				mEditButton.setEnabled(mDevice.getSchedule() instanceof BlockSchedule && mDevice.isScheduleLoaded() != null);

				Schedule schedule = mDevice.getSchedule();
				Boolean connected = mDevice.isScheduleLoaded();

				// A null state shows progress and false shows the alert. True with a block
				// schedule shows dirty, or, when the schedule is clean, the alert for bad points.
				if (connected == null)
				{
					mProgressBar.setVisibility(View.VISIBLE);
				}
				else if (!connected)
				{
					mAlertIcon.setVisibility(View.VISIBLE);
				}
				else if (schedule != null && schedule instanceof BlockSchedule)
				{
					if (schedule.isDirty())
					{
						mDirtyIcon.setVisibility(View.VISIBLE);
					}
					else if (((BlockSchedule) schedule).badSchedulePoints(mDevice).size() > 0)
					{
						mAlertIcon.setVisibility(View.VISIBLE);
					}
				}

				mScheduleView.setErrorView(mErrorView);
				mScheduleView.setDevice(mDevice);

				if (mTank.getDateTime() != null)
				{
					mScheduleView.setTime(mTank.getDateTime().minuteOfDay());
				}

				if (schedule instanceof BlockSchedule)
				{
					BlockSchedule blockSchedule = (BlockSchedule)schedule;

					mScheduleView.setSchedule(blockSchedule);

					if (mTank.getDateTime() != null)
					{
						// Intensity at the tank clock's minute of day; without a tank time the
						// previous text stays.
						mCurrentGph.setText(String.valueOf(blockSchedule.getIntensityForTime(mTank.getDateTime().minuteOfDay())));
					}
				}
				else
				{
					mScheduleView.setSchedule(null);
					// A missing or non-block schedule shows "0".
					mCurrentGph.setText("0");
				}
			}
		});
	}

	/**
	 * Redraws and then checks dirtiness once the update answers, so the prompt only follows a
	 * completed load.
	 */
	private void getSchedule()
	{
		Schedule.update(getContext(), mDevice, new Schedule.ScheduleCallback() {
			@Override
			public void callback(Response response, @Nullable Schedule schedule) {
				updateDisplay();
				checkForDirtySchedule();
			}
		});
	}

	private void checkForDirtySchedule()
	{
		Schedule schedule = mDevice.getSchedule();
		Boolean connected = mDevice.isScheduleLoaded();

		// Prompts only for a loaded, dirty schedule while an activity exists. This fragment
		// implements the dialog's OnClose callbacks.
		if (connected == null || !connected || schedule == null || !schedule.isDirty() || getActivity() == null)
		{
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DirtyScheduleDialog dialog = new DirtyScheduleDialog();
				dialog.show(FlowFragment.this.getChildFragmentManager(), "dirty_dialog");
			}
		});
	}

	@Override
	public void reload(DirtyScheduleDialog dialog)
	{
		// Fetches the schedule again, marks the device connected only when one came back, then
		// redraws.
		Schedule.get(getContext(), mDevice, new Schedule.ScheduleCallback() {
			@Override
			public void callback(Response response, @Nullable Schedule schedule) {
				mDevice.setConnected(schedule != null);
				updateDisplay();
			}
		});
	}

	@Override
	public void save(DirtyScheduleDialog dialog)
	{
		Schedule schedule = mDevice.getSchedule();
		if (schedule != null)
		{
			// Saves the current schedule and redraws on any response; with no schedule nothing is
			// sent.
			schedule.save(getContext(), mDevice, new ResponseListener() {
				@Override
				public void handleResponse(Response response) {
					updateDisplay();
				}
			});
		}
	}

	@Override
	public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason)
	{
		viewWillAppear();

		Tank tank = TankList.list(activity).getSelectedTank();

		if (tank != null)
		{
			TDevice device = tank.getSelectedDevice();

			if (device != null)
			{

				// The title is the device name, or the model name when the device name is blank.
				if (device.getName().isEmpty())
				{
					activity.setTitle(device.getModel().getName());
				}
				else
				{
					activity.setTitle(device.getName());
				}
			}
		}
	}

	@Override
	public void onTabFragmentDismissed(TabStacker.DismissReason reason)
	{

	}

	@Override
	public View onSaveTabFragmentInstance(Bundle savedInstanceState)
	{
		return mView;
	}

	@Override
	public void onRestoreTabFragmentInstance(Bundle savedInstanceState)
	{

	}

	@Override
	public boolean onBackPressed()
	{
		// returns yes to tell the activity to move up 1 level
		return true;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			mTabInterface = (TabStackerRootInterface)getParentFragment();

			if (mView != null && mTabInterface != null)
			{
				mTabInterface.getTabStacker().restoreView(this, mView);
			}

			// Only the fragment on top of the stack refreshes on attach; the others wait for
			// onTabFragmentPresented.
			if (mTabInterface != null &&  mTabInterface.getTabStacker().getCurrentTopFragment() == this)
			{
				viewWillAppear();
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
	}
}
