/*
 * Adds a Director by name and serial through AddDirectorActivity and checks where it ends up. When
 * logged in and the cloud knows the serial, it goes into the CloudStandIn account and into
 * DeviceList as a CLOUD device. When the cloud does not know the serial it is refused with a
 * message, and with no login it stays LOCAL on the phone. setUp resets state and starts the cloud
 * with one account for each test; tearDown closes it.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddDirectorActivityTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private static AddDirectorActivity add(String name, String serial) {
        // Fills the two fields and presses add; callers wait or check for themselves, since a
        // logged-in add goes over the network.
        AddDirectorActivity activity = Robolectric.buildActivity(AddDirectorActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.director_name)).setText(name);
        ((EditText) activity.findViewById(R.id.director_serial_number)).setText(serial);
        activity.findViewById(R.id.add_director).performClick();
        return activity;
    }

    @Test
    public void aDirectorAddedByItsSerialJoinsTheAccount() throws Exception {
        // The relay makes D1E2C3B4 a serial the cloud knows, while E1E2C3B4 in the other test has
        // none.
        cloud.relay("D1E2C3B4", "127.0.0.3");
        Cloud.logIn();

        // The serial is typed in lower case; the account and DeviceList hold it upper-cased, under
        // director-D1E2C3B4 in the account.
        AddDirectorActivity activity = add("Office", "d1e2c3b4");
        await(activity::isFinishing);

        assertEquals("Office", cloud.accounts.get("ann@example.com").devices.get("director-D1E2C3B4").getString("description"));
        List<Device> devices = DeviceList.get(activity).getDeviceList();
        assertEquals(Device.type.DIRECTOR, devices.get(0).getType());
        assertEquals(Device.connection.CLOUD, devices.get(0).getConnection());
        assertEquals("D1E2C3B4", devices.get(0).getSn());
    }

    @Test
    public void aDirectorTheCloudDoesNotKnowIsRefusedAndWithoutALoginItStaysLocal() throws Exception {
        // Without a login the add finishes at once and the Director is kept LOCAL.
        AddDirectorActivity local = add("Office", "D1E2C3B4");
        assertTrue(local.isFinishing());
        assertEquals(Device.connection.LOCAL, DeviceList.get(local).getDeviceList().get(0).getConnection());

        Cloud.logIn();
        // Clears the recorded dialogs so the wait below sees only the refusal.
        ShadowAlertDialog.reset();
        AddDirectorActivity activity = add("Spare", "E1E2C3B4");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString().contains("E1E2C3B4"));
        assertTrue(cloud.accounts.get("ann@example.com").devices.isEmpty());
        // The one device is the LOCAL Director added before the login; the refused serial added
        // nothing, and the screen started nothing.
        assertEquals(1, DeviceList.get(activity).getDeviceList().size());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
