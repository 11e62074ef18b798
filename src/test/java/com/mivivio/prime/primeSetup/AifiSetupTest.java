/*
 * Walks the first-time setup of a light from the phone, with the light held by mSaved reset to a
 * new state. In that state the light is on no network, has no tank name, its children are
 * unconfigured, and no device is saved on the phone. setUp joins the phone to the light's access
 * point and lists two networks the phone sees. It also fixes the JVM default zone, which tearDown
 * restores. The main test goes through every step: prompt, tank name, children, network, password
 * and finishing. Each step is reached through the activity the previous one started. Other tests
 * enter at the network step with a prepared model to cover open, WPA, refused and skipped
 * networks.
 */
package com.mivivio.prime.primeSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ConnectPromptActivity;
import com.mivivio.prime.launcher.ConnectedAifiActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeLayout.AssimilateMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import standin.PhoneWifi;
import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class AifiSetupTest {
    /**
     * The light's own access point name, "prime-" followed by its serial.
     */
    private static final String SSID = "prime-" + WifiLightStandIn.SERIAL;
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WifiLightStandIn mLight;
    private DeviceList mDevices;
    /**
     * The JVM default zone is global, so it is kept here and put back in tearDown; otherwise later
     * tests would run in New York time.
     */
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        mLight = mSaved.light;
        Context context = RuntimeEnvironment.getApplication();
        // A new light: on no network, unnamed, its neighbours not yet its children; none saved.
        mLight.network = mLight.passphrase = "";
        mLight.dictionary.clear();
        for (WifiLightStandIn.Light child : mLight.children) {
            child.configured = child.connected = false;
            child.hosting = true;
        }
        mDevices = DeviceList.get(context);
        // Drops the device the rule saved, both from the list and its file, so setup starts with
        // none saved; this needs the list to hold at least one device.
        context.deleteFile(mDevices.getDeviceList().remove(0).getFilename());
        // The phone is on the light's access point.
        PhoneWifi.join(SSID, "127.0.0.1", WifiLightStandIn.ADDRESS);
        // The home network is listed as WPA2 secured and the light's own network as open, from the
        // capability strings.
        PhoneWifi.sees(WifiLightStandIn.HOME_SSID, "[WPA2-PSK-CCMP][ESS]", SSID, "[ESS]");
        mZone = TimeZone.getDefault();
        // The light's location in the main test comes from this zone: America/New_York on the
        // phone is expected as "America/New York" on the light.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void aNewLightIsNamedGivenItsChildrenPutOnTheHomeNetworkAndSaved() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The location permission is granted before add_device is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launcher.findViewById(R.id.add_device).performClick();
        // The add-device bottom sheet is the latest dialog; its aifi entry leads to the connect
        // prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_aifi).performClick();

        ConnectPromptActivity prompt = Screens.started(ConnectPromptActivity.class);
        // container2 becomes visible once the prompt has reached the light, and it then shows the
        // light's serial.
        LocalHttpsServer.await(() -> prompt.findViewById(R.id.container2).getVisibility() == View.VISIBLE);
        assertEquals(WifiLightStandIn.SERIAL, ((TextView) prompt.findViewById(R.id.youre_connected_serial)).getText().toString());
        prompt.findViewById(R.id.youre_connected_setup_button).performClick();

        AifiSetupTankNameActivity name = Screens.started(AifiSetupTankNameActivity.class);
        // The name step reads tank_name from the light first, and the text is typed only after
        // that GET.
        LocalHttpsServer.await(() -> mLight.requests.contains("GET /api/dictionary/tank_name"));
        ((EditText) name.findViewById(R.id.tank_name)).setText("Coral Tank");
        name.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        AifiSetupSlavesActivity children = Screens.started(AifiSetupSlavesActivity.class);
        ListView lights = children.mSlavesFragment.getListView();
        // Three rows are awaited before select_all, so every listed light is chosen when the step
        // moves on.
        LocalHttpsServer.await(() -> lights.getAdapter().getCount() == 3);
        children.findViewById(R.id.select_all).performClick();
        children.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        AifiSetupNetworkActivity networks = Screens.started(AifiSetupNetworkActivity.class);
        // The network step lists the networks seen in setUp; the home one is tapped once it
        // appears.
        LocalHttpsServer.await(() -> Screens.row(networks.getListView(), android.R.id.text1, WifiLightStandIn.HOME_SSID) >= 0);
        Screens.tap(networks.getListView(), android.R.id.text1, WifiLightStandIn.HOME_SSID);

        AifiSetupPasswordActivity password = Screens.started(AifiSetupPasswordActivity.class);
        ((EditText) password.findViewById(R.id.password_field)).setText("reef-tank-1");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));

        AifiSetupFinishingActivity finishing = Screens.started(AifiSetupFinishingActivity.class);
        View go = finishing.findViewById(R.id.go_button);
        // The go button shows only when setup has finished on the light, so the asserts that
        // follow see its final state.
        Screens.await(() -> go.getVisibility() == View.VISIBLE);
        assertEquals(WifiLightStandIn.HOME_SSID, mLight.network);
        assertEquals("reef-tank-1", mLight.passphrase);
        // With the default firmware the encryption sent is empty, unlike the "psk" of the
        // first-firmware test below.
        assertEquals("", mLight.encryption);
        assertEquals("Coral Tank", mLight.dictionary.get("tank_name"));
        assertEquals("America/New York", mLight.location);
        for (WifiLightStandIn.Light child : mLight.children)
            assertTrue(child.configured && child.connected);

        go.performClick();
        Device saved = mDevices.getSelectedDevice();
        assertEquals("Coral Tank", saved.getName());
        assertEquals(Device.connection.LOCAL, saved.getConnection());
        assertEquals(WifiLightStandIn.SERIAL, saved.getSn());
        // AssimilateMessageActivity is expected to be told of two children in the CHILDREN extra.
        assertEquals(2, Screens.startedIntent(AssimilateMessageActivity.class).getIntExtra("CHILDREN", 0));
    }

    @Test
    public void aLightFoundOnTheNetworkTheLightHostsLeadsIntoTheSameSetup() throws Exception {
        // A tank name already on the light must show up on the name step.
        mLight.dictionary.put("tank_name", "Reef Tank");
        // As the launcher's discovery receiver opens it for a light that is the phone's gateway.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectedAifiActivity.class);
        intent.putExtra("CONNECTED_SERIAL_NUMBER_KEY", WifiLightStandIn.SERIAL);
        intent.putExtra("CONNECTED_IP_ADDRESS_KEY", WifiLightStandIn.ADDRESS);
        intent.putExtra("CONNECTED_PRODUCT_KEY", Device.type.PRIME.getPrefix());
        // Builds ConnectedAifiActivity directly with the serial, address and product prefix, in
        // place of reaching it through the launcher.
        ConnectedAifiActivity connected = Robolectric.buildActivity(ConnectedAifiActivity.class, intent).setup().get();
        View setup = connected.findViewById(R.id.youre_connected_setup_button);
        LocalHttpsServer.await(() -> setup.getVisibility() == View.VISIBLE);
        setup.performClick();

        AifiSetupTankNameActivity name = Screens.started(AifiSetupTankNameActivity.class);
        TextView tankName = name.findViewById(R.id.tank_name);
        LocalHttpsServer.await(() -> tankName.getText().toString().equals("Reef Tank"));
        // The model's deviceSsid is the network the phone joined in setUp.
        assertEquals(SSID, name.model.deviceSsid);
    }

    @Test
    public void aRefusedPassphraseEndsOnTheErrorScreenAndBackInTheLauncher() throws Exception {
        // The light refuses this passphrase, so finishing is followed by the error screen.
        AifiSetupPasswordActivity password = passwordStep(WifiLightStandIn.HOME_SSID);
        ((EditText) password.findViewById(R.id.password_field)).setText("wrong-passphrase");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        Screens.started(AifiSetupFinishingActivity.class);

        AifiSetupErrorActivity error = Screens.started(AifiSetupErrorActivity.class);
        error.findViewById(R.id.ok_button).performClick();
        // After OK the launcher restarts with CLEAR_DISPLAY set; the light stays off any network
        // and nothing is saved on the phone.
        assertTrue(Screens.startedIntent(LauncherActivity.class).getBooleanExtra("CLEAR_DISPLAY", false));
        assertEquals("", mLight.network);
        assertTrue(mDevices.getDeviceList().isEmpty());
    }

    @Test
    public void aWpaNetworkSeenByTheFirstFirmwareIsJoinedWithPskEncryption() throws Exception {
        // With firmware "1.0.0-30" and the home network seen as WPA-PSK-TKIP, the light is
        // expected to be told the encryption "psk".
        mLight.parent.firmware = "1.0.0-30";
        PhoneWifi.sees(WifiLightStandIn.HOME_SSID, "[WPA-PSK-TKIP][ESS]");
        AifiSetupPasswordActivity password = passwordStep(WifiLightStandIn.HOME_SSID);
        ((EditText) password.findViewById(R.id.password_field)).setText("reef-tank-1");
        password.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        AifiSetupFinishingActivity finishing = Screens.started(AifiSetupFinishingActivity.class);
        Screens.await(() -> finishing.findViewById(R.id.go_button).getVisibility() == View.VISIBLE);
        assertEquals(WifiLightStandIn.HOME_SSID, mLight.network);
        assertEquals("psk", mLight.encryption);
    }

    @Test
    public void anOpenNetworkNeedsNoPassword() throws Exception {
        // "Guest" is not among the networks listed in setUp, so it is expected to come from the
        // light's own scan; tapping it skips the password step.
        Screens.tap(networkStep().getListView(), android.R.id.text1, "Guest");
        AifiSetupFinishingActivity finishing = Screens.started(AifiSetupFinishingActivity.class);
        Screens.await(() -> finishing.findViewById(R.id.go_button).getVisibility() == View.VISIBLE);
        assertEquals("Guest", mLight.network);
        assertEquals("", mLight.passphrase);
    }

    @Test
    public void skippingTheNetworkLeavesTheLightOnItsOwnAndSavesItAsDirect() throws Exception {
        // Skipping still finishes setup: the tank name from the model is sent, but no PUT to
        // /api/network/connect is made.
        networkStep().onOptionsItemSelected(new RoboMenuItem(R.id.action_skip));
        AifiSetupFinishingActivity finishing = Screens.started(AifiSetupFinishingActivity.class);
        Screens.await(() -> finishing.findViewById(R.id.go_button).getVisibility() == View.VISIBLE);
        finishing.findViewById(R.id.go_button).performClick();
        assertEquals("", mLight.network);
        assertEquals("Reef", mLight.dictionary.get("tank_name"));
        assertEquals(Device.connection.DIRECT, mDevices.getSelectedDevice().getConnection());
        // The device is saved as DIRECT and the launcher is started with REOPEN_DEVICE set.
        assertTrue(Screens.startedIntent(LauncherActivity.class).getBooleanExtra("REOPEN_DEVICE", false));
        assertFalse(mLight.requests.contains("PUT /api/network/connect"));
    }

    /** The network step, opened with the model the earlier steps leave: the light named "Reef", no children chosen. */
    private AifiSetupNetworkActivity networkStep() throws InterruptedException {
        // Fills the model the way the earlier steps would: the light's SSID, address and firmware,
        // and the tank name "Reef"; children stay unset.
        AifiSetupModel model = new AifiSetupModel();
        model.deviceSsid = SSID;
        model.ipAddress = WifiLightStandIn.ADDRESS;
        model.firmware = mLight.parent.firmware;
        model.tankName = "Reef";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AifiSetupNetworkActivity.class);
        // The model travels in the intent's extras, the way each step passes it to the next.
        model.save(intent);
        AifiSetupNetworkActivity networks = Robolectric.buildActivity(AifiSetupNetworkActivity.class, intent).setup().get();
        // The "Guest" row shows the light's scan has come back, so callers can tap any listed
        // network.
        LocalHttpsServer.await(() -> Screens.row(networks.getListView(), android.R.id.text1, "Guest") >= 0);
        return networks;
    }

    private AifiSetupPasswordActivity passwordStep(String network) throws InterruptedException {
        // Tapping a secured network opens the password step.
        Screens.tap(networkStep().getListView(), android.R.id.text1, network);
        return Screens.started(AifiSetupPasswordActivity.class);
    }
}
