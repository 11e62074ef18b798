/*
 * Shows and edits the selected device's clock as a four-row list: a header, then time, date and
 * time zone. On each resume, if no reading has loaded yet, it sends one of two read requests,
 * chosen by device type. It copies the reply into the hour, minute, day, month, year and zone
 * fields, sets mLoaded, and posts a list refresh through the Handler. Once loaded, tapping a row
 * opens a time picker, a date picker or a zone chooser. Each picker callback updates its fields,
 * redraws the list and calls save(), which sends every field back to the device. The fields and
 * mLoaded are kept in the saved-instance bundle, so a finished read is not repeated after
 * recreation.
 */
package com.mivivio.prime.directorSettings;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetTimeRequest;
import com.mivivio.comm.PrimeRequests.SetTimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.mobius.settings.time.TimeZoneClassWrapper;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.primeSettings.DatePickerFragment;
import com.mivivio.prime.primeSettings.TimeZone;
import com.mivivio.prime.utilities.TimeUtilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own time picker, date picker and chooser dialog; the key strings
 * and type code it hands out are checked again when each callback arrives.
 */
public class DateAndTimeActivity extends AppCompatListActivity
	implements TimePickerFragment.TimerPickerListener, DatePickerFragment.DateChangedListener,
		ChooserDialog.ChooserDialogInterface
{
	private TimeAdapter mAdapter;
	private DeviceList mDeviceList;
	private Handler mHandler;
	/**
	 * Handle for the pending read, cancelled in onPause; the save requests are sent without a
	 * handle and are not cancelled.
	 */
	private Prime.RequestTask mTimeRequest;
	/**
	 * Picked once in onCreate by device type; used both to turn an Olson id into a display name
	 * and to fill the zone chooser.
	 */
	private TimeZone[] mTimeZoneList;

	private final String KEY_TIME = "TIME";
	private final String KEY_DATE = "DATE";
	/**
	 * Type code handed to ChooserDialog and matched again in getAdapter and onClose to tell this
	 * chooser's calls apart.
	 */
	private final int KEY_TIMEZONE = 123;
	/**
	 * Stays false until all six values parse; while false, rows show an ellipsis and taps are
	 * ignored.
	 */
	private boolean mLoaded = false;
	private int mMinutes = 0, mHours = 0, mDay = 0, mMonth = 0, mYear = 0;
	private String mTimeZone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);

		mDeviceList = DeviceList.get(this);
		mHandler = new Handler();

		// AiFi-type devices use the Prime zone list; every other type uses the Director list,
		// matching the request family used for them below.
		if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType()))
			mTimeZoneList = TimeZone.getPrimeTimeZones();
		else
			mTimeZoneList = TimeZone.getDirectorTimeZones();

		if (savedInstanceState != null)
		{
			mLoaded = savedInstanceState.getBoolean("LOADED");
			mHours = savedInstanceState.getInt("HOUR");
			mMinutes = savedInstanceState.getInt("MINUTE");
			mDay = savedInstanceState.getInt("DAY");
			mMonth = savedInstanceState.getInt("MONTH");
			mYear = savedInstanceState.getInt("YEAR");
			mTimeZone = savedInstanceState.getString("TIMEZONE");
		}

		ListView listView = getListView();
		listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
		listView.setFooterDividersEnabled(false);

		mAdapter = new TimeAdapter();
		setListAdapter(mAdapter);
	}

	public void onResume()
	{
		super.onResume();

		// A bundle restored with LOADED true skips the network read and only redraws.
		if (!mLoaded)
		{
			if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType()))
			{
				GetTimeRequest request = new GetTimeRequest(mDeviceList.getSelectedDeviceHostName());
				// If a key is missing, the fields read before it keep their new values, but
				// mLoaded stays false. The finally block still redraws, so the rows go on showing
				// the ellipsis.
				request.setOnResponseListener((response, errorCode) -> {
					if (errorCode == PrimeRequest.ResponseCode.NO_ERROR)
					{
						try
						{
							mMinutes = response.getInt("minutes");
							mHours = response.getInt("hours");
							mDay = response.getInt("day");
							mMonth = response.getInt("month");
							mYear = response.getInt("year");
							mTimeZone = response.getString("location");
							mLoaded = true;
						} catch (JSONException je)
						{
							je.printStackTrace();
						} finally
						{
							refreshDisplay();
						}
					} else
					{
						new ErrorMessage(this, errorCode, true);
					}
				});
				// SendAndReturn gives back a task handle, kept so onPause can cancel the read if
				// the screen leaves before the reply.
				mTimeRequest = Prime.SendAndReturn(request);
			} else
			{
				com.mivivio.comm.DirectorRequests.GetTimeRequest request = new com.mivivio.comm.DirectorRequests.GetTimeRequest(mDeviceList.getSelectedDeviceHostName());
				request.setOnResponseListener((response, errorCode) -> {
					if (errorCode == PrimeRequest.ResponseCode.NO_ERROR)
					{
						try
						{
							// Director replies nest the values under "response" and name the zone
							// key "tz", where Prime replies use top-level keys and "location".
							JSONObject data = response.getJSONObject("response");
							mMinutes = data.getInt("minutes");
							mHours = data.getInt("hours");
							mDay = data.getInt("day");
							mMonth = data.getInt("month");
							mYear = data.getInt("year");
							mTimeZone = data.getString("tz");
							mLoaded = true;
						} catch (JSONException je)
						{
							je.printStackTrace();
						} finally
						{
							refreshDisplay();
						}
					} else
					{
						new ErrorMessage(this, errorCode, true);
					}
				});
				mTimeRequest = Prime.SendAndReturn(request);
			}
		} else
		{
			refreshDisplay();
		}
	}

	public void onPause()
	{
		super.onPause();

		// Cancelling leaves mLoaded false, so the next onResume sends a new read.
		if (mTimeRequest != null)
			mTimeRequest.cancel(true);
	}

	/**
	 * Notifies the adapter through the Handler built in onCreate, so the change is applied on that
	 * thread whichever thread a response listener runs on. Once onDestroy clears the handler, late
	 * responses cause no redraw.
	 */
	private void refreshDisplay()
	{
		Runnable update = () -> mAdapter.notifyDataSetChanged();

		if (mHandler != null)
			mHandler.post(update);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("LOADED", mLoaded);
		savedInstanceState.putInt("HOUR", mHours);
		savedInstanceState.putInt("MINUTE", mMinutes);
		savedInstanceState.putInt("DAY", mDay);
		savedInstanceState.putInt("MONTH", mMonth);
		savedInstanceState.putInt("YEAR", mYear);
		savedInstanceState.putString("TIMEZONE", mTimeZone);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops redraws still queued so none run against a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	/**
	 * Linear search by Olson id through the active zone list; returns an empty string when the id
	 * is not in it, for example a zone the device reports that this list lacks.
	 */
	private String getTimeZoneString(final String olsonString)
	{
		for (TimeZone timeZone : mTimeZoneList)
		{
			if (timeZone.getOlsonString().equals(olsonString))
				return timeZone.toString(getApplicationContext());
		}

		return "";
	}

	/**
	 * Sends the full clock state on every change, not only the edited part. The two constructors
	 * take their arguments in different orders: Prime takes zone, hours, minutes, year, month,
	 * day, while Director takes hours, minutes, day, month, year, zone. Only failures are reported
	 * back.
	 */
	private void save()
	{
		if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType()))
		{
			SetTimeRequest request = new SetTimeRequest(mDeviceList.getSelectedDeviceHostName(), mTimeZone, mHours,
				mMinutes, mYear, mMonth, mDay);
			request.setOnResponseListener((response, errorCode) -> {
				if (errorCode != PrimeRequest.ResponseCode.NO_ERROR)
					new ErrorMessage(this, errorCode, true);
			});
			Prime.Send(request);
		} else
		{
			com.mivivio.comm.DirectorRequests.SetTimeRequest request =
				new com.mivivio.comm.DirectorRequests.SetTimeRequest(mDeviceList.getSelectedDeviceHostName(),
					mHours, mMinutes, mDay, mMonth, mYear, mTimeZone);
			request.setOnResponseListener((response, errorCode) -> {
				if (errorCode != PrimeRequest.ResponseCode.NO_ERROR)
					new ErrorMessage(this, errorCode, true);
			});
			Prime.Send(request);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Position indexes straight into getCells(); the header row has no case, so tapping it
		// does nothing.
		if (mLoaded)
			switch (mAdapter.getCells()[position])
			{
				case TimeAdapter.TIME_CELL:
					TimePickerFragment timePicker = TimePickerFragment.create(KEY_TIME, mHours, mMinutes, false, 1);
					timePicker.show(getSupportFragmentManager(), "time_picker");
					break;

				case TimeAdapter.DATE_CELL:
					DatePickerFragment datePicker = DatePickerFragment.create(KEY_DATE, mDay, mMonth, mYear);
					datePicker.show(getSupportFragmentManager(), "date_picker");
					break;

				case TimeAdapter.TIMEZONE_CELL:
					ChooserDialog timezone = new ChooserDialog();
					timezone.setTitle(getString(R.string.timezone));
					// Without this type, getAdapter and onClose would not recognise this chooser's
					// calls.
					timezone.setType(KEY_TIMEZONE);
					timezone.show(getSupportFragmentManager(), "timezonePicker");
					break;
			}
	}

	@Override
	public void onClose(int type, Object value)
	{
		// Only a TimeZoneClassWrapper result is accepted; its Olson id replaces mTimeZone before
		// the redraw and save.
		if (type == KEY_TIMEZONE)
		{
			if (value instanceof TimeZoneClassWrapper)
			{
				mTimeZone = ((TimeZoneClassWrapper) value).getTimeZone().getOlsonString();
				refreshDisplay();
				save();
			}
		}
	}

	@Override
	public ListAdapter getAdapter(int requestCode)
	{
		// Wraps each zone in the active list for the chooser, keeping list order; ArrayAdapter
		// shows each item through its toString. Any other request code gets null.
		if (requestCode == KEY_TIMEZONE)
		{
			ArrayList<TimeZoneClassWrapper> wrappedTimeZoneList = new ArrayList<TimeZoneClassWrapper>();
			for (TimeZone timeZone : mTimeZoneList)
				wrappedTimeZoneList.add(new TimeZoneClassWrapper(getApplicationContext(), timeZone));

			return new ArrayAdapter<TimeZoneClassWrapper>(getApplicationContext(), R.layout.spinner_item,
				wrappedTimeZoneList);
		}

		return null;
	}

	@Override
	public void onTimeChanged(String key, int hours, int minutes)
	{
		// Ignores callbacks carrying any key other than the one this screen gave its time picker.
		if (key.equals(KEY_TIME))
		{
			mHours = hours;
			mMinutes = minutes;
			refreshDisplay();
			save();
		}
	}

	@Override
	public void onDateChanged(String key, int year, int month, int day)
	{
		if (key.equals(KEY_DATE))
		{
			mYear = year;
			mMonth = month;
			mDay = day;
			refreshDisplay();
			save();
		}
	}

	/**
	 * Fixed four-row adapter; getItem and getItemId return the row constant rather than data.
	 */
	private class TimeAdapter extends BaseAdapter
	{
		static final int TIME_HEADER = 1, TIME_CELL = 2, DATE_CELL = 3, TIMEZONE_CELL = 4;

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
			// Every child is hidden first and then only the current row's views are shown. A
			// recycled view may still carry visibility from another row type.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.list_item_generic, parent, false);

			// Resets the background because header rows overwrite it with a solid color, which a
			// recycled view would otherwise keep.
			convertView.setBackgroundResource(R.drawable.list_item_background);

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

			footerView.setVisibility(View.GONE);
			headerView.setVisibility(View.GONE);
			iconView.setVisibility(View.GONE);
			labelView.setVisibility(View.GONE);
			descriptionView.setVisibility(View.GONE);
			sw.setVisibility(View.GONE);

			switch (getCells()[position])
			{
				case TIME_HEADER:
					headerView.setText("");
					headerView.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				case TIME_CELL:
					labelView.setText(R.string.time);
					labelView.setVisibility(View.VISIBLE);
					if (mLoaded)
						descriptionView.setText(com.c2.comm.utilities.TimeUtilities.convertMinuteToTime(mHours * 60 + mMinutes, false, false));
					else
						descriptionView.setText(R.string.ellipsis);
					descriptionView.setVisibility(View.VISIBLE);
					break;

				case DATE_CELL:
					labelView.setText(R.string.date);
					labelView.setVisibility(View.VISIBLE);
					if (mLoaded)
						descriptionView.setText(TimeUtilities.getDateString(mDay, mMonth, mYear));
					else
						descriptionView.setText(R.string.ellipsis);
					descriptionView.setVisibility(View.VISIBLE);
					break;

				case TIMEZONE_CELL:
					labelView.setText(R.string.timezone);
					labelView.setVisibility(View.VISIBLE);
					if (mLoaded)
						descriptionView.setText(getTimeZoneString(mTimeZone));
					else
						descriptionView.setText(R.string.ellipsis);
					descriptionView.setVisibility(View.VISIBLE);
					break;
			}

			return convertView;
		}

		/**
		 * Returns a new array on each call; its order fixes positions 0 header, 1 time, 2 date, 3
		 * zone, which onListItemClick relies on.
		 */
		public int[] getCells()
		{
			return new int[]{TIME_HEADER, TIME_CELL, DATE_CELL, TIMEZONE_CELL};
		}
	}
}
