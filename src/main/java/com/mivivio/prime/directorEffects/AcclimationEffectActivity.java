/*
 * Edits one group's acclimation settings: an on/off switch, a starting reduction percent, start
 * and end dates, and an on/off toggle for each color. getCells() defines the rows as type codes,
 * nine fixed header and cell codes plus one code per color (COLOR_CELL + the color's index in the
 * color hash). Clicks, item ids and views all index that array by position. Each edit changes
 * mGroup in place, redraws the list and calls saveAcclimation. saveAcclimation checks the dates
 * and sends the group's whole acclimation JSON to the selected device. mGroup is the group the
 * previous screen selected in the shared TankList.
 */
package com.mivivio.prime.directorEffects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.SetAcclimationRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.view.PowerSlider;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.primeSettings.DatePickerFragment;
import com.mivivio.prime.utilities.ArrayUtilities;
import com.mivivio.prime.utilities.TimeUtilities;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AcclimationEffectActivity extends AppCompatListActivity implements DatePickerFragment.DateChangedListener
{
	private Group mGroup;
	private TankList mTankList;
	private AcclimationAdapter mAdapter;
	private DeviceList mDeviceList;
	/**
	 * Tags passed to DatePickerFragment and handed back to onDateChanged to tell which date the
	 * user picked.
	 */
	private static final String KEY_START_DATE = "START_DATE";
	private static final String KEY_END_DATE = "END_DATE";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);
		mDeviceList = DeviceList.get(this);
		mTankList = TankList.getInstance(savedInstanceState);
		mGroup = mTankList.getGroupSelection();

		ListView list = getListView();
		list.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
		list.setFooterDividersEnabled(false);

		View footer = getLayoutInflater().inflate(R.layout.list_footer, list, false);
		// The footer is added as not selectable, and getCount does not include it.
		list.addFooterView(footer, null, false);

		mAdapter = new AcclimationAdapter();
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		super.onListItemClick(list, view, position, id);

		// Looks up the row's type code; color rows fall through to the default branch.
		int cell = mAdapter.getCells()[position];
		switch (cell)
		{
			case AcclimationAdapter.START_CELL:
				DatePickerFragment startFragment = DatePickerFragment.create(KEY_START_DATE,
						mGroup.getAcclimationStartDay(),
						mGroup.getAcclimationStartMonth(),
						mGroup.getAcclimationStartYear());
				startFragment.show(getSupportFragmentManager(), "start_date");
				break;

			case AcclimationAdapter.END_CELL:
				DatePickerFragment endFragment = DatePickerFragment.create(KEY_END_DATE,
						mGroup.getAcclimationEndDay(),
						mGroup.getAcclimationEndMonth(),
						mGroup.getAcclimationEndYear());
				endFragment.show(getSupportFragmentManager(), "end_date");
				break;

			default:
				int index = mAdapter.getCells()[position];
				// Color rows carry codes COLOR_CELL to COLOR_CELL + size - 1; for example, with 3
				// colors the codes are 10, 11 and 12.
				if (index >= AcclimationAdapter.COLOR_CELL && index < mGroup.getAcclimationColors().getColorHash().size() + AcclimationAdapter.COLOR_CELL)
				{
					// Walks the entries in the same iteration order getCells and getView use,
					// stopping at the entry whose index matches the row.
					int j = 0;
					for (Map.Entry<Prime.Color, Double> color : mGroup.getAcclimationColors().getColorHash().entrySet())
					{
						if (index - AcclimationAdapter.COLOR_CELL == j)
						{
							// Values are on at exactly 1 and off otherwise; a tap sets 1 to 0 and
							// any other value to 1.
							color.setValue(color.getValue() == 1 ? 0d : 1d);
							mAdapter.notifyDataSetChanged();
							saveAcclimation();
							break;
						}
						j++;
					}
				}
				break;
		}
	}

	public void saveAcclimation()
	{
		// Packs a date as day + month*100 + year*10000 so that integer order matches date order;
		// for example, year 1, month 2, day 3 gives 10203.
		int startDate = mGroup.getAcclimationStartDay() + mGroup.getAcclimationStartMonth() * 100 + mGroup.getAcclimationStartYear() * 10000;
		int endDate = mGroup.getAcclimationEndDay() + mGroup.getAcclimationEndMonth() * 100 + mGroup.getAcclimationEndYear() * 10000;
		Calendar calendar = new GregorianCalendar();
		// Calendar.MONTH counts from 0, so the stored months have to use that same base for this
		// comparison to line up.
		int currentDate = calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.YEAR) * 10000;

		// When this check or the next one fails, the method returns before sending. The edited
		// values stay in mGroup, but the device is not updated.
		if (endDate < startDate && mGroup.isAcclimationEnabled())
		{
			new ErrorMessage(this, PrimeRequest.ResponseCode.END_BEFORE_START, false);
			return;
		}
		else if (currentDate > endDate || currentDate < startDate)
		{
			// If the switch is off then the dates don't matter.
			if (mGroup.isAcclimationEnabled())
			{
				new ErrorMessage(this, PrimeRequest.ResponseCode.TODAY_NOT_INCLUDED, false);
				return;
			}
		}

		// The whole acclimation JSON is sent, not only the changed field; success is silent and
		// failure shows an error.
		SetAcclimationRequest request = new SetAcclimationRequest(mDeviceList.getSelectedDeviceHostName(), mGroup.getId(), mGroup.getAcclimationJson());
		request.setOnResponseListener((result, responseCode) ->
		{
			if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
			{
				new ErrorMessage(this, responseCode, true);
			}
		});
		Prime.Send(request);
	}

	@Override
	public void onDateChanged(String tag, int year, int month, int day)
	{
		// An unmatched tag leaves the dates as they are, but the list is still redrawn and saved.
		if (tag.equals(KEY_START_DATE))
		{
			mGroup.setAcclimationStartYear(year);
			mGroup.setAcclimationStartMonth(month);
			mGroup.setAcclimationStartDay(day);
		}
		else if (tag.equals(KEY_END_DATE))
		{
			mGroup.setAcclimationEndYear(year);
			mGroup.setAcclimationEndMonth(month);
			mGroup.setAcclimationEndDay(day);
		}
		mAdapter.notifyDataSetChanged();
		saveAcclimation();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		mTankList.saveTankList(savedInstanceState);
	}

	class AcclimationAdapter extends BaseAdapter
	{
		/**
		 * Row type codes. Color rows use COLOR_CELL + index, so every fixed code has to stay below
		 * COLOR_CELL.
		 */
		final static int ENABLE_HEADER = 1;
		final static int ENABLE_CELL = 2;
		final static int REDUCTION_HEADER = 3;
		final static int REDUCTION_CELL = 4;
		final static int START_HEADER = 5;
		final static int START_CELL = 6;
		final static int END_HEADER = 7;
		final static int END_CELL = 8;
		final static int COLOR_HEADER = 9;
		final static int COLOR_CELL = 10;

		public int[] getCells()
		{
			// A null group yields an empty list, and getCount returns 0.
			if (mGroup == null)
			{
				return new int[]{};
			}

			int[] headCells = new int[]{ENABLE_HEADER, ENABLE_CELL, REDUCTION_HEADER, REDUCTION_CELL,
					START_HEADER, START_CELL, END_HEADER, END_CELL, COLOR_HEADER};

			// One code per color; for example, 2 colors give {10, 11}, which are combined with the
			// nine fixed codes for 11 rows.
			int[] colorCells = new int[mGroup.getAcclimationColors().getColorHash().size()];
			for (int i = 0; i < mGroup.getAcclimationColors().getColorHash()
					.entrySet().size(); i++)
			{
				colorCells[i] = i + COLOR_CELL;
			}

			return ArrayUtilities.merge(headCells, colorCells);
		}

		@Override
		public int getCount()
		{
			return getCells().length;
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the row's type code, not its position.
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
			{
				LayoutInflater mInflator = getLayoutInflater();
				convertView = mInflator.inflate(R.layout.list_item_generic, null);
			}
			convertView.setBackgroundResource(R.drawable.list_item_background);

			TextView footer = (TextView) convertView.findViewById(R.id.footer);
			TextView header = (TextView) convertView.findViewById(R.id.header);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView label = (TextView) convertView.findViewById(R.id.label);
			TextView description = (TextView) convertView.findViewById(R.id.description);
			Switch mSwitch = (Switch) convertView.findViewById(R.id.list_switch);
			SeekBar reduction = (SeekBar) convertView.findViewById(R.id.seekBar);
			TextView reductionLabel = (TextView) convertView.findViewById(R.id.seekBar_label);
			ImageView iconRight = (ImageView) convertView.findViewById(R.id.icon_right);

			// Every part starts hidden because convertView may come from a row of another type.
			footer.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			mSwitch.setVisibility(View.GONE);
			reduction.setVisibility(View.GONE);
			reductionLabel.setVisibility(View.GONE);
			iconRight.setVisibility(View.GONE);

			switch (getCells()[position])
			{
				case ENABLE_HEADER:
					header.setText("");
					header.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				case ENABLE_CELL:
					icon.setImageResource(R.drawable.icon_acclimation);
					icon.setVisibility(View.VISIBLE);

					label.setText(R.string.acclimation);
					label.setVisibility(View.VISIBLE);

					mSwitch.setChecked(mGroup.isAcclimationEnabled());
					mSwitch.setVisibility(View.VISIBLE);
					// Turning the switch on sets every color to 1, and turning it off sets every
					// color to 0, before redrawing and saving.
					mSwitch.setOnCheckedChangeListener((compoundButton, value) ->
					{
						mGroup.setAcclimationEnabled(value);

						for (Map.Entry<Prime.Color, Double> color : mGroup.getAcclimationColors().getColorHash().entrySet())
						{
							color.setValue(value ? 1d : 0d);
						}
						mAdapter.notifyDataSetChanged();
						saveAcclimation();
					});
					break;

				case REDUCTION_HEADER:
					header.setText(R.string.starting_reduction_percent);
					header.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				case REDUCTION_CELL:
					reduction.setProgress(mGroup.getAcclimationReduction());
					reduction.setVisibility(View.VISIBLE);

					reductionLabel.setText(String.valueOf(mGroup.getAcclimationReduction()));
					reductionLabel.setVisibility(View.VISIBLE);
					reduction.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int i, boolean b)
						{
							ViewGroup row = (ViewGroup) seekBar.getParent();	//This requires the seekbar be in another viewgroup.
							if (row == null)
							{
								return;
							}

							// Updates the live value label by finding the sibling whose id is
							// seekBar_label in the seek bar's parent row.
							for (int k = 0; k < row.getChildCount(); k++)
							{
								View view = row.getChildAt(k);
								if (view instanceof TextView)
								{
									if (view.getId() == R.id.seekBar_label)
									{
										((TextView) view).setText(String.valueOf(i));
										break;
									}
								}
							}
							// The model changes on every move, but it is sent only once the drag
							// stops, in onStopTrackingTouch.
							mGroup.setAcclimationReduction(i);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// One save per drag rather than one per progress step.
							saveAcclimation();
						}
					});
					break;

				case START_HEADER:
					header.setText(R.string.start_date);
					header.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				case START_CELL:
					label.setText(TimeUtilities.getDateString(
							mGroup.getAcclimationStartDay(),
							mGroup.getAcclimationStartMonth(),
							mGroup.getAcclimationStartYear()));
					label.setVisibility(View.VISIBLE);
					break;

				case END_HEADER:
					header.setText(R.string.end_date);
					header.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				case END_CELL:
					label.setText(TimeUtilities.getDateString(
							mGroup.getAcclimationEndDay(),
							mGroup.getAcclimationEndMonth(),
							mGroup.getAcclimationEndYear()));
					label.setVisibility(View.VISIBLE);
					break;

				case COLOR_HEADER:
					header.setText("");
					header.setVisibility(View.VISIBLE);
					convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;

				default:
					int index = getCells()[position] - COLOR_CELL;
					// Guards against codes that have no matching color entry.
					if (mGroup.getAcclimationColors().getColorHash().size() > index && index >= 0)
					{
						// The entry is taken by index from the entry set, matching the order used
						// by getCells and by the click handler.
						Object object = mGroup.getAcclimationColors().getColorHash().entrySet().toArray()[index];
						if (object instanceof Map.Entry)
						{
							Object key = ((Map.Entry) object).getKey();
							if (key instanceof Prime.Color)
							{
								Object data = ((Map.Entry) object).getValue();
								if (data instanceof Double)
								{
									Prime.Color color = (Prime.Color) key;
									double value = (double) data;
									label.setText(PowerSlider.getColorName(color, AcclimationEffectActivity.this.getApplicationContext()));
									label.setVisibility(View.VISIBLE);
									// The right-hand icon marks a color that is on, meaning its
									// value is exactly 1.
									iconRight.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
								}
							}
						}
					}
					break;
			}

			return convertView;
		}
	}
}
