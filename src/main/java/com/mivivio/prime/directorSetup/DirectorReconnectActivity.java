/*
 * After setup, drops the current Wi-Fi connection and keeps rejoining the open network named by
 * model.deviceSsid until a CONNECTED broadcast for that name closes the screen. Joining starts 5 s
 * after resume. It retries every 10 s, and a progress bar advances every 0.5 s; if the bar fills
 * first, the screen switches to a panel that lets the user open Wi-Fi settings or continue.
 * onResume creates the handler and registers the receiver, while onPause cancels the timer, clears
 * pending posts and nulls the handler. The state and model are kept in the saved bundle across
 * recreation.
 */
package com.mivivio.prime.directorSetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DirectorReconnectActivity extends BaseActivity {

    private State mState = State.RECONNECTING_DIRECTOR;

    private LinearLayout mReconnecting;
    private LinearLayout mUserReconnecting;
    private ProgressBar mProgressBar;
    private Timer mTimer;
    private WifiManager mWifiManager;
    private WifiReceiver mWifiReceiver;
    private Handler mHandler;
    private DirectorSetupModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reconnect);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The saved name is matched against each enum value, and a name that matches none leaves
        // the default RECONNECTING_DIRECTOR.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("STATE", State.RECONNECTING_DIRECTOR.toString());
            for (State s : State.values()) {
                if (state.equals(s.toString())) {
                    mState = s;
                }
            }
            model = DirectorSetupModel.load(savedInstanceState);
        } else {
            // Only a fresh start disconnects, so recreating the activity does not drop a
            // connection already under way.
            if (mWifiManager != null) {
                mWifiManager.disconnect();
            }
            model = DirectorSetupModel.load(getIntent());
        }

        mReconnecting = findViewById(R.id.reconnecting_to_director);
        mUserReconnecting = findViewById(R.id.user_reconnecting);
        mProgressBar = findViewById(R.id.progressBar);

        Button settingsButton = findViewById(R.id.settings);

        settingsButton.setOnClickListener(
                view -> startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)));

        Button nextButton = findViewById(R.id.next_button);

        nextButton.setOnClickListener(
                view -> finish());
    }

    /**
     * Both tasks share one Timer, so a single cancel stops the retries and the progress ticks
     * together.
     */
    private void showReconnect() {
        Runnable runnable = () -> {
            mReconnecting.setVisibility(View.VISIBLE);
            // The first attempt is immediate, then repeats come every 10000 ms after a 10000 ms
            // delay.
            reconnect();
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    reconnect();
                }
            }, 10*1000, 10*1000);

            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Timer threads must not touch views, so each tick is posted to the
                    // main-thread handler and adds 1; with a bar max of 100, failure would come
                    // about 50 s after the ticks start.
                    Runnable runnable = () -> {
                        mProgressBar.setProgress(mProgressBar.getProgress() + 1);
                        if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                            failedToReconnect();
                        }
                    };
                    // mHandler is read once into a local because onPause can null the field
                    // meanwhile; after a pause the tick is simply dropped.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(runnable);
                    }
                }
            }, 500, 500);
        };

        // A null handler means the activity is paused, so nothing starts.
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    private void reconnect() {
        if (mState == State.RECONNECTING_DIRECTOR) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects a plain SSID wrapped in double quotes; KeyMgmt.NONE marks
            // the network as open.
            wifiConfig.SSID = String.format("\"%s\"", model.deviceSsid);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            int netId = mWifiManager.addNetwork(wifiConfig);
            mWifiManager.saveConfiguration();
            // enableNetwork with true disables the other networks, so the following reconnect aims
            // at this one.
            mWifiManager.disconnect();
            mWifiManager.enableNetwork(netId, true);
            mWifiManager.reconnect();
        }
    }

    private void failedToReconnect() {
        // Once in this state, reconnect does nothing and the receiver stops retrying; the state is
        // saved, so it also holds after recreation.
        mState = State.USER_RECONNECTING;
        mReconnecting.setVisibility(View.INVISIBLE);
        mUserReconnecting.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored as the enum name, which onCreate matches back.
        savedInstanceState.putString("STATE", mState.toString());
        model.save(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        mHandler = new Handler();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        mWifiReceiver = new WifiReceiver();
        registerReceiver(mWifiReceiver, filter);

        // The progress is reset on each resume, so a pause restarts the whole countdown after
        // another 5000 ms.
        if (mState == State.RECONNECTING_DIRECTOR) {
            mReconnecting.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mHandler.postDelayed(this::showReconnect, 5000);
        } else if (mState == State.USER_RECONNECTING) {
            failedToReconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, since a new receiver is registered on every
        // resume.
        unregisterReceiver(mWifiReceiver);
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mHandler != null) {
            // Drops the pending showReconnect and any progress posts, and the null field makes
            // later timer ticks skip theirs.
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }

    class WifiReceiver extends BroadcastReceiver {
        // Called when the Wi-Fi network state changes
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                // check if connected to Director
                // If so, dismiss
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    // getSSID may return the name in quotes, which contains still matches; being
                    // connected to any other network triggers another attempt instead.
                    if (mState == State.RECONNECTING_DIRECTOR && wifiInfo != null && wifiInfo.getSSID().contains(model.deviceSsid)) {
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        finish();
                    } else if (mState == State.RECONNECTING_DIRECTOR) {
                        reconnect();
                    }
                }
            }
        }
    }

    /**
     * Automatic rejoining versus the panel asking the user to reconnect by hand.
     */
    private enum State { RECONNECTING_DIRECTOR, USER_RECONNECTING }
}
