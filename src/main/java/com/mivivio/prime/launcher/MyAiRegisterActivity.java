/*
 * Registers a cloud account from an e-mail and a password typed twice, checking the input locally
 * before anything is sent. On success it swaps the form for a success panel whose login button
 * goes back. mSuccess is kept in saved state so a recreated activity reopens on that panel. View
 * changes are posted through a handler made in onCreate, so response callbacks update the UI on
 * that thread, and posting stops after onDestroy clears the handler.
 */
package com.mivivio.prime.launcher;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivivio.comm.MyAiRequests.RegisterRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;

public class MyAiRegisterActivity extends BaseActivity
{
	private Handler mHandler;
	private boolean mSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ai_register);

		mHandler = new Handler();

		if (savedInstanceState != null) {
			mSuccess = savedInstanceState.getBoolean("SUCCESS", false);
		}

		EditText username = findViewById(R.id.username);
		EditText password = findViewById(R.id.password);
		EditText confirmPassword = findViewById(R.id.confirm_password);

		Resources resources = getResources();
		username.getBackground().setColorFilter(resources.getColor(R.color.myai_edittext_underline, null), PorterDuff.Mode.SRC_IN);
		password.getBackground().setColorFilter(resources.getColor(R.color.myai_edittext_underline, null), PorterDuff.Mode.SRC_IN);
		confirmPassword.getBackground().setColorFilter(resources.getColor(R.color.myai_edittext_underline, null), PorterDuff.Mode.SRC_IN);

		((Button) findViewById(R.id.login)).setOnClickListener(view -> onBackPressed());
		((Button) findViewById(R.id.register)).setOnClickListener(view -> {
			// All three fields are trimmed, so spaces at either end of a password are dropped
			// before checking and sending.
			String email = username.getText().toString().trim();
			String password1 = password.getText().toString().trim();
			String password2 = confirmPassword.getText().toString().trim();

			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				new ErrorMessage(this, PrimeRequest.ResponseCode.INVALID_EMAIL_ADDRESS, false);
			} else if (!password1.equals(password2)) {
				new ErrorMessage(this, PrimeRequest.ResponseCode.PASSWORDS_UNEQUAL, false);
			} else if (password1.length() < 6) {
				new ErrorMessage(this, PrimeRequest.ResponseCode.PASSWORDS_TOO_SHORT, false);
			} else {
				// Both copies are sent even though they are equal by now.
				RegisterRequest request = new RegisterRequest(Prime.CLOUD_LOCATION, email, password1, password2);
				request.setOnResponseListener((response, code) -> {
					if (code == PrimeRequest.ResponseCode.NO_ERROR) {
						// Set before the post so saved state records success even if the panel
						// swap has not run.
						mSuccess = true;
						registrationSuccessful();
					} else {
						new ErrorMessage(this, code, false);
					}
				});
				Prime.Send(request);
			}
		});

		// Reopens on the success panel after recreation, once the listeners are set.
		if (mSuccess) {
			registrationSuccessful();
		}
	}

	private void registrationSuccessful()
	{
		Runnable runnable = () -> {
			findViewById(R.id.register_fields).setVisibility(View.GONE);
			findViewById(R.id.registration_successful).setVisibility(View.VISIBLE);
			findViewById(R.id.login).setVisibility(View.VISIBLE);
			findViewById(R.id.register).setVisibility(View.GONE);
		};

		// Skipped once onDestroy has cleared the handler.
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
