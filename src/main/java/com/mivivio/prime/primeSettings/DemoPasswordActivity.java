/*
 * Collects a password and its confirmation, checks them locally when the action bar OK item is
 * pressed, and sends a passing pair to the selected device before moving on to
 * EnableDemoModeActivity. Length is checked first, then equality.
 */
package com.mivivio.prime.primeSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetPasswordRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.model.DeviceList;

public class DemoPasswordActivity extends BaseActivity {

    EditText mConfirmPassword;
    EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_password);

        mPassword = findViewById(R.id.password);
        mConfirmPassword = findViewById(R.id.confirm_password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_demo_password, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case R.id.action_ok: {
                String password = mPassword.getText().toString();
                String confirm = mConfirmPassword.getText().toString();

                // The length check runs before the match check, so a short mismatched pair reports
                // too short; for example "abc" and "xyz" give PASSWORDS_TOO_SHORT.
                if (password.length() < 6) {
                    new ErrorMessage(this, PrimeRequest.ResponseCode.PASSWORDS_TOO_SHORT, false);
                } else if (!password.equals(confirm))  {
                    new ErrorMessage(this, PrimeRequest.ResponseCode.PASSWORDS_UNEQUAL, false);
                } else {
                    DeviceList devices = DeviceList.get(this);
                    // The empty string is passed as the second argument, and both the password and
                    // its confirmation are sent.
                    SetPasswordRequest request = new SetPasswordRequest(devices.getSelectedDeviceHostName(), "", password, confirm);

                    // Only failures are reported here; success needs no handling because the next
                    // screen starts right after sending.
                    request.setOnResponseListener((response, code) -> {
                        if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                            new ErrorMessage(this, code, false);
                        }
                    });

                    Prime.Send(request);

                    // Starts without waiting for the response, so a failed request shows its error
                    // after EnableDemoModeActivity is already opening.
                    startActivity(new Intent(this, EnableDemoModeActivity.class));
                }

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
