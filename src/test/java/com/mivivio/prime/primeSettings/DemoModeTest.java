package com.mivivio.prime.primeSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeMain.PrimeLoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.PhoneWifi;
import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class DemoModeTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private DeviceList mDevices;

    @Before
    public void setUp() throws Exception {
        // The app's device store, read after the flow to check how the light was saved.
        mDevices = DeviceList.get(RuntimeEnvironment.getApplication());
    }


    @Test
    public void enteringDemoModeSetsAPasswordMakesTheLightADemoMasterAndKeepsItAsADirectDemo() throws Exception {
        SettingsFragment settings = settings(R.string.ps_enter_demo);
        Screens.tap(settings.getListView(), R.id.label, settings.getString(R.string.ps_enter_demo));

        DemoPasswordActivity password = Screens.started(DemoPasswordActivity.class);
        ((EditText) password.findViewById(R.id.password)).setText("demo-secret");
        ((EditText) password.findViewById(R.id.confirm_password)).setText("demo-secret");
        // The OK action is fed straight to onOptionsItemSelected as a RoboMenuItem instead of
        // through a menu.
        password.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        LocalHttpsServer.await(() -> mSaved.light.password.equals("demo-secret"));

        EnableDemoModeActivity demo = Screens.started(EnableDemoModeActivity.class);
        demo.findViewById(R.id.demo_master_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHttpsServer.await(() -> mSaved.light.demo.equals("master"));

        // The saved device switches to a direct connection only after the light answers, so the
        // test waits before reading its demo role; the list still holds one device, so no second
        // entry was added.
        LocalHttpsServer.await(() -> mDevices.getSelectedDevice().getConnection() == Device.connection.DIRECT);
        assertEquals("master", mDevices.getSelectedDevice().getDemo());
        assertEquals(1, mDevices.getDeviceList().size());
        // The launcher is started with REOPEN_DEVICE set to true.
        assertTrue(Screens.startedIntent(LauncherActivity.class).getBooleanExtra("REOPEN_DEVICE", false));
    }

    @Test
    public void aDemoLightIsLoggedIntoAndOutOfFromTheSettings() throws Exception {
        // A demo master with a password, reached on its own access point.
        mSaved.light.demo = "master";
        mSaved.light.password = "demo-secret";
        Device device = mDevices.getLocalDeviceByMac(WifiLightStandIn.SERIAL);
        device.setConnection(Device.connection.DIRECT);
        device.setDemo("master");
        mDevices.saveDevice(device);
        // The phone is joined to the light's own network at the given addresses, so the app
        // reaches the light directly.
        PhoneWifi.join("ai-demo", "127.0.0.1", WifiLightStandIn.ADDRESS);
        SettingsFragment settings = settings(R.string.ps_login);
        ListView rows = settings.getListView();

        Screens.tap(rows, R.id.label, settings.getString(R.string.ps_login));
        // The launcher is paused while the login screen is in front and resumed after it finishes.
        mSaved.launcher.pause();
        PrimeLoginActivity login = Screens.started(PrimeLoginActivity.class);
        ((EditText) login.findViewById(R.id.password)).setText("demo-secret");
        login.findViewById(R.id.login).performClick();
        LocalHttpsServer.await(login::isFinishing);
        mSaved.launcher.resume();
        // Once logged in, the settings row label changes to logout; tapping it sends GET
        // /api/logout and brings the login label back.
        LocalHttpsServer.await(() -> Screens.row(rows, R.id.label, settings.getString(R.string.ps_logout)) >= 0);

        Screens.tap(rows, R.id.label, settings.getString(R.string.ps_logout));
        LocalHttpsServer.await(() -> Screens.row(rows, R.id.label, settings.getString(R.string.ps_login)) >= 0);
        assertTrue(mSaved.light.requests.contains("GET /api/logout"));
    }

    /** Opens the light's settings and waits for the demo row labelled demoRow. */
    private SettingsFragment settings(int demoRow) throws InterruptedException {
        mSaved.open();
        SettingsFragment settings = (SettingsFragment) mSaved.tab(R.id.tab_settings);
        // Waits for the demo row with the given label so that the tests' taps find it.
        LocalHttpsServer.await(() -> Screens.row(settings.getListView(), R.id.label, settings.getString(demoRow)) >= 0);
        return settings;
    }
}
