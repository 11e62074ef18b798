/*
 * Drives the settings network screen against the light held by mSaved: a light reachable only over
 * its own access point is moved onto the home network. The test first saves the selected device as
 * DIRECT with no IP and joins the phone to the light's access point. It then opens the networks
 * screen from the settings tab, waits for the scan, and forces a rescan. Finally it picks the home
 * network and enters a passphrase, then checks what the light received and how the device list and
 * launcher follow.
 */
package com.mivivio.prime.primeSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.lang.reflect.Field;

import standin.PhoneWifi;
import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

/**
 * Every test in this class uses a saved light from the rule below, with Conscrypt off and
 * ShadowWifiNetwork in use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class NetworkActivityTest {
    /**
     * A JUnit rule, so each test gets its own mSaved; its light records the requests and settings
     * the app sends.
     */
    @Rule
    public final SavedLight mSaved = new SavedLight();



    @Test
    public void aLightReachedOnItsAccessPointJoinsTheHomeNetworkAndBecomesLocal() throws Exception {
        // The light only hosts its own access point, and the phone is on it.
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the network and saving the device as DIRECT with an empty IP leaves the light
        // reachable only through its access point.
        mSaved.light.network = "";
        DeviceList devices = DeviceList.get(context);
        Device device = devices.getLocalDeviceByMac(WifiLightStandIn.SERIAL);
        device.setConnection(Device.connection.DIRECT);
        device.setIp("");
        devices.saveDevice(device);
        // The SSID is "prime-" followed by the serial, so the phone is on the light's own access
        // point, with the loopback and the light's address given.
        PhoneWifi.join("prime-" + WifiLightStandIn.SERIAL, "127.0.0.1", WifiLightStandIn.ADDRESS);
        mSaved.open();
        SettingsFragment settings = (SettingsFragment) mSaved.tab(R.id.tab_settings);
        Screens.tap(settings.getListView(), R.id.label, settings.getString(R.string.ps_networks));

        NetworkActivity networks = Screens.started(NetworkActivity.class);
        ListView list = networks.getListView();
        // A row named "Neighbour" means the first scan has come back; the rescan is asked for only
        // after that.
        LocalHttpsServer.await(() -> Screens.row(list, android.R.id.text1, "Neighbour") >= 0);
        swipe(networks.findViewById(R.id.swipe_refresh));
        // The GET of /api/network/rescan reaching the light shows that the pull-down was passed on
        // to it.
        LocalHttpsServer.await(() -> mSaved.light.requests.contains("GET /api/network/rescan"));

        Screens.tap(list, android.R.id.text1, WifiLightStandIn.HOME_SSID);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) networks.getSupportFragmentManager().findFragmentByTag("network_dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("reef-tank-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The light's network turns to HOME_SSID only after the dialog's positive button sent the
        // choice and passphrase.
        LocalHttpsServer.await(() -> mSaved.light.network.equals(WifiLightStandIn.HOME_SSID));
        assertEquals("reef-tank-1", mSaved.light.passphrase);

        // After the join, the selected device is expected to turn LOCAL with its IP still empty,
        // and the launcher to be started with CLEAR_DISPLAY set.
        LocalHttpsServer.await(() -> devices.getSelectedDevice().getConnection() == Device.connection.LOCAL);
        assertEquals("", devices.getSelectedDevice().getIp());
        assertTrue(Screens.startedIntent(LauncherActivity.class).getBooleanExtra("CLEAR_DISPLAY", false));
    }

    /** Pulls the list down, as a user asks for a new scan. */
    private static void swipe(SwipeRefreshLayout layout) throws Exception {
        // The layout has no public getter for its listener, so the private field mListener is
        // read; a rename of that field in the library makes getDeclaredField throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
