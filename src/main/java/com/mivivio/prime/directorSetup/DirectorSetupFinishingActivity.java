/*
 * Runs the last stage of Director setup as a resumable state machine. After a 3-second pause it
 * sends the phone's time to the Director, then sends the chosen network credentials, and then
 * shows a green and a red button. Green rejoins the home network and registers the device; red
 * rejoins the Director's own network and shows the not-connected screen. mState records the
 * current step, is saved in onSaveInstanceState, and is replayed by onResume so the flow continues
 * from that step. UI steps are posted through mHandler, which exists only between onResume and
 * onPause, and a Timer counts down each reconnect attempt until WifiReceiver sees the target
 * network.
 */
package com.mivivio.prime.directorSetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.comm.DeviceRequests.SetNetworkRequest;
import com.mivivio.comm.DirectorRequests.SetTimeRequest;
import com.mivivio.comm.MyAiRequests.AddDeviceRequest;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.utilities.NetworkUtilities;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to finish Director setup.
 */
public class DirectorSetupFinishingActivity extends BaseActivity {
  // Instance variable to track state.
  private enum State {
    TIME,
    NETWORK,
    COLOR,
    RECONNECTING_NETWORK,
    RECONNECTING_DIRECTOR,
    USER_RECONNECTING_DIRECTOR,
    USER_RECONNECTING_NETWORK,
    RECONNECTED_NETWORK,
    RECONNECTED_DIRECTOR
  }
  /**
   * Starts at TIME so a fresh launch begins by saving the time. onResume dispatches on this value,
   * and every step method sets it before doing its work.
   */
  private State mState = State.TIME;

  // View components.
  private ProgressBar mProgressBar;
  private TextView mSaving;
  private TextView mReconnectingText;
  private TextView mUserReconnectingMessage;
  private LinearLayout mColorButtons;
  private LinearLayout mNotConnected;
  private LinearLayout mReconnecting;
  private LinearLayout mUserReconnecting;
  private WifiManager mWifiManager;
  private WifiReceiver mWifiReceiver;

  /**
   * Drives the reconnect countdown. showReconnect replaces it on each call, and onPause cancels
   * it.
   */
  private Timer mTimer;
  /**
   * Created in onResume and set to null in onPause. Every step checks it for null, so a step
   * requested while paused is skipped and is redone from mState on the next resume.
   */
  private Handler mHandler;

  private DirectorSetupModel model;
  private DeviceList mDeviceList;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_final_director);

    mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    mDeviceList = DeviceList.get(this);

    // If restoring instance load model and state otherwise get them from Intent.
    if (savedInstanceState != null) {
      model = DirectorSetupModel.load(savedInstanceState);
      // The saved enum name is matched against each State. An unknown or missing name leaves
      // mState at its TIME default.
      String stringState = savedInstanceState.getString("STATE", "TIME");

      for (State s : State.values()) {
        if (stringState.equals(s.toString())) {
          mState = s;
        }
      }
    } else {
      // On a fresh start, the setup values come from the launching Intent's extras.
      model = DirectorSetupModel.load(getIntent());
    }

    // Find views to update
    mSaving = findViewById(R.id.saving_configuration);
    mColorButtons = findViewById(R.id.button_container);
    mNotConnected = findViewById(R.id.not_connected);
    mReconnecting = findViewById(R.id.reconnecting_to_director);
    mUserReconnecting = findViewById(R.id.user_reconnecting);
    mReconnectingText = findViewById(R.id.reconnecting_text);
    mProgressBar = findViewById(R.id.progressBar);
    mUserReconnectingMessage = findViewById(R.id.user_reconnecting_message);

    // Buttons
    Button green = findViewById(R.id.green);
    Button red = findViewById(R.id.red);
    Button back = findViewById(R.id.back);
    Button goToSettings = findViewById(R.id.settings);
    Button nextButton = findViewById(R.id.next_button);

    // The state must be set before showReconnect, because its posted runnable reads mState to
    // choose the target network.
    green.setOnClickListener(v -> {
      mState = State.RECONNECTING_NETWORK;
      showReconnect();
    });

    red.setOnClickListener(view -> {
      mState = State.RECONNECTING_DIRECTOR;
      showReconnect();
    });

    back.setOnClickListener(view -> {
      this.finish();
    });

    goToSettings.setOnClickListener(view -> {
      Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
      startActivity(intent);
    });

    // Acts only in the two manual-reconnect states; in any other state the tap does nothing.
    nextButton.setOnClickListener(view -> {
      if (mState == State.USER_RECONNECTING_DIRECTOR) {
        showFailed();
      } else if (mState == State.USER_RECONNECTING_NETWORK) {
        addDevice();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();

    // Get Director IP address from Wifi subnet.
    if (mWifiManager != null) {
      // Treats the gateway of the current Wi-Fi DHCP lease as the Director's address. This
      // replaces any ipAddress from the Intent or saved state on every resume.
      model.ipAddress = NetworkUtilities.intToIp(mWifiManager.getDhcpInfo().gateway);
    }

    mHandler = new Handler();
    mTimer = new Timer();

    // Registers BroadcastReceiver to track network connection changes.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    mWifiReceiver = new WifiReceiver();
    // Registered here and unregistered in onPause, so connection events are handled only while the
    // activity is resumed.
    this.registerReceiver(mWifiReceiver, intentFilter);

    // Start where left off.
    if (mState == State.TIME) {
      // Each step is entered again rather than skipped. For example, resuming in NETWORK sends the
      // network request a second time.
      saveTime();
    } else if (mState == State.NETWORK) {
      saveNetwork();
    } else if (mState == State.COLOR) {
      showColors();
    } else if (mState == State.RECONNECTING_DIRECTOR || mState == State.RECONNECTING_NETWORK) {
      showReconnect();
    } else if (mState == State.USER_RECONNECTING_NETWORK ||
        mState == State.USER_RECONNECTING_DIRECTOR) {
      // Called directly rather than posted, and no timer is started, so the manual-reconnect panel
      // appears without a new countdown.
      failedToReconnect();
    } else if (mState == State.RECONNECTED_NETWORK) {
      addDevice();
    } else if (mState == State.RECONNECTED_DIRECTOR) {
      showFailed();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    unregisterReceiver(mWifiReceiver);
    // Drops any queued step runnables. Nulling the handler turns later step calls into no-ops
    // until onResume creates a new one.
    mHandler.removeCallbacksAndMessages(null);
    mHandler = null;
    if (mTimer != null) {
      mTimer.cancel();
    }
  }

  /**
   * Sets the time on the Director using the time from this mobile device.
   */
  public void saveTime() {
    // The state is set before the delay, so a pause during the 3-second wait leads back into
    // saveTime.
    mState = State.TIME;
    mSaving.setVisibility(View.VISIBLE);
    mColorButtons.setVisibility(View.INVISIBLE);
    mNotConnected.setVisibility(View.INVISIBLE);
    mReconnecting.setVisibility(View.INVISIBLE);
    mUserReconnecting.setVisibility(View.INVISIBLE);
    // The progress bar is reused later as the reconnect countdown, so it is reset to zero here.
    mProgressBar.setProgress(0);

    Runnable runnable = () -> {
      TimeZone tz = TimeZone.getDefault();
      // Java zone IDs use underscores, so "America/New_York" becomes "America/New York" before it
      // is compared with the Director's Olson strings.
      String deviceTimeZone = tz.getID().replace("_", " ");
      String directorTimeZone = "";
      com.mivivio.prime.primeSettings.TimeZone[] timezones =
          com.mivivio.prime.primeSettings.TimeZone.getDirectorTimeZones();

      // If no entry matches, directorTimeZone stays empty and the time request is never sent.
      for (com.mivivio.prime.primeSettings.TimeZone timeZone : timezones) {
        if (timeZone.getOlsonString().equals(deviceTimeZone)) {
          directorTimeZone = timeZone.getOlsonString();
        }
      }

      Calendar calendar = Calendar.getInstance();
      SetTimeRequest saveTime = new SetTimeRequest(model.ipAddress,
          calendar.get(Calendar.HOUR_OF_DAY),
          calendar.get(Calendar.MINUTE),
          calendar.get(Calendar.DAY_OF_MONTH),
          calendar.get(Calendar.MONTH),
          calendar.get(Calendar.YEAR),
          directorTimeZone);
      saveTime.setOnResponseListener((response, responseCode) -> {
        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
          saveNetwork();
        } else {
          // On error the chain stops here and mState stays TIME, so the next resume retries the
          // time step.
          new ErrorMessage(this, responseCode, true);
        }
      });
      // Only update time if there is a valid timezone match, otherwise just move on to the next step.
      if (!directorTimeZone.equals("")) {
        Prime.Send(saveTime);
      } else {
        // Skip to saving the network settings, if the time couldn't be set.
        saveNetwork();
      }
    };

    // Short pause between commands.
    if (mHandler != null) {
      // The 3000 ms delay comes before the time request is built, so the clock values are read
      // when the runnable runs.
      mHandler.postDelayed(runnable, 3000);
    }
  }

  private void saveNetwork() {
    // Reached from either the time response or the no-timezone path. A failed request leaves
    // NETWORK as the state to retry on resume.
    mState = State.NETWORK;
    Runnable runnable = () -> {
      mSaving.setVisibility(View.VISIBLE);
      SetNetworkRequest saveNetwork = new SetNetworkRequest(model.ipAddress,
          model.network,
          model.password);
      saveNetwork.setOnResponseListener((response, responseCode) -> {
        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
          showColors();
        } else {
          new ErrorMessage(this, responseCode, true);
        }
      });
      Prime.Send(saveNetwork);
    };

    if (mHandler != null) {
      mHandler.post(runnable);
    }
  }

  private void showColors() {
    // The color buttons stay visible until green or red is tapped; nothing here advances the state
    // further.
    mState = State.COLOR;
    Runnable runnable = () -> {
      mSaving.setVisibility(View.INVISIBLE);
      mColorButtons.setVisibility(View.VISIBLE);
    };

    if (mHandler != null) {
      mHandler.post(runnable);
    }
  }

  private void showReconnect() {
    Runnable runnable = () -> {
      int updateTime = 250;
      // getSSID returns the name wrapped in quotes, but the contains check works either way.
      WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
      if (wifiInfo != null && !wifiInfo.getSSID().contains("director-") &&
          mState == State.RECONNECTING_NETWORK) {
        // If the phone has already left the Director's network on its way to the home network,
        // registration starts at once with no countdown.
        addDevice();
      } else {
        mColorButtons.setVisibility(View.INVISIBLE);
        mReconnecting.setVisibility(View.VISIBLE);
        mReconnectingText.setText(
            mState == State.RECONNECTING_DIRECTOR ? R.string.reconnecting_to_director :
                R.string.reconnecting_to_network);
        reconnect();

        // Cancelling the old timer keeps a single countdown running. Progress is not reset here,
        // so a second attempt continues from the current value.
        if (mTimer != null) {
          mTimer.cancel();
        }
        mTimer = new Timer();
        // The timer ticks every 250 ms and adds 1 to the progress bar each time. With a maximum of
        // 100, failedToReconnect runs after about 25 seconds.
        mTimer.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
            Runnable getRecords = () -> {
              // Runs on the main thread through the handler, because the TimerTask itself runs on
              // the timer's own thread.
              mProgressBar.setProgress(mProgressBar.getProgress() + 1);
              if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                if (mTimer != null) {
                  mTimer.cancel();
                }
                failedToReconnect();
              }
            };
            // Every time the timer runs, it calls the same handler, which start updating the UI.
            Handler handler = mHandler;
            if (handler != null) {
              handler.post(getRecords);
            }
          }
        }, updateTime, updateTime);
      }
    };

    if (mHandler != null) {
      mHandler.post(runnable);
    }
  }

  private void reconnect() {
    if (mState == State.RECONNECTING_DIRECTOR) {
      // Add network settings
      WifiConfiguration wifiConfiguration = new WifiConfiguration();
      // The SSID must be enclosed in quotation marks.
      wifiConfiguration.SSID = "\"" + model.deviceSsid + "\"";
      // Adds the Director's network as an open network with no key management, so no password is
      // stored.
      wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      int netId = mWifiManager.addNetwork(wifiConfiguration);

      // Disconnect and reconnect to enable network
      mWifiManager.saveConfiguration();
      // Disconnecting first and then passing true to enableNetwork disables the other saved
      // networks, so the phone can only join the Director's network.
      mWifiManager.disconnect();
      mWifiManager.enableNetwork(netId, true);
      mWifiManager.reconnect();
    } else if (mState == State.RECONNECTING_NETWORK) {
      // Get network id
      SharedPreferences preferences = getSharedPreferences("NETWORK_SETTINGS", MODE_PRIVATE);
      // The default of -1 means no saved home network id. In that case only reconnect is called,
      // and the system chooses the network.
      int id = preferences.getInt("NETWORK_ID", -1);

      // Remove any Director settings from network list
      List<WifiConfiguration> networks = mWifiManager.getConfiguredNetworks();
      if (networks != null) {
        // Removes every saved network whose SSID matches isAiSsid, so the phone does not rejoin
        // the Director instead of the home network.
        for (WifiConfiguration configuration : mWifiManager.getConfiguredNetworks()) {
          if (DeviceList.isAiSsid(configuration.SSID)) {
            mWifiManager.removeNetwork(configuration.networkId);
          }
        }
      }

      // Reconnect to the network
      if (id != -1) {
        // Passing false leaves the other saved networks enabled while the stored one is
        // re-enabled.
        mWifiManager.enableNetwork(id, false);
      }
      mWifiManager.reconnect();
    }
  }

  /**
   * Changes an automatic reconnect state into its manual counterpart. It also accepts the manual
   * states, so onResume can call it again to redraw the panel.
   */
  private void failedToReconnect() {
    if (mState == State.RECONNECTING_DIRECTOR || mState == State.USER_RECONNECTING_DIRECTOR) {
      mState = State.USER_RECONNECTING_DIRECTOR;
      mUserReconnectingMessage.setText(R.string.user_connect_director_message);
    } else if (mState == State.RECONNECTING_NETWORK || mState == State.USER_RECONNECTING_NETWORK) {
      mState = State.USER_RECONNECTING_NETWORK;
      mUserReconnectingMessage.setText(R.string.user_connect_message);
    }
    mReconnecting.setVisibility(View.INVISIBLE);
    mUserReconnecting.setVisibility(View.VISIBLE);
  }

  /**
   * Adds the device to the cloud account when logged in, otherwise only to the local network.
   */
  private void addDevice() {
    // The state is set before posting, so an interrupted registration is retried by onResume.
    mState = State.RECONNECTED_NETWORK;
    Runnable runnable = () -> {
      // Trims the "director-" prefix from the ssid to get the device serial, in upper case
      String serial = model.deviceSsid.substring(9).toUpperCase();

      if (MyCookieStore.loggedIn()) {
        // Send a request to add the device to the cloud account
        AddDeviceRequest addDevice = new AddDeviceRequest(Prime.CLOUD_LOCATION, model.deviceSsid, model.tankName, true);
        addDevice.setOnResponseListener((response, responseCode) -> {
          if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
            // A successful cloud add lists the device as CLOUD. Any error response still lists it
            // as LOCAL, so the device is always added to the list.
            mDeviceList.addDevice(Device.type.DIRECTOR, model.tankName, Device.connection.CLOUD, serial, Device.subtype.NONE);
          } else {
            mDeviceList.addDevice(Device.type.DIRECTOR, model.tankName, Device.connection.LOCAL, serial, Device.subtype.NONE);
          }
          done();
        });
        // Sends the request to add the device
        Prime.Send(addDevice);
      } else {
        mDeviceList.addDevice(Device.type.DIRECTOR, model.tankName, Device.connection.LOCAL, serial, Device.subtype.NONE);
        done();
      }

      // These lines run right after the request is sent, not when its response arrives.
      mReconnecting.setVisibility(View.INVISIBLE);
      mUserReconnecting.setVisibility(View.INVISIBLE);
      mColorButtons.setVisibility(View.INVISIBLE);
    };

    if (mHandler != null) {
      mHandler.post(runnable);
    }
  }

  private void showFailed() {
    // Saved as RECONNECTED_DIRECTOR, so a resume shows the not-connected screen again.
    mState = State.RECONNECTED_DIRECTOR;
    Runnable runnable = () -> {
      mReconnecting.setVisibility(View.INVISIBLE);
      mUserReconnecting.setVisibility(View.INVISIBLE);
      mNotConnected.setVisibility(View.VISIBLE);
    };

    if (mHandler != null) {
      mHandler.post(runnable);
    }
  }

  /**
   * Returns to the launcher screen.
   */
  @Override
  public void onBackPressed() {
    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
    // CLEAR_TOP brings the existing launcher to the front and finishes the activities above it.
    // super is not called, so the default back behaviour does not run.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("CLEAR_DISPLAY", true);
    startActivity(intent);
  }

  /**
   * Returns to the launcher screen.
   */
  private void done() {
    // Uses the same navigation as onBackPressed, but it is posted, so it is dropped if the
    // activity is paused.
    Runnable runnable = () -> {
      Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("CLEAR_DISPLAY", true);
      startActivity(intent);
    };

    if (mHandler != null) {
      mHandler.post(runnable);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    model.save(outState);
    // Stores the enum name, which onCreate matches back against State.values().
    outState.putString("STATE", mState.toString());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CLEAR_DISPLAY", true);
        startActivity(intent);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * On each CONNECTED broadcast it checks whether the joined SSID is the target of the current
   * reconnect state. A match cancels the countdown and moves to the next screen. A mismatch during
   * a reconnect calls reconnect again to push toward the target. All other states are ignored.
   */
  class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      if (intent.getAction() != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (mNetworkInfo.getState() == NetworkInfo.State.CONNECTED && wifiInfo != null) {
          if (mState == State.RECONNECTING_DIRECTOR &&
              wifiInfo.getSSID().contains("director-")) {
            if (mTimer != null) {
              mTimer.cancel();
            }
            showFailed();
          } else if (mState == State.RECONNECTING_NETWORK &&
              !wifiInfo.getSSID().contains("director-")) {
            if (mTimer != null) {
              mTimer.cancel();
            }
            addDevice();
          } else if (mState == State.RECONNECTING_DIRECTOR || mState == State.RECONNECTING_NETWORK) {
            reconnect();
          }
        }
      }
    }
  }
}
