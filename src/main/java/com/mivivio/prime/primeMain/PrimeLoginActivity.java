/*
 * Lets the user log in to a device with a typed password. The target address comes from the
 * KEY_IP_ADDRESS intent extra, or from the selected device's host name when that extra is empty,
 * and it is kept across recreation through the saved state. Pressing Login sends a
 * PrimeLoginRequest. The screen closes on success and shows an error message otherwise. Back and
 * the home arrow both return to the launcher, with activities above it cleared.
 */
package com.mivivio.prime.primeMain;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.PrimeLoginRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.DeviceList;

/**
 * This class logs in to the PRIME with a password.
 *
 */
public class PrimeLoginActivity extends BaseActivity {
    /**
     * Key used both as the intent extra name and as the saved-state key for the target address.
     */
    public static String KEY_IP_ADDRESS  = "KEY_IP_ADDRESS";
    private DeviceList mDeviceList;

    /**
     * An empty string means no explicit address was given, so the selected device is used.
     */
    private String mIpAddress = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_password);

        if (savedInstanceState != null) {
            // A restored value takes precedence over the launching intent, so the original target
            // survives recreation.
            mIpAddress = savedInstanceState.getString(KEY_IP_ADDRESS, "");
        }
        else {
            mIpAddress = getIntent().getStringExtra(KEY_IP_ADDRESS);
        }

        mDeviceList = DeviceList.get(getApplicationContext());

        final EditText passwordChange = findViewById(R.id.password);
        TextView login = findViewById(R.id.login);

        login.setOnClickListener(view -> {
            String ssid;

            // The target is chosen at click time, so a change to the selected device before the
            // click is picked up.
            if (mIpAddress.isEmpty()) {
                ssid = mDeviceList.getSelectedDeviceHostName();
            } else {
                ssid = mIpAddress;
            }

            // The password is read from the field at the moment of the click, not when the screen
            // is created.
            PrimeLoginRequest logInReq = new PrimeLoginRequest(ssid, passwordChange.getText().toString());
            logInReq.setOnResponseListener((response, responseCode) -> {
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    // finish is the overridden version below, so closing on success also plays the
                    // zoom-out transition.
                    finish();
                } else {
                    new ErrorMessage(this, responseCode, false);
                }
            });

            Prime.Send(logInReq);
        });

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IP_ADDRESS, mIpAddress);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the same exit animation for every finish call.
        overridePendingTransition(R.anim.hold, R.anim.zoom_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //clears the activities above the launcher from the backstack
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CLEAR_DISPLAY", true);
        startActivity(intent);
        overridePendingTransition(R.anim.hold, R.anim.zoom_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
          // The toolbar home arrow follows the same path as the back button.
          onBackPressed();
        }
        // Returns true for every menu item, marking each one as handled.
        return true;
    }
}
