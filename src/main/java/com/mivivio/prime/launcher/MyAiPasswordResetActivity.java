/*
 * Sends a password-reset request for the entered e-mail and, on success, swaps the form for a
 * success panel with a login button that goes back. mSuccess records that success and is kept in
 * saved state, so a recreated activity shows the success panel again. View changes are posted
 * through a handler made in onCreate so response callbacks update the UI on that thread, and
 * posting stops once onDestroy clears it.
 */
package com.mivivio.prime.launcher;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivivio.comm.MyAiRequests.PasswordResetRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;

import org.json.JSONException;

public class MyAiPasswordResetActivity extends BaseActivity
{
	private Handler mHandler;
	private boolean mSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ai_password_reset);

		mHandler = new Handler();

		if (savedInstanceState != null) {
			mSuccess = savedInstanceState.getBoolean("SUCCESS", false);
		}

		EditText username = findViewById(R.id.username);
		Resources resources = getResources();
		username.getBackground().setColorFilter(resources.getColor(R.color.myai_edittext_underline, null), PorterDuff.Mode.SRC_IN);
		((Button) findViewById(R.id.login)).setOnClickListener(view -> onBackPressed());
		((Button) findViewById(R.id.reset_password)).setOnClickListener(view -> {
			// The address is only trimmed; it is not checked locally and the server decides
			// whether it is valid.
			String email = username.getText().toString().trim();
			PasswordResetRequest request = new PasswordResetRequest(Prime.CLOUD_LOCATION, email);
			request.setOnResponseListener((response, code) -> {
				if (code == PrimeRequest.ResponseCode.NO_ERROR) {
					// Set before the post so saved state records success even if the view change
					// has not run yet.
					mSuccess = true;
					resetSuccessful();
				} else {
					// The server's own description is shown when present, otherwise the generic
					// message for the code; if reading the description throws, no message appears.
					if (response != null && response.has("response_desc")) {
						try {
							String errorMessage = response.getString("response_desc");
							new ErrorMessage(this, errorMessage, false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						new ErrorMessage(this, code, false);
					}
				}
			});
			Prime.Send(request);
		});

		// Restores the success panel after recreation; it runs after the buttons have their
		// listeners.
		if (mSuccess) {
			resetSuccessful();
		}
	}

	private void resetSuccessful()
	{
		Runnable runnable = () -> {
			findViewById(R.id.password_reset_fields).setVisibility(View.GONE);
			findViewById(R.id.password_reset_successful).setVisibility(View.VISIBLE);
			findViewById(R.id.login).setVisibility(View.VISIBLE);
			findViewById(R.id.reset_password).setVisibility(View.GONE);
		};

		// After onDestroy the handler is null and the change is skipped.
		if (mHandler != null) {
			mHandler.post(runnable);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}

		mHandler = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putBoolean("SUCCESS", mSuccess);
	}
}
