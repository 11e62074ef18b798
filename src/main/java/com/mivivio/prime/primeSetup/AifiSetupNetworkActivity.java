/*
 * Shows the Wi-Fi networks that the device at model.ipAddress reports, and lets the user pick one
 * or skip, then carries the setup model forward in the Intent. Each resume fetches the network
 * list. A swipe asks the device to rescan and fetches the list again ten seconds later. Responses
 * are merged into the adapter through mHandler, and only while the screen is resumed. The merged
 * list and the loaded flag go into the saved state as JSON, so a recreated screen starts from the
 * same rows.
 */
package com.mivivio.prime.primeSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.comm.DeviceRequests.GetNetworksRequest;
import com.mivivio.comm.DeviceRequests.GetReScanRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AifiSetupNetworkActivity extends AppCompatListActivity implements AifiSetupIpProvider {

	/**
	 * Setup state read from the Intent or saved Bundle and written into every Intent this screen
	 * starts.
	 */
	AifiSetupModel model = new AifiSetupModel();

	private Handler mHandler;
	private WifiArrayAdapter mAdapter;
	/**
	 * Becomes true after the first parsed list; onPrepareOptionsMenu uses it to enable Skip.
	 */
	private boolean mLoaded = false;
	private SwipeRefreshLayout mSwipeRefresh;

	private Prime.RequestTask mNetworkRequest;
	private Prime.RequestTask mRescanRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_select_wifi);

		List<WifiModel> list = new ArrayList<>();

		// Restores the rows that onSaveInstanceState serialized under "WIFI_LIST", so the list
		// does not start empty after recreation.
		if (savedInstanceState != null) {
			mLoaded = savedInstanceState.getBoolean("LOADED", false);
			model = AifiSetupModel.load(savedInstanceState);
			String json = savedInstanceState.getString("WIFI_LIST");
			Type listType = new TypeToken<ArrayList<WifiModel>>(){}.getType();
			list = new Gson().fromJson(json, listType);
		} else {
			model = AifiSetupModel.load(getIntent());
		}

		mSwipeRefresh = findViewById(R.id.swipe_refresh);
		// The spinner stays on until updateList handles a response.
		mSwipeRefresh.setRefreshing(true);

		mAdapter = new WifiArrayAdapter(this, list);
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recreated on each resume because onPause nulls it; updateList posts only while it is
		// non-null, so responses arriving after pause are dropped.
		mHandler = new Handler();

		mSwipeRefresh.setOnRefreshListener(this::rescan);

		getNetworks();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Drops a pending delayed getNetworks from rescan and any list update not yet run.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;

		if (mNetworkRequest != null) {
			mNetworkRequest.cancel(true);
		}
		if (mRescanRequest != null) {
			mRescanRequest.cancel(true);
		}
	}

	/**
	 * The rescan reply only reports errors; the list itself is refreshed by the delayed
	 * getNetworks, 10 * 1000 ms = 10 s later.
	 */
	private void rescan() {

		mSwipeRefresh.setRefreshing(true);

		// Safe to use here only because the refresh listener is installed in onResume, after
		// mHandler exists.
		mHandler.postDelayed(this::getNetworks, 10 * 1000);

		GetReScanRequest request = new GetReScanRequest(model.ipAddress);

		request.setOnResponseListener((response, responseCode) -> {
			if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {
				new ErrorMessage(this, responseCode, true);
			}
		});

		mRescanRequest = Prime.SendAndReturn(request);
	}

	private void getNetworks() {
		GetNetworksRequest request = new GetNetworksRequest(model.ipAddress);

		request.setOnResponseListener((jsonResponse, responseCode) -> {
			if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
				updateList(jsonResponse);
			} else {
				new ErrorMessage(this, responseCode, true);
			}
		});

		mNetworkRequest = Prime.SendAndReturn(request);
	}
	private void skipNetworkSetup() {
		model.network = null;
		model.password = "";
		model.security = WifiModel.security.NONE;
	}
	/**
	 * Merges rather than replaces: with rows A and B and a reply listing B and C, B gets new
	 * signal and state, C is appended, and A stays unchanged.
	 */
	private void updateList(JSONObject jsonResponse) {
		Runnable runnable = () -> {
			try {
				mSwipeRefresh.setRefreshing(false);

				JSONArray array = jsonResponse.getJSONArray("services");

				String connected = null;

				// Reset first so the flag reflects only this reply; it becomes true if any service
				// is "online".
				model.alreadyConnected = false;

				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonNetwork = array.getJSONObject(i);
					String name = jsonNetwork.getString("name");
					boolean found = false;

					for (int j = 0; j < mAdapter.getCount(); j++) {
						WifiModel item = mAdapter.getItem(j);

						// Every row with a matching SSID is updated, so duplicate names all get
						// the same values.
						if (item != null && item.getSsid().equals(name)) {
							item.setSignal(jsonNetwork.getInt("dBm"));
							item.setConnected(jsonNetwork.getString("state").equals("online"));
							found = true;
						}
					}

					if (!found) {
						// This local WifiModel hides the setup model field inside this block; it
						// is built from the name, the "ethernet" Address, dBm and the "security"
						// array as text.
						WifiModel model = new WifiModel(name,
								jsonNetwork.getJSONObject("ethernet").getString("Address"),
								jsonNetwork.getInt("dBm"),
								jsonNetwork.getJSONArray("security").toString());

						model.setConnected(jsonNetwork.getString("state").equals("online"));
						mAdapter.add(model);
					}

					if (jsonNetwork.getString("state").equals("online")) {
						connected = name;
					}
				}

				if (connected != null) {
					model.alreadyConnected = true;
				}

				mLoaded = true;
				mAdapter.notifyDataSetChanged();
				invalidateOptionsMenu();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};

		if (mHandler != null) {
			mHandler.post(runnable);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		WifiModel w = mAdapter.getItem(position);

		// A null or already connected row clears the network choice and stays on this screen.
		if (w == null || w.isConnected()) {
			skipNetworkSetup();
		} else {
			// The chosen network and its security go into the model before it is saved into the
			// next Intent.
			model.alreadyConnected = true;
			model.network = w.getSsid();
			model.security = w.getSecurityType();

			if (w.isSecure()) {
				Intent intent = new Intent(getApplicationContext(), AifiSetupPasswordActivity.class);
				model.save(intent);
				startActivity(intent);
			} else {
				// Open networks go straight to the finishing screen with an empty password and
				// security NONE.
				model.password = "";
				model.security = WifiModel.security.NONE;
				Intent intent = new Intent(getApplicationContext(), AifiSetupFinishingActivity.class);
				model.save(intent);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("LOADED", mLoaded);
		model.save(outState);

		Gson gson = new Gson();
		List<WifiModel> list = new ArrayList<>();

		// Copies the adapter's rows so they can be serialized for restoring in onCreate.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			list.add(mAdapter.getItem(i));
		}

		String json = gson.toJson(list);

		outState.putString("WIFI_LIST", json);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_skip, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_skip) {
			model.network = null;
			model.password = "";
			model.security = WifiModel.security.NONE;
			Intent intent = new Intent(getApplicationContext(), AifiSetupFinishingActivity.class);
			model.save(intent);
			startActivity(intent);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem next = menu.findItem(R.id.action_skip);
		// Skip stays disabled until a list has been loaded.
		next.setEnabled(mLoaded);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String getIpAddress() {
		return model.ipAddress;
	}

	class WifiArrayAdapter extends ArrayAdapter<WifiModel> {

		WifiArrayAdapter(Activity context, List<WifiModel> wifiList) {
			super(context, R.layout.wifi_list_item, wifiList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WifiModel w = getItem(position);

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.wifi_list_item, parent, false);
			}

			ImageView signal = convertView.findViewById(R.id.signal_strength);
			ImageView secure = convertView.findViewById(R.id.secure);
			TextView text1 = convertView.findViewById(android.R.id.text1);
			TextView connected = convertView.findViewById(android.R.id.text2);

			if (w == null) {
				return convertView;
			}

			// Default is the 25% icon; above -45 dBm is 100%, above -60 is 75%, above -75 is 50%.
			// For example, -50 gives 75% and -80 stays 25%. Checked rows use the dark variants.
			int drawable = w.isChecked() ? R.drawable.sig_25_dark : R.drawable.sig_25;

			int s = w.getSignal();

			if (s > -45) {
				drawable = w.isChecked() ? R.drawable.sig_100_dark : R.drawable.sig_100;
			} else if (s > -60) {
				drawable = w.isChecked() ? R.drawable.sig_75_dark : R.drawable.sig_75;
			} else if (s > -75) {
				drawable = w.isChecked() ? R.drawable.sig_50_dark : R.drawable.sig_50;
			}

			signal.setImageResource(drawable);

			if (w.isSecure()) {
				secure.setVisibility(View.VISIBLE);
				secure.setImageResource(w.isChecked() ? R.drawable.icon_wpa_selected : R.drawable.icon_wpa);
			} else {
				// INVISIBLE keeps the icon's space, so SSIDs stay aligned.
				secure.setVisibility(View.INVISIBLE);
			}

			text1.setText(w.getSsid());

			if (w.isConnected()) {
				connected.setVisibility(View.VISIBLE);
			} else {
				connected.setVisibility(View.GONE);
			}

			if (w.isChecked()) {
				convertView.setBackgroundColor(getResources().getColor(R.color.ai_blue, null));
				text1.setTextColor(getResources().getColor(android.R.color.white, null));
			} else {
				convertView.setBackgroundColor(getResources().getColor(android.R.color.white, null));
				text1.setTextColor(getResources().getColor(android.R.color.black, null));
			}

			return convertView;
		}
	}
}
