/*
 * Lists the groups of the selected tank, each with a read-only switch showing whether acclimation
 * is on, and opens the per-group acclimation editor when a row is tapped. On a fresh start
 * onCreate clears each group's loaded flag. onResume then sends one GetAcclimationRequest to the
 * selected device for every group not yet loaded. Each successful response is stored on its Group
 * and triggers a list refresh posted through mHandler. Row 0 is a blank header, so list position n
 * maps to group n-1.
 */
package com.mivivio.prime.directorEffects;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.GetAcclimationRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.Tank;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

import java.util.List;

public class AcclimationActivity extends AppCompatListActivity
{
	private AcclimationAdapter	mAdapter;
	private TankList			mTankList;
	private TypedArray			mDrawables;
	private String[]			mGroupNames;
	/**
	 * Created in onCreate on the main thread, so posted refreshes run there; it is set to null in
	 * onDestroy so that responses arriving later post nothing.
	 */
	private Handler				mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(android.R.layout.list_content);
		mTankList = TankList.getInstance(savedInstanceState);
		
		mHandler = new Handler();
		// Flags are cleared only on a fresh launch; after a restore they stay as rebuilt from the
		// bundle, so groups already loaded are not requested again.
		if (savedInstanceState == null)
		{
			for (Group group : mTankList.getSelectedTank().getGroupList())
			{
				group.setAcclimationLoaded(false);
			}
		}
		// Indexed by Group.getNumber() in getView, like mGroupNames; it is recycled in onDestroy.
		mDrawables = getResources().obtainTypedArray(R.array.group_drawables);
		mGroupNames = getResources().getStringArray(R.array.groups);
		
		ListView list = getListView();
		list.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
		list.setFooterDividersEnabled(false);
		
		mAdapter = new AcclimationAdapter();
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		DeviceList deviceList = DeviceList.get(getApplicationContext());
		for (Group group : mTankList.getSelectedTank().getGroupList())
		{
			final int groupNumber = group.getId();
			// Only groups whose acclimation is not loaded get a request, so returning to this
			// screen does not refetch groups that already have data.
			if (!group.isAcclimationLoaded())
			{
				GetAcclimationRequest request = new GetAcclimationRequest(deviceList.getSelectedDeviceHostName(), groupNumber);
				request.setOnResponseListener((result, responseCode) -> 
				{
				    if (responseCode == PrimeRequest.ResponseCode.NO_ERROR)
				    {
				        group.setAcclimation(result);
				        // The adapter is not notified here directly; refreshDisplay posts the
				        // notification to mHandler's thread.
				        refreshDisplay();
				    }
				    else
				    {
				        new ErrorMessage(AcclimationActivity.this, responseCode, true);
				    }
				});
				Prime.Send(request);
			}
		}
		// Redraws at once with whatever is already cached; each response refreshes the list again
		// when it arrives.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		super.onListItemClick(list, view, position, id);
		
		// Position 0 is the header row and opens nothing.
		if (position > 0)
		{
			Group group = mTankList.getSelectedTank().getGroupList().get(position - 1);
			// The editor works on the group's loaded acclimation data, so an unloaded group shows
			// ACCLIMATION_NOT_LOADED instead.
			if (group.isAcclimationLoaded())
			{
				// AcclimationEffectActivity reads this selection from the shared TankList, so it
				// has to be set before the activity starts.
				mTankList.setSelectedGroup(group.getId());
				Intent i = new Intent(getApplicationContext(), AcclimationEffectActivity.class);
				startActivity(i);
			}
			else
			{
				new ErrorMessage(AcclimationActivity.this, PrimeRequest.ResponseCode.ACCLIMATION_NOT_LOADED, false);
			}
		}
	}
	
	private void refreshDisplay()
	{
		Runnable updateDisplay = new Runnable()
		{
			@Override
			public void run()
			{
				mAdapter.notifyDataSetChanged();
			}
		};
		
		// After onDestroy the handler is null, and late refreshes are dropped.
		if (mHandler != null)
		{
			mHandler.post(updateDisplay);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops pending refresh posts so none touch the adapter after destruction.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mDrawables.recycle();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		mTankList.saveTankList(savedInstanceState);
	}
	
	/**
	 * One header row plus one row per group of the selected tank; for example, 3 groups give a
	 * count of 4.
	 */
	class AcclimationAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			Tank tank = mTankList.getSelectedTank();
			if (tank == null)
			{
				// With no selected tank the list is empty; the other adapter methods assume a tank
				// exists.
				return 0;
			}
			return tank.getGroupList().size() + 1;
		}
		
		@Override
		public long getItemId(int position)
		{
			Tank tank = mTankList.getSelectedTank();
			if (position == 0)
			{
				return 0;
			}
			// Row ids are group ids, not positions; the header row has id 0.
			return tank.getGroupList().get(position - 1).getId();
		}
		
		@Override
		public Object getItem(int position)
		{
			Tank tank = mTankList.getSelectedTank();
			if (position == 0)
			{
				return 0;
			}
			return tank.getGroupList().get(position - 1);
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
			
			List<Group> groups = mTankList.getSelectedTank().getGroupList();
			
			TextView footer = (TextView) convertView.findViewById(R.id.footer);
			TextView header = (TextView) convertView.findViewById(R.id.header);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView label = (TextView) convertView.findViewById(R.id.label);
			TextView description = (TextView) convertView.findViewById(R.id.description);
			Switch mSwitch = (Switch) convertView.findViewById(R.id.list_switch);
			
			// Every part is hidden first because convertView may be a recycled row of the other
			// kind.
			footer.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			label.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			mSwitch.setVisibility(View.GONE);
			
			if (position != 0)
			{
				Group group = groups.get(position - 1);
				
				// The group number indexes both group_drawables and the groups names array, so it
				// has to be within the range of both.
				icon.setImageResource(mDrawables.getResourceId(group.getNumber(), 0));
				icon.setVisibility(View.VISIBLE);
				
				label.setText(mGroupNames[group.getNumber()] + " " + getString(R.string.acclimation));
				label.setVisibility(View.VISIBLE);
				
				mSwitch.setChecked(group.isAcclimationEnabled());
				mSwitch.setVisibility(View.VISIBLE);
				// The switch only displays the state; taps fall through to the row, which goes to
				// onListItemClick.
				mSwitch.setClickable(false);
				mSwitch.setFocusable(false);
			}
			else
			{
				header.setText("");
				header.setVisibility(View.VISIBLE);
				// Overrides the item background set above, so header rows look different from
				// group rows.
				convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
			}
			
			return convertView;
		}
	}
}
