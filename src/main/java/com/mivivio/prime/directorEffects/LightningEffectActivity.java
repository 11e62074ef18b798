/*
 * Shows a list screen for a tank's lightning effect, with an on/off switch, probability and
 * intensity sliders, and a button that starts a storm effect. onCreate loads the enabled,
 * probability and intensity values and returns them as the activity result at once. The adapter's
 * switch and slider listeners write those values to the fields and call saveLightning, which
 * refreshes the result and sends one SetLightningRequest at a time. onListItemClick starts the
 * storm effect from the button row, and onDestroy cancels whichever request is still pending.
 */
package com.mivivio.prime.directorEffects;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.SetLightningRequest;
import com.mivivio.comm.DirectorRequests.StartStormEffectRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

@SuppressWarnings("ConstantConditions")
public class LightningEffectActivity extends AppCompatListActivity
{
	/**
	 * Builds the eight fixed rows and reads and writes the three setting fields through its
	 * listeners.
	 */
	private LightningAdapter    mAdapter;
	private DeviceList          mDeviceList;
	private boolean             mEnabled;
	private int                 mIntensity;
	/**
	 * Pending settings request; saveLightning cancels it before sending a newer one.
	 */
	private Prime.RequestTask   mLightningRequest;
	/**
	 * Pending start request; only onDestroy cancels it.
	 */
	private Prime.RequestTask   mLightningStartRequest;
	private int                 mProbability;
	private TankList            mTankList;

	public LightningEffectActivity()
	{
		mEnabled = false;
		mProbability = 0;
		mIntensity = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);

		///////////////
		//
		// Model Objects
		//
		///////////////

		mDeviceList = DeviceList.get(this);
		// The tank list is rebuilt from savedInstanceState, which onSaveInstanceState fills
		// through saveTankList.
		mTankList = TankList.getInstance(savedInstanceState);

		///////////////
		//
		// State
		//
		///////////////

		if(savedInstanceState != null)
		{
			mEnabled = savedInstanceState.getBoolean("ENABLED", false);
			mProbability = savedInstanceState.getInt("PROBABILITY", 0);
			mIntensity = savedInstanceState.getInt("INTENSITY", 0);
		}
		else
		{
			Intent previousScreenIntent = getIntent();
			mEnabled = previousScreenIntent.getBooleanExtra("ENABLED", false);
			mProbability = previousScreenIntent.getIntExtra("PROBABILITY", 0);
			mIntensity = previousScreenIntent.getIntExtra("INTENSITY", 0);
		}

		///////////////
		//
		// Prepare data for parent screen
		//
		///////////////

		Intent saveStateIntent = new Intent();
		saveStateIntent.putExtra("ENABLED", mEnabled);
		saveStateIntent.putExtra("PROBABILITY", mProbability);
		saveStateIntent.putExtra("INTENSITY", mIntensity);
		// The result is set now, so leaving before any change still returns the values that came
		// in.
		setResult(RESULT_OK, saveStateIntent);

		///////////////
		//
		// UI
		//
		///////////////

		// Footer
		ListView lv = getListView();
		lv.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
		lv.setFooterDividersEnabled(false);
		View footer = getLayoutInflater().inflate(R.layout.list_footer, lv, false);
		// The footer is not selectable, so clicks reach onListItemClick only for the eight adapter
		// rows.
		lv.addFooterView(footer, null, false);

		// Adapter
		mAdapter = new LightningAdapter();
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// Positions index straight into getCells, so position 7 is BUTTON_CELL; the other rows do
		// nothing when clicked.
		switch(mAdapter.getCells()[position])
		{
			case LightningAdapter.BUTTON_CELL:
			{
				// With intensity 0 no request is sent and only the EFFECT_INTENSITY_ZERO message
				// is shown.
				if(mIntensity == 0)
				{
					ErrorMessage errorMessage = new ErrorMessage(this, PrimeRequest.ResponseCode.EFFECT_INTENSITY_ZERO, false);
				}
				else
				{
					StartStormEffectRequest request = new StartStormEffectRequest(mDeviceList.getSelectedDeviceHostName(),
							mTankList.getSelectedTank().getId(),
							mIntensity);

					request.setOnResponseListener((responseObject, errorCode) ->
					{
						if(errorCode == PrimeRequest.ResponseCode.NO_ERROR)
						{
							ErrorMessage errorMessage = new ErrorMessage(this, PrimeRequest.ResponseCode.EFFECT_STARTED, false);
						}
						else
						{
							ErrorMessage errorMessage = new ErrorMessage(this, errorCode, true);
						}
					});

					mLightningStartRequest = Prime.SendAndReturn(request);
				}
			}
		}
	}

	/**
	 * Sends the current enabled, probability and intensity values for the selected tank and
	 * device, and keeps the activity result in step with them.
	 */
	public void saveLightning()
	{
		// Cancelling the earlier request means only the newest settings can still get a response.
		// For example, two slider releases in a row leave just the second request live.
		if(mLightningRequest != null)
		{
			mLightningRequest.cancel(true);
		}

		Intent saveStateIntent = new Intent();
		saveStateIntent.putExtra("ENABLED", mEnabled);
		saveStateIntent.putExtra("PROBABILITY", mProbability);
		saveStateIntent.putExtra("INTENSITY", mIntensity);
		setResult(RESULT_OK, saveStateIntent);

		SetLightningRequest request = new SetLightningRequest(mDeviceList.getSelectedDeviceHostName(),
				mTankList.getSelectedTank().getId(),
				mEnabled,
				mProbability,
				mIntensity);

		request.setOnResponseListener((responseObject, errorCode) ->
		{
			if(errorCode == PrimeRequest.ResponseCode.NO_ERROR)
			{
				// The tank's cached flag changes only after the device accepts it, so it stays
				// unchanged if the request fails.
				mTankList.getSelectedTank().setLightningEnabled(mEnabled);
			}
			else
			{
				ErrorMessage errorMessage = new ErrorMessage(this, errorCode, true);
			}
		});

		mLightningRequest = Prime.SendAndReturn(request);
	}
	
	//
	/////////////////////////////////////////////////////////////////
	// Activity Lifecycle Callbacks
	/////////////////////////////////////////////////////////////////
	//
	
	@Override
	public void onSaveInstanceState(Bundle saveStateBundle)
	{
		super.onSaveInstanceState(saveStateBundle);

		saveStateBundle.putBoolean("ENABLED", mEnabled);
		saveStateBundle.putInt("PROBABILITY", mProbability);
		saveStateBundle.putInt("INTENSITY", mIntensity);
		// Stores the tank list in the same bundle that TankList.getInstance reads in onCreate.
		mTankList.saveTankList(saveStateBundle);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mLightningRequest != null)
		{
			mLightningRequest.cancel(true);
		}
		if(mLightningStartRequest != null)
		{
			mLightningStartRequest.cancel(true);
		}
	}
	
	//
	/////////////////////////////////////////////////////////////////
	// LightningAdapter
	/////////////////////////////////////////////////////////////////
	//
	
	class LightningAdapter extends BaseAdapter
	{
		/**
		 * Row type codes from 1 to 8; getCells lists them in display order, and getItemId returns
		 * the code itself.
		 */
		static final int    BUTTON_CELL           = 8;
		static final int    BUTTON_HEADER         = 7;
		static final int    ENABLE_CELL           = 2;
		static final int    ENABLE_HEADER         = 1;
		static final int    INTENSITY_CELL        = 6;
		static final int    INTENSITY_HEADER      = 5;
		static final int    PROBABILITY_CELL      = 4;
		static final int    PROBABILITY_HEADER    = 3;
		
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
			View listItem = convertView;
			
			// inflate the item
			if(listItem == null)
			{
				// from XML
				listItem = getLayoutInflater().inflate(R.layout.list_item_generic, null);
			}
			
			// Every row first gets the item background; the header cases below replace it with the
			// header colour.
			listItem.setBackgroundResource(R.drawable.list_item_background);
			
			// get the view handles
			TextView footerTV = (TextView) listItem.findViewById(R.id.footer);
			TextView headerTV = (TextView) listItem.findViewById(R.id.header);
			ImageView iconIV = (ImageView) listItem.findViewById(R.id.icon);
			TextView labelTV = (TextView) listItem.findViewById(R.id.label);
			TextView descriptionTV = (TextView) listItem.findViewById(R.id.description);
			Switch listSwitch = (Switch) listItem.findViewById(R.id.list_switch);
			SeekBar seekBar = (SeekBar) listItem.findViewById(R.id.seekBar);
			TextView seekLabel = (TextView) listItem.findViewById(R.id.seekBar_label);
			
			// hide all the views
			footerTV.setVisibility(View.GONE);
			headerTV.setVisibility(View.GONE);
			iconIV.setVisibility(View.GONE);
			labelTV.setVisibility(View.GONE);
			descriptionTV.setVisibility(View.GONE);
			listSwitch.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);
			seekLabel.setVisibility(View.GONE);
			
			switch(getCells()[position])
			{
				case ENABLE_HEADER:
					headerTV.setText("");
					headerTV.setVisibility(View.VISIBLE);
					listItem.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;
				case ENABLE_CELL:
					iconIV.setImageResource(R.drawable.icon_lightning);
					iconIV.setVisibility(View.VISIBLE);
					labelTV.setText(R.string.lightning);
					labelTV.setVisibility(View.VISIBLE);
					// The listener is removed before setChecked so that redrawing the row does not
					// fire a save.
					listSwitch.setOnCheckedChangeListener(null);
					listSwitch.setChecked(mEnabled);
					listSwitch.setVisibility(View.VISIBLE);
					listSwitch.setOnCheckedChangeListener((buttonView, enabled) ->
					{
						int weatherType =  mTankList.getSelectedTank().getWeatherEnabled();
						// Enabling is refused while the tank's weather type is 1 or 3. mEnabled is
						// forced back to false and the list is redrawn so the switch shows
						// unchecked again. No request is sent.
						if(enabled && (weatherType == 1 || weatherType == 3))
						{
							mEnabled = false;
							mAdapter.notifyDataSetChanged();
							ErrorMessage errorMessage = new ErrorMessage(LightningEffectActivity.this,
									PrimeRequest.ResponseCode.WEATHER_ENABLED , false);
						}
						else
						{
							LightningEffectActivity.this.mEnabled = enabled;
							saveLightning();
						}
					});
					break;
				case PROBABILITY_HEADER:
					headerTV.setText(R.string.probability);
					headerTV.setVisibility(View.VISIBLE);
					listItem.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;
				case PROBABILITY_CELL:
					// The listener is removed before setProgress so that drawing the stored value
					// does not count as a change.
					seekBar.setOnSeekBarChangeListener(null);
					seekBar.setProgress(mProbability);
					seekBar.setVisibility(View.VISIBLE);
					seekLabel.setText(String.valueOf(mProbability));
					seekLabel.setVisibility(View.VISIBLE);
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// The label is found among the seek bar's siblings rather than
							// captured, so the label updated is always the one in the row that
							// currently holds this seek bar.
							ViewGroup vg = (ViewGroup) seekBar.getParent();
							if(vg == null)
							{
								return;
							}
							for(int i = 0; i < vg.getChildCount(); i++)
							{
								View child = vg.getChildAt(i);
								if(child instanceof TextView)
								{
									if(child.getId() == R.id.seekBar_label)
									{
										((TextView) child).setText(String.valueOf(progress));
										break;
									}
								}
							}

							// fromUser is not checked. Only the release sends a save.
							LightningEffectActivity.this.mProbability = progress;
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// Releasing the thumb sends the probability stored during the drag.
							saveLightning();
						}
					});
					break;
				case INTENSITY_HEADER:
					headerTV.setText(R.string.intensity);
					headerTV.setVisibility(View.VISIBLE);
					listItem.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;
				case INTENSITY_CELL:
					seekBar.setOnSeekBarChangeListener(null);
					seekBar.setProgress(mIntensity);
					seekBar.setVisibility(View.VISIBLE);
					seekLabel.setText(String.valueOf(mIntensity));
					seekLabel.setVisibility(View.VISIBLE);
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							ViewGroup vg = (ViewGroup) seekBar.getParent();
							if(vg == null)
							{
								return;
							}
							for(int i = 0; i < vg.getChildCount(); i++)
							{
								View child = vg.getChildAt(i);
								if(child instanceof TextView)
								{
									if(child.getId() == R.id.seekBar_label)
									{
										((TextView) child).setText(String.valueOf(progress));
										break;
									}
								}
							}

							// This only stores the value; a save is sent when the touch is
							// released, and the start button uses the stored intensity.
							LightningEffectActivity.this.mIntensity = progress;
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							saveLightning();
						}
					});
					break;
				case BUTTON_HEADER:
					headerTV.setText("");
					headerTV.setVisibility(View.VISIBLE);
					listItem.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
					break;
				case BUTTON_CELL:
					labelTV.setText(R.string.start_lightning_effect);
					labelTV.setVisibility(View.VISIBLE);
					break;
			}
			
			return listItem;
		}
		
		/**
		 * Returns a new array on each call; the order here fixes both the row positions and
		 * getCount, which is 8.
		 */
		public int[] getCells()
		{
			return new int[]{ENABLE_HEADER, ENABLE_CELL,
					PROBABILITY_HEADER, PROBABILITY_CELL,
					INTENSITY_HEADER, INTENSITY_CELL,
					BUTTON_HEADER, BUTTON_CELL};
		}
	}
}
