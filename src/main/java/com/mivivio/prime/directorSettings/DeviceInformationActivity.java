/*
 * Lists the selected device's name, serial number and firmware version, then offers shutdown and
 * restart rows. Tapping the name opens a TextEditDialog, whose onClose saves a changed, non-empty
 * name locally and, for cloud-connected devices, also sends it to the cloud. Shutdown and restart
 * send their request without waiting for the reply, then return to LauncherActivity, clearing the
 * activities above it. Redraws go through a Handler, as in the date and time screen.
 */
package com.mivivio.prime.directorSettings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.RestartRequest;
import com.mivivio.comm.DirectorRequests.ShutdownRequest;
import com.mivivio.comm.MyAiRequests.SetDeviceNameRequest;
import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

public class DeviceInformationActivity extends AppCompatListActivity implements TextEditDialog.OnClose
{
	private DeviceInfoAdapter mAdapter;
	private DeviceList mDeviceList;
	private Handler mHandler;

	/**
	 * Type code handed to TextEditDialog and checked in onClose so only the name dialog's result
	 * renames the device.
	 */
	private final int DIRECTOR_NAME_KEY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);

		mDeviceList = DeviceList.get(this);
		mHandler = new Handler();

		ListView listView = getListView();

		// Add a non-selectable footer below the list
		View footer = getLayoutInflater().inflate(R.layout.list_footer, listView, false);
		// Passing false for isSelectable keeps the footer disabled, so its position, one past the
		// seven entries of getCells(), never reaches onListItemClick.
		listView.addFooterView(footer, null, false);

		// Set the list background to match the footer
		listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
		listView.setFooterDividersEnabled(false);

		mAdapter = new DeviceInfoAdapter();
		setListAdapter(mAdapter);
	}

	/**
	 * Posts the adapter notification on the Handler's thread; it does nothing once onDestroy has
	 * cleared the handler.
	 */
	private void refreshDisplay()
	{
		Runnable update = () -> mAdapter.notifyDataSetChanged();

		if (mHandler != null)
			mHandler.post(update);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		String tag;
		// Header, serial and firmware rows have no case, so tapping them does nothing.
		switch (mAdapter.getCells()[position])
		{
			case DeviceInfoAdapter.NAME_CELL:
				TextEditDialog dialog = new TextEditDialog();
				dialog.setStartText(mDeviceList.getSelectedDevice().getName());
				dialog.setTitle(getString(R.string.name));
				dialog.setType(DIRECTOR_NAME_KEY);
				tag = "director_name_dialog";
				dialog.show(getSupportFragmentManager(), tag);
				break;

			case DeviceInfoAdapter.SYSTEM_SHUTDOWN:
				shutdown();
				break;

			case DeviceInfoAdapter.SYSTEM_RESTART:
				restart();
				break;
		}
	}

	/**
	 * Does not wait for the device to confirm; the launcher is opened straight away.
	 * FLAG_ACTIVITY_CLEAR_TOP finishes this activity and any others above an existing launcher
	 * instance, and the launcher receives the CLEAR_DISPLAY extra.
	 */
	public void restart()
	{
		RestartRequest request = new RestartRequest(mDeviceList.getSelectedDeviceHostName());
		request.setOnResponseListener((response, errorCode) -> {
			// Response is ignored
		});
		Prime.Send(request);

		Intent main = new Intent(this, LauncherActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.putExtra("CLEAR_DISPLAY", true);
		startActivity(main);
	}

	/**
	 * Same flow as restart, but sends a ShutdownRequest to the selected device's host.
	 */
	public void shutdown()
	{
		ShutdownRequest request = new ShutdownRequest(mDeviceList.getSelectedDeviceHostName());
		request.setOnResponseListener((response, errorCode) -> {
			// Response is ignored
		});
		Prime.Send(request);

		Intent main = new Intent(this, LauncherActivity.class);
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.putExtra("CLEAR_DISPLAY", true);
		startActivity(main);
	}

	@Override
	public void onClose(int type, Object newValue)
	{
		if (type == DIRECTOR_NAME_KEY)
		{
			Device device = mDeviceList.getSelectedDevice();
			// The cast assumes the name dialog returns a String.
			String deviceName = (String) newValue;

			// If the device names were not same
			if (!deviceName.equals(device.getName()))
			{
				// Only update things if we have a device name now... don't want blank names
				if (!deviceName.isEmpty())
				{
					// The name is saved locally and shown before any cloud call, so a failed cloud
					// update still leaves the new local name in place.
					device.setName(deviceName);
					mDeviceList.saveDevice(device);
					// Update the display now
					refreshDisplay();

					if (device.getConnection() == Device.connection.CLOUD)
					{
						// Store the name in the cloud under the upper case serial number prefixed with "director-"
						SetDeviceNameRequest request = new SetDeviceNameRequest(Prime.CLOUD_LOCATION, "director-" +
							device.getSn().toUpperCase(), deviceName);
						request.setOnResponseListener((response, errorCode) -> {
							// Response is ignored
						});
						Prime.Send(request);
					}
				}
			}
		}
	}

	/**
	 * Seven fixed rows in two sections, device information and system; getItem and getItemId
	 * return the row constant.
	 */
	private class DeviceInfoAdapter extends BaseAdapter
	{
		static final int INFO_HEADER = 1, NAME_CELL = 2, SERIAL_CELL = 3, FIRMWARE_CELL = 4;
		static final int SYSTEM_HEADER = 5, SYSTEM_SHUTDOWN = 6, SYSTEM_RESTART = 7;

		@Override
		public int getCount()
		{
			return getCells().length;
		}

		@Override
		public long getItemId(int position)
		{
			return getCells()[position];
		}

		@Override
		public Object getItem(int position)
		{
			return getCells()[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_generic, null);

			convertView.setBackgroundResource(R.drawable.list_item_background);

			// Read again on each bind, so a rename appears after refreshDisplay without rebuilding
			// the adapter.
			Device device = mDeviceList.getSelectedDevice();
			TextView footerView, headerView;
			ImageView iconView;
			TextView labelView, descriptionView;
			Switch sw;

			footerView = (TextView) convertView.findViewById(R.id.footer);
			headerView = (TextView) convertView.findViewById(R.id.header);
			iconView = (ImageView) convertView.findViewById(R.id.icon);
			labelView = (TextView) convertView.findViewById(R.id.label);
			descriptionView = (TextView) convertView.findViewById(R.id.description);
			sw = (Switch) convertView.findViewById(R.id.list_switch);

			// Every child is hidden before the row's own views are shown, because a recycled view
			// may still carry another row type's visibility.
			footerView.setVisibility(View.GONE);
			headerView.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
			labelView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
			sw.setVisibility(View.GONE);

			switch (getCells()[position])
			{
				case INFO_HEADER:
					headerView.setText(R.string.device_information);
					headerView.setVisibility(View.VISIBLE);
					// Header rows set a solid color, which the background reset before this switch
					// undoes when the view is reused for another row.
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				case NAME_CELL:
					labelView.setText(R.string.name);
					labelView.setVisibility(View.VISIBLE);
					descriptionView.setText(device.getName());
					descriptionView.setVisibility(View.VISIBLE);
					break;

				case SERIAL_CELL:
					labelView.setText(R.string.serial_number);
					labelView.setVisibility(View.VISIBLE);
					descriptionView.setText(device.getSn());
					descriptionView.setVisibility(View.VISIBLE);
					break;

				case FIRMWARE_CELL:
					labelView.setText(R.string.firmware_version);
					labelView.setVisibility(View.VISIBLE);
					descriptionView.setText(device.getFirmware());
					descriptionView.setVisibility(View.VISIBLE);
					break;

				case SYSTEM_HEADER:
					headerView.setText(R.string.system);
					headerView.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				// Action rows show only a label; the click handler, not the view, performs the
				// action.
				case SYSTEM_SHUTDOWN:
					labelView.setText(R.string.shutdown);
					labelView.setVisibility(View.VISIBLE);
					break;

				case SYSTEM_RESTART:
					labelView.setText(R.string.restart);
					labelView.setVisibility(View.VISIBLE);
					break;
			}

			return convertView;
		}

		/**
		 * A new array on each call whose order fixes positions 0 to 6; onListItemClick maps
		 * positions through it, so reordering here changes which tap triggers shutdown or restart.
		 */
		public int[] getCells()
		{
			return new int[]{INFO_HEADER, NAME_CELL, SERIAL_CELL, FIRMWARE_CELL, SYSTEM_HEADER, SYSTEM_SHUTDOWN, SYSTEM_RESTART};
		}
	}
}
