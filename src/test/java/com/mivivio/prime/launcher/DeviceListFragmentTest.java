package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.instabug.library.Instabug;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.CloudStandIn;

/** The drawer's account jobs: the account's devices, the sync, deleting, logging out, feedback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {
    private CloudStandIn cloud;
    /**
     * The account's map of device id to JSON entry, taken from the cloud object, so the app's
     * writes to the account show up here and what a test puts here is what the app reads.
     */
    private Map<String, JSONObject> account;
    private Context context;

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
        account = cloud.accounts.get("ann@example.com").devices;
        context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /**
     * Each entry holds device_id, description and parent; an empty parent makes it a top-level
     * device.
     */
    private void cloudDevice(String id, String description, String parent) throws Exception {
        account.put(id, new JSONObject().put("device_id", id).put("description", description).put("parent", parent));
    }

    /**
     * Idling the main looper once after setup lets work posted while the activity started run
     * before the test reads the views.
     */
    private static ActivityController<LauncherActivity> launch() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    /**
     * Reads the phone's saved list; for example, a local device named Reef reads as "Reef LOCAL".
     */
    private List<String> names() {
        return DeviceList.get(context).getDeviceList().stream()
                .map(device -> device.getName() + " " + device.getConnection()).collect(Collectors.toList());
    }

    @Test
    public void theAccountsDevicesJoinTheDrawerAndLocalDevicesJoinTheAccount() throws Exception {
        cloudDevice("director-D1E2C3B4", "Office", "");
        DeviceList.get(context).addDevice(Device.type.PRIME, "Reef", Device.connection.LOCAL, "a1b2c3d4e5f6", Device.subtype.NONE);
        Cloud.logIn();

        LauncherActivity activity = launch().get();
        // Three entries are expected: the local Reef, the account's Office, and the local Reef
        // once more as a CLOUD entry after its upload.
        await(() -> names().size() == 3);

        // The local device stays first with its LOCAL entry, and the account's devices follow as
        // CLOUD entries.
        assertEquals(List.of("Reef LOCAL", "Office CLOUD", "Reef CLOUD"), names());
        // The local serial a1b2c3d4e5f6 was uploaded under the id prime-A1B2C3D4E5F6, upper-cased
        // and prefixed with its type.
        assertEquals("Reef", account.get("prime-A1B2C3D4E5F6").getString("description"));
        // The adapter holds one row more than the three devices.
        assertEquals(4, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.account_information).getVisibility());
        // Once logged in, the logout button and account details show and the login button is
        // hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void theSyncFollowsTheAccountByTopLevelIdAndSerial() throws Exception {
        DeviceList devices = DeviceList.get(context);
        // Saved with the serial upper-cased, while the account below holds it lower-cased.
        devices.addDevice(Device.type.PRIME, "Old name", Device.connection.CLOUD, "A1B2C3D4E5F6", Device.subtype.NONE);
        // A cloud device that the account doesn't hold.
        devices.addDevice(Device.type.PRIME, "Gone", Device.connection.CLOUD, "C1C2C3D4E5F6", Device.subtype.NONE);
        cloudDevice("prime-a1b2c3d4e5f6", "New name", "");
        // Has a parent, so it is not a top-level device.
        cloudDevice("prime-B1B2C3D4E5F6", "Child", "A1B2C3D4E5F6");
        // Has no parent key at all, unlike the other entries.
        account.put("director-D1E2C3B4", new JSONObject().put("device_id", "director-D1E2C3B4").put("description", "Office"));
        Cloud.logIn();

        launch();
        await(() -> names().contains("Office CLOUD"));

        // Old name becomes New name because the account id matches the saved serial whatever its
        // case. Child is left out because it has a parent, Office comes in without a parent key,
        // and Gone is removed.
        assertEquals(List.of("New name CLOUD", "Office CLOUD"), names());
        // What the account no longer holds goes from the phone only.
        assertEquals(3, account.size());
    }

    @Test
    public void aCloudDeviceDeletedInTheDrawerLeavesTheAccount() throws Exception {
        cloudDevice("prime-A1B2C3D4E5F6", "Reef", "");
        Cloud.logIn();
        LauncherActivity activity = launch().get();
        await(() -> names().size() == 1);

        ListView list = activity.findViewById(R.id.list);
        // Position 1 is the only device, and the long press opens the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion reaches the account in the background, so the test waits for the map to empty
        // before checking the phone.
        await(account::isEmpty);

        assertTrue(names().isEmpty());
    }

    @Test
    public void loggingOutDropsTheCookieAndTheCloudDevices() throws Exception {
        cloudDevice("prime-A1B2C3D4E5F6", "Reef", "");
        // A direct device saved before login.
        DeviceList.get(context).addDevice(Device.type.PRIME, "Tank", Device.connection.DIRECT, "B1B2C3D4E5F6", Device.subtype.NONE);
        Cloud.logIn();
        LauncherActivity activity = launch().get();
        // Waiting for "Tank CLOUD" shows that the direct device was added to the account and came
        // back as a cloud entry.
        await(() -> names().contains("Tank CLOUD"));

        activity.findViewById(R.id.logout).performClick();

        // Logout takes effect on the click with no wait: the cookie store reports no login right
        // away.
        assertFalse(MyCookieStore.loggedIn());
        // Only the direct entry remains; every CLOUD entry is dropped, including the one for Tank.
        assertEquals(List.of("Tank DIRECT"), names());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.account_information).getVisibility());
    }

    @Test
    public void aLoginCountsOnlyForTheCloudLocationItWasMadeAt() throws Exception {
        cloudDevice("prime-A1B2C3D4E5F6", "Reef", "");
        Cloud.logIn();
        ActivityController<LauncherActivity> launcher = launch();
        await(() -> names().contains("Reef CLOUD"));
        // Paused so that the resume below shows what the launcher makes of the login after the
        // location change.
        launcher.pause();

        MyAiLoginActivity login = Robolectric.buildActivity(MyAiLoginActivity.class).setup().get();
        // A long press on the login screen's icon opens the cloud location dialog.
        login.findViewById(android.R.id.icon).performLongClick();
        ShadowLooper.idleMainLooper();
        DialogFragment location = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("cloud_location_dialog");
        ((EditText) location.getDialog().findViewById(R.id.name)).setText("my.vendor.example");
        ((AlertDialog) location.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        launcher.resume();
        ShadowLooper.idleMainLooper();

        // After the location changes, the login made at the old location no longer counts: the
        // cloud devices are gone and the login button is back.
        assertTrue(names().isEmpty());
        assertEquals(View.VISIBLE, launcher.get().findViewById(R.id.login).getVisibility());
    }

    @Test
    public void feedbackWithAnRsmaxLightGoesToThePartnersSupportForm() throws Exception {
        // An RSMAX26 device on the list changes where feedback goes.
        DeviceList.get(context).addDevice(Device.type.RSMAX26, "Red", Device.connection.LOCAL, "A1B2C3D4E5F6", Device.subtype.NONE);
        LauncherActivity activity = launch().get();
        activity.findViewById(R.id.feedback).performClick();
        // Feedback opens a browser view here instead of the in-app dialog.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.support-partner.example", browser.getData().getHost());

    }

    @Test
    public void feedbackShowsTheDevicesAndAttachmentsAndSendKeepsTheReport() throws Exception {
        DeviceList.get(context).addDevice(Device.type.PRIME, "Reef Tank", Device.connection.LOCAL, "A1B2C3D4E5F6", Device.subtype.PRIME);
        TDevice pump = new TDevice("012114P01ab00", M.Model.Nero5);
        // A tank holding one pump, so the feedback text lists that pump under its model name.
        TankList.list(context).addTank(context, new Tank("Reef", new com.c2.comm.utilities.List<TDevice>() {{ add(pump); }}, new byte[8], (short) 0x1234));
        LauncherActivity activity = launch().get();

        activity.findViewById(R.id.feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        // The message lists each saved device as type, serial and connection, and each tank device
        // as model and serial.
        assertTrue(shown, shown.contains("prime A1B2C3D4E5F6 (LOCAL)") && shown.contains("Nero 5 012114P01ab00"));
        assertTrue(shown, shown.contains("tanks.json") && shown.contains("comm_log.txt"));
        ((EditText) shadowOf(dialog).getView()).setText("It went dark");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The newest report is the one just sent.
        Instabug.Report report = Instabug.reports.get(Instabug.reports.size() - 1);
        assertEquals("It went dark", report.message);
        // The tanks.json attachment holds the saved tank list, shown here by the tank's name.
        assertTrue(new String(report.attachments.get("tanks.json")).contains("\"Reef\""));
    }
}
