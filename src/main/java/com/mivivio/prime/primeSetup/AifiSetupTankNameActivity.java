/*
 * Collects a tank name for the setup model. On the first resume it asks the device for its
 * "tank_name" dictionary item to prefill the field. Next is enabled only while the name is
 * non-empty and opens the child-device screen with the model.
 */
package com.mivivio.prime.primeSetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetDictionaryItemRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;

import org.json.JSONException;

public class AifiSetupTankNameActivity extends BaseActivity implements AifiSetupIpProvider {

	AifiSetupModel model = new AifiSetupModel();
	private Prime.RequestTask mDictionaryRequest;

	private TextView mTankName;

	/**
	 * Saved across recreation so the device value is fetched once and does not overwrite the
	 * user's edits.
	 */
	private boolean mLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aifi_setup_tank_name);

		if (savedInstanceState != null) {
			mLoaded = savedInstanceState.getBoolean("LOADED", false);
			model = AifiSetupModel.load(savedInstanceState);
		} else {
			model = AifiSetupModel.load(getIntent());
		}

		mTankName = findViewById(R.id.tank_name);
		mTankName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit copies the text into the model and re-evaluates Next.
				model.tankName = mTankName.getText().toString();
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!mLoaded) {
			GetDictionaryItemRequest request = new GetDictionaryItemRequest(model.ipAddress, "tank_name");

			request.setOnResponseListener((jsonResponse, responseCode) -> {
				if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
					mLoaded = true;
					try {
						model.tankName = jsonResponse.getString("value");
						updateDisplay();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (responseCode == PrimeRequest.ResponseCode.INVALID_URI) {
					mLoaded = true;
				} else {
					new ErrorMessage(this, responseCode, true);
				}
			});

			mDictionaryRequest = Prime.SendAndReturn(request);
		}

		// Shows the current model value at once, before any reply arrives.
		updateDisplay();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mDictionaryRequest != null) {
			mDictionaryRequest.cancel(true);
		}
	}

	/**
	 * runOnUiThread lets the response listener call this; setText also fires afterTextChanged,
	 * which writes the same value back to the model.
	 */
	private void updateDisplay() {
		runOnUiThread(() -> {
			mTankName.setText(model.tankName);
			invalidateOptionsMenu();
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("LOADED", mLoaded);
		model.save(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_next, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_next) {
			Intent intent = new Intent(getApplicationContext(), AifiSetupSlavesActivity.class);
			model.save(intent);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem next = menu.findItem(R.id.action_next);
		// Assumes model.tankName is non-null; an empty name disables Next.
		next.setEnabled(!model.tankName.isEmpty());

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String getIpAddress() {
		return model.ipAddress;
	}

}
