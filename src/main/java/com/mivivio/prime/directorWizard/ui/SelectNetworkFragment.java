/*
 * Lists the Wi-Fi networks a device reports, lets the user pick one and type its password, and
 * writes that choice into the wizard page's data bundle. While resumed, a Timer polls the device
 * every 15 seconds through GetNetworks. updateList posts each merge to mHandler, so the adapter
 * and views are changed on the thread that built the view. The selected SSID, MAC, password,
 * gateway address, load flag and the whole list are saved as instance state. The saved selection
 * is reapplied when the first poll that contains it arrives. Pulling to refresh asks the device to
 * rescan, starts DirectorReconnectActivity and restarts polling after a delay.
 */
package com.mivivio.prime.directorWizard.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.comm.DeviceRequests.GetNetworksRequest;
import com.mivivio.comm.DeviceRequests.GetReScanRequest;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorWizard.DirectorReconnectActivity;
import com.mivivio.prime.directorWizard.DirectorSetupActivity;
import com.mivivio.prime.directorWizard.model.SelectNetworkPage;
import com.mivivio.prime.primeWizard.ui.PageFragmentCallbacks;
import com.mivivio.prime.primeWizard.ui.WifiModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectNetworkFragment extends ListFragment {
    public View mView;
    /**
     * Default gateway address of the device. It is overwritten from the phone's DHCP gateway
     * before every request and persisted under "IP".
     */
    public String mIpAddress = "192.168.1.1";
    private static final String ARG_KEY = "key";
    private PageFragmentCallbacks mCallbacks;
    private SelectNetworkPage mPage;
    private WifiManager mWifiManager;
    private Timer mTimer;
    private Handler mHandler;
    /**
     * Set once the saved selection has been reapplied. Later polls then do not re-check the saved
     * network or overwrite the password field.
     */
    private boolean mNetworksLoaded = false;
    private EditText mPasswordField;
    private WifiArrayAdapter mAdapter;
    /**
     * Selection restored from instance state. Each polled network is compared against it by name
     * and by its ethernet Address. mSavedPassword also follows live edits through
     * onPasswordChanged.
     */
    private String mSavedSsid = "";
    private String mSavedMac = "";
    private String mSavedPassword = "";
    /**
     * True after the first successful poll. It decides whether the refresh spinner shows when the
     * view is rebuilt.
     */
    private boolean mLoaded = false;
    private SwipeRefreshLayout mSwipeRefresh;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity supplies the wizard page by key. Any other host is rejected at attach
        // time rather than failing later in onCreate.
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Stores the page key in the arguments. onCreate needs the key to look up mPage, and without
     * arguments mPage stays null.
     */
    public static SelectNetworkFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        SelectNetworkFragment fragment = new SelectNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These keys are absent when no row was checked at save time, and the defaults then apply.
        if (savedInstanceState != null) {
            mSavedSsid = savedInstanceState.getString("ssid", "");
            mSavedMac = savedInstanceState.getString("mac", "");
            mSavedPassword = savedInstanceState.getString("password", "");
            mIpAddress = savedInstanceState.getString("IP", "192.168.1.1");
            mLoaded = savedInstanceState.getBoolean("LOADED", false);
        }


        Bundle args = getArguments();
        if (args != null) {
            String key = args.getString(ARG_KEY);
            // mCallbacks is already set here because onAttach runs before onCreate.
            mPage = (SelectNetworkPage) mCallbacks.onGetPage(key);
        }

        // The WifiManager's DHCP info supplies the gateway address used for every request.
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_select_wifi, container, false);

        List<WifiModel> list = new ArrayList<>();
        // Rebuilds the list saved as JSON in onSaveInstanceState, so the rows show at once instead
        // of waiting for the next poll.
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString("WIFI_LIST");
            Gson gson = new Gson();
            list = gson.fromJson(json, new TypeToken<ArrayList<WifiModel>>() {}.getType());
        }

        mSwipeRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh);
        mPasswordField = (EditText) mView.findViewById(R.id.password_field);


        // The spinner shows only until the first successful poll. Because mLoaded is restored, a
        // view rebuilt after a load starts without it.
        mSwipeRefresh.setRefreshing(!mLoaded);
        mSwipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Rescan();
                    }
                }
        );

        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the setText calls this class makes, is pushed to the page
                // data.
                onPasswordChanged(mPasswordField.getText().toString());
            }
        });

        mAdapter = new WifiArrayAdapter(getActivity(), list);
        setListAdapter(mAdapter);

        // Created here, on the thread running onCreateView, so updateList can hand work back to it
        // from timer or response callbacks.
        mHandler = new Handler();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update the list of networks every 15 seconds.
        mTimer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                GetNetworks();
            }
        };
        // The first run has no delay, then runs follow every 15000 ms on the Timer's own thread. A
        // new Timer is needed on each resume because onPause cancels the old one, and a cancelled
        // Timer cannot be rescheduled.
        mTimer.scheduleAtFixedRate(doAsyncTask, 0, 15000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rescan may have replaced mTimer, so whichever timer is current gets cancelled and no
        // polling runs while paused.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<WifiModel> list = new ArrayList<>();
        // Every row goes into the saved list. For a checked row, its SSID, MAC and the current
        // password are also saved; if several rows were checked, the last one wins.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            WifiModel model = mAdapter.getItem(i);
            list.add(model);
            if (model != null && model.isChecked()) {
                outState.putString("ssid", model.getSsid());
                outState.putString("mac", model.getMac());
                outState.putString("password", mSavedPassword);
            }
        }
        outState.putString("IP", mIpAddress);
        outState.putBoolean("LOADED", mLoaded);

        Gson gson = new Gson();
        String json = gson.toJson(list);
        outState.putString("WIFI_LIST", json);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**************
     * UI to send data to prime
     **************/
    private void Rescan() {
        // The device is reached at the phone's current DHCP gateway, converted from its int form
        // by intToIp.
        mIpAddress = DirectorSetupActivity.intToIp(mWifiManager.getDhcpInfo().gateway);
        GetReScanRequest request = new GetReScanRequest(mIpAddress);
        request.setOnResponseListener(new OnResponseListener() {
            @Override
            public void onResponse(JSONObject jObject, PrimeRequest.ResponseCode responseCode) {
                // The response can arrive after the fragment is detached. Without this check, the
                // getActivity() calls below would return null.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), responseCode, true);
                } else {
                    // On success, the phone drops its Wi-Fi connection and
                    // DirectorReconnectActivity starts with the SSID taken from the host
                    // activity's intent.
                    mWifiManager.disconnect();
                    String ssid = getActivity().getIntent().getStringExtra("SSID");
                    Intent serviceIntent = new Intent(getActivity().getApplicationContext(), DirectorReconnectActivity.class);
                    serviceIntent.putExtra("SSID", ssid);
                    getActivity().startActivity(serviceIntent);

                    // The running poll timer is replaced rather than stacked. The next poll waits
                    // 10000 ms before resuming the 15000 ms cycle.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    TimerTask doAsyncTask = new TimerTask() {
                        @Override
                        public void run() {
                            GetNetworks();
                        }
                    };
                    mTimer.scheduleAtFixedRate(doAsyncTask, 10000, 15000);
                }
            }
        });
        Prime.Send(request);
    }

    /**************
     * UI to send data to prime
     **************/
    private void GetNetworks() {
        // Runs on the Timer thread. The gateway is re-read each time, so polling follows a change
        // of network.
        mIpAddress = DirectorSetupActivity.intToIp(mWifiManager.getDhcpInfo().gateway);
        GetNetworksRequest request = new GetNetworksRequest(mIpAddress);
        request.setOnResponseListener(new OnResponseListener() {
            @Override
            public void onResponse(JSONObject jObject, PrimeRequest.ResponseCode responseCode) {
                // Failed polls are ignored. The list keeps its rows and the spinner stays until a
                // poll succeeds.
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    updateList(jObject);
                    mLoaded = true;
                }
            }
        });
        Prime.Send(request);
    }

    private void updateList(final JSONObject primeNetworks) {
        // The merge goes through mHandler because it changes the adapter and views.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    boolean addNetwork;
                    boolean isWpa;
                    String ssid;
                    String security;

                    // Expects response.services to be an array of objects with name, strength,
                    // security and ethernet.Address. A missing key throws JSONException, which
                    // drops the remaining entries and skips the spinner update.
                    JSONArray networks = primeNetworks.getJSONObject("response").getJSONArray("services");
                    // Index of the saved network in this response, or -1. It is used only as a
                    // found flag below.
                    int pos = -1;
                    for (int i = 0; i < networks.length(); i++) {
                        addNetwork = true;
                        isWpa = true;
                        JSONObject wifiModel = networks.getJSONObject(i);
                        ssid = wifiModel.getString("name");
                        // The security array is compared as JSON text: text containing "none", or
                        // exactly [""], counts as an open network.
                        security = wifiModel.getJSONArray("security").toString();

                        // Rows are matched by SSID only, so two networks sharing an SSID update
                        // one row and the second is never added. Rows are never removed, so a
                        // network that disappears keeps its last strength.
                        for (int j = 0; j < mAdapter.getCount(); j++) {
                            WifiModel model = mAdapter.getItem(j);
                            if (model != null && model.getSsid().equals(ssid)) {
                                model.setSignal(wifiModel.getInt("strength"));
                                model.setConnected(false);
                                if (!security.contains("none") && !security.equals("[\"\"]"))
                                    model.setSecurityType(WifiModel.security.WEP);
                                addNetwork = false;
                            }
                        }

                        // Both the SSID and the ethernet Address must match, so a saved selection
                        // is restored only for the same access point.
                        if (mSavedSsid.equals(ssid) && mSavedMac.equals(wifiModel.getJSONObject("ethernet").getString("Address"))) {
                            pos = i;
                        }

                        if (addNetwork) {
                            if (security.contains("none") || security.equals("[\"\"]"))
                                isWpa = false;

                            WifiModel model = new WifiModel(ssid, wifiModel.getJSONObject("ethernet").getString("Address"), wifiModel.getInt("strength"), isWpa);
                            model.setConnected(false);
                            mAdapter.add(model);
                        }
                    }

                    // Runs at most once per fragment instance, on the first poll that contains the
                    // saved network. The adapter is searched again because pos indexes the JSON
                    // array, not the adapter.
                    if (!mNetworksLoaded && pos > -1) {
                        mNetworksLoaded = true;
                        WifiModel model = null;
                        for (int j = 0; j < mAdapter.getCount(); j++) {
                            WifiModel item = mAdapter.getItem(j);
                            if (item != null && mSavedSsid.equals(item.getSsid()) && mSavedMac.equals(item.getMac()))
                                model = item;
                        }
                        if (model != null) {
                            model.setChecked(true);
                            if (model.isSecure()) {
                                // Setting the text fires the TextWatcher, which writes the
                                // restored password back into the page data.
                                mPasswordField.setText(mSavedPassword);
                                mPasswordField.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // These run even when nothing changed, so the first fully parsed response
                    // always clears the spinner.
                    mAdapter.notifyDataSetChanged();
                    mSwipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        mHandler.post(r);
    }

    /**************
     * List view updating
     **************/
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Single selection: one pass checks the tapped row and unchecks every other row.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            WifiModel model = mAdapter.getItem(i);
            if (i == position) {
                // Tapping a connected row, or a null item, clears the selection instead of
                // choosing it.
                if (model != null && !model.isConnected()) {
                    model.setChecked(true);
                    selectNetwork(model.getSsid(), model.isSecure());
                    // Switching networks discards any typed password. The setText below also goes
                    // through the TextWatcher.
                    onPasswordChanged("");
                    mPasswordField.setText("");

                    if (model.isSecure())
                        mPasswordField.setVisibility(View.VISIBLE);
                    else
                        mPasswordField.setVisibility(View.INVISIBLE);
                } else {
                    selectNetwork("", false);
                    onPasswordChanged("");
                    mPasswordField.setText("");
                    mPasswordField.setVisibility(View.INVISIBLE);
                }
            } else {
                if (model != null)
                    model.setChecked(false);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the password under "_2" and notifies the page. mPage must have been set from the
     * arguments in onCreate.
     */
    public void onPasswordChanged(String password) {
        mSavedPassword = password;
        mPage.getData().putString("_2", password);
        mPage.notifyDataChanged();
    }

    /**
     * Writes the name under "_1" and the secured flag under "_3". It resets "_2" so a password
     * typed for another network does not carry over.
     */
    public void selectNetwork(String networkName, boolean isSecured) {
        mPage.getData().putString("_1", networkName);
        mPage.getData().putBoolean("_3", isSecured);
        mPage.getData().putString("_2", "");

        mPage.notifyDataChanged();
    }

    /**
     * Renders one row per WifiModel: a signal icon chosen by RSSI band, a lock icon for secure
     * networks, and highlight colours for the checked row.
     */
    private class WifiArrayAdapter extends ArrayAdapter<WifiModel> {
        WifiArrayAdapter(Activity context, List<WifiModel> users) {
            super(context, R.layout.wifi_list_item, users);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            WifiModel user = getItem(position);
            // A recycled view is reused when given; otherwise a new row is inflated without a
            // parent.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wifi_list_item, null);
            }

            if (user == null)
                return convertView;

            ImageView strengthView = (ImageView) convertView.findViewById(R.id.signal_strength);
            ImageView secureView = (ImageView) convertView.findViewById(R.id.secure);

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            TextView textViewDetail = (TextView) convertView.findViewById(android.R.id.text2);

            // Starts at the weakest icon. For example, rssi -70 fails > -45 and > -60 but passes >
            // -75, giving sig_50, while anything at or below -75 keeps sig_25. The checked row
            // uses the _dark variants.
            int stateImageId = (user.isChecked() ? R.drawable.sig_25_dark : R.drawable.sig_25);
            int rssi = user.getSignal();

            if (rssi > -45)
                stateImageId = (user.isChecked() ? R.drawable.sig_100_dark : R.drawable.sig_100);
            else if (rssi > -60)
                stateImageId = (user.isChecked() ? R.drawable.sig_75_dark : R.drawable.sig_75);
            else if (rssi > -75)
                stateImageId = (user.isChecked() ? R.drawable.sig_50_dark : R.drawable.sig_50);

            strengthView.setImageResource(stateImageId);

            if (user.isSecure()) {
                secureView.setVisibility(View.VISIBLE);
                secureView.setImageResource(user.isChecked() ? R.drawable.icon_wpa_selected : R.drawable.icon_wpa);
            } else {
                secureView.setVisibility(View.INVISIBLE);
            }

            textView.setText(user.getSsid());

            if (user.isConnected()) {
                textViewDetail.setVisibility(View.VISIBLE);
            } else if (user.isChecked()) {
                convertView.setBackgroundColor(getResources().getColor(R.color.ai_blue));
                textView.setTextColor(getResources().getColor(android.R.color.white));

                // If a checked secure row is drawn while the password field is hidden, the field
                // is shown and refilled with mSavedPassword. This also fires the TextWatcher.
                if (user.isSecure() && mPasswordField.getVisibility() != View.VISIBLE) {
                    mPasswordField.setVisibility(View.VISIBLE);
                    mPasswordField.setText(mSavedPassword);
                }
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextColor(getResources().getColor(android.R.color.black));
            }

            return convertView;
        }
    }
}
