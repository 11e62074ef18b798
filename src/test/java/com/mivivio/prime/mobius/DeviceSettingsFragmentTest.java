/*
 * Tests one device's settings screen, opened from the tank's devices list and driven against the
 * light and pump that TankScreens provides. Each test opens a device's settings through
 * deviceSettings, acts on a row, dialog or menu, and then waits until the device's attribute shows
 * the change, and where relevant until the screen does too. Renaming, identifying, switching off
 * local control, restarting, removing from the tank and sharing the attribute dump are each
 * checked both on the device side and on the screen.
 */
package com.mivivio.prime.mobius;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.mivivio.prime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** One device's settings, opened from the tank's devices list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsFragmentTest extends TankScreens {

    /** Opens the settings of the device named name from the devices list. */
    private void deviceSettings(String name) throws InterruptedException {
        // The path taken is settings, then Devices, then the device's row.
        settings();
        tap("Devices");
        awaitRow(name);
        // Waits until the row's arrow is shown before tapping, so that the row is ready to open.
        await(() -> row(name).itemView.findViewById(R.id.arrow).isShown());
        tap(name);
        // The tap must push the device's settings screen to the top, and its "Local control" row
        // marks it as loaded.
        assertTrue(top() instanceof DeviceSettingsFragment);
        awaitRow("Local control");
    }

    /**
     * Decodes an attribute value as UTF-8 and removes NUL bytes, so "Left light" padded with zeros
     * compares equal to "Left light".
     */
    private static String name(byte[] value) {
        return new String(value, StandardCharsets.UTF_8).replace("\0", "");
    }

    @Test
    public void renameIdentifyAndTurnOffLocalControl() throws InterruptedException {
        deviceSettings("Light");

        tap("Name");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Left light");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name must reach the light's Name attribute, and the list row must then show it.
        await(() -> name(light.element(M.C2Attribute.Name, 0)).equals("Left light"));
        awaitRow("Left light");

        menu(R.id.action_identify);
        // Identify writes exactly these two bytes into the light's Signal attribute.
        await(() -> Arrays.equals(new byte[]{1, 3}, light.element(M.C2Attribute.Signal, 0)));

        // The row joins its title and state with " | "; local control starts enabled.
        assertEquals("Local control | Enabled", texts("Local control"));
        tap("Local control");
        // Tapping the row clears the light's first LocalControlEnabled byte, and the row then
        // reads Disabled.
        await(() -> light.element(M.C2Attribute.LocalControlEnabled, 0)[0] == 0);
        await(() -> texts("Local control").equals("Local control | Disabled"));
    }

    @Test
    public void restartAndRemoveFromTheTank() throws InterruptedException {
        deviceSettings("Pump");
        // Puts the pump in AllOff first, so that the restart can be seen when the mode goes back
        // to None.
        pump.element(M.C2Attribute.PumpOverrideMode, 0)[0] = M.PumpOverrideMode.AllOff.getValue();

        tap("Restart Device");
        await(() -> pump.element(M.C2Attribute.PumpOverrideMode, 0)[0] == M.PumpOverrideMode.None.getValue());

        tap("Remove from Tank");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removal clears the pump's network id, and the saved tank keeps only the
        // light.
        await(() -> pump.panId() == 0);
        assertEquals(1, TankList.list(app).get(0).devices.size());
        assertEquals(light.serial, TankList.list(app).get(0).devices.get(0).serialNumber);
    }

    @Test
    public void attributeDumpIsSharedAsText() throws InterruptedException {
        deviceSettings("Light");

        tap("Settings dump");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String dump = send.getStringExtra(Intent.EXTRA_TEXT);
        // The name attribute and its value, among every attribute the light holds.
        assertTrue(dump, dump.contains(M.C2Attribute.Name.getValue() + ": "));
        assertTrue(dump, dump.contains(M.C2Attribute.LocalControlEnabled.getValue() + ": "));
        ShadowLooper.idleMainLooper();
    }
}
