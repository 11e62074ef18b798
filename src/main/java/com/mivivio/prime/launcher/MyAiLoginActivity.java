/*
 * Logs a user into the cloud service, then fills the shared device list with that account's cloud
 * devices and closes. Pressing login disables the form, saves or clears the remembered
 * credentials, and sends a login request. On success it chains a device request; any failure
 * re-enables the form and shows an error. While mLoggingIn is set, back and the home button are
 * ignored. A long press on the icon opens a TextEditDialog, and its onClose result replaces the
 * cloud address that later requests use.
 */
package com.mivivio.prime.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.mivivio.comm.MyAiRequests.GetDevicesRequest;
import com.mivivio.comm.MyAiRequests.LoginRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAiLoginActivity extends BaseActivity implements TextEditDialog.OnClose
{
	/**
	 * Type tag given to the address dialog and matched in onClose to recognise its result.
	 */
	private final static int CLOUD_LOCATION_KEY = 0x01;

	/**
	 * Changed only inside runnables posted to mHandler, so it flips when the post runs, not when
	 * login starts.
	 */
	private boolean mLoggingIn = false;
	/**
	 * Made in onCreate, so it posts to the main thread; response callbacks change the UI through
	 * it. It is nulled in onDestroy so later posts are skipped.
	 */
	private Handler mHandler;

	private EditText mUsernameField, mPasswordField;
	private SwitchCompat mSwitch;
	private Button mLoginButton, mRegisterButton, mAppInfoButton;
	private ImageButton mPasswordResetButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ai_login);

		mHandler = new Handler();

		((ImageView) findViewById(android.R.id.icon)).setOnLongClickListener(view -> {
			TextEditDialog dialog = new TextEditDialog();
			// The dialog opens holding the current address and accepts up to 100 characters.
			dialog.setStartText(Prime.CLOUD_LOCATION);
			dialog.setTitle(getString(R.string.cloud_location));
			dialog.setType(CLOUD_LOCATION_KEY);
			dialog.setMaxLength(100);
			dialog.show(getSupportFragmentManager(), "cloud_location_dialog");
			return true;
		});

		mUsernameField = findViewById(R.id.username);
		mPasswordField = findViewById(R.id.password);
		mSwitch = findViewById(R.id.switchButton);

		Resources resources = getResources();
		mUsernameField.getBackground().setColorFilter(resources.getColor(R.color.myai_edittext_underline, null), PorterDuff.Mode.SRC_IN);
		mPasswordField.getBackground().setColorFilter(resources.getColor(R.color.myai_edittext_underline, null), PorterDuff.Mode.SRC_IN);

		// Activity-private preferences; the fields start with whatever the last login with the
		// switch on stored.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		mUsernameField.setText(preferences.getString("USER_KEY", ""));
		mPasswordField.setText(preferences.getString("PASSWORD_KEY", ""));
		mSwitch.setChecked(preferences.getBoolean("REMEMBER_KEY", false));

		mLoginButton = findViewById(R.id.login);
		mLoginButton.setOnClickListener(view -> {
			// Disables the form before the request goes out.
			loggingIn();
			boolean remember = mSwitch.isChecked();

			SharedPreferences.Editor editor = preferences.edit();

			// With the switch off, empty strings overwrite the stored user and password, clearing
			// earlier remembered values; the switch state itself is always stored.
			editor.putString("USER_KEY", remember ? mUsernameField.getText().toString() : "");
			editor.putString("PASSWORD_KEY", remember ? mPasswordField.getText().toString() : "");
			editor.putBoolean("REMEMBER_KEY", mSwitch.isChecked());

			editor.apply();

			// Credentials come from the fields as typed, not from the stored values.
			LoginRequest request = new LoginRequest(Prime.CLOUD_LOCATION, mUsernameField.getText().toString(), mPasswordField.getText().toString());
			request.setOnResponseListener((response, code) -> {
				if (code == PrimeRequest.ResponseCode.NO_ERROR) {
					getDevices();
				} else {
					failedLogin();
					new ErrorMessage(MyAiLoginActivity.this, code, false);
				}
			});
			Prime.Send(request);
		});

		mRegisterButton = findViewById(R.id.register);
		mRegisterButton.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), MyAiRegisterActivity.class)));

		mPasswordResetButton = findViewById(R.id.reset_password);
		mPasswordResetButton.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), MyAiPasswordResetActivity.class)));

		mAppInfoButton = findViewById(R.id.app_info);
		mAppInfoButton.setOnClickListener(view -> startActivity(new Intent(getApplicationContext(), AppInfoActivity.class)));
	}

	/**
	 * Runs only after a successful login. It rebuilds the cloud part of DeviceList from the
	 * response's "response" array and then closes the activity.
	 */
	private void getDevices()
	{
		final GetDevicesRequest request = new GetDevicesRequest(Prime.CLOUD_LOCATION);
		request.setOnResponseListener((response, code) -> {
			if (code == PrimeRequest.ResponseCode.NO_ERROR) {
				DeviceList list = DeviceList.get(getBaseContext());
				// Old cloud entries are removed first so the list reflects only this response. If
				// parsing throws partway, entries added before the error stay and the activity
				// still finishes.
				list.removeCloudDevices();
				try {
					JSONArray array = response.getJSONArray("response");
					for (int ii = 0;  ii < array.length();  ++ii) {
						JSONObject jsonObject = array.getJSONObject(ii);
						String deviceId = jsonObject.getString("device_id");
						// Ai-Fi ids count only with a "parent" key whose value is empty. Other ids
						// containing "director-" become DIRECTOR entries, and every other id is
						// skipped.
						if (DeviceList.isAiFiSsid(deviceId) && jsonObject.has("parent") && jsonObject.getString("parent").isEmpty()) {
							list.addDevice(DeviceList.getDeviceTypeFromString(deviceId), jsonObject.getString("description"), Device.connection.CLOUD,
								DeviceList.getSnFromSsid(deviceId), Device.subtype.NONE);
						} else if (deviceId.contains("director-")){
							list.addDevice(Device.type.DIRECTOR, jsonObject.getString("description"), Device.connection.CLOUD,
									DeviceList.getSnFromSsid(deviceId), Device.subtype.NONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finish();
			} else {
				failedLogin();
				new ErrorMessage(this, code, false);
			}
		});
		Prime.Send(request);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops any UI change still queued so nothing touches the views after destruction.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	private void loggingIn()
	{
		// Locks every input and button so no second request or navigation starts while the login
		// is pending.
		Runnable runnable = () -> {
			mLoggingIn = true;
			mUsernameField.setEnabled(false);
			mPasswordField.setEnabled(false);
			mSwitch.setEnabled(false);
			mLoginButton.setEnabled(false);
			mRegisterButton.setEnabled(false);
			mPasswordResetButton.setEnabled(false);
			mAppInfoButton.setEnabled(false);
		};

		if (mHandler != null) {
			mHandler.post(runnable);
		}
	}

	/**
	 * Undoes loggingIn; it is posted because it is called from request callbacks.
	 */
	private void failedLogin()
	{
		Runnable runnable = () -> {
			mLoggingIn = false;
			mUsernameField.setEnabled(true);
			mPasswordField.setEnabled(true);
			mSwitch.setEnabled(true);
			mLoginButton.setEnabled(true);
			mRegisterButton.setEnabled(true);
			mPasswordResetButton.setEnabled(true);
			mAppInfoButton.setEnabled(true);
		};

		if (mHandler != null) {
			mHandler.post(runnable);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is swallowed while a login is in flight; otherwise it uses the same zoom-out as
		// finish.
		if (!mLoggingIn) {
			super.onBackPressed();
			overridePendingTransition(R.anim.hold, R.anim.zoom_out);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Every finish, including the one after devices load, leaves with the zoom-out animation.
		overridePendingTransition(R.anim.hold, R.anim.zoom_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home) {
			if (mLoggingIn) {
				return true;
			} else {
				finish();
			}

			return true;
		}

		// Every menu item is reported as handled, and only home acts.
		return true;
	}

	@Override
	public void onClose(int type, Object returnValue)
	{
		if (type == CLOUD_LOCATION_KEY) {
			// The returned text becomes the shared cloud address, so the next login or device
			// request goes to it.
			Prime.CLOUD_LOCATION = (String) returnValue;
		}
	}
}
