/*
 * Shows a parent device and the devices it reports, lets the user tick candidate rows, and reports
 * the ticked names as one newline-joined string through onSelectPrime, which subclasses override.
 * onCreateView puts the parent row at adapter index 0. onResume starts a Timer that sends
 * GetPrimesRequest every 15 seconds. Each successful response is posted through mHandler to
 * updateList, which keeps row 0, rebuilds the other rows, and re-ticks names found in
 * mSavedPrimes. updatePrimeSlaveList then rebuilds mSavedPrimes and sorts the rows. onPause stops
 * the timer and cancels the stored request tasks, and the selection string and master flag survive
 * through the saved instance state.
 */
package com.mivivio.prime.primeWizard.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.comm.DeviceRequests.GetReScanRequest;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.FlashSlaveRequest;
import com.mivivio.comm.PrimeRequests.GetPrimesRequest;
import com.mivivio.comm.PrimeRequests.RemovePrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.dashboard.AiFiTabFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeWizard.PrimeSetupActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSlavesBaseFragment extends ListFragment
{
	private TextView					mChildCount;
	private SwipeRefreshLayout			mSwipeRefresh;
	private Timer						mTimer;
	private Handler						mHandler;
	private PrimeArrayAdapter			mAdapter;
	private DeviceList					mDeviceList;
	private Prime.RequestTask			mSlavesRequest;
	private Prime.RequestTask			mRescanRequest;

	/**
	 * Target address for every request; rescan, polling, flashing and removal each replace it with
	 * PrimeSetupActivity.IP_ADDRESS when hosted by PrimeSetupActivity.
	 */
	public String						mIpAddress	= "172.31.255.1";
	/**
	 * Newline-separated names of ticked candidate rows, meaning rows that are neither parent nor
	 * child; for example ticked rows A and B give "A\nB", and nothing ticked gives "".
	 */
	private String						mSavedPrimes = "";
	public View							mView;
	/**
	 * Set on each list update: true only when the response has a wlan0 object and the parent's
	 * network is non-empty afterwards.
	 */
	public boolean mMasterConnected = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDeviceList = DeviceList.get(getActivity());
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_connect_prime, container, false);

		if (savedInstanceState != null)
		{
			// Load savedPrimes
			mSavedPrimes = savedInstanceState.getString("SELECTED_PRIMES");
			// Load masterConnected
			mMasterConnected = savedInstanceState.getBoolean("MASTER_CONNECTED");

		}
		// Report the restored selection
		onSelectPrime(mSavedPrimes);

		mChildCount = (TextView)mView.findViewById(R.id.child_count);

		mSwipeRefresh = (SwipeRefreshLayout)mView.findViewById(R.id.swipe_refresh);
		// The spinner stays on until the first successful list update turns it off in updateList.
		mSwipeRefresh.setRefreshing(true);

		mView.findViewById(R.id.selector_container).setVisibility(View.VISIBLE);
		((Button)mView.findViewById(R.id.select_none)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrimeArrayAdapter adapter = (PrimeArrayAdapter)getListAdapter();
				mSavedPrimes = "";

				for (int i = 0; i < adapter.getCount(); ++i)
				{
					ChildDevice device = adapter.getItem(i);
					// Only rows that are not connected are unticked, and the string is emptied, so
					// the reported selection is empty.
					if (!device.isConnected())
                            device.setSelected(false);
				}
				onSelectPrime(mSavedPrimes);
				adapter.notifyDataSetChanged();
			}
		});
		((Button)mView.findViewById(R.id.select_all)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSavedPrimes = "";

				for (int i = 0; i < mAdapter.getCount(); ++i)
				{
					ChildDevice device = mAdapter.getItem(i);
					// Only unconnected candidates are ticked, and their names are joined with "\n"
					// in adapter order, so candidates X and Y give "X\nY".
					if (!device.isConnected() && !device.isParent() && !device.isChild()) {
						device.setSelected(true);
						if(mSavedPrimes.isEmpty())
						{
							mSavedPrimes += device.getName();
						}
						else
						{
							mSavedPrimes += "\n";
							mSavedPrimes += device.getName();
						}
					}
				}
				onSelectPrime(mSavedPrimes);
				mAdapter.notifyDataSetChanged();
			}
		});

		List<ChildDevice> devices = new ArrayList<>();
		mAdapter = new PrimeArrayAdapter(getActivity(), devices);
		ChildDevice parentDevice;
		// The parent row is named from the SSID intent extra in the setup activity, otherwise from
		// the selected device's type prefix and upper-cased serial, e.g. prefix P and serial ab12
		// give "P-AB12".
		if (getActivity() instanceof PrimeSetupActivity)
		{
			Intent i = getActivity().getIntent();
			String ssid = i.getStringExtra("SSID");
			parentDevice = new ChildDevice(ssid, true);
			mAdapter.add(parentDevice);
		}
		else
		{
			Device selectedDevice = mDeviceList.getSelectedDevice();
			parentDevice = new ChildDevice(selectedDevice.getType().getPrefix() + "-" +
					                               selectedDevice.getSn().toUpperCase(), true);

			mAdapter.add(parentDevice);
		}
		setListAdapter(mAdapter);

		// Created on the UI thread here, so the runnables that updateList posts run on that
		// thread.
		mHandler = new Handler();

		return mView;
	}

	@Override
	public void onStart() {
		super.onStart();

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final ChildDevice device = (ChildDevice)getListAdapter().getItem(position);

				// Long press offers removal only for child rows that are not the parent; any other
				// row returns false, so the press is not consumed.
				if (!device.isParent() && device.isChild())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The title string's "#" is replaced by the upper-cased serial and "$1" by the
					// device type's display name.
					builder.setTitle(getString(R.string.delete_aifi_device).replace("#",device.getSerialNumber().toUpperCase()).replace("$1",getString(DeviceList.getStringResourceForDevice(device.getDeviceType()))))
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {;
								}
							}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (getActivity() instanceof PrimeSetupActivity) {
								// Use the setup IP address if setting up a Prime
								mIpAddress = PrimeSetupActivity.IP_ADDRESS;
							}
							// The row is dropped locally before the remove request is sent, and
							// the response is ignored; a later poll that still reports the device
							// adds it back.
							mAdapter.remove(device);
							updatePrimeSlaveList();      // Update the list
							// Send request to remove the device
							RemovePrimeRequest request = new RemovePrimeRequest(mIpAddress, device.getName());
							request.setOnResponseListener(new OnResponseListener() {
								@Override
								public void onResponse(JSONObject json, PrimeRequest.ResponseCode responseMessage) {

								}
							});

							Prime.Send(request);
							updateChildCount();
						}
					}).create().show();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Rescan();
			}
		});

		// A fresh Timer is built on every resume because onPause cancels the old one; the first
		// poll runs at once, then every 15000 ms.
		mTimer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				GetPrimes();
			}
		};
		mTimer.scheduleAtFixedRate(timerTask, 0, 15000);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops polling and cancels the stored request tasks, so no further list updates are
		// started while paused.
		mTimer.cancel();

		if (mSlavesRequest != null)
			mSlavesRequest.cancel(true);
		if (mRescanRequest != null)
			mRescanRequest.cancel(true);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("SELECTED_PRIMES", mSavedPrimes);
		savedInstanceState.putBoolean("MASTER_CONNECTED", mMasterConnected);
	}

	private void Rescan()
	{
		if (getActivity() instanceof PrimeSetupActivity)
		{
			mIpAddress = PrimeSetupActivity.IP_ADDRESS;
		}

		// Restarts polling with a 10000 ms delay before the first poll after a rescan, then every
		// 15000 ms.
		mTimer.cancel();
		mTimer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				GetPrimes();
			}
		};
		mTimer.scheduleAtFixedRate(timerTask, 10000, 15000);

		GetReScanRequest request = new GetReScanRequest(mIpAddress);
		request.setOnResponseListener(new OnResponseListener() {
			@Override
			public void onResponse(JSONObject json, PrimeRequest.ResponseCode responseMessage) {
				// A successful rescan changes nothing here; the rows are refreshed by the next
				// scheduled poll.
				if (responseMessage != PrimeRequest.ResponseCode.NO_ERROR) {
					new ErrorMessage(getActivity(), responseMessage, true);
				}
			}
		});
		// Kept so onPause can cancel it.
		mRescanRequest = Prime.SendAndReturn(request);
	}

	private void GetPrimes()
	{
		if (getActivity() instanceof PrimeSetupActivity)
		{
			mIpAddress = PrimeSetupActivity.IP_ADDRESS;
		}

		GetPrimesRequest request = new GetPrimesRequest(mIpAddress);
		request.setOnResponseListener(new OnResponseListener() {
			@Override
			public void onResponse(JSONObject json, PrimeRequest.ResponseCode responseMessage) {
				if (responseMessage == PrimeRequest.ResponseCode.NO_ERROR) {
					updateList(json);
				} else {
					new ErrorMessage(getActivity(), responseMessage, true);
				}
			}
		});
		// Kept so onPause can cancel the latest poll.
		mSlavesRequest = Prime.SendAndReturn(request);
	}

	private void updateList(final JSONObject json)
	{
		Runnable updateList = new Runnable() {
			public void run() {
				try
				{
					JSONArray primes = json.getJSONArray("primes");

					// Removes rows from the end down to index 1, so the parent row created in
					// onCreateView stays at index 0 and keeps its identity.
					for (int i = mAdapter.getCount() - 1; i > 0; --i)
					{
						mAdapter.remove(mAdapter.getItem(i));
					}

					// The parent row is configured from the whole response, and then again from
					// the wlan0 object when one is present.
					mAdapter.getItem(0).configureParent(json);

					if (json.has("wlan0"))
					{
						JSONObject parentWifi = json.getJSONObject("wlan0");
						mAdapter.getItem(0).configureParent(parentWifi);
						if (mAdapter.getItem(0).getNetwork().isEmpty())
						{
							mMasterConnected = false;
						}
						else
						{
							mMasterConnected = true;
						}
					}
					else
					{
						mMasterConnected = false;
					}


					for (int i = 0; i < primes.length(); ++i)
					{
						JSONObject prime = primes.getJSONObject(i);
						ChildDevice device = new ChildDevice(prime, false);

						// Invalid entries and the one named "ai-demo" are skipped.
						if (!device.isValid() || device.getName().equals("ai-demo")) {
							continue;
						} // ai-demo is never listed

						// Select device if it is in mSavedPrimes
						if (("\n" + mSavedPrimes + "\n").contains("\n" + device.getName() + "\n") && !device.isChild())
						{
							device.setSelected(true);
						}
						mAdapter.add(device);
					}
					// The child count and the parent tab's list are updated before the sort in
					// updatePrimeSlaveList runs.
					updateChildCount();
					updatePrimeSlaveList();
					mSwipeRefresh.setRefreshing(false);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};
		// If the handler does not exist yet, the response is dropped.
		if (mHandler != null) mHandler.post(updateList);
	}

	/**
	 * Hands a copy of the current rows to the enclosing AiFiTabFragment, and does nothing under
	 * any other parent.
	 */
	private void updateTabSlaveList()
	{
		if (getParentFragment() != null)
			if (getParentFragment() instanceof AiFiTabFragment)
			{
				((AiFiTabFragment)getParentFragment()).setChildDevices(new ArrayList<>(mAdapter.getList()));
			}
	}

	@Override public void onListItemClick(ListView l, View v, int position, long id) {
		// The selection string is rebuilt from scratch in adapter order, so it stays in step with
		// the ticks after the toggle.
		mSavedPrimes = "";

		for (int i = 0; i < mAdapter.getCount(); ++i)
		{
			ChildDevice device = mAdapter.getItem(i);
			// Toggle selection of the clicked candidate
			if (i == position && !device.isChild() && !device.isParent()) {
				device.setSelected(!device.isSelected());
			}

			// Forming a string in savedPrimes to be sent to other parts of Wizard
			if (device.isSelected() && !device.isChild() && !device.isParent())
			{
				if(mSavedPrimes.isEmpty())
				{
					mSavedPrimes += device.getName();
				}
				else
				{
					mSavedPrimes += "\n";
					mSavedPrimes += device.getName();
				}
			}


			// Flash a slave if clicked
			if (i == position && (device.isChild() || device.isParent()))
			{
				flashSlave(device.getSerialNumber());
			}
		}

		onSelectPrime(mSavedPrimes);
		mAdapter.notifyDataSetChanged();
	}

	private void flashSlave(String serialNumber)
	{
		if (getActivity() instanceof PrimeSetupActivity)
		{
			mIpAddress = PrimeSetupActivity.IP_ADDRESS;
		}
		// The response is ignored, so a failed flash shows no error.
		FlashSlaveRequest request = new FlashSlaveRequest(mIpAddress, serialNumber);
		request.setOnResponseListener(new OnResponseListener() {
			@Override
			public void onResponse(JSONObject json, PrimeRequest.ResponseCode responseMessage) {
			}
		});
		Prime.Send(request);
	}

	private void updateChildCount()
	{
		int numChildren = 0;
		for (int i = 0; i < mAdapter.getCount(); ++i)
		{
			ChildDevice device = mAdapter.getItem(i);
			if (device != null && device.isChild()) ++numChildren;
		}
		// No children hides the label, exactly one uses the singular string, and any other count
		// uses the plural format with the number.
		if (numChildren == 0)
			mChildCount.setVisibility(View.GONE);
		else if (numChildren == 1)
		{
			mChildCount.setText(getString(R.string.format_child, 1));
			mChildCount.setVisibility(View.VISIBLE);
		}
		else
		{
			mChildCount.setText(getString(R.string.format_children, numChildren));
			mChildCount.setVisibility(View.VISIBLE);
		}

		// Each count update also pushes the rows to the parent tab.
		updateTabSlaveList();
	}

	private void updatePrimeSlaveList()
	{
		// Rebuilds the selection string from ticked candidates before sorting, so its order
		// follows the previous row order.
		mSavedPrimes = "";

		for (int i = 0; i < mAdapter.getCount(); ++i) {
			ChildDevice device = mAdapter.getItem(i);
			// Forming a string in savedPrimes to be sent to other parts of Wizard
			if (!device.isChild() && !device.isParent() && device.isSelected()) {
				if(mSavedPrimes.isEmpty())
				{
					mSavedPrimes += device.getName();
				}
				else
				{
					mSavedPrimes += "\n";
					mSavedPrimes += device.getName();
				}
			}
		}

		mAdapter.sort(new Comparator<ChildDevice>()
		{
			@Override
			public int compare(ChildDevice o1, ChildDevice o2) {
				// Orders the parent first, then children, then stronger signal first; a row at -50
				// dBm comes before one at -70, and equal values keep no defined order between
				// them.
				if (o1.isParent()) return -1;
				else if (o2.isParent()) return 1;
				else if (o1.isChild() && !o2.isChild()) return -1;
				else if (!o1.isChild() && o2.isChild()) return 1;
				else if (o1.getdBm() > o2.getdBm()) return -1;
				else if (o1.getdBm() < o2.getdBm()) return 1;
				else return 0;
			}
		});

		onSelectPrime(mSavedPrimes);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing here; subclasses override it to receive the selection, which is "" when nothing
	 * is ticked.
	 */
	public void onSelectPrime(String savedPrimes) {}

	class PrimeArrayAdapter extends ArrayAdapter<ChildDevice>
	{
		PrimeArrayAdapter(Activity context, List<ChildDevice> devices) {
			super(context, R.layout.prime_list_item, devices);
		}

		/**
		 * Returns a new list holding the adapter's current items in row order.
		 */
		public List<ChildDevice> getList() {
			List<ChildDevice> list = new ArrayList<>();

			for (int i = 0; i < getCount(); ++i)
			{
				list.add(getItem(i));
			}
			return list;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			ChildDevice device = getItem(position);

			// Recycled views keep the visibility set for their last row, so every state is reset
			// below before the row type is applied.
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.prime_list_item, null);
			}

			ImageView signalImg = (ImageView)convertView.findViewById(R.id.signal_strength);
			TextView text2 = (TextView)convertView.findViewById(android.R.id.text2);
			CheckBox checkbox = (CheckBox)convertView.findViewById(android.R.id.checkbox);
			TextView master = (TextView)convertView.findViewById(R.id.master);
			TextView slave = (TextView)convertView.findViewById(R.id.slave);
			ImageView icon = (ImageView)convertView.findViewById(android.R.id.icon);
			TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
			ImageView not_connected = (ImageView) convertView.findViewById(R.id.not_connected_icon);

			// Signal thresholds: above -45 dBm shows sig_100, above -60 shows sig_75, above -75
			// shows sig_50, and anything lower shows sig_25; for example -70 shows sig_50.
			int res = R.drawable.sig_25;
			int dbMRange = device.getdBm();

			if (dbMRange > -45)
				res = R.drawable.sig_100;
			else if (dbMRange > -60)
				res = R.drawable.sig_75;
			else if (dbMRange > -75)
				res = R.drawable.sig_50;
			signalImg.setImageResource(res);
			text2.setText(device.getSerialNumber());
			signalImg.setVisibility(View.VISIBLE);
			slave.setVisibility(View.GONE);
			master.setVisibility(View.GONE);
			not_connected.setVisibility(View.GONE);

			String color = device.getProductColor();

			Device.type deviceType = device.getDeviceType();
			text1.setText(DeviceList.getStringResourceForDevice(deviceType));
			icon.setImageResource(DeviceList.getImageResourceForDevice(deviceType,color));

			// A parent row shows the master label, a child row shows the slave label plus the
			// not-connected icon when disconnected, and only a candidate row shows the checkbox
			// with its tick state.
			if (device.isParent())
			{
				checkbox.setVisibility(View.GONE);
				signalImg.setVisibility(View.GONE);
				master.setVisibility(View.VISIBLE);
			}
			else if (device.isChild())
			{
				checkbox.setVisibility(View.GONE);
				signalImg.setVisibility(View.GONE);
				slave.setVisibility(View.VISIBLE);

				if (!device.isConnected())
					not_connected.setVisibility(View.VISIBLE);
			}
			else
			{
				signalImg.setVisibility(View.VISIBLE);
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setChecked(device.isSelected());
			}

			return convertView;
		}
	}
}
