/*
 * Lets the user look up a place by name and returns the chosen place's display name and woeid.
 * Each text edit builds a geo.places query and sends it, tagging it with a rising search id. When
 * the response matches the latest id, it is parsed into LocationModel rows. Adapter changes go
 * through mHandler posts, in the order: clear, add rows, show list. Tapping a row with a non-zero
 * woeid sets the result and finishes.
 */
package com.mivivio.prime.directorEffects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.YahooRequests.SearchRequest;
import com.mivivio.comm.YahooRequests.Yahoo;
import com.mivivio.prime.R;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class LocationSearchActivity extends AppCompatListActivity
{
	/**
	 * Created in onCreate; every adapter and visibility change is posted through it, so those
	 * changes run on the thread that built the activity.
	 */
	private Handler             mHandler;
	private ListView            mList;
	private EditText            mLocation;
	private ProgressBar         mProgressBar;
	/**
	 * Id of the newest search; a response applies only while its captured id still equals this
	 * value.
	 */
	private volatile int        mSearchId;
	/**
	 * Makes each response body run alone, so the clear, add and show posts of two responses cannot
	 * interleave.
	 */
	private final Object        mSearchLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_search);

		///////////////
		//
		// Initialize Handler
		//
		///////////////

		// Initialize the Handler to handle thread messages
		mHandler = new Handler();

		///////////////
		//
		// State
		//
		///////////////

		String location = getIntent().getStringExtra("LOCATION");

		///////////////
		//
		// UI
		//
		///////////////

		// Header
		mLocation = (EditText) findViewById(R.id.search_location);
		mLocation.setText(location);

		// ProgressBar
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);

		// Body
		mList = (ListView) findViewById(android.R.id.list);

		List<LocationModel> locations = new ArrayList<>();
		setListAdapter(new LocationArrayAdapter(this, locations));

		mLocation.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				getLocation();
			}
		});

		// Runs the first search with the text passed in as LOCATION.
		getLocation();
	}

	public void getLocation()
	{
		// build request query; quotes and backslashes are stripped so the text stays inside its literal
		String searchText = mLocation.getText().toString().replace("\\", "").replace("\"", "");
		String query = "select * from geo.places where text=\"" + searchText
				+ "\" and lang=\"" + getString(R.string.language_code) + "\"";
		SearchRequest request = new SearchRequest(query);
		// Each call takes the next id. For example, typing "Pa" then "Par" gives ids 1 and 2, and
		// a late reply for id 1 is dropped.
		final int searchId = ++mSearchId;

		request.setOnResponseListener((json, errorCode) ->
		{
			// Error responses and responses to older searches are ignored, leaving the list and
			// progress bar as they were.
			synchronized(mSearchLock)
			{
			if(errorCode == PrimeRequest.ResponseCode.NO_ERROR && searchId == mSearchId)
			{
				// Posts a clear and shows the progress bar. Handler posts run in order, so the
				// rows added below appear after the clear.
				showList(false);

				try
				{
					int count = json.getJSONObject("query").getInt("count");
					if(count > 0)
					{
						// A count of 1 means "place" is a single object; larger counts mean it is
						// an array, so the two branches read it differently.
						if(count == 1)
						{
							JSONObject json_result = json.getJSONObject("query")
									.getJSONObject("results")
									.getJSONObject("place");

							// Check if a location was found
							if(!json_result.isNull("locality1"))
							{
								// unpack the data
								String displayName = json_result.getJSONObject("locality1").getString("content");
								// When the country woeid is 23424977, admin1 content is appended
								// instead of the country name, giving "locality, admin1".
								if(json_result.getJSONObject("country").getInt("woeid") == 23424977)
								{
									displayName += ", " + json_result.getJSONObject("admin1").getString("content");
								}
								else
								{
									displayName += ", " + json_result.getJSONObject("country").getString("content");
								}
								addLocation(displayName, Integer.parseInt(json_result.getString("woeid")));
							}
						}
						else
						{
							// unpack the data
							JSONArray customJSON = json.getJSONObject("query")
									.getJSONObject("results")
									.getJSONArray("place");

							for(int i = 0; i < customJSON.length(); i++)
							{
								// Check if a location was found
								if(!customJSON.getJSONObject(i).isNull("locality1"))
								{
									String displayName = customJSON.getJSONObject(i).getJSONObject("locality1").getString("content");
									if(customJSON.getJSONObject(i).getJSONObject("country").getInt("woeid") == 23424977)
									{
										displayName += ", " + customJSON.getJSONObject(i).getJSONObject("admin1").getString("content");
									}
									else
									{
										displayName += ", " + customJSON.getJSONObject(i).getJSONObject("country").getString("content");
									}
									addLocation(displayName, Integer.parseInt(customJSON.getJSONObject(i).getString("woeid")));
								}
							}
						}
					}
					else
					{
						// A count of 0 adds a message row with woeid 0, which onListItemClick will
						// not return.
						addLocation(getString(R.string.no_location_found), 0);
					}
				}
				catch(JSONException e)
				{
					// On a parse error the rows added so far stay, and the finally block still
					// shows the list.
					e.printStackTrace();
				}
				finally
				{
					showList(true);
				}
			}
			}
		});

		Yahoo.Send(request);
	}

	/**
	 * With populated false, clears the rows, shows the progress bar and hides the list; with true,
	 * hides the progress bar and shows the list.
	 */
	private void showList(final boolean populated)
	{
		Runnable runnable = () ->
		{
			LocationArrayAdapter adapter = (LocationArrayAdapter) getListAdapter();
			if(!populated)
			{
				adapter.clear();
			}
			adapter.notifyDataSetChanged();
			mProgressBar.setVisibility(populated ? View.GONE : View.VISIBLE);
			mList.setVisibility(populated ? View.VISIBLE : View.GONE);
		};

		mHandler.post(runnable);
	}

	private void addLocation(final String location, final int woeid)
	{
		Runnable runnable = () ->
		{
			LocationArrayAdapter adapter = (LocationArrayAdapter) getListAdapter();
			adapter.add(new LocationModel(location, woeid));
		};

		mHandler.post(runnable);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		LocationArrayAdapter adapter = (LocationArrayAdapter) getListAdapter();
		for(int idx = 0; idx < adapter.getCount(); idx++)
		{
			LocationModel locationModel = adapter.getItem(idx);
			// Only the tapped row is acted on; rows with woeid 0 are ignored and the screen stays
			// open.
			if(idx == position)
			{
				if(locationModel.getWoeid() != 0)
				{
					Intent intent = new Intent();
					intent.putExtra("LOCATION", locationModel.getLocation());
					intent.putExtra("WOEID", locationModel.getWoeid());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	class LocationArrayAdapter extends ArrayAdapter<LocationModel>
	{
		public LocationArrayAdapter(Activity context, List<LocationModel> locations)
		{
			super(context, R.layout.spinner_item, locations);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;
			LocationModel location = getItem(position);

			if(rowView == null)
			{
				rowView = getLayoutInflater().inflate(R.layout.spinner_item, null);
			}

			TextView text1 = (TextView) rowView.findViewById(android.R.id.text1);
			text1.setText(location.getLocation());

			return rowView;
		}
	}

	/**
	 * Pairs a display string with its woeid; 0 marks the "no location found" row.
	 */
	class LocationModel
	{
		private String mLocation;
		private int mWoeid;

		LocationModel(String location, int woeid)
		{
			super();

			mLocation = location;
			mWoeid = woeid;
		}

		int getWoeid()
		{
			return mWoeid;
		}

		public String getLocation()
		{
			return mLocation;
		}

		public void setWoeid(int woeid)
		{
			this.mWoeid = woeid;
		}

		public void setLocation(String location)
		{
			this.mLocation = location;
		}
	}
}
