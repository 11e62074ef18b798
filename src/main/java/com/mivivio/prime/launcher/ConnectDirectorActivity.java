/*
 * Scans Wi-Fi for networks whose SSID contains "director-", lists them, and on a tap joins the
 * chosen open network before handing its SSID to DirectorSetupActivity. mState is shared by
 * startScan, the WifiReceiver callbacks, a 10-second retry timer and list clicks: startScan sets
 * SCANNING, scan results set IDLE (or CONNECTING when the remembered mDevice shows up again), and
 * a CONNECTED broadcast for a matching director network calls onConnected. onStart records the
 * user's own network id so disconnectFromDirector can switch back to it on back press. The
 * selection, scan flag, state and listed networks survive recreation as Bundle values, with the
 * state and list stored as Gson JSON.
 */
package com.mivivio.prime.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.directorWizard.DirectorSetupActivity;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.primeWizard.ui.WifiModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity to connect to a Director controller
 */
public class ConnectDirectorActivity extends AppCompatListActivity {

    /**
     * SSID the user picked, or empty when none; scan results and network-state broadcasts are
     * matched against it.
     */
    private String mDevice = "";
    /**
     * True once scan results have filled the list; decides whether onCreate rescans and whether
     * onSaveInstanceState stores the list.
     */
    private boolean mScanned = false;
    /**
     * Read and written from the main thread and from the Timer thread used for connection retries.
     */
    State mState = State.IDLE;
    public static final String TAG = "MY_AI_ACTIVITY";

    private TextView mConnectingText;
    private TextView mNoDirectorsText;
    private Handler mHandler;
    /**
     * Retry timer for a connection attempt; cancelled and replaced each time a new attempt starts.
     */
    private Timer mTimer;
    private SwipeRefreshLayout mSwipeRefresh;


    /////////////////////////////////////////////////////
    //                                                 //
    //                ACTIVITY METHODS                 //
    //                                                 //
    /////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_director);

        List<WifiModel> list = new ArrayList<>();

        if (savedInstanceState != null) {
            mDevice = savedInstanceState.getString("DEVICE", "");
            mScanned = savedInstanceState.getBoolean("SCANNED", false);

            Gson gson = new Gson();
            mState = gson.fromJson(savedInstanceState.getString("STATE"), State.class);
            list = gson.fromJson(savedInstanceState.getString("WIFI_LIST"), new TypeToken<ArrayList<WifiModel>>(){}.getType());
            // The list is only saved once a scan has finished
            if (list == null) {
                list = new ArrayList<>();
            }
        }

        // Created on the main thread, so runnables posted by startScan touch the views on the main
        // thread even when startScan is called from the Timer thread.
        mHandler = new Handler();

        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        mConnectingText = (TextView) findViewById(R.id.connecting);
        mNoDirectorsText = (TextView) findViewById(R.id.no_directors);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        mWifiReceiver = new WifiReceiver();

        // Registered for the activity's whole life and unregistered in onDestroy.
        registerReceiver(mWifiReceiver, intentFilter);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);


        setListAdapter(new DirectorArrayAdapter(this, list));

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing mScanned means a refresh interrupted by recreation is rescanned rather
                // than restored.
                setListAdapter(null);
                mScanned = false;
                startScan();
            }
        });



        // Rescans when no scan has finished yet or when the activity was recreated mid-scan or
        // mid-connection; otherwise the restored list is shown and the empty message follows its
        // size.
        if (!mScanned || mState != State.IDLE) {
            System.out.println("REFRESHING");
            startScan();
        } else {
            if (getListAdapter().getCount() == 0) {
                mNoDirectorsText.setVisibility(View.VISIBLE);
            } else {
                mNoDirectorsText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences.Editor editor = getSharedPreferences("NETWORK_SETTINGS", MODE_PRIVATE).edit();

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        // A network id of -1 means Wi-Fi is not connected; director networks are skipped so the
        // saved id always belongs to a non-director network.
        if (wifiInfo.getNetworkId() != -1) {
            if (!DeviceList.isAiSsid(wifiInfo.getSSID())) {
                editor.putInt("NETWORK_ID", wifiInfo.getNetworkId());
                editor.apply();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DEVICE", mDevice);
        outState.putBoolean("SCANNED", mScanned);

        Gson gson = new Gson();

        // The list is written only after a scan, which is why onCreate substitutes an empty list
        // when WIFI_LIST is absent.
        if (mScanned) {
            List<WifiModel> list = new ArrayList<>();
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                list.add((WifiModel) getListAdapter().getItem(i));
            }
            outState.putString("WIFI_LIST",  gson.toJson(list));
        }

        outState.putString("STATE", gson.toJson(mState));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWifiReceiver);
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The SSID is kept so a later scan or CONNECTED broadcast can recognise this network.
        mDevice = ((WifiModel)getListAdapter().getItem(position)).getSsid();
        InitiateWifiConnection(mDevice);
        mState = State.CONNECTING;
    }

    private void startScan() {
        // Posted 100 ms later on the main handler; setting SCANNING is what lets the next
        // SCAN_RESULTS broadcast fill the list, since results arriving in any other state are
        // ignored.
        Runnable mRun = new Runnable() {
            @Override
            public void run() {
                System.out.println("REFRESHING");
                mSwipeRefresh.setRefreshing(true);
                mConnectingText.setVisibility(View.GONE);
                mNoDirectorsText.setVisibility(View.GONE);
                mWifiManager.startScan();
                mState = State.SCANNING;
            }
        };
        mHandler.postDelayed(mRun, 100);
    }


    public void InitiateWifiConnection(String device) {
        System.out.println("NOT REFRESHING");
        mSwipeRefresh.setRefreshing(false);
        mNoDirectorsText.setVisibility(View.GONE);
        mConnectingText.setVisibility(View.VISIBLE);

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // getSSID returns the name in double quotes, so they are stripped before comparing; a
        // match skips joining and goes straight to setup.
        if (wifiInfo != null && wifiInfo.getSSID().replace("\"", "").equals(device)) {
            System.out.println("Already Connected");
            onConnected(device);
            return;
        } else {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // Retry loop: if after 10 s the state is still CONNECTING or SCANNING, a new scan
            // starts, and when its results contain mDevice the receiver calls this method again,
            // rescheduling the timer.
            mTimer.schedule( new TimerTask() {
                @Override
                public void run() {
                    if (mState == State.CONNECTING || mState == State.SCANNING) {
                        startScan();
                    }
                }
            }, 10000);
        }

        try {
            if (!device.isEmpty()) {
                // Builds an open-network configuration (no key management) with the SSID wrapped
                // in double quotes as WifiConfiguration requires.
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + device + "\"";

                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                int netID = mWifiManager.addNetwork(conf);

                mWifiManager.saveConfiguration();
                // Drops the current network, then enables the new one with disableOthers set to
                // true so the reconnect goes to it.
                mWifiManager.disconnect();

                mWifiManager.enableNetwork(netID, true);
                mWifiManager.reconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        disconnectFromDirector();
    }


    /**
     * Opens the Director setup for the connected network
     */
    private void onConnected(String ssid) {
        System.out.println("NOT REFRESHING");
        mSwipeRefresh.setRefreshing(false);
        mConnectingText.setVisibility(View.GONE);
        mNoDirectorsText.setVisibility(View.GONE);
        if (mTimer != null) {
            mTimer.cancel();
        }
        mState = State.IDLE;
        finish();
        Intent i = new Intent(getApplicationContext(), DirectorSetupActivity.class);
        i.putExtra("SSID", ssid);
        startActivity(i);
    }

    public void disconnectFromDirector() {
        SharedPreferences preferences = getSharedPreferences("NETWORK_SETTINGS", MODE_PRIVATE);
        // -1 is the default when onStart never saved an id; then reconnect only resumes whatever
        // network Wi-Fi picks.
        int prevNetworkId = preferences.getInt("NETWORK_ID", -1);
        if (prevNetworkId != -1) {
            mWifiManager.enableNetwork(prevNetworkId, false);
        }
        mWifiManager.reconnect();
    }


    /**
     * Wifi scan and network state broadcast receiver
     */
    WifiManager mWifiManager;
    WifiReceiver mWifiReceiver;

    class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                if (mState == State.SCANNING) {

                    System.out.println("NOT REFRESHING");
                    mSwipeRefresh.setRefreshing(false);
                    mConnectingText.setVisibility(View.GONE);

                    mState = State.IDLE;

                    List<ScanResult> scanResults = mWifiManager.getScanResults();
                    List<WifiModel> list = new ArrayList<>();
                    boolean found = false;

                    // Only SSIDs containing "director-" are listed; each row keeps the SSID, the
                    // value DeviceList.getSnFromSsid derives from it, and a 0–99 signal level.
                    for (int i = 0; i < scanResults.size(); i++) {

                        if (scanResults.get(i).SSID.contains("director-")) {

                            ScanResult scanResult = scanResults.get(i);

                            list.add(new WifiModel(
                                    scanResult.SSID,
                                    DeviceList.getSnFromSsid(scanResult.SSID),
                                    WifiManager.calculateSignalLevel(scanResult.level, 100),
                                    false));

                            // If the SSID the user picked is seen again, for example on a scan
                            // started by the 10-second retry, the join is retried and the state
                            // set to CONNECTING so the selection is kept.
                            if (scanResults.get(i).SSID.equals(mDevice)) {
                                InitiateWifiConnection(mDevice);
                                mState = State.CONNECTING;
                            }
                            found = true;
                        }
                    }

                    // Still IDLE here means the picked network was not in the results, so the
                    // selection is forgotten.
                    if (mState == State.IDLE) {
                        mDevice = "";
                    }

                    if (!found) {
                        mNoDirectorsText.setVisibility(View.VISIBLE);
                    } else {
                        mNoDirectorsText.setVisibility(View.GONE);
                    }

                    setListAdapter(new DirectorArrayAdapter(ConnectDirectorActivity.this, list));
                    mScanned = true;

                }
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // getExtraInfo holds the quoted SSID; with mDevice empty the contains check
                // matches any name, so any director network that connects while scanning or
                // connecting opens setup.
                if(    info.getState().equals(NetworkInfo.State.CONNECTED)
                        && (mState == State.CONNECTING || mState == State.SCANNING)
                        && info.getExtraInfo().contains(mDevice)
                        && info.getExtraInfo().contains("director-")) {
                    onConnected(info.getExtraInfo().replace("\"", ""));
                }
            }
        }
    }

    /**
     * IDLE after a scan or connection, SCANNING while waiting for scan results, CONNECTING while
     * waiting to join the picked network.
     */
    enum State {
        IDLE, SCANNING, CONNECTING
    }



    /**
     * ArrayAdapter for displaying a list of available Directors
     */
    class DirectorArrayAdapter extends ArrayAdapter<WifiModel> {

        DirectorArrayAdapter(Activity context, List<WifiModel> list) {
            super(context, R.layout.prime_list_item, list);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final WifiModel model = getItem(position);

            // Rows are reused when the list view supplies a recycled view; a new one is inflated
            // only when it does not.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.prime_list_item, null);
            }

            ImageView sigStrength = (ImageView) convertView.findViewById(R.id.signal_strength);
            ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);

            int sig = R.drawable.sig_25;

            // The level is 0–99 from calculateSignalLevel(level, 100): 75 and up shows sig_100,
            // 50–74 sig_75, 25–49 sig_50, below 25 the default sig_25; for example 60 shows
            // sig_75.
            int sigLevel = model.getSignal();

            if (sigLevel >= 75) {
                sig = R.drawable.sig_100;
            } else if (sigLevel >= 50) {
                sig = R.drawable.sig_75;
            } else if (sigLevel >= 25) {
                sig = R.drawable.sig_50;
            }

            sigStrength.setImageResource(sig);

            // Every row carries the same title; networks are told apart by the second line.
            text1.setText(getString(R.string.director));

            // Shows the value stored as the model's MAC, which the receiver filled from
            // DeviceList.getSnFromSsid.
            text2.setText(model.getMac());

            icon.setImageResource(R.drawable.icon_director);

            return convertView;
        }
    }
}
