/*
 * Shows the details of one chosen Wi-Fi network for the selected device and, on Connect, sends
 * that device a request to join the network with the typed password. The caller must supply the
 * network, IP address and firmware version through the setters before the dialog is created,
 * because onCreateDialog reads the network's SSID for the title. The dialog is built in
 * onCreateDialog, its views are filled and the Connect button's enabled state is set in onResume,
 * and the three values survive recreation through onSaveInstanceState. On a successful response
 * the stored device record is updated and the launcher is brought back; otherwise an error message
 * is shown.
 */
package com.mivivio.prime.primeSettings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.DeviceRequests.SetNetworkRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.WifiModel;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;

public class NetworkDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and the restore step in onCreateDialog.
     */
    private static final String KEY_IP_ADDRESS = "KEY_IP_ADDRESS";
    private static final String KEY_FIRMWARE_VERSION = "KEY_FIRMWARE_VERSION";
    private static final String KEY_WIFI_NETWORK = "KEY_WIFI_NETWORK";

    private String mIpAddress;
    private String mFirmwareVersion;
    private WifiManager mWifiManager;
    private Dialog mDialog;
    /**
     * Must be non-null by onCreateDialog, which reads its SSID for the title and again in the
     * Connect handler.
     */
    private WifiModel mWifiNetwork;
    /**
     * Assigned in onResume; the Connect handler reads it later, at click time.
     */
    private EditText mPasswordField;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (savedInstanceState != null) {
            // On recreation the saved values replace whatever the setters supplied, with "" when a
            // key is absent.
            mIpAddress = savedInstanceState.getString(KEY_IP_ADDRESS, "");
            mFirmwareVersion = savedInstanceState.getString(KEY_FIRMWARE_VERSION, "");
            mWifiNetwork = new Gson().fromJson(savedInstanceState.getString(KEY_WIFI_NETWORK, ""), WifiModel.class);
        }

        // The application context is used to obtain the WifiManager, whose scan results are read
        // when Connect is pressed.
        Context context = getActivity().getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // A null parent is passed because the AlertDialog supplies the container when the view is
        // set.
        @SuppressLint({"InflateParams","SetTextI18n"})
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_network_dialog, null);

        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.connect, (dialogInterface, i) -> {

            // Held in a final local so the response listener, which runs after the request
            // completes, can update the same list.
            final DeviceList deviceList = DeviceList.get(getActivity().getBaseContext());

            // The password is read at click time; for a connected or open network the field is
            // hidden but its text is still sent.
            SetNetworkRequest request = new SetNetworkRequest(
                    deviceList.getSelectedDeviceHostName(),
                    mWifiNetwork.getSsid(),
                    mPasswordField.getText().toString());

            ScanResult scanResult;
            // Legacy "psk" encryption is chosen only when all three hold: some scan result's SSID
            // equals the chosen SSID and advertises WPA but not WPA2, the firmware string
            // contains "1.0.0", and the network is typed WPA. Once set, the flag stays true for
            // the rest of the loop.
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            boolean doLegacyConnect = false;

            // Firmware 1.0.0 needs "psk" encryption for WPA (not WPA2) networks
            for (Iterator<ScanResult> it = scanResults.iterator(); it.hasNext();) {
                scanResult = it.next();
                if (scanResult.SSID.equals(mWifiNetwork.getSsid())) {
                    // Capabilities are lowercased before matching, so "[WPA-PSK-CCMP]" matches (it
                    // has "wpa" but not "wpa2"), while "[WPA2-PSK-CCMP]" is skipped because it
                    // contains both.
                    if ( (scanResult.capabilities.toLowerCase().contains("wpa")
                            && !scanResult.capabilities.toLowerCase().contains("wpa2")) ) {
                        if (mFirmwareVersion != null) {
                            if (mFirmwareVersion.contains("1.0.0") && mWifiNetwork.getSecurityType() == WifiModel.security.WPA) {
                                doLegacyConnect = true;
                            }
                        }
                    }
                }
            }

            // Without the flag the request keeps whatever encryption it has by default.
            if (doLegacyConnect) {
                request.setEncryption("psk");
            }
            // Captured once so the asynchronous response listener uses this activity reference.
            FragmentActivity activity = getActivity();
            request.setOnResponseListener((response, responseCode) -> {

                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    Device device = deviceList.getSelectedDevice();
                    // The stored IP is cleared and only a DIRECT connection is switched to LOCAL;
                    // other connection types are saved unchanged.
                    device.setIp("");
                    if (device.getConnection() == Device.connection.DIRECT) {
                        device.setConnection(Device.connection.LOCAL);
                    }
                    deviceList.saveDevice(device);

                    // CLEAR_TOP brings an existing launcher to the top instead of stacking a new
                    // one, and the CLEAR_DISPLAY extra is passed to it.
                    Intent launch = new Intent(activity, LauncherActivity.class);
                    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launch.putExtra("CLEAR_DISPLAY", true);
                    activity.startActivity(launch);
                } else {
                    // Any response code other than NO_ERROR is handed to ErrorMessage together
                    // with the captured activity.
                    ErrorMessage errorMessage = new ErrorMessage(activity, responseCode, true);
                }

            });
            Prime.Send(request);

        });
        // Cancel only dismisses the dialog; no request is sent.
        dialogBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
        });
        dialogBuilder.setTitle(mWifiNetwork.getSsid());
        // Back cannot dismiss the dialog; only Connect or Cancel closes it.
        dialogBuilder.setCancelable(false);

        mDialog = dialogBuilder.create();

        return mDialog;
    }

    public void onResume() {
        super.onResume();

        // DialogFragment shows the dialog in onStart, so by onResume its inflated views can be
        // found through the dialog.
        mPasswordField = mDialog.findViewById(R.id.password);

        // Connection status
        int status = R.string.not_connected;
        if (mWifiNetwork.isConnected()) status = R.string.connected;
        ((TextView) mDialog.findViewById(R.id.status_field)).setText(status);

        // We want to show the IP address and hide the password field for the connected network
        if (mWifiNetwork.isConnected()) {
            ((TextView) mDialog.findViewById(R.id.ip_address_field)).setText(mIpAddress);
            // For the connected network the password is hidden and button1 (the positive Connect
            // button) is disabled, so it cannot be re-sent.
            mPasswordField.setVisibility(View.GONE);

            // Disable connect button
            mDialog.findViewById(android.R.id.button1).setEnabled(false);

        } else {
            // Hide password if not secured
            if (!mWifiNetwork.isSecure()) {
                // An open network leaves Connect enabled with no password; a secure one starts
                // disabled and relies on the watcher below.
                mPasswordField.setVisibility(View.GONE);

            } else {
                // Disable connect button until password entered
                mDialog.findViewById(android.R.id.button1).setEnabled(false);
            }

            // Don't show IP address for all other networks
            mDialog.findViewById(R.id.ip_address).setVisibility(View.GONE);
        }

        // Security status
        WifiModel.security security = mWifiNetwork.getSecurityType();
        // Security types not matched by the checks below stay shown as unknown.
        int securityString = R.string.security_unknown;
        if (security == WifiModel.security.WPA) securityString = R.string.security_wpa;
        if (security == WifiModel.security.WEP) securityString = R.string.security_wep;
        if (security == WifiModel.security.NONE) securityString = R.string.security_none;
        ((TextView) mDialog.findViewById(R.id.security_field)).setText(securityString);

        // MAC address
        ((TextView) mDialog.findViewById(R.id.mac_address_field)).setText(mWifiNetwork.getMac());

        // Connect is enabled whenever the field is non-empty; clearing the text disables it again.
        mPasswordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mDialog.findViewById(android.R.id.button1).setEnabled(!TextUtils.isEmpty(mPasswordField.getText()));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IP_ADDRESS, mIpAddress);
        outState.putString(KEY_FIRMWARE_VERSION, mFirmwareVersion);
        // The network is stored as a Gson JSON string and parsed back into a WifiModel in
        // onCreateDialog.
        outState.putString(KEY_WIFI_NETWORK, new Gson().toJson(mWifiNetwork));
    }

    public void setFirmware(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public void setIpAddress(String ip) {
        mIpAddress = ip;
    }

    public void setNetwork(WifiModel wifiNetwork) {
        mWifiNetwork = wifiNetwork;
    }
}
