/*
 * Hosts the main screen: a drawer holding a device list, and a content area that shows the
 * fragment for whichever device or tank is selected. Picking an entry goes through openDevice,
 * which records the selection in DeviceList or TankList (only one of the two is set).
 * clearCurrentDisplay resets the screen and, by default, disconnects. While the activity is
 * resumed it runs UdpService and listens for its broadcasts; an announced device whose address
 * equals the Wi-Fi gateway starts ConnectedAifiActivity once, tracked by a static skip list. A
 * Wi-Fi receiver registered from onCreate to onDestroy clears that list and local device addresses
 * on disconnect. Incoming intent data is imported as a ramp preset.
 */
package com.mivivio.prime.launcher;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.dashboard.AiFiTabFragment;
import com.mivivio.prime.directorMain.DirectorMainFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.mobius.dashboard.PumpTabFragment;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.model.RampParser;
import com.mivivio.prime.utilities.NetworkUtilities;
import com.c2.comm.Comm;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class LauncherActivity extends BaseActivity
        implements DeviceListFragment.OnClickListener {

    /**
     * Boolean extras read by onNewIntent, checked in this order: CLEAR_DISPLAY, then
     * REOPEN_DEVICE.
     */
    public static final String CLEAR_DISPLAY = "CLEAR_DISPLAY";
    public static final String REOPEN_DEVICE = "REOPEN_DEVICE";
    public static final String NETWORK_SETTINGS = "NETWORK_SETTINGS";
    public static final String NETWORK_ID = "NETWORK_ID";
    public static final String TAG_TAB_FRAGMENT = "TAB_FRAGMENT";
    /**
     * Request code passed to requestPermissions when a tank is opened without Bluetooth
     * permissions.
     */
    public static final int REQUEST_BLUETOOTH_PERMISSION = 9384;
    /**
     * Serial numbers already handled by the UDP receiver, so each announcement starts
     * ConnectedAifiActivity at most once. A serial is added only when it is absent, so there are
     * no duplicates. The list is static, so it survives activity recreation. It is cleared only
     * when Wi-Fi reports DISCONNECTED.
     */
    private static ArrayList<String> sSkipSerialNumberList = new ArrayList<>();
    private DeviceList mDeviceList;
    private FragmentManager mFragmentManager;
    private DeviceListFragment mDeviceListFragment;

    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private FrameLayout mDrawerContainer;

    private Toolbar mToolbar;

    //boolean for monitoring device connection to UDP service
    //ensure we don't double bind or unbind
    private boolean isBound = false;

    //binding to UDP service
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // called when service is bound to activity
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            //called when service unbound from activity
        }
    };

    private WifiManager mWifiManager;

    //broadcast receiver for UDP broadcasts
    private final BroadcastReceiver mUdpReceiver = new BroadcastReceiver() {

        // Registered only between onResume (setFilters) and onPause, so broadcasts are handled
        // only while the activity is in the foreground.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing device extra defaults to 0. A code the lookup does not recognise gives
            // null, and null skips all work below.
            final Device.type product = Device.type.getProductByUdpCode(
                    intent.getIntExtra("com.mivivio.prime.udp_service.extra_device", 0));
            final String serialNumber = intent.getStringExtra("com.mivivio.prime.udp_service.serial_number");
            final String ipAddress = intent.getStringExtra("com.mivivio.prime.udp_service.ip_address");
            // Announcements with a non-empty parent field are ignored, so only devices with an
            // empty parent go on.
            if (!intent.getStringExtra("com.mivivio.prime.udp_service.parent").isEmpty()) {
                return;
            }
            if (product != null) {
                try {
                    // The serial is skipped if it already matches a saved device by MAC or is
                    // already in the skip list.
                    boolean remove = mDeviceList.getDirectDeviceByMac(serialNumber) != null;
                    for (String s : sSkipSerialNumberList) {
                        if (s.equals(serialNumber)) {
                            remove = true;
                        }
                    }
                    if (!remove) {
                        // The serial is recorded before the network check, so a device seen on a
                        // different network is also skipped until the skip list is cleared.
                        sSkipSerialNumberList.add(serialNumber);
                        final String currentNetwork = NetworkUtilities.intToIp(
                                mWifiManager.getDhcpInfo().gateway);
                        // The station screen opens only when the announced address equals the
                        // current Wi-Fi gateway, converted from DhcpInfo's int form to dotted
                        // text.
                        if (currentNetwork.equals(ipAddress)) {
                            Intent stationIntent = new Intent(getApplicationContext(), ConnectedAifiActivity.class);
                            stationIntent.putExtra("CONNECTED_SERIAL_NUMBER_KEY", serialNumber);
                            stationIntent.putExtra("CONNECTED_IP_ADDRESS_KEY", ipAddress);
                            stationIntent.putExtra("CONNECTED_PRODUCT_KEY", product.getPrefix());
                            startActivity(stationIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private WifiReceiver mWifiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mDeviceList = DeviceList.get(this);
        mFragmentManager = getSupportFragmentManager();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // After recreation, the drawer fragment reference comes from the saved state instead of a
        // new instance. A ramp file is imported only on a fresh launch, so the same intent is not
        // imported twice.
        if (savedInstanceState != null) {
            mDeviceListFragment = (DeviceListFragment) mFragmentManager.getFragment(
                    savedInstanceState, "DEVICE_LIST_FRAGMENT");
        } else {
            handleIntentWithRamp(getIntent());
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDrawerLayout = findViewById(R.id.launcher_root);
        mDrawerContainer = findViewById(R.id.drawer);

        mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.drawer_open, R.string.drawer_closed) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Refreshes the device list each time the drawer opens. This relies on
                // mDeviceListFragment being set further down in onCreate before any drawer event.
                mDeviceListFragment.updateList();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // A new list fragment is created only when none was restored, which avoids stacking a
        // second copy in the drawer.
        if (mDeviceListFragment == null) {
            mDeviceListFragment = new DeviceListFragment();
            mFragmentManager.beginTransaction()
                    .replace(R.id.drawer, mDeviceListFragment, "slider_fragment")
                    .commit();
        }
        //Create an intent filter in case external devices modify WiFi state
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are registered, but WifiReceiver acts only on network state changes.
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        registerReceiver(mWifiReceiver, intentFilter);

        // A fresh launch starts from the empty screen and drops any connections still open.
        if (savedInstanceState == null) {
            clearCurrentDisplay();
        }
    }

    /**
     * Both onPostCreate overloads sync the drawer toggle, so the indicator matches the drawer
     * whichever overload the framework calls.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        mDrawerToggle.syncState();
    }

    /**
     * A new EulaCheckDialog is shown on every start, including returns from other activities.
     */
    @Override
    public void onStart() {
        super.onStart();

        EulaCheckDialog eulaCheckDialog = new EulaCheckDialog(this);
        eulaCheckDialog.show();
    }

    /**
     * Clears the fragment away and shows the drawer. If disconnect is true also terminate any current connections.
     *
     * @param disconnect Boolean value that determines whether or not to disconnect.
     */
    public void clearCurrentDisplay(boolean disconnect) {
        if (disconnect) {
            Comm.disconnectAll();
        }
        // Sensor orientation undoes the portrait lock that openDevice sets for tanks.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowCustomEnabled(false);
        // Locking the drawer open leaves the device list as the only thing to use until openDevice
        // unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        // An empty fragment replaces whatever device fragment was showing.
        Fragment f = new Fragment();
        f.setHasOptionsMenu(true);
        // commitAllowingStateLoss lets this run even after onSaveInstanceState, for example from
        // onNewIntent or a receiver, without throwing.
        mFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, f).commitAllowingStateLoss();
    }

    /**
     * Clears the fragment away and shows the drawer when a disconnection or connection to a device happens.
     */
    public void clearCurrentDisplay() {
        clearCurrentDisplay(true);
    }

    /**
     * Called by DeviceListFragment with either a Device or a Tank. Any other object only unlocks
     * and closes the drawer.
     */
    @Override
    public void openDevice(Object deviceDescriptor) {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerLayout.closeDrawer(mDrawerContainer);

        // Selecting a device clears the tank selection, so at most one of the two is ever set.
        // onResume relies on this when it checks that both are null. Device types other than the
        // two handled here leave the content area unchanged.
        if (deviceDescriptor instanceof Device) {
            final Device device = (Device) deviceDescriptor;
            mDeviceList.setSelectedDevice(device);
            TankList.list(getApplicationContext()).selectTank(getApplicationContext(), null);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // If AI-Fi or director add that fragment.
            if (DeviceList.isAiFiType(device.getType())) {
                AiFiTabFragment fragment = new AiFiTabFragment();
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment, "aifi_tab_fragment")
                        .commit();
            } else if (device.getType() == Device.type.DIRECTOR) {
                DirectorMainFragment fragment = new DirectorMainFragment();
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment, "director_fragment")
                        .commit();
            }
        } else if (deviceDescriptor instanceof Tank) {
            // With no adapter at all the tank still opens. Only an adapter that exists but is
            // disabled aborts, returning to the empty screen with an error.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    clearCurrentDisplay();
                    new ErrorMessage(this, Response.ResponseCode.BLE_DISABLED, false);
                    return;
                }
            }
            // The permission request does not block; the tank opens right away, whatever the user
            // answers.
            if (!BluetoothCentral.hasPermissions(getApplicationContext())) {
                ActivityCompat.requestPermissions(this, BluetoothCentral.getRequiredPermissions(), REQUEST_BLUETOOTH_PERMISSION);
            }
            final Tank tank = (Tank) deviceDescriptor;
            // Resetting these flags on every device in the tank makes the tab fragment load fresh
            // data instead of reusing old state.
            tank.devices.each(device -> device.errorStateLoaded = false);
            tank.devices.each(device -> device.clearLoaded(null));
            tank.devices.each(device -> device.updateBasicInfo = true);

            // The opposite of the device branch: the device selection is cleared and the tank
            // selected.
            mDeviceList.setSelectedDevice(null);
            TankList.list(getApplicationContext()).selectTank(getApplicationContext(), tank);
            // Tank screens are locked to portrait until clearCurrentDisplay or a device view
            // restores sensor orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            PumpTabFragment tabFragment = new PumpTabFragment();
            mFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, tabFragment, TAG_TAB_FRAGMENT).commit();


        }
    }

    /**
     * Stores the drawer fragment so onCreate can restore the same instance after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFragmentManager.putFragment(outState, "DEVICE_LIST_FRAGMENT", mDeviceListFragment);
    }

    /**
     * Undoes everything onResume set up: the UDP receiver, the binding, and the started service.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mUdpReceiver);
        //unbinding service
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
        // stopService is needed besides unbinding because onResume also started the service with
        // startService.
        Intent UdpIntent = new Intent(this, UdpService.class);

        stopService(UdpIntent);
    }

    /**
     * If neither a device nor a tank is selected, the screen is reset, which also disconnects.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mDeviceList.getSelectedDevice() == null &&
                TankList.list(getApplicationContext()).getSelectedTank() == null) {
            clearCurrentDisplay();
        }
        try {
            setFilters();
            Intent intent = new Intent(this, UdpService.class);
            startService(intent);
            // isBound records the result of bindService so onPause unbinds only after a binding
            // that succeeded. Any exception in this block is only logged.
            isBound = bindService(new Intent(this, UdpService.class), mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back first pops the pump tab's own stack while it holds more than one entry; only then does
     * default back handling run.
     */
    @Override
    public void onBackPressed() {
        Fragment tab = getSupportFragmentManager().findFragmentByTag(TAG_TAB_FRAGMENT);
        if (tab instanceof PumpTabFragment) {
            PumpTabFragment tabFragment = (PumpTabFragment) tab;
            if (tabFragment.getTabStacker().getCurrentTabSize() > 1) {
                tabFragment.pop();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Registers necessary intent filters
     */
    private void setFilters() {
        // On Android 13 and above a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivivio.prime.action_message");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mUdpReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mUdpReceiver, intentFilter);
        }
    }

    /**
     * Pairs with registerReceiver in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWifiReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * The drawer toggle needs configuration changes passed on so its indicator stays right after
     * rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For a tank, REOPEN_DEVICE clears the screen without disconnecting; for a device it
        // disconnects and blanks its saved IP before reopening.
        if (intent.getBooleanExtra(CLEAR_DISPLAY, false)) {
            clearCurrentDisplay();
        } else if (intent.getBooleanExtra(REOPEN_DEVICE, false)) { //Forces data to reload.
            final Device device = mDeviceList.getSelectedDevice();
            final Tank tank = TankList.list(getApplicationContext()).getSelectedTank();
            if (device != null) {
                clearCurrentDisplay();
                device.setIp("");
                mDeviceList.saveDevice(device);
                openDevice(device);
            } else if (tank != null) { // Is a tank
                clearCurrentDisplay(false);
                openDevice(tank);
            } else { // No device.
                clearCurrentDisplay();
            }
        } else if (intent.getBooleanExtra("ADD_TANK", false)) {
            // The fragment is cast on the assumption that the "director_fragment" tag is only ever
            // used by openDevice for DirectorMainFragment.
            Fragment fragment = mFragmentManager.findFragmentByTag("director_fragment");
            if (fragment != null) {
                ((DirectorMainFragment) fragment).tankAdded();
            }
        } else {
            // An intent with none of the flags above is treated as a possible ramp file to import.
            handleIntentWithRamp(intent);
        }
    }

    /**
     * The intent's data URI is parsed as a ramp preset and saved under a name from getNameFromUri.
     * A null parse result shows the failure toast, while an exception is only logged and shows no
     * toast.
     */
    private void handleIntentWithRamp(Intent intent) {
        try {
            if (intent != null && intent.getData() != null) {
                InputStream in = getContentResolver().openInputStream(intent.getData());
                String name = getNameFromUri(intent.getData());

                RampModel model = RampParser.parse(name, in);
                if (model != null) {
                    model.save(name, getApplicationContext());
                    Toast.makeText(this, R.string.preset_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.preset_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private String getNameFromUri(Uri uri) {
        String name = getString(R.string.preset);
        String uriString = uri.toString();
        if (uriString.startsWith("content://")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // If the DISPLAY_NAME column is absent, the index is -1 and getString throws;
                    // the catch then keeps the default name.
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uriString.startsWith("file://")) {
            // For file URIs the name is the last path segment.
            File file = new File(uri.getPath());
            name = file.getName();

        }
        return name.endsWith(".aip") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * Return objects created in onCreate, so they are null before it runs.
     */
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * An inner class, so it can reach the activity's device list and the shared skip list.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Scan-result broadcasts reach this receiver too but fall through with no action.
            if (intent.getAction() != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    // Clearing the skip list lets devices start ConnectedAifiActivity again after
                    // the next connection.
                    sSkipSerialNumberList.clear();
                    for (Device d : mDeviceList.getDeviceList()) {
                        // Only LOCAL devices lose their saved IP; other connection kinds are left
                        // alone.
                        if (d.getConnection() == Device.connection.LOCAL) {
                            d.setIp("");
                            mDeviceList.saveDevice(d);
                        }
                    }
                }
            }
        }
    }
}
