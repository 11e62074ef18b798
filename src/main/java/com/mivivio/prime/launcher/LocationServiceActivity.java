/*
 * Shows a location-permission prompt for one of three setup paths and moves on to the next screen
 * once the needed grants are held. The path is an int option taken from saved state or the
 * launching intent. If neither has one it defaults to the BLE path. The option picks the title and
 * message, which permission set the continue button requests, and which activity onResume opens.
 * Forwarding happens only in onResume, so after the system permission dialog closes and this
 * activity resumes, a granted request leads on and this screen finishes.
 */
package com.mivivio.prime.launcher;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.c2.comm.bluetooth.BluetoothCentral;

public class LocationServiceActivity extends BaseActivity
{
	/**
	 * Request code used for the Wi-Fi location request; the BLE request passes 9384 instead.
	 */
	static public final int REQUEST_LOCATION_PERMISSION = 27314;

	static public String KEY_OPTION = "OPTION";
	static public int KEY_DIRECTOR = 1;
	static public int KEY_AI_FI = 2;
	static public int KEY_BLE = 3;

	/**
	 * Always replaced in onCreate. A value matching no constant leaves the texts unset and both
	 * onResume branches unmatched, while continuePressed treats it as BLE.
	 */
	private int option = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_service);

		findViewById(R.id.continueButton).setOnClickListener(view -> continuePressed());
		findViewById(R.id.notNowButton).setOnClickListener(view -> notNowPressed());

		// Saved state is read first, so a recreated activity keeps the path it had rather than
		// re-reading the intent.
		if (savedInstanceState != null) {
			option = savedInstanceState.getInt(KEY_OPTION, KEY_BLE);
		} else {
			option = getIntent().getIntExtra(KEY_OPTION, KEY_BLE);
		}

		if (option == KEY_DIRECTOR || option == KEY_AI_FI) {
			((TextView) findViewById(android.R.id.title)).setText(R.string.wi_fi_location);
			((TextView) findViewById(android.R.id.message)).setText(R.string.wi_fi_location_message);
		} else if (option == KEY_BLE) {
			((TextView) findViewById(android.R.id.title)).setText(R.string.bluetooth_location);
			((TextView) findViewById(android.R.id.message)).setText(R.string.bluetooth_location_message);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The Wi-Fi paths need both fine and coarse location granted; either one missing keeps the
		// prompt showing.
		boolean permissionsGranted = ActivityCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if (permissionsGranted && (option == KEY_DIRECTOR || option == KEY_AI_FI)) {
			if (option == KEY_DIRECTOR) {
				startActivity(new Intent(this, ChooseDirectorActivity.class));
				finish();
			} else {
				startActivity(new Intent(this, ConnectPromptActivity.class));
				finish();
			}
		} else if (BluetoothCentral.hasPermissions(getBaseContext()) && option == KEY_BLE) {
			startActivity(new Intent(this, DeviceSetupActivity.class));
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key onCreate reads back on recreation.
		savedInstanceState.putInt(KEY_OPTION, option);
	}

	private void continuePressed()
	{
		if (option == KEY_DIRECTOR || option == KEY_AI_FI) {
			String[] PERMISSIONS = {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION
			};
			// The grant is not handled in a result callback here; the onResume check forwards once
			// both permissions are held.
			ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_LOCATION_PERMISSION);
		} else { // BLE
			ActivityCompat.requestPermissions(this, BluetoothCentral.getRequiredPermissions(), 9384);
		}
	}

	private void notNowPressed()
	{
		// Declining just closes the prompt without requesting anything.
		finish();
	}
}
