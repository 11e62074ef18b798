/*
 * Lists the Wi-Fi networks seen by the selected device and opens NetworkDialogFragment for the
 * network the user taps. While the activity is resumed, a java.util.Timer asks the device for its
 * network list every 15 seconds. Each response is posted through mHandler to the main thread,
 * where updateList merges it into the adapter by SSID and records the wlan0 IP address. Pulling to
 * refresh sends a rescan request and restarts polling with a 10 second delay. The firmware version
 * is fetched once and kept across recreation with the IP address, and both are handed to the
 * dialog.
 */
package com.mivivio.prime.primeSettings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.comm.DeviceRequests.GetNetworksRequest;
import com.mivivio.comm.DeviceRequests.GetReScanRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetIdentityRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.WifiModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkActivity
        extends AppCompatListActivity {

    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Replaced in onResume and Rescan and cancelled in onPause; a cancelled Timer cannot schedule
     * again, so each restart builds a new one.
     */
    private Timer mTimer;

    /**
     * Created in onCreate, so it posts to the main thread; updateList uses it so that adapter and
     * view changes run there, whatever thread the response arrives on.
     */
    private Handler mHandler;

    private DeviceList mDeviceList;

    /**
     * Set only after a successful identity request, so onResume asks again until one succeeds.
     */
    private boolean mFirmwareLoaded = false;

    private String mFirmwareVersion = "";

    private String mIpAddress = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_select_wifi);

        mDeviceList = DeviceList.get(this);

        if (savedInstanceState != null) {
            mIpAddress = savedInstanceState.getString("ip", "");
            mFirmwareLoaded = savedInstanceState.getBoolean("FIRMWARE_LOADED", false);
            mFirmwareVersion = savedInstanceState.getString("FIRMWARE", "");
        }

        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        // The spinner stays on until the first successful updateList; polling itself starts only
        // in onResume.
        mSwipeRefresh.setRefreshing(true);

        ArrayList<WifiModel> list = new ArrayList<>();
        setListAdapter(new WifiArrayAdapter(this,
                list));

        mHandler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("FIRMWARE_LOADED", mFirmwareLoaded);
        savedInstanceState.putString("FIRMWARE", mFirmwareVersion);
        savedInstanceState.putString("ip", mIpAddress);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (! mFirmwareLoaded) {
            GetFirmwareVersion();
        }

        mSwipeRefresh.setOnRefreshListener(this::Rescan);

        //Request the network list every 15 seconds
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                GetNetworks();
            }
        };
        // A delay of 0 fetches at once on resume, then every 15000 ms at a fixed rate; GetNetworks
        // runs on the Timer's background thread.
        mTimer.scheduleAtFixedRate(task, 0, 15000);
    }

    @Override
    public void onPause() {
        super.onPause();

        mTimer.cancel();
    }

    private class WifiArrayAdapter extends ArrayAdapter<WifiModel> {

        WifiArrayAdapter(Activity context, List<WifiModel> items) {
            super(context, R.layout.wifi_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //WifiNetwork
            WifiModel network = getItem(position);

            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.wifi_list_item, null);

            //Widgets
            ImageView signalImage = convertView.findViewById(R.id.signal_strength);
            ImageView secureImage = convertView.findViewById(R.id.secure);
            TextView text = convertView.findViewById(android.R.id.text1);
            TextView wifiStatus = convertView.findViewById(android.R.id.text2);

            //Determine Signal Strength Image
            int signalImageResource;
            // Signal is in dBm. Above -45 gets the full icon, above -60 three quarters, above -75
            // half, and anything else a quarter, so -50 gets sig_75 and exactly -75 falls to
            // sig_25.
            int strength = network.getSignal();

            if (strength > -45) {
                signalImageResource = R.drawable.sig_100;
            } else if (strength > -60) {
                signalImageResource = R.drawable.sig_75;
            } else if (strength > -75) {
                signalImageResource = R.drawable.sig_50;
            } else {
                signalImageResource = R.drawable.sig_25;
            }

            signalImage.setImageResource(signalImageResource);

            if (network.isSecure()) {
                secureImage.setVisibility(View.VISIBLE);

                int icon = R.drawable.icon_wpa;
                secureImage.setImageResource(icon);
            } else {
                // INVISIBLE keeps the icon's space in the row, while the status line uses GONE and
                // takes no space when the network is not connected.
                secureImage.setVisibility(View.INVISIBLE);
            }

            text.setText(network.getSsid());

            if (network.isConnected()) {
                wifiStatus.setVisibility(View.VISIBLE);
            } else {
                wifiStatus.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * Cancels the running poll and starts a new one whose first fetch waits 10 s and then repeats
     * every 15 s, then asks the device to rescan. Only a failed rescan is reported; the next
     * successful updateList turns the spinner off.
     */
    private void Rescan() {
        mSwipeRefresh.setRefreshing(true);

        mTimer.cancel();

        //Request the network list every 15 seconds, starting after 10 seconds
        mTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                GetNetworks();
            }
        };
        mTimer.scheduleAtFixedRate(task, 10000, 15000);

        GetReScanRequest get = new GetReScanRequest(mDeviceList.getSelectedDeviceHostName());

        get.setOnResponseListener((response, responseCode) -> {
            if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(this, responseCode, true);
            }
        });

        Prime.Send(get);
    }

    /**
     * On success the response goes to updateList, which moves to the main thread; each failing
     * tick shows its own ErrorMessage.
     */
    private void GetNetworks() {
        GetNetworksRequest get = new GetNetworksRequest(mDeviceList.getSelectedDeviceHostName());

        get.setOnResponseListener((response, responseCode) -> {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                updateList(response);
            } else {
                new ErrorMessage(this, responseCode, true);
            }
        });

        Prime.Send(get);
    }

    /**
     * Failures are ignored here. A success without a firmware key still marks the firmware as
     * loaded and leaves mFirmwareVersion unchanged.
     */
    private void GetFirmwareVersion() {
        GetIdentityRequest get = new GetIdentityRequest(mDeviceList.getSelectedDeviceHostName());

        get.setOnResponseListener((response, responseCode) -> {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                mFirmwareLoaded = true;

                try {
                    mFirmwareVersion = response.getString("firmware");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Prime.Send(get);
    }

    /**
     * For each services entry, every adapter item with the same SSID gets the new dBm and
     * connected state, where connected means state equals "online". If no item matches, a new
     * WifiModel is added with the ethernet Address, the dBm and the security array as text. Items
     * the device stops reporting are never removed.
     */
    private void updateList(JSONObject object) {
        Runnable updateTask = () -> {
            try {
                JSONArray networks = object.getJSONArray("services");
                WifiArrayAdapter adapter = (WifiArrayAdapter) getListAdapter();

                for (int i=0; i < networks.length(); ++i) {
                    JSONObject network = networks.getJSONObject(i);

                    //Get the JSON objects values
                    String name = network.getString("name");
                    boolean uniquePoint = true;

                    //Check all the current items in the array adapter for this point
                    for (int j=0; j < adapter.getCount(); ++j) {
                        WifiModel model = adapter.getItem(j);

                        if (model != null) {
                            //If this point is already in the list, then just update its value
                            if (model.getSsid().equals(name)) {
                                uniquePoint = false;

                                model.setSignal(network.getInt("dBm"));
                                model.setConnected(network.getString("state").equals("online"));
                            }
                        }
                    }

                    //If this is a unique point, then add it to the list
                    if (uniquePoint) {
                        WifiModel model = new WifiModel(name,
                                network.getJSONObject("ethernet").getString("Address"),
                                network.getInt("dBm"),
                                network.getJSONArray("security").toString());

                        model.setConnected(network.getString("state").equals("online"));

                        adapter.add(model);
                    }
                }

                // wlan0 must be present or the JSONException ends the update before the spinner is
                // turned off; a missing ip keeps the previous address.
                JSONObject wlan0 = object.getJSONObject("wlan0");

                if (wlan0.has("ip")) {
                    mIpAddress = wlan0.getString("ip");
                }

                // Needed for the in-place signal and state changes above; ArrayAdapter.add
                // notifies only for the items it adds.
                adapter.notifyDataSetChanged();

                mSwipeRefresh.setRefreshing(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };

        mHandler.post(updateTask);
    }

    /**
     * Marks only the clicked network as checked and opens NetworkDialogFragment for it with the
     * current IP address and firmware, which stay empty strings until they are known; the final
     * redraw shows the new checked states.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        WifiArrayAdapter adapter = (WifiArrayAdapter) getListAdapter();

        //Check the clicked item, uncheck all others
        for (int i=0; i < adapter.getCount(); ++i) {
            WifiModel model = adapter.getItem(i);

            if (model != null) {
                if (i == position) {
                    model.setChecked(true);

                    NetworkDialogFragment f = new NetworkDialogFragment();
                    f.setNetwork(model);
                    f.setIpAddress(mIpAddress);
                    f.setFirmware(mFirmwareVersion);
                    f.show(getSupportFragmentManager(), "network_dialog");
                } else {
                    model.setChecked(false);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

}
