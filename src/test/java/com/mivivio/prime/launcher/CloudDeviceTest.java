/*
 * Opens devices held by the logged-in account and checks that control reaches them through the
 * cloud object. Each test registers a device with cloud.relay, puts one entry in the account, logs
 * in and taps that entry in the launcher's drawer, then waits on the UI and on the device object's
 * state. setUp must run before openFromTheDrawer, because it creates the cloud object whose
 * account map the helper fills, and tearDown closes that object after each test.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorMainFragment;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;


import standin.CloudStandIn;
import standin.DirectorStandIn;
import standin.PhoneWifi;
import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

/** Devices of the account open and work through the cloud, which relays to them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class CloudDeviceTest {
    private CloudStandIn cloud;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
        Context context = RuntimeEnvironment.getApplication();
        // Accepting the licence stores this flag as true, so setting it here keeps the licence
        // dialog from showing over the launcher.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        PhoneWifi.join("HomeNet", "127.0.0.1", "127.0.0.1");
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** Logs in, lets the drawer bring the account's one device and taps it. */
    private void openFromTheDrawer(String id, String name) throws Exception {
        // An empty parent makes this a top-level entry; the sync test shows that entries with a
        // parent are left out of the drawer.
        cloud.accounts.get("ann@example.com").devices.put(id, new JSONObject().put("device_id", id).put("description", name).put("parent", ""));
        Cloud.logIn();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The account's devices arrive in the background, so waiting for exactly one entry means
        // the sync has finished before the drawer is read.
        await(() -> DeviceList.get(launcher).getDeviceList().size() == 1);
        ShadowLooper.idleMainLooper();
        ListView drawer = launcher.findViewById(R.id.list);
        // Row 0 is the header, so with one device its row is at position 1.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCloudLightOpensAndIsControlledThroughTheCloud() throws Exception {
        try (WifiLightStandIn light = new WifiLightStandIn()) {
            cloud.relay(WifiLightStandIn.SERIAL, WifiLightStandIn.ADDRESS);
            openFromTheDrawer("prime-" + WifiLightStandIn.SERIAL, "Reef Tank");
            // The enabled control tab is the sign that the device has answered through the relay,
            // so the light count is read only after it.
            await(() -> launcher.findViewById(R.id.tab_control).isEnabled());
            assertEquals("3 lights", ((TextView) launcher.findViewById(R.id.light_count)).getText().toString());

            launcher.findViewById(R.id.all_on).performClick();
            // The wait is on one channel only, and the next line then checks that every channel in
            // the light's map reached the same value of 1000.
            await(() -> light.colors.get("royal") == 1000);
            assertTrue(light.colors.values().stream().allMatch(value -> value == 1000));
        }
    }

    @Test
    public void aCloudDirectorOpensItsTanksThroughTheCloud() throws Exception {
        try (DirectorStandIn director = new DirectorStandIn()) {
            cloud.relay(DirectorStandIn.SERIAL, DirectorStandIn.ADDRESS);
            openFromTheDrawer("director-" + DirectorStandIn.SERIAL, "Director");
            DirectorMainFragment home = (DirectorMainFragment) launcher.getSupportFragmentManager().findFragmentByTag("director_fragment");
            // The fragment's view and the pager's adapter can both still be null right after the
            // tap, so the test waits for both before counting.
            await(() -> home.getView() != null && ((ViewPager) home.getView().findViewById(R.id.pager)).getAdapter() != null);

            // The pager has one page per tank that the director object holds.
            assertEquals(director.tanks.size(), ((ViewPager) home.getView().findViewById(R.id.pager)).getAdapter().getCount());
        }
    }
}
