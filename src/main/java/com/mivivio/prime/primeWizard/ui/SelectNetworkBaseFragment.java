/*
 * Shows the Wi-Fi networks reported by the device at PrimeSetupActivity.IP_ADDRESS in a
 * pull-to-refresh list, and lets the user pick one and type its password. While the fragment is
 * resumed, a Timer asks the device for its network list every 15 seconds. Each response is merged
 * into the adapter on the main thread through mHandler. Pulling the list starts a device rescan
 * and pushes the next fetch back by 10 seconds. The chosen SSID, MAC and password are saved across
 * recreation and re-selected once, and subclasses receive edits, selections and connection details
 * through three hooks that do nothing here.
 */
package com.mivivio.prime.primeWizard.ui;

import android.app.Activity;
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
import com.mivivio.prime.primeWizard.PrimeSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectNetworkBaseFragment extends ListFragment {
    private static final String ARG_KEY = "key";
    /**
     * Runs the periodic fetch; a new one is made on each resume and each rescan, and it is
     * cancelled on pause.
     */
    private Timer mTimer;
    private EditText mPasswordField;
    /**
     * Set once the saved selection has been restored, so later fetches never override a choice the
     * user makes afterwards.
     */
    private boolean mNetworksLoaded = false;
    /**
     * Selection read back in onCreate; these stay empty when nothing was saved.
     */
    private String mSavedSsid = "";
    private String mSavedMac = "";
    private String mSavedPassword = "";
    /**
     * Latest requests, kept so onPause can cancel any still running.
     */
    private Prime.RequestTask mNetworkRequest;
    private Prime.RequestTask mRescanRequest;
    /**
     * Created in onResume on the main thread, so runnables posted from request callbacks update
     * views there; it is null while paused, which makes updateList drop late responses.
     */
    private Handler mHandler;
    private SwipeRefreshLayout mSwipeRefresh;

    public View mView;

    /**
     * Builds a SelectNetworkFragment with the page key in its arguments, the same way
     * SelectNetworkFragment.create does.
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

        // A null bundle means a fresh start, which leaves the saved selection empty.
        if(savedInstanceState != null) {
            mSavedSsid = savedInstanceState.getString("ssid", "");
            mSavedMac = savedInstanceState.getString("mac", "");
            mSavedPassword = savedInstanceState.getString("password", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_select_wifi, container, false);

        mPasswordField = (EditText) mView.findViewById(R.id.password_field);
        mSwipeRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh);
        // The spinner shows until the first list arrives; updateList turns it off.
        mSwipeRefresh.setRefreshing(true);

        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit of the password is forwarded to the onPasswordChanged hook.
                onPasswordChanged(mPasswordField.getText().toString());
            }
        });

        // Starts empty; updateList only ever appends rows and never removes them.
        List<WifiModel> models = new ArrayList<>();
        setListAdapter(new WifiArrayAdapter(getActivity(), models));

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get networks thread
        mHandler = new Handler();
        // Pulling to refresh starts a rescan rather than a plain fetch.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Rescan();
            }
        });
        mTimer = new Timer();
        TimerTask networkTask = new TimerTask() {
            @Override
            public void run() {
                GetNetworks();
            }
        };
        // The first fetch runs at once, then every 15000 ms, on the Timer's own thread.
        mTimer.scheduleAtFixedRate(networkTask, 0, 15000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping queued updates and nulling the handler stops responses that arrive after the
        // pause from touching views.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        // A cancelled Timer cannot be reused, so onResume creates a new one.
        mTimer.cancel();
        if(mNetworkRequest != null) {
            mNetworkRequest.cancel(true);
        }
        if(mRescanRequest != null) {
            mRescanRequest.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save selection, if any, and SSID information
        WifiArrayAdapter adapter = (WifiArrayAdapter) getListAdapter();
        // Only a checked row is written. With none checked, the bundle holds no selection and
        // onCreate falls back to empty strings. If several rows were checked, the last one wins.
        for(int i = 0; i < adapter.getCount(); i++) {
            WifiModel model = adapter.getItem(i);
            if(model.isChecked()) {
                outState.putString("ssid", model.getSsid());
                outState.putString("mac", model.getMac());
                outState.putString("password", mPasswordField.getText().toString());
            }
        }
    }

    private void Rescan() {
        mSwipeRefresh.setRefreshing(true);

        // The old schedule is replaced so the next fetch waits 10000 ms, giving the device time to
        // rescan before it is polled; fetches then continue every 15000 ms.
        mTimer.cancel();
        mTimer = new Timer();
        TimerTask networkTask = new TimerTask() {
            @Override
            public void run() {
                GetNetworks();
            }
        };
        mTimer.scheduleAtFixedRate(networkTask, 10000, 15000);

        GetReScanRequest request = new GetReScanRequest(PrimeSetupActivity.IP_ADDRESS);
        request.setOnResponseListener(new OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, PrimeRequest.ResponseCode error) {
                // Only failures are shown; the rescan's results arrive through the next scheduled
                // fetch.
                if(error != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), error, true);
                }
            }
        });
        mRescanRequest = Prime.SendAndReturn(request);
    }

    private void GetNetworks() {
        GetNetworksRequest request = new GetNetworksRequest(PrimeSetupActivity.IP_ADDRESS);
        request.setOnResponseListener(new OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, PrimeRequest.ResponseCode error) {
                // Errors are shown only when the host is not PrimeSetupActivity, so inside the
                // wizard failed polls stay silent.
                if(error == PrimeRequest.ResponseCode.NO_ERROR) {
                    updateList(response);
                } else if(!(getActivity() instanceof PrimeSetupActivity)){
                    new ErrorMessage(getActivity(), error, true);
                }
            }
        });
        mNetworkRequest = Prime.SendAndReturn(request);
    }

    /**
     * Merges one device response into the adapter, matching rows by SSID. It then reports the
     * connected network to the hook and restores a saved selection. The work is posted to
     * mHandler; if the handler is null, the response is dropped.
     */
    private void updateList(final JSONObject json) {
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                try {

                    mSwipeRefresh.setRefreshing(false);

                    // A JSONException anywhere stops the rest of the merge and skips
                    // notifyDataSetChanged, though rows added before it stay in the adapter.
                    JSONArray networks = json.getJSONArray("services");
                    WifiArrayAdapter adapter = (WifiArrayAdapter) getListAdapter();

                    // Stays as the "none" string unless some service is online; if several are
                    // online, the last one wins.
                    String connectedSSID = getString(R.string.none);
                    int savedSsidLocation = -1;
                    boolean isNewNetwork;

                    for (int i = 0; i < networks.length(); i++) {
                        JSONObject service = networks.getJSONObject(i);
                        String ssid = service.getString("name");

                        // Check if we are already in the list
                        isNewNetwork = true;
                        int position = adapter.getCount();
                        // An existing row only gets its signal and online state refreshed. The
                        // scan does not stop at a match, so with duplicate SSIDs the last matching
                        // row is used.
                        for (int j = 0; j < adapter.getCount(); j++) {
                            WifiModel wifiModel = adapter.getItem(j);
                            if (wifiModel.getSsid().equals(ssid)) {
                                wifiModel.setSignal(service.getInt("dBm"));
                                wifiModel.setConnected(service.getString("state").equals("online"));

                                position = j;
                                isNewNetwork = false;
                            }
                        }

                        // position is the adapter position of this entry, either the existing row
                        // or the one a new entry is appended at below.
                        if (mSavedSsid.equals(ssid) && mSavedMac.equals(service.getJSONObject("ethernet").getString("Address"))) {
                            // The SSID and the ethernet Address must both equal the saved values,
                            // so a second access point with the same name but another MAC is not
                            // re-selected.
                            savedSsidLocation = position;
                        }

                        if (isNewNetwork) {
                            // The security array is matched as its JSON text, in order. "psk" wins
                            // over "wep", so ["wep","psk"] becomes WPA. An array holding only an
                            // empty string, or containing "none", counts as open, and anything
                            // else stays UNKNOWN.
                            String security = service.getJSONArray("security").toString();
                            WifiModel.security secure = WifiModel.security.UNKNOWN;

                            if (security.contains("psk")) {
                                secure = WifiModel.security.WPA;
                            } else if (security.contains("wep")) {
                                secure = WifiModel.security.WEP;
                            } else if (security.contains("none") || security.equals("[\"\"]")) {
                                secure = WifiModel.security.NONE;
                            }

                            // The secure flag is true for every type except NONE, so UNKNOWN
                            // networks still ask for a password.
                            WifiModel model = new WifiModel(ssid,
                                    service.getJSONObject("ethernet").getString("Address"),
                                    service.getInt("dBm"),
                                    secure != WifiModel.security.NONE);
                            model.setSecurityType(secure);
                            model.setConnected(service.getString("state").equals("online"));
                            adapter.add(model);
                        }

                        if (service.getString("state").equals("online")) {
                            connectedSSID = ssid;
                        }
                    }

                    // "wlan0" must be present; its MAC and ip are optional and default to empty
                    // strings.
                    JSONObject prime = json.getJSONObject("wlan0");
                    String mac = "";
                    if(prime.has("MAC")) {
                        mac = prime.getString("MAC");
                    }
                    String ip = "";
                    if(prime.has("ip")) {
                        ip = prime.getString("ip");
                    }

                    connectedNetwork(connectedSSID, mac, ip);

                    // Restores the saved choice only on the first response that contains it; the
                    // password is filled in and shown only for secure networks.
                    if(!mNetworksLoaded && savedSsidLocation > -1) {
                        mNetworksLoaded = true;
                        adapter.getItem(savedSsidLocation).setChecked(true);
                        if(adapter.getItem(savedSsidLocation).isSecure()) {
                            mPasswordField.setText(mSavedPassword);
                            mPasswordField.setVisibility(View.VISIBLE);
                        }
                    }

                    adapter.notifyDataSetChanged();

                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        if(mHandler != null)
            mHandler.post(updateTask);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        WifiArrayAdapter adapter = (WifiArrayAdapter) getListAdapter();

        // Single selection: the clicked row is checked and every other row is unchecked.
        for(int i = 0; i < adapter.getCount(); i++) {
            WifiModel model = adapter.getItem(i);
            if(i == position) {

                // Picking a network that is not connected selects it and resets the password; the
                // field is shown only when the network needs one.
                if(!model.isConnected()) {
                    model.setChecked(true);
                    selectNetwork(model.getSsid(), model.getSecurityType(), false);
                    onPasswordChanged("");
                    mPasswordField.setText("");
                    if(model.isSecure()) {
                        mPasswordField.setVisibility(View.VISIBLE);
                    } else {
                        mPasswordField.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Clicking the connected network is passed on as a disconnect with security
                    // NONE; that row is not checked and the password field is hidden.
                    selectNetwork(model.getSsid(), WifiModel.security.NONE, true);
                    onPasswordChanged("");
                    mPasswordField.setText("");
                    mPasswordField.setVisibility(View.INVISIBLE);
                }
            } else {
                model.setChecked(false);
            }
        }
        adapter.notifyDataSetChanged();

    }

    class WifiArrayAdapter extends ArrayAdapter<WifiModel> {
        WifiArrayAdapter(Activity context, List<WifiModel> wifiModels) {
            super(context, R.layout.wifi_list_item, wifiModels);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            WifiModel wifiModel = getItem(position);

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.wifi_list_item, null);
            }

            ImageView signal = (ImageView) convertView.findViewById(R.id.signal_strength);
            ImageView secure = (ImageView) convertView.findViewById(R.id.secure);
            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            TextView summary = (TextView) convertView.findViewById(android.R.id.text2);

            // The signal icon is chosen by dBm: above -45 is full, above -60 three quarters, above
            // -75 half, otherwise a quarter. For example, -70 fails the -60 test but passes -75,
            // which gives the half icon. Checked rows use the dark variants.
            int resource = wifiModel.isChecked() ? R.drawable.sig_25_dark : R.drawable.sig_25;

            int rssi = wifiModel.getSignal();
            if (rssi > -45) {
                resource = wifiModel.isChecked() ? R.drawable.sig_100_dark : R.drawable.sig_100;
            } else if (rssi > -60) {
                resource = wifiModel.isChecked() ? R.drawable.sig_75_dark : R.drawable.sig_75;
            } else if (rssi > -75) {
                resource = wifiModel.isChecked() ? R.drawable.sig_50_dark : R.drawable.sig_50;
            }

            signal.setImageResource(resource);

            if (wifiModel.isSecure()) {
                secure.setVisibility(View.VISIBLE);
                secure.setImageResource(wifiModel.isChecked() ?
                        R.drawable.icon_wpa_selected : R.drawable.icon_wpa);
            } else {
                secure.setVisibility(View.INVISIBLE);
            }

            title.setText(wifiModel.getSsid());

            // A connected row keeps the plain white look and shows its summary even when checked;
            // only a checked row that is not connected is highlighted.
            if (wifiModel.isConnected()) {
                summary.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
                title.setTextColor(getResources().getColor(android.R.color.black));
            } else if (wifiModel.isChecked()) {
                summary.setVisibility(View.GONE);
                convertView.setBackgroundColor(getResources().getColor(R.color.ai_blue));
                title.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                summary.setVisibility(View.GONE);
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
                title.setTextColor(getResources().getColor(android.R.color.black));
            }

            return convertView;
        }
    }

    /**
     * Hook called with the current password text; empty here.
     */
    public void onPasswordChanged(String data) {

    }

    /**
     * Hook called when a row is clicked; disconnect is true when the clicked network is the
     * connected one.
     */
    public void selectNetwork(String ssid, WifiModel.security secure, boolean disconnect) {

    }

    /**
     * Hook called after every merged response with the online SSID or the "none" string, plus the
     * device's wlan0 MAC and ip, which may be empty.
     */
    public void connectedNetwork(String ssid, String mac, String ip) {

    }
}
