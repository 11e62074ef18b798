/*
 * Lists devices heard through broadcasts from UdpService and starts setup for the one the user
 * taps. onResume registers the broadcast receiver, starts the service and binds to it, and onPause
 * undoes all three, so the list only grows while the screen is in front. Each broadcast either
 * refreshes the IP of the row with the same serial number or adds a new ChildDevice named from the
 * product prefix and serial. A tap sends an identity query to that row's IP after a 200 ms delay.
 * A reply with a demo field registers a demo device and returns to LauncherActivity, and any other
 * successful reply opens the tank-name setup screen.
 */
package com.mivivio.prime.launcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetIdentityRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.primeSetup.AifiSetupModel;
import com.mivivio.prime.primeSetup.AifiSetupTankNameActivity;
import com.mivivio.prime.primeSetup.ChildDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ConnectPrimeActivity extends AppCompatListActivity {

    /**
     * Delay before the identity query is sent. onDestroy cancels it, so no query leaves after the
     * screen is destroyed.
     */
    private Timer mTimer;
    /**
     * Handle to the identity query in flight. It is assigned on the Timer thread once the delay
     * ends, so it stays null until the first query goes out.
     */
    private Prime.RequestTask mRequest;
    private PrimeArrayAdapter mAdapter;
    private TextView mNoPrimesText;
    /**
     * Written to the saved state under DEVICE and read back from it. It is empty on a fresh start.
     */
    private String mDevice = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_connect_prime);

        // The list starts empty on a fresh launch. On recreation it is rebuilt from the
        // DEVICE_LIST JSON written by onSaveInstanceState, so rows found earlier appear before any
        // new broadcast arrives.
        List<ChildDevice> deviceList = new ArrayList<>();
        if (bundle != null) {
            mDevice = bundle.getString("DEVICE", "");
            // The TypeToken gives Gson the ArrayList<ChildDevice> element type, which generic
            // erasure would otherwise hide, so the rows come back as ChildDevice objects.
            deviceList = new Gson().fromJson(bundle.getString("DEVICE_LIST"), new TypeToken<ArrayList<ChildDevice>>(){}.getType());
        }

        mNoPrimesText = (TextView) findViewById(R.id.no_primes);
        mAdapter = new PrimeArrayAdapter(this, deviceList);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver registration, service start and bind here are each undone in onPause, which
        // keeps them balanced across every resume and pause.
        setFilters();
        startService(new Intent(this, UdpService.class));
        // The connection's callbacks do nothing. The binding is held only between this call and
        // unbindService in onPause.
        bindService(new Intent(this, UdpService.class), mConnection, Context.BIND_AUTO_CREATE);

        // A restored list may already hold rows, so the empty-state text follows the adapter count
        // instead of always being shown.
        if (mAdapter.getCount() == 0) {
            mNoPrimesText.setVisibility(View.VISIBLE);
        } else {
            mNoPrimesText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUdpReceiver);
        unbindService(mConnection);
        stopService(new Intent(this, UdpService.class));
    }

    private void setFilters() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivivio.prime.action_message");
        // From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it. Older versions use the two-argument form.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(mUdpReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(mUdpReceiver, intentFilter);
        }
    }

    /**
     * Both callbacks are empty. The connection exists only so that bindService and unbindService
     * have an object to pair on.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Turns one discovery broadcast into a list update. Child devices and product codes the lookup
     * cannot resolve are ignored, and every other broadcast refreshes the list and hides the
     * empty-state text.
     */
    private final BroadcastReceiver mUdpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sn;
            String ip;
            String parent;
            Device.type device;

            // The product code defaults to 0 when the extra is absent. A null result from the
            // lookup is dropped below.
            device = Device.type.getProductByUdpCode(intent.getIntExtra("com.mivivio.prime.udp_service.extra_device", 0));
            sn = intent.getStringExtra("com.mivivio.prime.udp_service.serial_number");
            ip = intent.getStringExtra("com.mivivio.prime.udp_service.ip_address");
            parent = intent.getStringExtra("com.mivivio.prime.udp_service.parent");

            //If device is a child - don't show it on the screen
            if (!parent.isEmpty()) {
                return;
            }
            if (device == null) return;

            // Rows are matched on serial number, ignoring case, so a repeat broadcast from the
            // same device only refreshes its IP and does not add a second row.
            boolean deviceExists = false;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ChildDevice name = mAdapter.getItem(i);
                if (name != null && name.getSerialNumber().equalsIgnoreCase(sn)) {
                    name.setIp(ip);
                    deviceExists = true;
                    break;
                }
            }

            if (!deviceExists) {
                //New SSID - add to list;
                ChildDevice name = new ChildDevice(device.getPrefix() + "-" + sn, false);
                // The name is the product prefix, a dash and the serial. For example, prefix P and
                // serial 1234 give P-1234, which later becomes the setup SSID when this row is
                // tapped.
                name.setIp(ip);
                mAdapter.add(name);
            }

            //Update List
            mNoPrimesText.setVisibility(View.GONE);
            // Added rows and changed IPs only appear on screen after this notification.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("DEVICE", mDevice);

        Gson gson = new Gson();
        List<ChildDevice> devices = new ArrayList<>();
        // Rows are copied out of the adapter one at a time and stored as one JSON string, which
        // onCreate parses back with Gson.
        for (int i = 0 ; i < getListAdapter().getCount(); i++) {
            devices.add(mAdapter.getItem(i));
        }
        savedInstanceState.putString("DEVICE_LIST", gson.toJson(devices));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both may still be null if no row was ever tapped, so each is checked before it is
        // cancelled.
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mRequest != null) {
            mRequest.cancel(true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The row's name and IP are passed on, so the identity query goes to the address from the
        // row's latest broadcast.
        ChildDevice device = (ChildDevice) getListAdapter().getItem(position);
        startSetup(device.getName(), device.getIp());
    }

    /**
     * Queries the identity of the device at ip and then chooses between demo registration and real
     * setup. The device argument is the row name and becomes the SSID in the setup model.
     */
    public void startSetup(final String device, final String ip) {
        GetIdentityRequest getIdentity = new GetIdentityRequest(ip);
        getIdentity.setOnResponseListener((response, responseCode) -> {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {

                // These defaults stand if parsing throws partway. Fields are read in order:
                // product, serial, firmware, demo. For example, a reply without firmware keeps the
                // product type and serial already read, leaves firmware empty and never reads
                // demo, so it takes the real-setup branch.
                Device.type productType = Device.type.PRIME;
                String sn = "";
                String firmware = "";
                String demo = "";

                try {
                    productType = Device.type.getType(this, response.getString("product"));
                    sn = response.getString("serial_number");
                    firmware = response.getString("firmware");
                    if (response.has("demo")) {
                        demo = response.getString("demo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!demo.isEmpty()) {
                    //Demo Unit
                    DeviceList deviceList = DeviceList.get(this);
                    // Adds the unit as a direct-connection device named with the demo string. The
                    // loop then finds the entry with the same type and serial, ignoring case,
                    // marks it as the demo master and selects it.
                    deviceList.addDevice(productType, getString(R.string.demo), Device.connection.DIRECT, sn, Device.subtype.NONE);
                    List<Device> devices = deviceList.getDeviceList();
                    for (Device d : devices) {
                        if (d.getType() == productType &&
                                d.getSn().equalsIgnoreCase(sn)) {
                            d.setDemo("master");
                            deviceList.setSelectedDevice(d);
                            break;
                        }
                    }

                    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                    // CLEAR_TOP brings back an existing LauncherActivity in the task and removes
                    // the activities above it. REOPEN_DEVICE is passed as true for it to read.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("REOPEN_DEVICE", true);
                    startActivity(intent);
                } else {
                    //Actual unit
                    finish();
                    // The finish call above keeps this list off the back stack. The model carries
                    // the tapped row's name as the SSID, its IP and the firmware from the reply,
                    // and save writes them into the intent.
                    AifiSetupModel aifiSetupModel = new AifiSetupModel();
                    aifiSetupModel.deviceSsid = device;
                    aifiSetupModel.ipAddress = ip;
                    aifiSetupModel.firmware = firmware;

                    Intent intent = new Intent(getApplicationContext(), AifiSetupTankNameActivity.class);
                    aifiSetupModel.save(intent);
                    startActivity(intent);
                }
            } else {
                // Any response code other than NO_ERROR is shown as an error for that code, and no
                // screen is opened.
                new ErrorMessage(this, responseCode, true);
            }
        });

        // The request is sent 200 ms later on the Timer thread. Each tap cancels and replaces
        // mTimer and mRequest.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mRequest != null) {
            mRequest.cancel(true);
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mRequest = Prime.SendAndReturn(getIdentity);
            }
        }, 200);
    }

    /**
     * Binds ChildDevice rows to prime_list_item views and reuses the recycled view when one is
     * given.
     */
    class PrimeArrayAdapter extends ArrayAdapter<ChildDevice> {

        PrimeArrayAdapter(Activity context, List<ChildDevice> devices) {
            super(context, R.layout.prime_list_item, devices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildDevice child = getItem(position);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.prime_list_item, parent, false);
            }

            ImageView imageView = convertView.findViewById(android.R.id.icon);
            ImageView strengthView = convertView.findViewById(R.id.signal_strength);
            TextView text2 = convertView.findViewById(android.R.id.text2);
            TextView text1 = convertView.findViewById(android.R.id.text1);

            // The signal icon appears only for rows with an empty IP. The getdBm value is
            // bucketed: 75 and above shows sig_100, 50–74 sig_75, 25–49 sig_50, and below 25
            // sig_25. For example, 60 shows sig_75.
            if (child == null || !child.getIp().isEmpty()) {
                strengthView.setVisibility(View.INVISIBLE);
            } else {
                strengthView.setVisibility(View.VISIBLE);
                int signalPercent = child.getdBm();
                if (signalPercent >= 75) {
                    strengthView.setImageResource(R.drawable.sig_100);
                } else if (signalPercent >= 50) {
                    strengthView.setImageResource(R.drawable.sig_75);
                } else if (signalPercent >= 25) {
                    strengthView.setImageResource(R.drawable.sig_50);
                } else {
                    strengthView.setImageResource(R.drawable.sig_25);
                }
            }

            // Names containing ai-demo show the demo label on both lines and shrink the icon to
            // zero width. Other rows set the width back to wrap-content, because a recycled view
            // may still carry the zero width from a demo row.
            if (child != null && child.getName().contains("ai-demo")) {
                text2.setText(R.string.demo);
                imageView.setImageResource(android.R.color.transparent);
                text1.setText(R.string.demo);
                imageView.getLayoutParams().width = 0;
            } else if (child != null) {
                imageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                text2.setText(child.getSerialNumber());
                Device.type deviceType = child.getDeviceType();
                imageView.setImageResource(DeviceList.getImageResourceForDevice(deviceType, null));
                text1.setText(DeviceList.getStringResourceForDevice(deviceType));
            }

            return convertView;
        }
    }
}
