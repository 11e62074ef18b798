package com.mivivio.prime.primeSetup;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;

/**
 * Setup step for the password of the secure network chosen in AifiSetupNetworkActivity. Next
 * leads to AifiSetupFinishingActivity, which sends network and password to the light, with the
 * encryption the light's firmware needs for the network.
 */
public class AifiSetupPasswordActivity extends BaseActivity {

	private AifiSetupModel model = new AifiSetupModel();

	private TextView mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_director_setup_password);

		if (savedInstanceState != null) {
			model = AifiSetupModel.load(savedInstanceState);
		} else {
			model = AifiSetupModel.load(getIntent());
		}
		setTitle(model.network);

		mPassword = findViewById(R.id.password_field);
		mPassword.setText(model.password);
		mPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				model.password = mPassword.getText().toString();
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		model.save(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_next, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			// Firmware 1.0.0 needs "psk" encryption for WPA (not WPA2) networks, as the phone's scan shows them.
			for (ScanResult result : ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getScanResults())
				if (result.SSID.equals(model.network) && result.capabilities.toLowerCase().contains("wpa")
						&& !result.capabilities.toLowerCase().contains("wpa2") && model.firmware != null
						&& model.firmware.contains("1.0.0") && model.security == WifiModel.security.WPA)
					model.setEncryption = true;
			Intent intent = new Intent(getApplicationContext(), AifiSetupFinishingActivity.class);
			model.save(intent);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A secure network needs a password, so Next waits for one.
		menu.findItem(R.id.action_next).setEnabled(model.password != null && !model.password.isEmpty());

		return super.onPrepareOptionsMenu(menu);
	}
}
