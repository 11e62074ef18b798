/*
 * Runs the last step of director setup as a state machine held in mState. After a delay it reads
 * the director's address from the Wi-Fi gateway, sends it the phone's time and zone, then the SSID
 * and password, and shows two color buttons. Green reconnects to the saved network and registers
 * the director; red reconnects to the director's network and shows a failure panel. Each step sets
 * mState before posting its UI work to mHandler, so onSaveInstanceState records the step and
 * onResume can replay it. A 250 ms timer fills the progress bar while a WifiReceiver watches for
 * the expected connection.
 */
package com.mivivio.prime.directorWizard.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.comm.DeviceRequests.SetNetworkRequest;
import com.mivivio.comm.DirectorRequests.SetTimeRequest;
import com.mivivio.comm.MyAiRequests.AddDeviceRequest;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorWizard.DirectorSetupActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeWizard.model.AbstractWizardModel;
import com.mivivio.prime.primeWizard.model.ModelCallbacks;
import com.mivivio.prime.primeWizard.model.Page;
import com.mivivio.prime.primeWizard.model.ReviewItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FinalDirectorFragment extends Fragment implements ModelCallbacks {
    private static final String ARG_KEY = "key";

    /**
     * Host activity, set in onAttach and cleared in onDetach; the back button uses it to return to
     * the network page.
     */
    private Callbacks mCallbacks;
    private AbstractWizardModel mWizardModel;

    private LinearLayout mColorButtons;
    private LinearLayout mNotConnected;
    private LinearLayout mReconnecting;
    private LinearLayout mUserReconnecting;
    private TextView mSaving;
    private TextView mReconnectingText;
    private ProgressBar mProgressBar;
    private TextView mUserReconnectingMessage;

    /**
     * Fills the progress bar from a background thread; it is cancelled on pause, on a matching
     * connection and when the bar is full.
     */
    private Timer mTimer;

    /**
     * Created in onResume and set to null in onPause; every step posts only when it is non-null,
     * so work requested while paused is dropped.
     */
    private Handler mHandler;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private WifiReceiver mWifiReceiver;

    private DeviceList mDeviceList;

    /**
     * RECONNECTING_* means a timed automatic reconnect is running, USER_RECONNECTING_* means it
     * timed out and the user must connect by hand, and RECONNECTED_* means the target network was
     * reached.
     */
    private enum State {IDLE, TIME, NETWORK, COLOR, RECONNECTING_NETWORK, RECONNECTING_DIRECTOR,
        USER_RECONNECTING_DIRECTOR, USER_RECONNECTING_NETWORK, RECONNECTED_NETWORK, RECONNECTED_DIRECTOR}
    private State mState = State.IDLE;

    private String mSsid = "";
    private String mPassword = "";
    private String mDirectorName = "";
    /**
     * Fallback address until saveTime replaces it with the gateway address; it is also the default
     * when restoring a bundle without an IP entry.
     */
    private String mIpAddress = "192.168.1.1";

    /**
     * Stores the page key in the arguments bundle, which is kept when the fragment is recreated.
     */
    public static FinalDirectorFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        FinalDirectorFragment fragment = new FinalDirectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_final_director, container, false);

        mDeviceList = DeviceList.get(getActivity());

        // Restores the values written by onSaveInstanceState; without a saved bundle mState stays
        // IDLE, so onResume starts no step.
        if(savedInstanceState != null) {
            mIpAddress = savedInstanceState.getString("IP","192.168.1.1");
            mSsid = savedInstanceState.getString("SSID","");
            mPassword = savedInstanceState.getString("PASS","");
            mDirectorName = savedInstanceState.getString("NAME","");
            String savedState = savedInstanceState.getString("STATE","TIME");

            // The state is matched by name against each enum constant; a missing STATE entry
            // yields TIME, which restarts the flow at the time step.
            for(State state : State.values()) {
                if(savedState.equals(state.toString()))
                    mState = state;
            }
        }

        mSaving = (TextView)rootView.findViewById(R.id.saving_configuration);
        mColorButtons = (LinearLayout)rootView.findViewById(R.id.button_container);
        mNotConnected = (LinearLayout)rootView.findViewById(R.id.not_connected);
        mReconnecting = (LinearLayout)rootView.findViewById(R.id.reconnecting_to_director);
        mUserReconnecting = (LinearLayout)rootView.findViewById(R.id.user_reconnecting);
        mReconnectingText = (TextView)rootView.findViewById(R.id.reconnecting_text);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        mUserReconnectingMessage = (TextView)rootView.findViewById(R.id.user_reconnecting_message);
        Button green = (Button)rootView.findViewById(R.id.green);
        Button red = (Button)rootView.findViewById(R.id.red);
        Button back = (Button)rootView.findViewById(R.id.back);
        Button settings = (Button)rootView.findViewById(R.id.settings);
        Button next = (Button)rootView.findViewById(R.id.next_button);

        // Green starts an automatic reconnect to the saved network; success leads to addDevice.
        green.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                mState = State.RECONNECTING_NETWORK;
                showReconnect();
            }
        });

        // Red starts an automatic reconnect to the director's network; success ends on the
        // not-connected panel through showFailed.
        red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                mState = State.RECONNECTING_DIRECTOR;
                showReconnect();
            }
        });

        // IDLE makes onResume start nothing if this fragment resumes later.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mState = State.IDLE;
                mCallbacks.goBackToNetwork();
            }
        });

        // Leaving for Wi-Fi settings pauses the fragment, which unregisters the receiver; onResume
        // replays the saved state on return.
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Next acts only after a timed-out reconnect. In the director case it shows the failure
        // panel; in the network case it registers the device without checking the connection.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mState == State.USER_RECONNECTING_DIRECTOR) {
                    showFailed();

                } else if(mState == State.USER_RECONNECTING_NETWORK) {
                    addDevice();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Handler is created on each resume; it must exist before the state dispatch below,
        // because every step posts through it.
        mHandler = new Handler();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        getActivity().registerReceiver(mWifiReceiver,intentFilter);

        // Replays the step recorded in mState, so a rotation or a return from settings continues
        // where the flow stopped.
        if(mState == State.TIME) {
            saveTime();

        } else if(mState == State.NETWORK) {
            saveNetwork();

        } else if(mState == State.COLOR) {
            showColors();

        } else if(mState == State.RECONNECTING_DIRECTOR || mState == State.RECONNECTING_NETWORK) {
            showReconnect();

        } else if(mState == State.USER_RECONNECTING_NETWORK || mState == State.USER_RECONNECTING_DIRECTOR) {
            // A manual-reconnect state shows the manual panel again instead of restarting the
            // timer.
            failedToReconnect();

        } else if(mState == State.RECONNECTED_NETWORK) {
            addDevice();

        } else if(mState == State.RECONNECTED_DIRECTOR) {
            showFailed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer and clearing every queued post stops progress ticks and pending
        // steps; nulling the handler turns later posts into no-ops until onResume.
        getActivity().unregisterReceiver(mWifiReceiver);

        if(mTimer != null)
            mTimer.cancel();

        mHandler.removeCallbacksAndMessages(null);

        mHandler = null;
    }

    /**
     * Needs onCreateView to have run, since it touches the views. If it is called before the first
     * onResume, the handler is still null and the post is skipped, but mState becomes TIME, so
     * onResume calls this again. Progress is reset to 0 only here.
     */
    public void saveTime() {
        mState = State.TIME;
        mSaving.setVisibility(View.VISIBLE);
        mColorButtons.setVisibility(View.INVISIBLE);
        mNotConnected.setVisibility(View.INVISIBLE);
        mReconnecting.setVisibility(View.INVISIBLE);
        mUserReconnecting.setVisibility(View.INVISIBLE);
        mProgressBar.setProgress(0);

        //wait a moment before reading the director's address from the gateway
        final Runnable saveTime = new Runnable() {
            @Override
            public void run() {
                // The gateway of the current DHCP lease is taken as the director's address,
                // converted from its int form by DirectorSetupActivity.intToIp.
                DhcpInfo info = mWifiManager.getDhcpInfo();
                mIpAddress = DirectorSetupActivity.intToIp(info.gateway);
                // Java zone IDs use underscores, so America/New_York becomes "America/New York"
                // before it is compared with each director zone's Olson string; with no match,
                // matchingZone stays empty.
                String timeZoneString = TimeZone.getDefault().getID().replace("_", " ");
                String matchingZone = "";

                for(com.mivivio.prime.primeSettings.TimeZone timeZone : com.mivivio.prime.primeSettings.TimeZone.getDirectorTimeZones()) {
                    if(timeZone.getOlsonString().equals(timeZoneString)) {
                        matchingZone = timeZone.getOlsonString();
                    }
                }

                // Fields are sent as Calendar returns them; Calendar.MONTH is zero-based, so
                // January goes out as 0.
                Calendar calendar = Calendar.getInstance();
                SetTimeRequest setTime = new SetTimeRequest(
                        mIpAddress,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.YEAR),
                        matchingZone
                );

                // Success chains to saveNetwork; any other code shows an ErrorMessage and leaves
                // mState at TIME, so a later resume sends the time again.
                setTime.setOnResponseListener(new OnResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, PrimeRequest.ResponseCode code) {
                        if(code == PrimeRequest.ResponseCode.NO_ERROR) {
                            saveNetwork();
                        } else {
                            new ErrorMessage(getActivity(),code,true);
                        }
                    }
                });

                // An unmatched zone skips the time request and goes straight to saving the
                // network.
                if(!matchingZone.equals("")) {
                    Prime.Send(setTime);
                } else {
                    saveNetwork();
                }
            }
        };

        if(mHandler != null)
            mHandler.postDelayed(saveTime,3000L);
    }

    /**
     * Sets NETWORK before posting, so a pause before the post runs is replayed by onResume;
     * success leads to showColors.
     */
    private void saveNetwork() {
        mState = State.NETWORK;

        final Runnable saveConnectivity = new Runnable() {
            @Override
            public void run() {
                mSaving.setVisibility(View.VISIBLE);

                SetNetworkRequest setNetwork = new SetNetworkRequest(mIpAddress,mSsid,mPassword);

                setNetwork.setOnResponseListener(new OnResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, PrimeRequest.ResponseCode code) {
                        if(code == PrimeRequest.ResponseCode.NO_ERROR) {
                            showColors();
                        } else {
                            // On error mState stays NETWORK, so a later resume resends the network
                            // request.
                            new ErrorMessage(getActivity(),code,true);
                        }
                    }
                });

                Prime.Send(setNetwork);
            }
        };

        if(mHandler != null)
            mHandler.post(saveConnectivity);
    }

    /**
     * Posting keeps the view changes on the handler's thread even when this is called from a
     * response listener.
     */
    private void showColors() {
        mState = State.COLOR;

        final Runnable showColors = new Runnable() {
            @Override
            public void run() {
                mSaving.setVisibility(View.INVISIBLE);
                mColorButtons.setVisibility(View.VISIBLE);
            }
        };

        if(mHandler != null)
            mHandler.post(showColors);
    }

    /**
     * Expects mState to be set to RECONNECTING_NETWORK or RECONNECTING_DIRECTOR already; it does
     * not change the state itself.
     */
    private void showReconnect() {
        final Runnable showReconnect = new Runnable() {
            @Override
            public void run() {
                NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();

                // In the network case, if a connected network whose extra info lacks "director-"
                // is already active, the device is added at once with no timer. The director case
                // always goes through reconnect.
                if(activeNetwork != null && !activeNetwork.getExtraInfo().contains("director-") && activeNetwork.isConnected() && mState == State.RECONNECTING_NETWORK) {
                    addDevice();

                } else {
                    mColorButtons.setVisibility(View.INVISIBLE);
                    mReconnecting.setVisibility(View.VISIBLE);
                    mReconnectingText.setText(mState == State.RECONNECTING_DIRECTOR ? R.string.reconnecting_to_director : R.string.reconnecting_to_network);
                    // reconnect starts the Wi-Fi switch, the WifiReceiver reports the result, and
                    // the timer below limits the wait.
                    reconnect();

                    // Ticks every 250 ms after a first 250 ms delay, each adding 1 to the bar, so
                    // a bar with max 100 times out after about 25 seconds; a reconnect restarted
                    // after a pause continues from the current bar value.
                    mTimer = new Timer();
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            Runnable progress = new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar.setProgress(mProgressBar.getProgress() + 1);

                                    // A full bar cancels the timer and hands over to the manual
                                    // reconnect panel.
                                    if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                                        if (mTimer != null)
                                            mTimer.cancel();

                                        failedToReconnect();
                                    }
                                }
                            };

                            // The timer runs on its own thread, so mHandler is read once into a
                            // local; onPause may set the field to null between the check and the
                            // post.
                            Handler handler = mHandler;
                            if (handler != null)
                                handler.post(progress);
                        }
                    }, 250L, 250L);
                }
            }
        };

        if(mHandler != null)
            mHandler.post(showReconnect);
    }

    /**
     * In the director case it adds an open network for the activity's "SSID" extra and saves it,
     * then disconnects and enables it with the flag that disables the other networks.
     */
    private void reconnect() {
        if(mState == State.RECONNECTING_DIRECTOR) {
            String ssid = getActivity().getIntent().getStringExtra("SSID");

            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration takes a plain-text SSID wrapped in double quotes.
            conf.SSID = "\"" + ssid + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int networkId = mWifiManager.addNetwork(conf);
            mWifiManager.saveConfiguration();
            mWifiManager.disconnect();
            mWifiManager.enableNetwork(networkId, true);
            mWifiManager.reconnect();

        } else if(mState == State.RECONNECTING_NETWORK) {
            // In the network case it removes every configured network that DeviceList.isAiSsid
            // accepts, then enables the saved NETWORK_ID without disabling the others, unless the
            // ID is -1, meaning none was saved.
            SharedPreferences networkPrefs = getActivity().getSharedPreferences("NETWORK_SETTINGS",0);
            int configNetworkId = networkPrefs.getInt("NETWORK_ID",-1);

            // Guards against a null list from getConfiguredNetworks.
            if(mWifiManager.getConfiguredNetworks() != null) {
                for(WifiConfiguration network : mWifiManager.getConfiguredNetworks()) {
                    if(DeviceList.isAiSsid(network.SSID))
                        mWifiManager.removeNetwork(network.networkId);
                }
            }

            if(configNetworkId != -1)
                mWifiManager.enableNetwork(configNetworkId,false);

            mWifiManager.reconnect();
        }
    }

    /**
     * Maps the automatic and the manual state of each kind to the manual one, so replaying this
     * from onResume gives the same result; any other state keeps the old message but still swaps
     * the panels.
     */
    private void failedToReconnect() {
        if(mState == State.RECONNECTING_DIRECTOR || mState == State.USER_RECONNECTING_DIRECTOR) {
            mState = State.USER_RECONNECTING_DIRECTOR;
            mUserReconnectingMessage.setText(R.string.user_connect_director_message);

        } else if(mState == State.RECONNECTING_NETWORK || mState == State.USER_RECONNECTING_NETWORK) {
            mState = State.USER_RECONNECTING_NETWORK;
            mUserReconnectingMessage.setText(R.string.user_connect_message);
        }

        mReconnecting.setVisibility(View.INVISIBLE);
        mUserReconnecting.setVisibility(View.VISIBLE);
    }

    /**
     * Records RECONNECTED_NETWORK before posting, so a resume repeats the registration. The serial
     * number is the activity's SSID extra minus its first nine characters, the length of
     * "director-", in upper case.
     */
    private void addDevice() {
        mState = State.RECONNECTED_NETWORK;

        final Runnable addDevice = new Runnable() {
            @Override
            public void run() {
                final String serialNumber = getActivity().getIntent().getStringExtra("SSID").substring(9).toUpperCase();

                if(!MyCookieStore.loggedIn()) { //no user logged in so just add the local device
                    mDeviceList.addDevice(Device.type.DIRECTOR, mDirectorName, Device.connection.LOCAL,
                            serialNumber, Device.subtype.NONE);
                    done();

                } else { //user logged in, try to add the cloud device
                    // The cloud request uses "director-" plus the serial; on success the director
                    // is stored as CLOUD, on failure as LOCAL, and done follows either way.
                    final AddDeviceRequest addDevice = new AddDeviceRequest(Prime.CLOUD_LOCATION, "director-" + serialNumber, mDirectorName, true);

                    addDevice.setOnResponseListener(new OnResponseListener() {
                        @Override
                        public void onResponse(JSONObject response, PrimeRequest.ResponseCode code) {
                            if (code == PrimeRequest.ResponseCode.NO_ERROR) { //successfully added to account
                                mDeviceList.addDevice(Device.type.DIRECTOR, mDirectorName, Device.connection.CLOUD,
                                        serialNumber, Device.subtype.NONE);

                            } else { //failed to add cloud device, just add local instead
                                mDeviceList.addDevice(Device.type.DIRECTOR, mDirectorName, Device.connection.LOCAL,
                                        serialNumber, Device.subtype.NONE);
                            }

                            done();
                        }
                    });

                    Prime.Send(addDevice);
                }

                // The panels are hidden as soon as the local add or the cloud request has started;
                // done posts the finish separately.
                mReconnecting.setVisibility(View.INVISIBLE);
                mUserReconnecting.setVisibility(View.INVISIBLE);
                mColorButtons.setVisibility(View.INVISIBLE);
            }
        };

        if(mHandler != null)
            mHandler.post(addDevice);
    }

    /**
     * Records RECONNECTED_DIRECTOR so that onResume shows this panel again.
     */
    private void showFailed() {
        mState = State.RECONNECTED_DIRECTOR;

        final Runnable showFailed = new Runnable() {
            @Override
            public void run() {
                mReconnecting.setVisibility(View.INVISIBLE);
                mUserReconnecting.setVisibility(View.INVISIBLE);
                mNotConnected.setVisibility(View.VISIBLE);
            }
        };

        if(mHandler != null)
            mHandler.post(showFailed);
    }

    /**
     * Finishes the host activity through the handler; while the fragment is paused the finish is
     * dropped, and mState stays RECONNECTED_NETWORK, so onResume runs addDevice again.
     */
    private void done() {
        final Runnable finishWizard = new Runnable() {
            @Override
            public void run() {
                getActivity().finish();
            }
        };

        if(mHandler != null)
            mHandler.post(finishWizard);
    }

    /**
     * Writes the keys that onCreateView reads back; the state is stored by its enum name.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("STATE",mState.toString());
        outState.putString("IP",mIpAddress);
        outState.putString("SSID",mSsid);
        outState.putString("PASS",mPassword);
        outState.putString("NAME",mDirectorName);
    }

    /**
     * The host must implement Callbacks or attaching throws; the fragment registers as a model
     * listener here and unregisters in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(!(context instanceof Callbacks)) {
            throw new ClassCastException("Activity must implement fragments callbacks");
        }

        mCallbacks = (Callbacks)context;
        mWizardModel = mCallbacks.onGetModel();
        mWizardModel.registerListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
        mWizardModel.unregisterListener(this);
    }

    /**
     * Collects review items from every page in the current sequence and sorts them by ascending
     * weight; weights 3 and 1 compare as 1, which puts the weight-1 item first. The page argument
     * is not read, so onPageTreeChanged passes null.
     */
    @Override
    public void onPageDataChanged(Page page) {
        ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
        for(Page p : mWizardModel.getCurrentPageSequence()) {
            p.getReviewItems(reviewItems,getActivity());
        }

        Collections.sort(reviewItems, new Comparator<ReviewItem>() {
            @Override
            public int compare(ReviewItem a, ReviewItem b) {
                return a.getWeight() > b.getWeight() ? 1 : a.getWeight() < b.getWeight() ? -1 : 0;
            }
        });
    }

    @Override
    public void onPageTreeChanged() {
        onPageDataChanged(null);
    }

    /**
     * saveNetwork reads these fields when its post runs, so they must be set before the flow
     * reaches NETWORK.
     */
    public void setNetwork(String ssid, String password) {
        mPassword = password;
        mSsid = ssid;
    }

    public void setDirectorName(String name) {
        mDirectorName = name;
    }

    /**
     * Contract for the host: it supplies the wizard model and can return the wizard to the network
     * page.
     */
    public interface Callbacks {
        AbstractWizardModel onGetModel();
        void goBackToNetwork();
    }

    /**
     * Acts only on CONNECTED events during the RECONNECTING states; it tells the director network
     * from others by whether the network's extra info contains "director-".
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if(mState == State.RECONNECTING_DIRECTOR && networkInfo.getExtraInfo().contains("director-")) {
                        if(mTimer != null)
                            mTimer.cancel();

                        showFailed();

                    } else if(mState == State.RECONNECTING_NETWORK && !networkInfo.getExtraInfo().contains("director-")) {
                        if(mTimer != null)
                            mTimer.cancel();

                        addDevice();

                    } else if(mState == State.RECONNECTING_DIRECTOR || mState == State.RECONNECTING_NETWORK){
                        // A connection to the wrong network issues the switch again, while the
                        // timer keeps running.
                        reconnect();
                    }
                }
            }
        }
    }
}
