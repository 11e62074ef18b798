/*
 * Works out from the selected device and the current Wi-Fi state which connection step is missing,
 * then shows a dialog that cannot be cancelled and drives that step until the parent fragment's
 * Listener can be told to connect. needToConnect picks a connectionRequirement, and onResume wires
 * the buttons and dispatches to the show method for that state. Joining a network and searching
 * for an IP run a Timer whose tasks post to mHandler for a 30-second countdown; success comes from
 * WifiReceiver or a device IP, and timeout moves to a FAILED state. mState and mSecondsLeft are
 * shared by ticks, receiver and buttons, and are saved for recreation.
 */
package com.mivivio.prime.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.Timer;
import java.util.TimerTask;

/**
 *  Dialog that gets the phone ready to reach the selected device:
 *  joins the device network or the local network, or waits for the
 *  device's ip address and lets the user enter it by hand.
 */

public class ConnectDialogFragment extends DialogFragment {

    public static final String KEY_DIALOG_FRAGMENT = "dialog_fragment_connect";

    /**
     * Bundle keys that carry the current step and the remaining countdown across recreation.
     */
    private static final String KEY_STATE = "KEY_STATE";
    private static final String KEY_SECONDS = "KEY_SECONDS";

    TextView mMessage;
    ProgressBar mProgress;
    EditText mEditText;

    private DeviceList mDeviceList;
    private WifiManager mWifiManager;
    private connectionRequirement mState = connectionRequirement.GOOD;
    private WifiReceiver mWifiReceiver;
    private Handler mHandler;
    private Timer mTimer;
    /**
     * The countdown runs from mSecondsLeft down to 0, one tick per second; progress is (30 - left)
     * * 100 / 30, so 20 seconds left shows 33.
     */
    private final int mMaxSeconds = 30;
    private int mSecondsLeft = 30;
    private Listener mListener;
    AlertDialog mDialog;
    Button mOkButton;

    public interface Listener {
        void onConnect();
    }

    /**
     * A linear search over the enum values; an unknown stored number falls back to GOOD, which
     * makes onResume dismiss and report connect.
     */
    private connectionRequirement stateFromInt(int value){
        for(connectionRequirement connection : connectionRequirement.values()){
            if(connection.getValue() == value){
                return connection;
            }
        }
        return connectionRequirement.GOOD;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with the dialog flags set in onCreateDialog, this leaves the buttons as the
        // only way to close the dialog.
        setCancelable(false);
        mDeviceList = DeviceList.get(getActivity().getApplicationContext());
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(savedInstanceState != null){
            // The default of 1 is the value of GOOD.
            mState = stateFromInt(savedInstanceState.getInt(KEY_STATE, 1));
            mSecondsLeft = savedInstanceState.getInt(KEY_SECONDS, mMaxSeconds);
        } else{
            // Only a fresh instance reads the live Wi-Fi state; a restored one resumes its saved
            // step.
            mState = needToConnect(getActivity().getApplicationContext(), mDeviceList.getSelectedDevice());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The listener comes only from the parent fragment, never from the activity.
            mListener = (Listener) getParentFragment();
        } catch(ClassCastException e){
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_connect_dialog, null));
        // These two buttons get null listeners here; onResume sets click listeners directly on
        // their Button views, and those clicks do not dismiss the dialog automatically.
        builder.setNeutralButton(R.string.settings, null);
        builder.setPositiveButton(android.R.string.ok, null);
        // The host activity must be a LauncherActivity; cancel clears its current display and
        // closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int which) -> {
            ((LauncherActivity) getActivity()).clearCurrentDisplay();
        });
        mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // Returning true for BACK consumes that key so it cannot close the dialog; other keys are
        // not consumed.
        mDialog.setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> keyCode == KeyEvent.KEYCODE_BACK);
        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created on the main thread, so the Timer threads post their UI updates through it.
        mHandler = new Handler();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        // Registered here and unregistered in onPause, so Wi-Fi callbacks arrive only while the
        // dialog is in the foreground.
        getActivity().registerReceiver(mWifiReceiver, intentFilter);
        // The dialog's views and buttons are looked up here because the dialog has been shown by
        // the time onResume runs.
        mMessage = mDialog.findViewById(R.id.cd_message);
        mProgress = mDialog.findViewById(R.id.cd_progress);
        mEditText = mDialog.findViewById(R.id.cd_edittext);
        mOkButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays hidden while joining or searching; the failure screens make it visible.
        mOkButton.setVisibility(View.GONE);
        mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener((View v) -> {
            // After a failed IP search, opening settings resets the countdown and state, so the
            // next onResume starts a full 30-second search again.
            if(mState == connectionRequirement.FAILED_GET_IP){
                mSecondsLeft = mMaxSeconds;
                mState = connectionRequirement.NEED_IP;
            }
            // Leaving for system settings pauses the fragment, which stops the timer and the
            // receiver.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        });
        mOkButton.setOnClickListener((View v) -> {
            // The typed text is used as the device IP; the watcher enables OK only for a text that
            // matches the IP pattern.
            if(mState == connectionRequirement.FAILED_GET_IP) {
                Device device = mDeviceList.getSelectedDevice();
                device.setIp(mEditText.getText().toString());
                mDeviceList.saveDevice(device);
                dismiss();
                mListener.onConnect();
            } else {
                Device device = mDeviceList.getSelectedDevice();
                // On the other failure screens, a LOCAL device still without an IP restarts the IP
                // search with a fresh countdown; any other device goes straight to the listener.
                if(device.getIp().isEmpty() && device.getConnection() == Device.connection.LOCAL) {
                    if(mTimer != null) {
                        mTimer.cancel();
                    }
                    mSecondsLeft = mMaxSeconds;
                    showIpSearching();
                } else{
                    dismiss();
                    mListener.onConnect();
                }
            }
        });
        System.out.println("DIALOG STATE: " + mState.toString());
        // Both NEED network states share the joining screen; GOOD and any unmatched state dismiss
        // at once and report connect.
        if(mState == connectionRequirement.NEED_DEVICE_NETWORK) {
            showConnecting();
        } else if(mState == connectionRequirement.NEED_LOCAL_NETWORK) {
            showConnecting();
        } else if(mState == connectionRequirement.NEED_IP) {
            showIpSearching();
        } else if(mState == connectionRequirement.FAILED_CONNECT_DEVICE) {
            showConnectDeviceFailed();
        } else if(mState == connectionRequirement.FAILED_CONNECT_NETWORK) {
            showConnectNetworkFailed();
        } else if(mState == connectionRequirement.FAILED_GET_IP) {
            showIpSearchFailed();
        } else{
            dismiss();
            mListener.onConnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mWifiReceiver);
        if(mTimer != null){
            mTimer.cancel();
        }
        // Drops ticks that are already queued; setting mHandler to null makes any timer task that
        // still fires skip its post, because each one checks for null.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as the enum's number and mapped back through stateFromInt.
        outState.putInt(KEY_STATE, mState.getValue());
        outState.putInt(KEY_SECONDS, mSecondsLeft);
    }

    private void showConnecting() {
        // The whole setup is posted so that it runs on the main thread.
        Runnable runnable = () -> {
            // The label is the generic network string, or the device type's name when joining the
            // device network.
            String network = getString(R.string.network);
            if(mState == connectionRequirement.NEED_DEVICE_NETWORK) {
                Device device = mDeviceList.getSelectedDevice();
                network = getString(DeviceList.getStringResourceForDevice(device.getType()));
            }
            mMessage.setText(getString(R.string.format_connecting_to, network));
            // Tries once now, then the first task on the Timer retries every 10 seconds.
            connectToNetwork();
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    connectToNetwork();
                }
            }, 10000, 10000);
            // Progress is set before the decrement, so from 30 the ticks show 0, 3, and so on up
            // to 96 at one second left; the tick that reaches 0 runs the timeout.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Runnable action = () -> {
                        mProgress.setProgress((mMaxSeconds - mSecondsLeft) * 100 / mMaxSeconds);
                        mSecondsLeft--;
                        if(mSecondsLeft == 0) {
                            // Cancelling the Timer stops both the retry task and the tick task.
                            if(mTimer != null){
                                mTimer.cancel();
                            }
                            // The failure screen depends on which network was being joined.
                            if(mState == connectionRequirement.NEED_LOCAL_NETWORK) {
                                showConnectNetworkFailed();
                            } else{
                                showConnectDeviceFailed();
                            }
                        }
                    };
                    if(mHandler != null){
                        mHandler.post(action);
                    }
                }
            }, 1000, 1000);
        };

        if(mHandler != null){
            mHandler.post(runnable);
        }
    }

    private void connectToNetwork() {
        if(mState == connectionRequirement.NEED_DEVICE_NETWORK) {
            System.out.println("CONNECT TO DEVICE NETWORK");
            Device device = mDeviceList.getSelectedDevice();
            String type;
            // Demo devices use the fixed name ai-demo; any other device uses its type prefix, a
            // dash and its serial in upper case, so prefix P and serial ab12 give P-AB12.
            if(!device.getDemo().isEmpty())     type = "ai-demo";
            else                                type = device.getType().getPrefix() + "-" + device.getSn().toUpperCase();
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration takes the SSID in double quotes; no key management makes it an
            // open network.
            wifiConfig.SSID = "\"" + type + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // The network is then looked up by its quoted SSID among the configured networks and
            // enabled with disableOthers set to true.
            mWifiManager.addNetwork(wifiConfig);
            // When the configured list is null, nothing is enabled and the 10-second retry tries
            // again.
            if(mWifiManager.getConfiguredNetworks() == null){
                return;
            }
            for(WifiConfiguration config : mWifiManager.getConfiguredNetworks()) {
                if(config.SSID != null && config.SSID.equals(wifiConfig.SSID)) {
                    mWifiManager.enableNetwork(config.networkId, true);
                    break;
                }
            }
        } else if(mState == connectionRequirement.NEED_LOCAL_NETWORK) {
            System.out.println("CONNECT TO LOCAL NETWORK");
            // Enable all networks except for ai
            if(mWifiManager.getConfiguredNetworks() != null){
                for(WifiConfiguration config : mWifiManager.getConfiguredNetworks()){
                    // AI networks are disabled so the phone does not rejoin a device network;
                    // every other configured network is enabled.
                    if(DeviceList.isAiSsid(config.SSID)){
                        System.out.println("Disable: " + config.SSID);
                        mWifiManager.disableNetwork(config.networkId);
                    } else {
                        System.out.println("Enable: " + config.SSID);
                        mWifiManager.enableNetwork(config.networkId, true);
                    }
                }
            }
            WifiInfo info = mWifiManager.getConnectionInfo();
            if(info != null) {
                // Disconnect from device network
                if(DeviceList.isAiFiSsid(info.getSSID())){
                    mWifiManager.disconnect();
                }
            }
            mWifiManager.reconnect();
        }
    }

    private void showIpSearching() {
        // The state is set before the post, so a save that happens before the posted action runs
        // still records NEED_IP.
        mState = connectionRequirement.NEED_IP;
        Runnable action = () -> {
            Device device = mDeviceList.getSelectedDevice();
            mMessage.setText(getString(R.string.format_searching_for_device, getString(DeviceList.getStringResourceForDevice(device.getType()))));
            mEditText.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            mOkButton.setVisibility(View.GONE);
            // Progress resumes from the saved countdown, so 12 seconds left shows (30 - 12) * 100
            // / 30 = 60.
            mProgress.setProgress((mMaxSeconds - mSecondsLeft) * 100 / mMaxSeconds);
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Here the decrement comes before the progress update, unlike the tick in
                    // showConnecting.
                    Runnable action = () -> {
                        mSecondsLeft--;
                        mProgress.setProgress((mMaxSeconds - mSecondsLeft) * 100 / mMaxSeconds);
                        // Each tick polls the Device captured when this screen was shown; a
                        // non-empty IP ends the search with success.
                        if(!device.getIp().isEmpty()) {
                            mTimer.cancel();
                            dismiss();
                            mListener.onConnect();
                        } else if(mSecondsLeft == 0) {
                            if(mTimer != null){
                                mTimer.cancel();
                            }
                            showIpSearchFailed();
                        }
                    };
                    if(mHandler != null){
                        mHandler.post(action);
                    }
                }
            }, 1000, 1000);
        };
        if(mHandler != null) {
            mHandler.post(action);
        }
    }

    private void showConnectDeviceFailed() {
        // The failure state is recorded so that the OK button and onSaveInstanceState act on it;
        // OK is shown enabled so the user can continue.
        mState = connectionRequirement.FAILED_CONNECT_DEVICE;
        Device device = mDeviceList.getSelectedDevice();
        mProgress.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.format_failed_connect_device, getString(DeviceList.getStringResourceForDevice(device.getType())), device.getSn()));
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setEnabled(true);
    }

    private void showConnectNetworkFailed() {
        mState = connectionRequirement.FAILED_CONNECT_NETWORK;
        mProgress.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.format_failed_connect_network));
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setEnabled(true);
    }

    private void showIpSearchFailed() {
        // Manual IP entry: OK is visible but disabled until the text is a valid address.
        mState = connectionRequirement.FAILED_GET_IP;
        Device device = mDeviceList.getSelectedDevice();
        mProgress.setVisibility(View.GONE);
        mMessage.setText(getString(R.string.format_failed_ip_address, getString(DeviceList.getStringResourceForDevice(device.getType()))));
        mEditText.setVisibility(View.VISIBLE);
        mOkButton.setVisibility(View.VISIBLE);
        mOkButton.setEnabled(false);
        // The field is cleared before the watcher is added.
        mEditText.setText("");
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (Patterns.IP_ADDRESS.matcher(charSequence).matches() ){
                    mOkButton.setEnabled(true);
                } else {
                    mOkButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * The checks run in order and the first match wins; for example, a LOCAL device with an empty
     * IP while the phone is on a home network fails the first check and returns NEED_IP.
     */
    public static connectionRequirement needToConnect(Context context, Device device) {
        // Returns required connection based on device settings and current network status
        if(context == null) { return connectionRequirement.GOOD; }
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID returns the name in double quotes, which is why later checks use contains rather
        // than equals.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        boolean supplicantCompleted = (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED);

        System.out.println("CONNECTED TO: " + wifiManager.getConnectionInfo().getSSID());

        // This first check applies to LOCAL and CLOUD devices alike, so even a CLOUD device yields
        // NEED_LOCAL_NETWORK while the phone is on an AI network.
        if(device.getConnection() != Device.connection.DIRECT && wifiManager.getConnectionInfo().getSSID() != null
                && DeviceList.isAiSsid(wifiManager.getConnectionInfo().getSSID()) && wifiManager.getConfiguredNetworks() != null){
            // Phone is connected to an AI device network but we need a local network
            return connectionRequirement.NEED_LOCAL_NETWORK;
        }
        else if(device.getConnection() == Device.connection.LOCAL && device.getIp().isEmpty()) {
            // Local device has no ip address yet
            return connectionRequirement.NEED_IP;
        }
        else if((device.getConnection() == Device.connection.DIRECT && ssid.contains(device.getSn().toUpperCase()) && DeviceList.isAiSsid(ssid) && device.getDemo().isEmpty() && supplicantCompleted)
              || (device.getConnection() == Device.connection.DIRECT && ssid.contains("ai-demo") && !device.getDemo().isEmpty() && supplicantCompleted)
              || (device.getConnection() == Device.connection.LOCAL && !device.getIp().equals(""))
              || (device.getConnection() == Device.connection.CLOUD)) {
            // Direct devices on their own network, local devices with an ip and all cloud devices are good to go
            System.out.println("GOOD TO GO");
            // A DIRECT device counts as joined only when its SSID holds the upper-case serial (or
            // ai-demo for demo devices) and the supplicant is COMPLETED.
            return connectionRequirement.GOOD;
        }
        else if(device.getConnection() == Device.connection.DIRECT) {
            // Above checks failed for a direct device
            if(Build.VERSION.SDK_INT >= 27) {
                // API 27 and later: report the device network as failed
                return connectionRequirement.FAILED_CONNECT_DEVICE;
            } else {
                // We need a device network
                return connectionRequirement.NEED_DEVICE_NETWORK;
            }
        }
        // Reached only by a connection kind other than DIRECT, LOCAL and CLOUD, since each of
        // those returns earlier.
        return connectionRequirement.GOOD;
    }

    /**
     * The numbers are what gets saved in the bundle, so each must stay unique for stateFromInt to
     * map it back.
     */
    public enum connectionRequirement {
        GOOD (1),
        NEED_IP(2),
        NEED_LOCAL_NETWORK(3),
        NEED_DEVICE_NETWORK(4),
        FAILED_CONNECT_NETWORK(5),
        FAILED_CONNECT_DEVICE(6),
        FAILED_GET_IP(7);

        private final int mValue;

        connectionRequirement(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Reacts to Wi-Fi state broadcasts by reading and changing the outer mState and showing the
     * matching screen.
     */
    class WifiReceiver extends BroadcastReceiver {

        /**
         * Ensures onConnect is called at most once per receiver, since CONNECTED broadcasts can
         * repeat before onPause unregisters it.
         */
        private boolean connectCalled = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction() != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                // A network counts as joined only when the connection is Wi-Fi, fully connected
                // and its supplicant is COMPLETED.
                if(networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED && networkInfo.isConnected()
                        && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // The placeholder <unknown ssid> is reported when the real name is not
                    // available, so such events are ignored.
                    if (!wifiInfo.getSSID().equals("<unknown ssid>")) {
                        String ssid = wifiInfo.getSSID();
                        // While joining the local network, any SSID that is not an AI SSID counts
                        // as success.
                        if (mState == connectionRequirement.NEED_LOCAL_NETWORK && !DeviceList.isAiSsid(ssid)) {
                            // Local network found
                            Device device = mDeviceList.getSelectedDevice();
                            // The joining countdown is cancelled and a fresh 30-second IP search
                            // starts, because a LOCAL device still needs an address.
                            if(device.getIp().isEmpty() && device.getConnection() == Device.connection.LOCAL) {
                                // Local device with no ip
                                if(mTimer != null){ mTimer.cancel(); }
                                mSecondsLeft = mMaxSeconds;
                                showIpSearching();
                            } else {
                                dismiss();
                                if (!connectCalled){
                                    mListener.onConnect();
                                }
                                connectCalled = true;
                            }
                        } else if(mState == connectionRequirement.NEED_DEVICE_NETWORK && DeviceList.isAiSsid(ssid)) {
                            // Device network found
                            Device device = mDeviceList.getSelectedDevice();
                            String network;
                            if(!device.getDemo().isEmpty()) { network = "ai-demo"; }
                            else                    { network = device.getType().getPrefix() + "-" + device.getSn().toUpperCase(); }
                            // contains is used because the SSID comes with surrounding quotes.
                            if(ssid.contains(network)) {
                                dismiss();
                                if (!connectCalled){
                                    mListener.onConnect();
                                }
                                connectCalled = true;
                            }
                        }
                    }
                }
            }
        }
    }


}
