/*
 * Walks the app's Director setup from the launcher's add button through the connect prompt, tank
 * name, network list, password and finishing screens, with a DirectorStandIn answering and
 * PhoneWifi setting which network the phone is on. join switches that network and tells the app
 * through Wi-Fi state broadcasts, which is how the screens notice the phone reaching or leaving
 * the Director's access point. The tests check what the DirectorStandIn was asked to join, its
 * zone and clock, and what DeviceList keeps afterwards. Setup resets Screens singletons, stores
 * the EULA preference, grants fine location and starts on HomeNet; close stops the DirectorStandIn
 * and restores the default time zone.
 */
package com.mivivio.prime.directorSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorFromDrawer;
import com.mivivio.prime.launcher.AddDirectorActivity;
import com.mivivio.prime.launcher.ChooseDirectorActivity;
import com.mivivio.prime.launcher.ConnectPromptActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import standin.DirectorStandIn;
import standin.PhoneWifi;
import standin.ShadowWifiNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class DirectorSetupTest {
    /**
     * The access point name of a new Director; after joining it, the connect prompt shows its
     * suffix upper-cased as the serial ABCD1234.
     */
    private static final String DIRECTOR_WIFI = "director-abcd1234";
    private DirectorStandIn mDirector;
    private LauncherActivity mLauncher;
    /**
     * The default zone from before the test, put back in close because the main test sets
     * US/Eastern for the whole process.
     */
    private TimeZone mZone;

    @Before
    public void startOnTheHomeWifi() throws Exception {
        mZone = TimeZone.getDefault();
        Screens.forgetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        // Written with commit, which saves synchronously, so the value is stored before the
        // launcher is built below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mDirector = new DirectorStandIn();
        // The phone starts on HomeNet; the main test later returns to it with the same gateway,
        // 127.0.0.1.
        PhoneWifi.join("HomeNet", "127.0.0.1", "127.0.0.1");
        mLauncher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @After
    public void close() {
        mDirector.close();
        TimeZone.setDefault(mZone);
    }

    /** The phone leaves its Wi-Fi and joins ssid, as Android tells the app. */
    private static void join(String ssid, String gateway) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app is told the phone lost Wi-Fi before PhoneWifi switches, then told it is
        // connected afterwards, so anything read on the CONNECTED broadcast sees the new ssid and
        // gateway. Each broadcast is followed by a looper idle so its receivers run in that order.
        context.sendBroadcast(state(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        ShadowLooper.idleMainLooper();
        PhoneWifi.join(ssid, "127.0.0.1", gateway);
        context.sendBroadcast(state(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        ShadowLooper.idleMainLooper();
    }

    private static Intent state(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // The NetworkInfo rides in EXTRA_NETWORK_INFO as an available Wi-Fi network with the given
        // states.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** A pull on the list; Robolectric draws no frames, so the spinner's end is not waited for. */
    private static void pull(SwipeRefreshLayout list) throws Exception {
        // The listener is private in SwipeRefreshLayout, so reflection reads mListener and calls
        // onRefresh directly; this breaks if the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list)).onRefresh();
    }

    private static void tap(Activity screen, String row) {
        ListView list = screen.findViewById(android.R.id.list);
        // Rows are compared on their text1 text and the first equal row is clicked. Unlike the
        // settings test's tap, no looper idle follows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(android.R.id.text1)).getText().toString().equals(row)) {
                list.performItemClick(view, i, i);
                return;
            }
        }
        // Thrown when no row shows that text, so a missing network fails with its name.
        throw new AssertionError("no row " + row);
    }

    /** The Director choice of the drawer's add button. */
    private ChooseDirectorActivity chooseDirector() {
        mLauncher.findViewById(R.id.add_device).performClick();
        // Lets the bottom sheet show, so getLatestDialog returns it.
        ShadowLooper.idleMainLooper();
        ((BottomSheetDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_director).performClick();
        return DirectorFromDrawer.next(mLauncher, ChooseDirectorActivity.class);
    }

    /** The network screen reached from the launcher, the phone on the Director's access point. */
    private DirectorSetupNetworkActivity networkScreen(String name) throws Exception {
        ChooseDirectorActivity choose = chooseDirector();
        choose.findViewById(R.id.new_director).performClick();
        ConnectPromptActivity prompt = DirectorFromDrawer.next(choose, ConnectPromptActivity.class);

        // Joining the Director's access point is what moves the prompt on; after it, the prompt
        // shows the serial taken from DIRECTOR_WIFI.
        join(DIRECTOR_WIFI, DirectorStandIn.ADDRESS);
        assertEquals("ABCD1234", ((TextView) prompt.findViewById(R.id.youre_connected_serial)).getText().toString());
        prompt.findViewById(R.id.youre_connected_setup_button).performClick();
        DirectorSetupTankNameActivity tankName = DirectorFromDrawer.next(prompt, DirectorSetupTankNameActivity.class);
        ((EditText) tankName.findViewById(R.id.tank_name)).setText(name);
        shadowOf(tankName).clickMenuItem(R.id.action_next);
        DirectorSetupNetworkActivity networks = DirectorFromDrawer.next(tankName, DirectorSetupNetworkActivity.class);
        // The network list fills over the network, and the tests rely on it holding 3 networks,
        // among them HomeNet and GardenOpen.
        LocalHttpsServer.await(() -> networks.getListAdapter().getCount() == 3);
        return networks;
    }

    @Test
    public void newDirectorJoinsTheChosenNetworkGetsThePhonesTimeAndIsSavedInTheDrawer() throws Exception {
        DirectorSetupNetworkActivity networks = networkScreen("Living room");

        // A pull on the list has the Director look again; the phone then rejoins its access point.
        pull(networks.findViewById(R.id.swipe_refresh));
        LocalHttpsServer.await(() -> shadowOf(networks).peekNextStartedActivity() != null);
        // Robolectric only records started intents, so the reconnect screen is built here from the
        // recorded one and driven through its lifecycle by the controller.
        ActivityController<DirectorReconnectActivity> reconnect = Robolectric.buildActivity(DirectorReconnectActivity.class,
                shadowOf(networks).getNextStartedActivity()).setup();
        // Advances the main looper's clock by five seconds before the phone rejoins; the screen
        // must be finishing only after the rejoin below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        join(DIRECTOR_WIFI, DirectorStandIn.ADDRESS);
        assertTrue(reconnect.get().isFinishing());
        // The controller ends the screen's lifecycle, since nothing else here would destroy it.
        reconnect.pause().stop().destroy();

        tap(networks, "HomeNet");
        DirectorSetupPasswordActivity password = DirectorFromDrawer.next(networks, DirectorSetupPasswordActivity.class);
        ((EditText) password.findViewById(R.id.password_field)).setText("reefkeeper");
        shadowOf(password).clickMenuItem(R.id.action_next);

        // Set before the finishing screen is reached, so the zone sent to the Director is
        // US/Eastern as checked below; close restores the earlier default.
        TimeZone.setDefault(TimeZone.getTimeZone("US/Eastern"));
        DirectorSetupFinishingActivity finishing = DirectorFromDrawer.next(password, DirectorSetupFinishingActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time, then waiting until button_container shows, marks the end
        // of the joining step.
        LocalHttpsServer.await(() -> finishing.findViewById(R.id.button_container).getVisibility() == View.VISIBLE);
        assertEquals("HomeNet", mDirector.joined);
        assertEquals("US/Eastern", mDirector.zone);
        // The Director's clock must be within two minutes of the phone's clock in US/Eastern, so
        // it was given the phone's time as well as its zone.
        assertTrue(Duration.between(mDirector.now(), LocalDateTime.now(ZoneId.of("US/Eastern"))).abs().toMinutes() < 2);

        // Its light shows green: the phone goes back to the home Wi-Fi and the Director is saved.
        finishing.findViewById(R.id.green).performClick();
        ShadowLooper.idleMainLooper();
        // The phone returns to HomeNet, and the Director is then in DeviceList under its serial as
        // a DIRECTOR with the tank name typed earlier.
        join("HomeNet", "127.0.0.1");
        Device saved = DeviceList.get(finishing).getLocalDeviceByMac("ABCD1234");
        assertEquals(Device.type.DIRECTOR, saved.getType());
        assertEquals("Living room", saved.getName());
        Intent home = shadowOf(finishing).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void openNetworkIsJoinedWithoutAPassword() throws Exception {
        DirectorSetupNetworkActivity networks = networkScreen("Frag tank");
        // GardenOpen needs no password, so tapping it leads straight to the finishing screen.
        tap(networks, "GardenOpen");
        DirectorFromDrawer.next(networks, DirectorSetupFinishingActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LocalHttpsServer.await(() -> "GardenOpen".equals(mDirector.joined));
    }

    @Test
    public void wrongPasswordLeavesTheDirectorOffTheNetworkAndTheUserBackAtThePassword() throws Exception {
        DirectorSetupNetworkActivity networks = networkScreen("Frag tank");
        tap(networks, "HomeNet");
        DirectorSetupPasswordActivity password = DirectorFromDrawer.next(networks, DirectorSetupPasswordActivity.class);
        ((EditText) password.findViewById(R.id.password_field)).setText("reefkeeperr");
        shadowOf(password).clickMenuItem(R.id.action_next);
        DirectorSetupFinishingActivity finishing = DirectorFromDrawer.next(password, DirectorSetupFinishingActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LocalHttpsServer.await(() -> finishing.findViewById(R.id.button_container).getVisibility() == View.VISIBLE);
        // joinTried records the attempt, while joined stays null after the refusal.
        assertEquals("HomeNet", mDirector.joinTried);
        assertNull(mDirector.joined);

        // Its light shows red: the phone stays on the Director's access point and the user goes back.
        finishing.findViewById(R.id.red).performClick();
        ShadowLooper.idleMainLooper();
        // The phone rejoins the Director's access point, after which the finishing screen shows
        // not_connected.
        join(DIRECTOR_WIFI, DirectorStandIn.ADDRESS);
        assertEquals(View.VISIBLE, finishing.findViewById(R.id.not_connected).getVisibility());
        finishing.findViewById(R.id.back).performClick();
        // Back only finishes the screen, and nothing was saved in DeviceList for the refused
        // Director.
        assertTrue(finishing.isFinishing());
        assertTrue(DeviceList.get(finishing).getDeviceList().isEmpty());
    }

    @Test
    public void existingDirectorAddedBySerialIsSavedOnThePhoneWhenNotLoggedIn() {
        // Needs no login and no network switch; the Director is saved on the phone at once.
        ChooseDirectorActivity choose = chooseDirector();
        choose.findViewById(R.id.existing_director).performClick();
        AddDirectorActivity add = DirectorFromDrawer.next(choose, AddDirectorActivity.class);
        ((EditText) add.findViewById(R.id.director_name)).setText("Sump");
        ((EditText) add.findViewById(R.id.director_serial_number)).setText("abcd5678");
        // The lowercase serial abcd5678 is stored upper-cased as ABCD5678, and the screen finishes
        // without any wait.
        add.findViewById(R.id.add_director).performClick();
        assertTrue(add.isFinishing());
        Device saved = DeviceList.get(add).getLocalDeviceByMac("ABCD5678");
        assertEquals("Sump", saved.getName());
        assertEquals(Device.type.DIRECTOR, saved.getType());
    }
}
