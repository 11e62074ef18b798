/*
 * Shows the Wi-Fi networks a device reports and lets the user pick one during director setup,
 * carrying the choices forward in a DirectorSetupModel. onCreate restores the model and list from
 * saved state or takes the model from the launching intent. onResume points the model at the
 * current Wi-Fi gateway and requests the network list, whose reply is merged into the adapter on
 * the main thread through mHandler. Swipe-to-refresh sends a rescan request and moves to
 * DirectorReconnectActivity on success. Tapping a network that is not marked connected fills the
 * model and opens the password or finishing screen, depending on whether the network is secure.
 */
package com.mivivio.prime.directorSetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.comm.DeviceRequests.GetNetworksRequest;
import com.mivivio.comm.DeviceRequests.GetReScanRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.primeSetup.WifiModel;
import com.mivivio.prime.utilities.NetworkUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectorSetupNetworkActivity extends AppCompatListActivity {

    /**
     * Created in onCreate, so posted runnables run on the main thread; response handlers route
     * every list change through it.
     */
    private Handler mHandler;
    /**
     * Becomes true once a network list has arrived, and is saved under "LOADED" so a recreated
     * screen only shows the refresh spinner while nothing has loaded yet.
     */
    private boolean mLoaded = false;

    private SwipeRefreshLayout mSwipeRefresh;
    private WifiArrayAdapter mAdapter;
    /**
     * Setup state shared across the flow: loaded from saved state or the intent, and saved into
     * each intent this screen starts.
     */
    private DirectorSetupModel model;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup our layout and controls
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_select_wifi);

        //List of networks to display
        List<WifiModel> wifiList = new ArrayList<>();

        if (savedInstanceState != null) {

            //Retore the flag that indicates if we have loaded our network list
            mLoaded = savedInstanceState.getBoolean("LOADED",false);

            model = DirectorSetupModel.load(savedInstanceState);


            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<WifiModel>>() {}.getType();
            // The list is rebuilt from the JSON written in onSaveInstanceState, using the same
            // ArrayList<WifiModel> type token so Gson produces WifiModel objects.
            wifiList = gson.fromJson(
                    savedInstanceState.getString("WIFI_LIST"), type);

        }
        else{
            model = DirectorSetupModel.load( getIntent() );
        }

        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setRefreshing(!mLoaded);
        // Pulling to refresh sends a rescan request rather than asking for the list again.
        mSwipeRefresh.setOnRefreshListener(this::Rescan);

        // Create adapter to display our network list
        mAdapter = new WifiArrayAdapter(this, wifiList);
        setListAdapter(mAdapter);
        mHandler = new Handler();    }


    @Override
    protected void onResume()
    {
        // Load up any networks we've found
        super.onResume();

        // Use the gateway of the current Wi-Fi network as the device's address
        Context mContext = getApplicationContext();
        // If the Wi-Fi service is unavailable, ipAddress keeps whatever value the model already
        // carried.
        WifiManager mWiFiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (mWiFiManager != null) {
            DhcpInfo info2 = mWiFiManager.getDhcpInfo();
            model.ipAddress =  NetworkUtilities.intToIp(info2.gateway);
        }


        // Must follow the address update, because the request is built from model.ipAddress; it
        // runs on every resume, so returning to this screen re-queries and merges into the
        // existing list.
        GetNetworks();
    }



    @Override
    public void onPause() {
        // Cleanup any pending handlers
        super.onPause();
        // A null token removes every pending runnable, so list updates still queued when the
        // screen pauses are dropped.
        mHandler.removeCallbacksAndMessages(null);
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        //Save if we've loaded the data or not
        savedInstanceState.putBoolean("LOADED",mLoaded);

        //Model
        model.save(savedInstanceState);


        //List of Wifi Networks
        Gson gson = new Gson();
        // Adapter items are copied into a plain list so Gson can serialize them for onCreate to
        // restore.
        List<WifiModel> wifiList = new ArrayList<>();
        for(int i = 0;i < mAdapter.getCount(); i++)
            wifiList.add(mAdapter.getItem(i));

        savedInstanceState.putString("WIFI_LIST", gson.toJson(wifiList));

    }


    //region Requests

    /*****************  Rescan __________   *******************/

    private void Rescan() {

        GetReScanRequest request = new GetReScanRequest(model.ipAddress);

        request.setOnResponseListener( (response, error)->{

            // On success the flow moves on to DirectorReconnectActivity with the current model;
            // any other response code is shown through ErrorMessage.
            if (error == PrimeRequest.ResponseCode.NO_ERROR) {

                Intent nextIntent = new Intent(getApplicationContext(), DirectorReconnectActivity.class);

                model.save(nextIntent);

                startActivity(nextIntent);
            } else
                new ErrorMessage(this, error, true);

        });

        //Send request and process response
        Prime.Send(request);
    }

    /*****************  Get Networks __________   *******************/

    private void GetNetworks() {

        GetNetworksRequest request = new GetNetworksRequest(model.ipAddress);

        request.setOnResponseListener( (response, error)->{

            // Only a successful reply updates the list and marks the screen as loaded.
            if (error == PrimeRequest.ResponseCode.NO_ERROR) {

                updateList(response);

                mLoaded = true;

            } else
                new ErrorMessage(this, error, true);

        });

        //Send request and process response
        Prime.Send(request);

    }



    private void updateList(JSONObject jObject){
        // Parsing and adapter changes run inside a runnable posted to mHandler, so they happen on
        // the main thread even if the response arrives on another one.
        Runnable proc = () -> {

            try {
                // Expects a reply shaped as response.services, an array of objects with name,
                // security (an array), strength and ethernet.Address.
                JSONArray jArray = jObject.getJSONObject("response")
                        .getJSONArray("services");

                // for each wireless network in JSON array
                for(int i=0; i< jArray.length(); i++) {

                    boolean found = false;

                    JSONObject j = jArray.getJSONObject(i);

                    String name = j.getString("name");
                    // The security array is kept as its JSON text rather than parsed here.
                    String security = j.getJSONArray("security").toString();

                    // Networks are matched by SSID: every existing entry with that name gets the
                    // new strength and is marked not connected. Entries missing from the reply
                    // stay in the list.
                    for (int k=0; k< mAdapter.getCount(); k++) {
                        WifiModel model = mAdapter.getItem(k);
                        if ((model != null) && model.getSsid().equals(name)) {
                            model.setSignal(j.getInt("strength"));
                            found = true;
                            model.setConnected(false);
                        }
                    }


                    //Found a new network
                    if (!found) {

                        WifiModel wififier;
                        // Only new networks read the MAC, so a reply lacking ethernet for a known
                        // SSID still updates its strength.
                        JSONObject mac = j.getJSONObject("ethernet");

                        wififier = new WifiModel(
                                name,
                                mac.getString("Address"),
                                j.getInt("strength"),
                                security);

                        wififier.setConnected(false);
                        mAdapter.add(wififier);
                    }
                }

                mAdapter.notifyDataSetChanged();
                mSwipeRefresh.setRefreshing(false);

            } catch (JSONException e) {

                // A malformed entry ends the loop, so entries added before it remain, while
                // notifyDataSetChanged and stopping the spinner are skipped.
                e.printStackTrace();
            }

        };


        // Update UI (thread)
        mHandler.post(proc);

    }



    /****************** List Interaction  *******************/

    @Override
    public void onListItemClick(ListView list_view, View v, int position, long id) {

        // This finds the position that was clicked.  If the network in this location is already
        // 'connected', it can't be selected.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            WifiModel item = mAdapter.getItem(i);

            // Only the clicked position acts, and only if that entry is not marked connected.
            if ((i == position) && (item != null) && !item.isConnected()) {

                //Setup our model
                model.network = item.getSsid();
                model.mac = item.getMac();
                model.security = item.getSecurityType();
                // The password is cleared so a value from an earlier selection is not passed on.
                model.password = "";


                //If this is secure, prompt for a password
                if (item.isSecure()) {

                    Intent passwordIntent = new Intent(getApplicationContext(), DirectorSetupPasswordActivity.class);

                    model.save(passwordIntent);

                    startActivity(passwordIntent);


                } else {
                    // Launch next Activity - Network doesn't require login
                    Intent nextIntent = new Intent(getApplicationContext(), DirectorSetupFinishingActivity.class);

                    model.save(nextIntent);

                    startActivity(nextIntent);
                }
            }
        }
    }
    // endregion




    /*********************** Array Adapter ***********************/

    private class WifiArrayAdapter extends ArrayAdapter<WifiModel> {

        WifiArrayAdapter(Activity context, List<WifiModel> items) {
            // Passes the row layout to ArrayAdapter; getView below inflates and fills rows itself.
            super(context, R.layout.wifi_list_item,items);
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {

            ImageView signal, security;
            TextView info, text;

            WifiModel wifi = getItem(position);

            //Inflate a layout if we need to
            View vue = (convertView == null) ? getLayoutInflater().inflate(R.layout.wifi_list_item, parent, false) : convertView;

            //If we don't have a item, just return what we have
            if (wifi==null)
                return vue;


            //Map our controls
            signal = vue.findViewById(R.id.signal_strength);
            security = vue.findViewById(R.id.secure);
            text = vue.findViewById(android.R.id.text1);
            info = vue.findViewById(android.R.id.text2);


            //region Signal Icons

            int signal_row = (wifi.isChecked()) ? R.drawable.sig_25_dark : R.drawable.sig_25;

            int sig = wifi.getSignal();
            // Signal strength maps to bars by threshold, e.g. -50 is not above -45 but is above
            // -60, giving sig_75; -80 passes no test and keeps sig_25. Checked entries use the
            // dark variants.
            if (sig > -45)
                signal_row = (wifi.isChecked()) ? R.drawable.sig_100_dark : R.drawable.sig_100;
            else if (sig > -60)
                signal_row = (wifi.isChecked()) ? R.drawable.sig_75_dark : R.drawable.sig_75;
            else if (sig > -75)
                signal_row = (wifi.isChecked()) ? R.drawable.sig_50_dark : R.drawable.sig_50;

            signal.setImageResource(signal_row);

            //endregion


            //region Security Icons

            //If this item is secure, show the icon for it
            if (wifi.isSecure()) {
                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether
                // secure or not.
                security.setVisibility( View.VISIBLE );

                int secure_icon =  wifi.isChecked() ? R.drawable.icon_wpa_selected : R.drawable.icon_wpa;

                security.setImageResource(secure_icon);

            }
            else
                security.setVisibility( View.INVISIBLE );

            //endregion

            //ssid
            text.setText( wifi.getSsid() );

            //If this is the wifi we're currently connected to, show the info text
            if (wifi.isConnected()){

                // Connected rows show the second text line; other rows are forced to a white
                // background with black SSID text.
                info.setVisibility( View.VISIBLE );
            }
            else
            {
                Resources r = getResources();
                vue.setBackgroundColor(r.getColor(android.R.color.white, null));
                text.setTextColor(r.getColor(android.R.color.black, null));

            }

            return vue;
        }
    }


}
