/*
 * Form that registers a director by name and serial number. The name must be non-empty, and the
 * serial must be exactly 8 characters after trimming and upper-casing. When nobody is logged in,
 * the director is stored only in the DeviceList as LOCAL. When logged in, an AddDeviceRequest goes
 * to the cloud: success stores it as CLOUD, INVALID_DIRECTOR shows the server's error, and any
 * other failure falls back to the local add. A successful add closes the screen.
 */
package com.mivivio.prime.launcher;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.comm.MyAiRequests.AddDeviceRequest;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorLayout.LoadingDialogFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDirectorActivity extends BaseActivity {
    private EditText mDirectorName;
    private EditText mDirectorSerialNumber;
    private DeviceList mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceList = DeviceList.get(this);

        setContentView(R.layout.activity_add_director);

        mDirectorName = findViewById(R.id.director_name);
        mDirectorSerialNumber = findViewById(R.id.director_serial_number);
        TextView addDirector = findViewById(R.id.add_director);

        addDirector.setOnClickListener(v -> {
            // The serial is trimmed and upper-cased before the length check, so " ab12cd34 "
            // becomes "AB12CD34", has length 8 and passes.
            String serialNumber = mDirectorSerialNumber.getText().toString().trim().toUpperCase();
            String directorName = mDirectorName.getText().toString().trim();

            // The name is checked first, so an empty name reports that error even when the serial
            // is wrong as well.
            if (directorName.isEmpty()) {
                new ErrorMessage(AddDirectorActivity.this, PrimeRequest.ResponseCode.ENTER_DIRECTOR_NAME, false);
            } else if (serialNumber.length() != 8) {
                new ErrorMessage(AddDirectorActivity.this, PrimeRequest.ResponseCode.INVALID_DIRECTOR_SERIAL_NUMBER, false);
            } else {
                if (!MyCookieStore.loggedIn()) {
                    addLocally(directorName, serialNumber);
                } else {
                    addToMyAi(directorName, serialNumber);
                }
            }
        });
    }

    /**
     * Used for logged-out users and as the fallback after a failed cloud add. It shows a toast,
     * records the device as LOCAL and closes the screen.
     */
    private void addLocally(String directorName, String serialNumber) {
        Toast.makeText(this.getApplicationContext(), R.string.director_added_local_message, Toast.LENGTH_LONG).show();
        mDeviceList.addDevice(Device.type.DIRECTOR, directorName, Device.connection.LOCAL, serialNumber, Device.subtype.NONE);
        finish();
    }

    private void addToMyAi(String directorName, String serialNumber) {
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

        // The loading fragment is removed explicitly only on INVALID_DIRECTOR. On the other paths
        // the activity finishes.
        getSupportFragmentManager().beginTransaction().add(loadingDialogFragment, "loading").commit();

        AddDeviceRequest addDeviceRequest
                = new AddDeviceRequest(Prime.CLOUD_LOCATION, "director-" + serialNumber, directorName, true);

        addDeviceRequest.setOnResponseListener((response, code) -> {
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                Toast.makeText(this.getApplicationContext(), R.string.director_added_myai_message, Toast.LENGTH_LONG).show();
                mDeviceList.addDevice(Device.type.DIRECTOR, directorName, Device.connection.CLOUD, serialNumber, Device.subtype.NONE);
                finish();
            } else if (code == PrimeRequest.ResponseCode.INVALID_DIRECTOR) {
                getSupportFragmentManager().beginTransaction().remove(loadingDialogFragment).commit();
                try {
                    if (response.has("response")) {
                        JSONObject innerResponse = response.getJSONObject("response");
                        if (innerResponse.has("error")) {
                            String errorMessage = innerResponse.getString("error");
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setMessage(errorMessage);
                            dialogBuilder.setPositiveButton(android.R.string.ok, null);
                            dialogBuilder.create().show();
                        } else {
                            new ErrorMessage(AddDirectorActivity.this, code, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other error code still saves the director, as a local device.
                addLocally(directorName, serialNumber);
            }
        });
        Prime.Send(addDeviceRequest);
    }
}
