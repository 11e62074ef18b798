/*
 * Checks which Wi-Fi network the phone is on and offers setup for the product behind it, in Prime
 * or Director mode as set by the IS_AIFI extra. updateDisplay is the hub: from the current SSID it
 * clears the stored state, keeps it, queries the device at the fixed access-point address, or
 * takes the SSID itself as the network name. populateInformation then shows either the connected
 * panel (container2) or the default panel (container1). A Wi-Fi state receiver reruns
 * updateDisplay on each move into CONNECTED, and openSetup finishes this screen and starts demo
 * registration, Prime setup or Director setup.
 */
package com.mivivio.prime.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetIdentityRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorSetup.DirectorSetupModel;
import com.mivivio.prime.directorSetup.DirectorSetupTankNameActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.AifiSetupModel;
import com.mivivio.prime.primeSetup.AifiSetupTankNameActivity;
import com.mivivio.prime.utilities.NetworkUtilities;

import java.util.List;

import org.json.JSONException;

public class ConnectPromptActivity extends BaseActivity {

    /**
     * Key to determine in Prime or Director configuration.
     */
    public static String KEY_IS_AIFI = "IS_AIFI";

    /**
     * Key to store the network SSID.
     */
    private static String KEY_NETWORK = "NETWORK";

    /**
     * Key to store the firmware version.
     */
    private static String KEY_FIRMWARE = "FIRMWARE";

    /**
     * Key to store if the device is a demo.
     */
    private static String KEY_DEMO = "DEMO";

    /**
     * Key to store if the device is a child.
     */
    private static String KEY_PARENT = "PARENT";

    /**
     * Key to indicate if the screen has been dismissed.
     */
    private static String KEY_DISMISSED = "DISMISSED";

    /**
     * Request used to get the status info of the connected device.
     */
    private Prime.RequestTask mRequest;

    /**
     * Wifi Manager used to grab the current ssid.
     */
    private WifiManager mWifiManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it also runs while the screen is
     * stopped.
     */
    private WifiReceiver mWifiReceiver;

    /**
     * Container1 view.
     */
    private RelativeLayout mContainer1;

    /**
     * Container2 view.
     */
    private LinearLayout mContainer2;

    /**
     * Whether the user is connected to a Prime / Director product.
     */
    private boolean mIsAifi = true;

    /**
     * Connected network name.
     */
    private String mNetwork = "";

    /**
     * Connected device firmware.
     */
    private String mFirmware = "";

    /**
     * If the connected device is a master or child.
     */
    private String mParent = "";

    /**
     * If the connected device is a demo unit.
     */
    private String mDemo = "";

    /**
     * If the dismiss button was pressed.
     */
    private boolean mDismissed = false;

    /**
     * Network selection image.
     */
    private ImageView mNetworkSelectionImage;

    /**
     * Add current device button.
     */
    private Button mCurrentDeviceButton;

    /**
     * Add previous device button.
     */
    private Button mPreviousDeviceButton;

    /**
     * Product logo when connected.
     */
    private ImageView mProductIsoImage;

    /**
     * Text that shows which product you connected.
     */
    private TextView mConnectedMessage;

    /**
     * Text that shows the serial of the product you connected.
     */
    private TextView mSerialText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connect_prompt);

        //Setup and Retrieve all necessary information for later use.
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent. IS_AIFI defaults to true, which means
            // Prime mode, when neither one carries it.
            mIsAifi = savedInstanceState.getBoolean(KEY_IS_AIFI, true);
            mNetwork = savedInstanceState.getString(KEY_NETWORK, "");
            mFirmware = savedInstanceState.getString(KEY_FIRMWARE, "");
            mDemo = savedInstanceState.getString(KEY_DEMO, "");
            mParent = savedInstanceState.getString(KEY_PARENT, "");
            mDismissed = savedInstanceState.getBoolean(KEY_DISMISSED, false);
        } else {
            mIsAifi = getIntent().getBooleanExtra(KEY_IS_AIFI, true);
        }

        // This receiver lives from here until onDestroy, not just while the screen is resumed, so
        // a reconnect in the background still refreshes the fields.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        registerReceiver(mWifiReceiver, intentFilter);
        // The Wi-Fi service comes from the application context, as Android advises, so the service
        // does not keep a reference to this activity.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        //Find views
        mContainer1 = (RelativeLayout) findViewById(R.id.container1);
        mContainer2 = (LinearLayout) findViewById(R.id.container2);
        mNetworkSelectionImage = (ImageView) findViewById(R.id.network_selection);
        mCurrentDeviceButton = (Button) findViewById(R.id.add_current_device);
        mPreviousDeviceButton = (Button) findViewById(R.id.add_previous_device);
        mProductIsoImage = (ImageView) findViewById(R.id.product_iso);
        mConnectedMessage = (TextView) findViewById(R.id.youre_connected_message);
        mSerialText = (TextView) findViewById(R.id.youre_connected_serial);

        //Setup button listeners.
        Button button = (Button) findViewById(R.id.youre_connected_setup_button);
        // The setup button on the connected panel and the add-current-device button both go to
        // openSetup, which acts on whatever the fields hold at tap time.
        button.setOnClickListener(v -> openSetup());

        mCurrentDeviceButton.setOnClickListener(v -> openSetup());

        // This screen is finished first, so Back from the device list does not return here.
        mPreviousDeviceButton.setOnClickListener(v -> {
            finish();
            startActivity(new Intent(getApplicationContext(), ConnectPrimeActivity.class));
        });

        button = (Button) findViewById(R.id.button_settings);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
        });

        button = (Button) findViewById(R.id.youre_connected_dismiss);
        button.setOnClickListener(v -> {
            // Dismiss only sets the flag. populateInformation then shows container1 even though a
            // network is known, and updateDisplay clears the flag again once a different product
            // network is seen.
            mDismissed = true;
            updateDisplay();
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        //Save previous network id
        SharedPreferences.Editor edit = getSharedPreferences("NETWORK_SETTINGS", Context.MODE_PRIVATE).edit();

        // Saves the network id of the current Wi-Fi under NETWORK_ID in NETWORK_SETTINGS. An id of
        // -1 means there is no configured network, and SSIDs that DeviceList.isAiSsid accepts are
        // skipped, so joining a device network never overwrites the saved id.
        WifiInfo info = mWifiManager.getConnectionInfo();
        int id = info.getNetworkId();
        if (id != -1 && !DeviceList.isAiSsid(info.getSSID())) {
            edit.putInt("NETWORK_ID", id);
            edit.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the network on every return to the foreground, because the user may have
        // changed Wi-Fi in system settings.
        updateDisplay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending identity query when the screen leaves the foreground. updateDisplay in
        // onResume sends a new one if it is still needed.
        if (mRequest != null) {
            mRequest.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWifiReceiver);
    }

    /**
     * Setup product image and labels and ensure the correct text is shown.
     */
    private void updateDisplay() {
        //Determine what SSID to setup with
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Because && binds tighter than ||, the network matches only when isAiFiSsid holds in
        // Prime mode or the SSID contains director- in Director mode. For example, a director-
        // network in Prime mode fails both halves, so every stored field is cleared and the
        // default panel shows. A null WifiInfo also lands here.
        if (info == null || !(DeviceList.isAiFiSsid(info.getSSID()) && mIsAifi || info.getSSID().contains("director-") && !mIsAifi)) {
            mNetwork = "";
            mFirmware = "";
            mDemo = "";
            mParent = "";
            mDismissed = false;

            populateInformation();
        } else if (!mNetwork.isEmpty() && info.getSSID().contains(mNetwork)) {
            //Reorientation or other... do nothing and populate display.
            populateInformation();
        } else if (mIsAifi) {
            //Prime - ip address is always the same, so we can query
            mNetwork = "";
            mDismissed = false;
            // No display update happens in this branch. On success getInformation sets the network
            // name and calls updateDisplay again, which takes the branch above when the SSID
            // contains that prefix-serial name.
            getInformation();
        } else {
            //Director - ip address is grabbed from the router - we can't know with absolute certainty
            //that it is a director until we search the network with UDP.
            mNetwork = info.getSSID().replace("\"", "");
            mDismissed = false;
            populateInformation();
        }
    }

    private void populateInformation() {
        if (!mNetwork.isEmpty()) {
            // Every label is derived from mNetwork alone: DeviceList parses the device type,
            // product name and serial out of it.
            mProductIsoImage.setImageResource(DeviceList.getIsoImageResourceForDevice(DeviceList.getDeviceTypeFromString(mNetwork)));
            Device.type type = DeviceList.getDeviceTypeFromString(mNetwork);
            String productName = getString(DeviceList.getStringResourceForDevice(type));
            mSerialText.setText(DeviceList.getSnFromSsid(mNetwork));
            String message = getString(R.string.youre_connected_message, productName);
            mConnectedMessage.setText(message);
            mCurrentDeviceButton.setText(getString(R.string.add_current_device, productName, DeviceList.getSnFromSsid(mNetwork)));
            mCurrentDeviceButton.setVisibility(View.VISIBLE);
        } else {
            mCurrentDeviceButton.setVisibility(View.INVISIBLE);
        }
        // The mode picks the illustration, and the previous-device list is offered only in Prime
        // mode.
        Drawable drawable = getResources().getDrawable(mIsAifi ? R.drawable.network_selection_prime : R.drawable.network_selection_director);
        mNetworkSelectionImage.setImageDrawable(drawable);
        mPreviousDeviceButton.setVisibility(mIsAifi ? View.VISIBLE : View.INVISIBLE);

        // The connected panel appears only when a network is known and has not been dismissed.
        // Otherwise the default panel shows.
        if (!mNetwork.isEmpty() && !mDismissed) {
            mContainer1.setVisibility(View.GONE);
            mContainer2.setVisibility(View.VISIBLE);
        } else {
            mContainer1.setVisibility(View.VISIBLE);
            mContainer2.setVisibility(View.GONE);
        }
    }

    private void getInformation() {
        // Prime devices are reached at the fixed access-point address, so no discovery is needed
        // before this query.
        GetIdentityRequest getIdentity = new GetIdentityRequest(getIpAddress());
        getIdentity.setOnResponseListener((response, responseCode) -> {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {

                Device.type productType;
                String sn;
                String firmware;
                String parent;
                String demo;

                try {
                    productType = Device.type.getType(this, response.getString("product"));
                    sn = response.getString("serial_number");
                    firmware = response.getString("firmware");
                    parent = response.getString("parent");
                    demo = "";
                    if (response.has("demo")) {
                        demo = response.getString("demo");
                    }

                    // The four fields are assigned only after every read succeeds. A reply missing
                    // serial_number, firmware or parent leaves them with their earlier values.
                    mNetwork = productType.getPrefix() + "-" + sn;
                    mFirmware = firmware;
                    mParent = parent;
                    mDemo = demo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A device with a parent is reported as already being a child, and the display is
                // left as it was.
                if (!mParent.isEmpty()) {
                    /*
                     * Show error message that this device is already connected as a child
                     */
                    new ErrorMessage(this, PrimeRequest.ResponseCode.DEVICE_IS_CHILD, false);
                } else {
                    updateDisplay();
                }
            }
        });

        mRequest = Prime.SendAndReturn(getIdentity);
    }

    private void openSetup() {
        // This screen finishes before the next one starts, in every branch, so it is not kept on
        // the back stack.
        finish();
        if (mIsAifi) {
            if (!mDemo.isEmpty()) {
                //Demo mode - add master only.
                String sn = DeviceList.getSnFromSsid(mNetwork);
                Device.type productType = DeviceList.getDeviceTypeFromString(mNetwork);
                DeviceList deviceList = DeviceList.get(this);
                // Adds the unit as a direct-connection device named with the demo string. The loop
                // then finds the entry with the same type and serial, ignoring case, marks it as
                // the demo master and selects it.
                deviceList.addDevice(DeviceList.getDeviceTypeFromString(mNetwork), getString(R.string.demo), Device.connection.DIRECT, sn, Device.subtype.NONE);
                List<Device> devices = deviceList.getDeviceList();
                for (Device d : devices) {
                    if (d.getType() == productType &&
                            d.getSn().equalsIgnoreCase(sn)) {
                        d.setDemo("master");
                        deviceList.setSelectedDevice(d);
                        break;
                    }
                }

                Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("REOPEN_DEVICE", true);
                startActivity(intent);
            } else {
                // The Prime setup model carries the network name, the fixed access-point address
                // and the firmware from the identity reply.
                AifiSetupModel aifiSetupModel = new AifiSetupModel();
                aifiSetupModel.deviceSsid = mNetwork;
                aifiSetupModel.ipAddress = getIpAddress();
                aifiSetupModel.firmware = mFirmware;

                Intent intent = new Intent(getApplicationContext(), AifiSetupTankNameActivity.class);
                aifiSetupModel.save(intent);
                startActivity(intent);
            }

        } else {
            // In Director mode the address is the DHCP gateway of the current Wi-Fi, turned from
            // its integer form into text by NetworkUtilities.intToIp.
            String ip = NetworkUtilities.intToIp(mWifiManager.getDhcpInfo().gateway);
            DirectorSetupModel directorSetupModel = new DirectorSetupModel();
            directorSetupModel.deviceSsid = mNetwork;
            directorSetupModel.ipAddress = ip;

            Intent intent = new Intent(getApplicationContext(), DirectorSetupTankNameActivity.class);
            directorSetupModel.save(intent);
            startActivity(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All six fields are saved so that updateDisplay can take its keep-state branch after
        // recreation, without a new query.
        outState.putBoolean(KEY_IS_AIFI, mIsAifi);
        outState.putString(KEY_NETWORK, mNetwork);
        outState.putString(KEY_FIRMWARE, mFirmware);
        outState.putString(KEY_DEMO, mDemo);
        outState.putString(KEY_PARENT, mParent);
        outState.putBoolean(KEY_DISMISSED, mDismissed);
    }


    /**
     * The device's access-point address (Prime.ACCESS_POINT_LOCATION), used both for the identity query and for Prime setup.
     */
    private String getIpAddress() {
        return Prime.ACCESS_POINT_LOCATION;
    }

    class WifiReceiver extends BroadcastReceiver {

        /**
         * The last detailed state seen. It is null before the first broadcast, so that broadcast
         * only records the state and never triggers a refresh.
         */
        private NetworkInfo.DetailedState mState = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // A refresh happens only on a change into CONNECTED. For example, CONNECTING followed
            // by CONNECTED calls updateDisplay, while a repeated CONNECTED does not.
            if (mState != null && info.getDetailedState() != mState) {
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    updateDisplay();
                }
            }
            mState = info.getDetailedState();
        }
    }

}
