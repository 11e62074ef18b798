/*
 * Drives the cloud sign-in screen under Robolectric against a local cloud server that each test
 * starts fresh and closes afterwards. Each test fills the form through logIn, taps the button and
 * then waits for the outcome, because the request finishes after the click returns. On success the
 * account's top-level lights end up in the device list, and a new form is prefilled with the
 * remembered credentials. On refusal an error dialog names the cause and the form stays usable.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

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

import java.util.List;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyAiLoginActivityTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /**
     * Builds and resumes a new screen, fills the user, the password and the remember switch, then
     * taps login. The request finishes after this returns, so callers must wait on the screen's
     * outcome before asserting.
     */
    private static MyAiLoginActivity logIn(String user, String password, boolean remember) {
        MyAiLoginActivity activity = Robolectric.buildActivity(MyAiLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((SwitchCompat) activity.findViewById(R.id.switchButton)).setChecked(remember);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void loggingInBringsTheAccountsDevicesAndRemembersTheUser() throws Exception {
        // Two devices are put on the account. One has an empty parent, and the other's parent is
        // the first one's serial without its "prime-" prefix.
        cloud.accounts.get("ann@example.com").devices.put("prime-A1B2C3D4E5F6",
                new JSONObject().put("device_id", "prime-A1B2C3D4E5F6").put("description", "Reef").put("parent", ""));
        cloud.accounts.get("ann@example.com").devices.put("prime-B1B2C3D4E5F6",
                new JSONObject().put("device_id", "prime-B1B2C3D4E5F6").put("description", "Child").put("parent", "A1B2C3D4E5F6"));

        MyAiLoginActivity activity = logIn("ann@example.com", "secret1", true);
        // A successful login closes the screen, so its finishing marks that the login and the
        // device fetch are both done.
        await(activity::isFinishing);

        assertTrue(MyCookieStore.loggedIn());
        List<Device> devices = DeviceList.get(activity).getDeviceList();
        // Only the device with no parent is listed. Its serial drops the prefix that the cloud's
        // device_id carries, so prime-A1B2C3D4E5F6 becomes A1B2C3D4E5F6.
        assertEquals(1, devices.size());
        assertEquals("Reef", devices.get(0).getName());
        assertEquals(Device.connection.CLOUD, devices.get(0).getConnection());
        assertEquals("A1B2C3D4E5F6", devices.get(0).getSn());

        // A fresh screen reads back what the checked remember switch saved during the first login.
        MyAiLoginActivity again = Robolectric.buildActivity(MyAiLoginActivity.class).setup().get();
        assertEquals("ann@example.com", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void aWrongPasswordOrAnUnknownAccountIsRefusedAndTheFormOpensAgain() throws Exception {
        MyAiLoginActivity activity = logIn("ann@example.com", "wrong12", false);
        await(() -> Screens.error(activity) != null);
        assertEquals(activity.getString(R.string.pop_up_message_invalid_password), Screens.error(activity));
        // The login button is enabled again so that the user can retry.
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        assertFalse(MyCookieStore.loggedIn());

        MyAiLoginActivity unknown = logIn("bob@example.com", "secret1", false);
        await(() -> Screens.error(unknown) != null);
        // An address with no account gets a different message from a wrong password on a known
        // account.
        assertEquals(activity.getString(R.string.pop_up_message_authentication_error), Screens.error(unknown));
        assertFalse(activity.isFinishing());
    }
}
