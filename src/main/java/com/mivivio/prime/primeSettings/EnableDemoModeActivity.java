/*
 * Offers two demo types for the selected device, confirms the choice in a dialog, and sends it to
 * the device. On success the device is registered again as a direct connection marked with that
 * type, and the launcher is brought back with CLEAR_TOP. While a request is pending,
 * mSendingRequest blocks a second send and the home button; only a failed request clears it.
 */
package com.mivivio.prime.primeSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetDemoRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

public class EnableDemoModeActivity extends BaseActivity {

    private boolean mSendingRequest = false;
    private DeviceList mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable_demo_mode);

        mDeviceList = DeviceList.get(this);

        RelativeLayout masterButton = findViewById(R.id.demo_master_button);
        masterButton.setOnClickListener(v -> doubleCheck("master"));

        RelativeLayout slaveButton = findViewById(R.id.demo_slave_button);
        slaveButton.setOnClickListener(v -> doubleCheck("slave"));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed while sending, so back navigation is blocked; every other case goes to
        // the superclass.
        int id = item.getItemId();

        // Swallow the home button while a request is in flight
        return id == android.R.id.home && mSendingRequest || super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is sent until the positive button is pressed; cancel only closes the dialog.
     */
    private void doubleCheck(String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.demo_double_check_title)
                .setMessage(R.string.demo_double_check_message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
                .setPositiveButton(R.string.demo_double_check_yes, (dialog, which) -> {
                    setPrimeDemo(type);
                });

        builder.create().show();
    }

    private void setPrimeDemo(String type) {
        // Ignores a second confirmation while the first request is still pending.
        if (mSendingRequest) {
            return;
        }

        mSendingRequest = true;
        SetDemoRequest request = new SetDemoRequest(mDeviceList.getSelectedDeviceHostName(), type);
        request.setOnResponseListener((response, code) -> {
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                Device oldDevice = mDeviceList.getSelectedDevice();

                // A non-cloud entry is removed together with its stored file, so the direct entry
                // added next replaces it; a cloud entry is kept alongside.
                if (oldDevice.getConnection() != Device.connection.CLOUD) {
                    mDeviceList.getDeviceList().remove(oldDevice);
                    getApplicationContext().deleteFile(oldDevice.getFilename());
                }

                // The direct entry is built from the old device's fields and then looked up again
                // below by type, direct connection and case-insensitive serial to get the stored
                // instance.
                mDeviceList.addDevice(oldDevice.getType(), oldDevice.getName(), Device.connection.DIRECT, oldDevice.getSn(), oldDevice.getSubType());

                for (Device device : mDeviceList.getDeviceList()) {
                    if (device.getType() == oldDevice.getType() && device.getConnection() == Device.connection.DIRECT && device.getSn().equalsIgnoreCase(oldDevice.getSn())) {
                        // Only the first match is selected, marked with the demo type and saved.
                        mDeviceList.setSelectedDevice(device);
                        device.setDemo(type);
                        mDeviceList.saveDevice(device);

                        break;
                    }
                }

                Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                // CLEAR_TOP returns to an existing launcher instance, and the REOPEN_DEVICE extra
                // is set to true; mSendingRequest stays set after success.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("REOPEN_DEVICE", true);
                startActivity(intent);
            } else {
                // Cleared only on failure so the user can try again.
                mSendingRequest = false;
                new ErrorMessage(this, code, true);
            }
        });

        Prime.Send(request);
    }
}
