/*
 * Runs the device setup sequence as a full-screen, non-cancelable loading dialog that sends
 * requests one at a time to the device at PrimeSetupActivity.IP_ADDRESS. Each request's success
 * callback advances mState and starts the next step: privacy, tank name, time, then either the
 * Wi-Fi credential check and network hand-off or the slave list, and finally onFinish. When an
 * SSID was chosen, the phone itself joins that network to prove the password, then rejoins the
 * device's network (mNetworkId) before sending it. A Timer, a Wi-Fi broadcast receiver and a
 * main-thread Handler all read and change the same mState and progress fields. onResume restarts
 * the step for the current state, since onPause cancels the pending request and the timer.
 */
package com.mivivio.prime.primeWizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.mivivio.comm.DeviceRequests.SetNetworkRequest;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetDictionaryItemRequest;
import com.mivivio.comm.PrimeRequests.SetPrimesRequest;
import com.mivivio.comm.PrimeRequests.SetPrivacyRequest;
import com.mivivio.comm.PrimeRequests.SetTimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeLayout.AssimilateMessageActivity;
import com.mivivio.prime.primeSettings.TimeZone;
import com.mivivio.prime.primeWizard.ui.WifiModel;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SetupAttemptFragment extends DialogFragment
{

    /**
     * Raw device SSID string; onFinish derives both the device type and the serial number from it.
     */
    private String mDevice;
    private String mSsid;
    private String mPassword;
    /**
     * Chooses how reconnect() builds the WifiConfiguration for mSsid (open, WEP or PSK).
     */
    private WifiModel.security mSecurityType;
    /**
     * Android network id of the device's own Wi-Fi; reconnect() re-enables it and the receiver
     * compares against it to detect being back on the device.
     */
    private int mNetworkId;
    /**
     * Newline-separated serial numbers; an empty string means no slaves.
     */
    private String mSlaves;
    private Device.connection mConnectionType;
    private String mTankName;
    /**
     * Not used by the steps here; it is only forwarded to AssimilateMessageActivity.
     */
    private boolean mAlreadyConnected;

    /**
     * Counts one-second ticks of the reconnection timer; at mMaxProgress (30) the current attempt
     * times out.
     */
    private int mCurrentProgress = 0;
    private int mMaxProgress = 30;

    /**
     * Pending request, kept so onPause can cancel it.
     */
    private Prime.RequestTask mCurrentRequest;
    private DeviceList mDeviceList;
    private WifiManager mWifiManager;
    private Handler mHandler;
    private WifiReceiver mWifiReceiver;
    private Timer mTimer;
    /**
     * Starts true and is set false only when the credential check times out; it decides whether
     * the device still receives the network or an error is shown.
     */
    private boolean mCredentialsVerified = true;
    /**
     * Set by the receiver for a WPA-only network on firmware containing "1.0.0"; makes setNetwork
     * add "psk" encryption.
     */
    private boolean mSetEncryption = false;


    private static final String KEY_DEVICE = "KEY_DEVICE";
    private static final String KEY_SSID = "KEY_SSID";
    private static final String KEY_PASSWORD = "KEY_PASSWORD";
    private static final String KEY_SECURITY_TYPE = "KEY_SECURITY_TYPE";
    private static final String KEY_SLAVES = "KEY_SLAVES";
    private static final String KEY_CONNECTION_TYPE = "KEY_CONNECTION_TYPE";
    private static final String KEY_TANK_NAME = "KEY_TANK_NAME";
    private static final String KEY_NETWORK_ID = "KEY_NETWORK_ID";
    private static final String KEY_ALREADY_CONNECTED = "KEY_ALREADY_CONNECTED";
    private static final String KEY_STATE = "KEY_STATE";
    private static final String KEY_CURRENT_PROGRESS = "KEY_CURRENT_PROGRESS";
    private static final String KEY_CREDENTIALS_VERIFIED = "KEY_CREDENTIALS_VERIFIED";
    private static final String KEY_SET_ENCRYPTION = "KEY_SET_ENCRYPTION";


    /**
     * Package access, and also written from the Timer thread and the receiver; the value saved
     * here picks which step onResume restarts.
     */
    State mState = State.PRIVACY;

    /**
     * Steps in order; after TIME the flow goes to VERIFY_CREDENTIALS only if an SSID is set,
     * otherwise straight to the slave request.
     */
    enum State
    {
        PRIVACY,
        TANK_NAME,
        TIME,
        VERIFY_CREDENTIALS,
        RECONNECTING_DEVICE,
        USER_RECONNECTING_DEVICE,
        NETWORK
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restores every field from the bundle, so after recreation the setters need not be called
        // again; enums were stored as Gson JSON strings.
        mDeviceList = DeviceList.get(getContext());


        if (savedInstanceState != null)
        {
            Gson gson = new Gson();

            mDevice = savedInstanceState.getString(KEY_DEVICE, "");
            mSsid = savedInstanceState.getString(KEY_SSID, "");
            mPassword = savedInstanceState.getString(KEY_PASSWORD, "");
            mSecurityType = gson.fromJson(savedInstanceState.getString(KEY_SECURITY_TYPE), WifiModel.security.class);
            mSlaves = savedInstanceState.getString(KEY_SLAVES, "");
            mConnectionType = gson.fromJson(savedInstanceState.getString(KEY_CONNECTION_TYPE), Device.connection.class);
            mTankName = savedInstanceState.getString(KEY_TANK_NAME);
            mNetworkId = savedInstanceState.getInt(KEY_NETWORK_ID);
            mAlreadyConnected = savedInstanceState.getBoolean(KEY_ALREADY_CONNECTED, false);
            mCurrentProgress = savedInstanceState.getInt(KEY_CURRENT_PROGRESS, 0);
            mCredentialsVerified = savedInstanceState.getBoolean((KEY_CREDENTIALS_VERIFIED), true);
            mSetEncryption = savedInstanceState.getBoolean(KEY_SET_ENCRYPTION, false);
            // Falls back to the PRIVACY name when no state was saved, which restarts the sequence
            // from the first step.
            mState = gson.fromJson(savedInstanceState.getString(KEY_STATE, State.PRIVACY.name()), State.class);
        }

        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_loading, null);

        ColorDrawable dialogColor = new ColorDrawable(Color.BLACK);
        // Alpha 130 of 255 gives a black backdrop at about 51% opacity over the translucent theme.
        dialogColor.setAlpha(130);

        dialog.getWindow().setBackgroundDrawable(dialogColor);
        dialog.getWindow().setContentView(view);

        dialog.setOnKeyListener(new Dialog.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Back on key release closes the whole activity; returning false leaves the event
                // unconsumed, but the dialog is non-cancelable so it does not dismiss itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    getActivity().finish();

                return false;
            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * The setters below must run before the dialog is first shown; mSsid and mSlaves are later
     * read with isEmpty(), so they need non-null values.
     */
    public void setDevice(String device)
    {
        mDevice = device;
    }

    public void setNetworkConfiguration(String ssid, String password, WifiModel.security securityType)
    {
        mSsid = ssid;
        mPassword = password;
        mSecurityType = securityType;
    }

    public void setSlaves(String slaves)
    {
        mSlaves = slaves;
    }

    public void setConnectionType(Device.connection connectionType)
    {
        mConnectionType = connectionType;
    }

    public void setTankName(String tankName)
    {
        mTankName = tankName;
    }

    public void setNetworkId(int networkId)
    {
        mNetworkId = networkId;
    }

    public void setAlreadyConnected(boolean alreadyConnected)
    {
        mAlreadyConnected = alreadyConnected;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mHandler = new Handler();


        // The application context is used for the WifiManager, while the receiver is registered on
        // the activity and unregistered in onPause.
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        mWifiReceiver = new WifiReceiver();
        getActivity().registerReceiver(mWifiReceiver, filter);

        // Resuming re-sends the step for the current state; both verification states resume the
        // timer without resetting mCurrentProgress, so a saved count keeps its remaining time.
        if (mState == State.PRIVACY)
            setPrivacy();
        else if (mState == State.TANK_NAME)
            saveTankName();
        else if (mState == State.TIME)
            saveTime();
        else if (mState == State.VERIFY_CREDENTIALS)
            attemptReconnection();
        else if (mState == State.RECONNECTING_DEVICE)
            attemptReconnection();
        else if (mState == State.USER_RECONNECTING_DEVICE)
            userReconnecting();
        else if (mState == State.NETWORK)
            setNetwork();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stops all background work so no callback or tick runs while paused; a null mHandler also
        // makes userReconnecting skip its dialog.
        getActivity().unregisterReceiver(mWifiReceiver);

        if (mTimer != null)
            mTimer.cancel();

        if (mCurrentRequest != null)
            mCurrentRequest.cancel(true);

        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }


    /**
     * First step; on success it moves to TANK_NAME and chains saveTankName, and on any error it
     * shows ErrorMessage and the chain stops there.
     */
    public void setPrivacy()
    {
        SetPrivacyRequest privacyRequest = new SetPrivacyRequest(PrimeSetupActivity.IP_ADDRESS);

        privacyRequest.setOnResponseListener(new OnResponseListener()
        {
            @Override
            public void onResponse(JSONObject response, PrimeRequest.ResponseCode errorType)
            {
                if (errorType == PrimeRequest.ResponseCode.NO_ERROR)
                {
                    mState = State.TANK_NAME;
                    saveTankName();
                }
                else
                    new ErrorMessage(getActivity(), errorType, true);
            }
        });

        mCurrentRequest = Prime.SendAndReturn(privacyRequest);
    }

    /**
     * Stores mTankName under the "tank_name" dictionary key, then continues to saveTime.
     */
    public void saveTankName()
    {
        SetDictionaryItemRequest tankNameRequest = new SetDictionaryItemRequest(PrimeSetupActivity.IP_ADDRESS, "tank_name", mTankName);

        tankNameRequest.setOnResponseListener(new OnResponseListener()
        {
            @Override
            public void onResponse(JSONObject response, PrimeRequest.ResponseCode errorType)
            {
                if (errorType == PrimeRequest.ResponseCode.NO_ERROR)
                {
                    mState = State.TIME;
                    saveTime();
                }
                else
                    new ErrorMessage(getActivity(), errorType, true);
            }
        });

        mCurrentRequest = Prime.SendAndReturn(tankNameRequest);
    }

    public void saveTime()
    {
        // Underscores become spaces before the comparison, so "America/New_York" is matched as
        // "America/New York".
        String defaultTimeZone = java.util.TimeZone.getDefault().getID().replace("_", " ");
        String olsonTimeZone = "";

        TimeZone[] timeZones = TimeZone.getPrimeTimeZones();
        // olsonTimeZone stays empty unless the phone's zone appears in the device's own list; a
        // match copies the same string.
        for (TimeZone tz : timeZones)
        {
            if (tz.getOlsonString().equals(defaultTimeZone))
                olsonTimeZone = tz.getOlsonString();
        }


        // Calendar.MONTH is zero-based, so in March the request carries 2.
        Calendar calendar = Calendar.getInstance();

        SetTimeRequest timeRequest = new SetTimeRequest(PrimeSetupActivity.IP_ADDRESS,
                olsonTimeZone,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        timeRequest.setOnResponseListener(new OnResponseListener()
        {
            @Override
            public void onResponse(JSONObject response, PrimeRequest.ResponseCode errorType)
            {
                if (errorType == PrimeRequest.ResponseCode.NO_ERROR)
                {
                    // With an SSID the phone must first prove the credentials on that network;
                    // without one only the slave list remains.
                    if (!mSsid.isEmpty())
                    {
                        mState = State.VERIFY_CREDENTIALS;
                        resetProgress();
                        attemptReconnection();
                    }
                    else
                        setSlaves();
                }
                else
                    new ErrorMessage(getActivity(), errorType, true);
            }
        });

        // An unmatched time zone skips the time request entirely and takes the same next step as a
        // successful response.
        if (!olsonTimeZone.equals(""))
            mCurrentRequest = Prime.SendAndReturn(timeRequest);
        else
        {
            if (!mSsid.isEmpty())
            {
                mState = State.VERIFY_CREDENTIALS;
                resetProgress();
                attemptReconnection();
            }
            else
                setSlaves();
        }
    }

    private void resetProgress()
    {
        mCurrentProgress = 0;
    }

    /**
     * Replaces any running timer and starts two tasks on it: reconnect() right away and every 10
     * s, and a one-second tick from 1 s. From progress 0 the tick raises it to 30 by 30 s and
     * times out at 31 s, after reconnect attempts at 0, 10, 20 and 30 s.
     */
    private void attemptReconnection()
    {
        if (mTimer != null)
            mTimer.cancel();

        mTimer = new Timer();

        mTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                reconnect();
            }
        }, 0, 10000);

        mTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer thread; the timeout cancels this timer before a new one may be
                // started.
                if (mCurrentProgress == mMaxProgress)
                {
                    mTimer.cancel();

                    // A failed credential check is recorded and the phone goes back to the device
                    // network with a fresh 30 s; a failed return to the device hands over to the
                    // user.
                    if (mState == State.VERIFY_CREDENTIALS)
                    {
                        mCredentialsVerified = false;
                        mState = State.RECONNECTING_DEVICE;
                        resetProgress();
                        attemptReconnection();
                    }
                    else
                        userReconnecting();
                }
                else
                    mCurrentProgress++;
            }
        }, 1000, 1000);
    }

    /**
     * Shows the invalid-credentials error and closes this dialog instead of sending the network.
     */
    private void invalidCredentials()
    {
        new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.INVALID_NETWORK_CREDENTIALS, false);
        dismiss();
    }

    /**
     * The state is set first so a resume shows the prompt again; the dialog is built through
     * mHandler because this may be called from the Timer thread.
     */
    private void userReconnecting()
    {
        mState = State.USER_RECONNECTING_DEVICE;

        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.user_connect_light_message);

                builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Opens system Wi-Fi settings so the user can join the device's network by
                        // hand; the dialog then closes, and the receiver or OK continues the flow.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK continues exactly as an automatic return to the device would: send
                        // the network, or report the failed credential check.
                        if (mCredentialsVerified)
                            setNetwork();
                        else
                            invalidCredentials();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };

        if (mHandler != null)
            mHandler.post(r);
    }

    /**
     * Sends the SSID and password to the device; when there are slaves it flags them and appends
     * each serial, split on a literal newline.
     */
    public void setNetwork()
    {
        mState = State.NETWORK;
        SetNetworkRequest networkRequest = new SetNetworkRequest(PrimeSetupActivity.IP_ADDRESS, mSsid, mPassword);

        if (!mSlaves.isEmpty())
        {
            networkRequest.slavesAvailable();
            String[] slaves = mSlaves.split(Pattern.quote("\n"));
            for (String sn : slaves)
                networkRequest.addPrime(sn);
        }

        if (mSetEncryption)
            networkRequest.setEncryption("psk");

        networkRequest.setOnResponseListener(new OnResponseListener()
        {
            @Override
            public void onResponse(JSONObject response, PrimeRequest.ResponseCode errorType)
            {
                // Success finishes setup; onFinish then moves the phone itself onto the new
                // network.
                if (errorType == PrimeRequest.ResponseCode.NO_ERROR)
                    onFinish();
                else
                    new ErrorMessage(getActivity(), errorType, true);
            }
        });

        mCurrentRequest = Prime.SendAndReturn(networkRequest);
    }

    /**
     * Used when no network is being configured; with no slaves it finishes at once, otherwise it
     * sends the serial list first.
     */
    public void setSlaves()
    {
        if (!mSlaves.isEmpty())
        {

            String[] slaves = mSlaves.split(Pattern.quote("\n"));
            SetPrimesRequest primeRequest = new SetPrimesRequest(PrimeSetupActivity.IP_ADDRESS);

            for (String sn : slaves)
                primeRequest.addPrime(sn);

            primeRequest.setOnResponseListener(new OnResponseListener()
            {
                @Override
                public void onResponse(JSONObject response, PrimeRequest.ResponseCode errorType)
                {
                    if (errorType == PrimeRequest.ResponseCode.NO_ERROR)
                        onFinish();
                    else
                        new ErrorMessage(getActivity(), errorType, true);
                }
            });

            mCurrentRequest = Prime.SendAndReturn(primeRequest);
        }
        else
            onFinish();
    }

    public void onFinish()
    {
        // Registers the set-up device, then searches for it by connection type and serial so it
        // can be selected; with duplicates the last match wins.
        mDeviceList.addDevice(DeviceList.getDeviceTypeFromString(mDevice), mTankName, mConnectionType, DeviceList.getSnFromSsid(mDevice), Device.subtype.NONE);

        Device addedDevice = null;
        for (Device d : mDeviceList.getDeviceList())
        {
            if (d.getConnection() == mConnectionType && d.getSn().equals(DeviceList.getSnFromSsid(mDevice)))
                addedDevice = d;
        }

        if (addedDevice != null)
            mDeviceList.setSelectedDevice(addedDevice);

        // mState is NETWORK at this point, so reconnect() joins mSsid rather than the device
        // network.
        if (!mSsid.isEmpty())
            reconnect();

        // Plain setup with no network and no slaves returns to the launcher above existing
        // activities and reopens the device; any other case shows the joining message.
        if (mSlaves.isEmpty() && mSsid.isEmpty())
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("REOPEN_DEVICE", true);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), AssimilateMessageActivity.class);
            // Counts the newline-separated serials, so "A\nB" gives 2.
            intent.putExtra("CHILDREN", mSlaves.isEmpty() ? 0 : mSlaves.split(Pattern.quote("\n")).length);
            intent.putExtra("CONFIGURING_NETWORK", !mSsid.isEmpty());
            intent.putExtra("ALREADY_CONNECTED", mAlreadyConnected);
            startActivity(intent);
            getActivity().finish();
        }
    }


    /**
     * Enums are saved as Gson JSON strings to match how onCreateDialog reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();

        outState.putString(KEY_DEVICE, mDevice);
        outState.putString(KEY_SSID, mSsid);
        outState.putString(KEY_PASSWORD, mPassword);
        outState.putString(KEY_SECURITY_TYPE, gson.toJson(mSecurityType));
        outState.putString(KEY_SLAVES, mSlaves);
        outState.putString(KEY_CONNECTION_TYPE, gson.toJson(mConnectionType));
        outState.putString(KEY_TANK_NAME, mTankName);
        outState.putInt(KEY_NETWORK_ID, mNetworkId);
        outState.putBoolean(KEY_ALREADY_CONNECTED, mAlreadyConnected);
        outState.putString(KEY_STATE, gson.toJson(mState));
        outState.putInt(KEY_CURRENT_PROGRESS, mCurrentProgress);
        outState.putBoolean(KEY_CREDENTIALS_VERIFIED, mCredentialsVerified);
        outState.putBoolean(KEY_SET_ENCRYPTION, mSetEncryption);
    }

    /**
     * Called by the timer every 10 s and once from onFinish; the state decides whether to rejoin
     * the device network or join the target network with the entered password.
     */
    private void reconnect()
    {
        if (mState == State.RECONNECTING_DEVICE)
        {
            mWifiManager.disconnect();
            mWifiManager.enableNetwork(mNetworkId, true);
            mWifiManager.reconnect();
        }
        else
        {
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects SSID and passphrase values inside double quotes; the WEP
            // hex key below is the exception and stays unquoted.
            conf.SSID = String.format("\"%s\"", mSsid);

            if (mSecurityType == WifiModel.security.NONE)
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            else if (mSecurityType == WifiModel.security.WEP)
            {
                // 10 or 26 characters are a hex WEP key, anything else is an ASCII passphrase
                if (mPassword.length() == 2 * 5 || mPassword.length() == 2 * 13)
                    conf.wepKeys[0] = mPassword;
                else
                    conf.wepKeys[0] = "\"".concat(mPassword).concat("\"");

                // WEP is set up as key slot 0 with no key management and the 40-bit group cipher.
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
            else
                conf.preSharedKey = String.format("\"%s\"", mPassword);


            // The new configuration is added and saved on each call, and the phone is forced onto
            // it by disconnect, enable (others disabled) and reconnect.
            int id = mWifiManager.addNetwork(conf);
            mWifiManager.saveConfiguration();

            mWifiManager.disconnect();
            mWifiManager.enableNetwork(id, true);
            mWifiManager.reconnect();
        }
    }


    /**
     * Drives the verification states from Wi-Fi connection events; only CONNECTED events matter.
     */
    class WifiReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = networkInfo.getState();
                if (state == NetworkInfo.State.CONNECTED)
                {
                    // Joining a network whose extra info contains mSsid shows the password works;
                    // extra info is usually the quoted SSID.
                    if (mState == State.VERIFY_CREDENTIALS && networkInfo.getExtraInfo().contains(mSsid))
                    {
                        String firmwareVersion = getActivity().getIntent().getStringExtra("FIRMWARE");

                        List<ScanResult> results = mWifiManager.getScanResults();

                        for (ScanResult result : results)
                        {
                            // Because "wpa2" contains "wpa", this matches networks that advertise
                            // WPA but not WPA2.
                            if (result.SSID.equals(mSsid) && result.capabilities.toLowerCase().contains("wpa") && !result.capabilities.toLowerCase().contains("wpa2"))
                            {
                                if (firmwareVersion != null && firmwareVersion.contains("1.0.0") && mSecurityType == WifiModel.security.WPA)
                                    mSetEncryption = true;
                            }
                        }

                        if (mTimer != null)
                            mTimer.cancel();

                        // After a successful check the phone heads back to the device with a full
                        // 30 s, keeping mCredentialsVerified true.
                        mState = State.RECONNECTING_DEVICE;
                        resetProgress();

                        attemptReconnection();
                    }
                    else if (mState == State.RECONNECTING_DEVICE && mWifiManager.getConnectionInfo().getNetworkId() == mNetworkId)
                    {
                        if (mTimer != null)
                            mTimer.cancel();

                        if (mCredentialsVerified)
                        {
                            mState = State.NETWORK;
                            setNetwork();
                        }
                        else
                            invalidCredentials();
                    }
                    else if (mState == State.RECONNECTING_DEVICE || mState == State.VERIFY_CREDENTIALS)
                    {
                        attemptReconnection();
                    }
                }
            }
        }
    }
}
