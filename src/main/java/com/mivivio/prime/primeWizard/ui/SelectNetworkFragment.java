/*
 * Binds the network list to a setup-wizard page: each hook from SelectNetworkBaseFragment writes
 * the user's choice into the page's data bundle under keys "_1" to "_6". The page is looked up by
 * the key argument through the host's PageFragmentCallbacks, which onAttach requires and stores
 * before onCreate runs. When a network is picked, it is compared with the Wi-Fi network whose id
 * is stored under NETWORK_ID in shared preferences, and a dialog warns if the two differ.
 */
package com.mivivio.prime.primeWizard.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.primeWizard.model.SelectNetworkPage;
import com.google.gson.Gson;

public class SelectNetworkFragment extends SelectNetworkBaseFragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;

    private SelectNetworkPage mPage;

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

        Bundle args = getArguments();
        if(args != null) {
            // onAttach has already run, so mCallbacks is set; without a key argument mPage stays
            // null.
            mPage = (SelectNetworkPage) mCallbacks.onGetPage(args.getString(ARG_KEY));
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails attachment early so the later onGetPage call always has a callback.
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

    @Override
    public void onPasswordChanged(String data) {
        mPage.getData().putString("_2", data);
        mPage.notifyDataChanged();
    }

    @Override
    public void selectNetwork(String ssid, WifiModel.security secure, boolean disconnect) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "NETWORK_SETTINGS", Context.MODE_PRIVATE);
        // -1 means no stored network id, which skips both the comparison and the warning.
        int id = sharedPref.getInt("NETWORK_ID", -1);
        boolean differentNetworks = true;

        // Check if we are on a separate network
        if(id != -1) {
            WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.getConfiguredNetworks();

            String connectedSSID = "";
            if (wifiManager.getConfiguredNetworks() != null) {
                for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
                    if(wc.networkId == id) {
                        // Strips the first and last character, the double quotes Android puts
                        // around a text SSID, before comparing it with the device's name.
                        connectedSSID = wc.SSID.substring(1, wc.SSID.length() - 1);

                        if(ssid.equals(wc.SSID.substring(1, wc.SSID.length() - 1))) {
                            differentNetworks = false;
                            break;
                        }
                    }
                }
            }

            // Warns only when the stored network was found under a different SSID; if the id
            // matches no configured network, connectedSSID stays empty and nothing is shown.
            if (differentNetworks && !connectedSSID.isEmpty()) {
                // "#2" is replaced before "#" because "#" is a prefix of it; the other order would
                // leave a stray "2" in the message.
                String message = getString(R.string.pop_up_message_different_network).replace("#2", ssid);
                message = message.replace("#", connectedSSID);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage(message);
                builder1.setPositiveButton(
                        android.R.string.ok,
                        null);

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        }

        // A disconnect stores an empty SSID, and the password is cleared because a new choice
        // needs a fresh one.
        mPage.getData().putString("_1", disconnect ? "" : ssid);
        mPage.getData().putBoolean("_3", secure != WifiModel.security.NONE);
        mPage.getData().putString("_4", secure.toString());
        mPage.getData().putString("_2", "");

        Gson gson = new Gson();
        mPage.getData().putString("_6", gson.toJson(Device.connection.LOCAL));
        mPage.notifyDataChanged();
    }

    @Override
    public void connectedNetwork(String ssid, String mac, String ip) {
        // Writes "_5" and "_6" only when some network is online and the device reported an ip;
        // otherwise the page data is left as it was.
        if(!ssid.equals(getString(R.string.none)) && !ip.equals("")) {
            mPage.getData().putBoolean("_5", true);

            Gson gson = new Gson();
            mPage.getData().putString("_6", gson.toJson(Device.connection.LOCAL));
        }
    }
}
