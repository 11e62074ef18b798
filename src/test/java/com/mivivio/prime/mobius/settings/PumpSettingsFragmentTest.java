/*
 * Drives the tank settings screen against a simulated light and pump, then reads the results back
 * from the devices' attribute bytes and the saved tank list. Each test starts with settings(),
 * taps rows by their label and answers the dialogs it opens; texts() gives a row as its label and
 * value joined by a bar. The date, current-time and time-zone changes must reach both devices, so
 * each wait checks the light and the pump together. Two tests move the main looper ahead by a
 * fixed span so that a timed wait or a delayed restart fires.
 */
package com.mivivio.prime.mobius.settings;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SearchView;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.TankScreens;
import com.mivivio.prime.mobius.settings.time.TimeFragment;
import com.mivivio.prime.mobius.settings.time.TimezoneFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

import standin.SimulatedDevice;

/** The tank's settings tab: name, units, date, time and zone, reboot. */
@RunWith(RobolectricTestRunner.class)
public class PumpSettingsFragmentTest extends TankScreens {

    private static long epoch(SimulatedDevice device) {
        // Reads the first Epoch element as seconds; the mask keeps the 32-bit value unsigned, so a
        // clock past the signed limit does not read as negative.
        return ByteUtilities.getInt(device.element(M.C2Attribute.Epoch, 0)) & 0xFFFFFFFFL;
    }

    private static String olson(SimulatedDevice device) {
        // NUL padding in the element is removed so the text compares equal to a plain zone id.
        return new String(device.element(M.C2Attribute.OlsonTimeZoneLocation, 0), StandardCharsets.UTF_8).replace("\0", "");
    }

    @Test
    public void tankNameAndUnits() throws InterruptedException {
        settings();

        tap("Tank name");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Lagoon");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so the row and the tank list show the new
        // name.
        ShadowLooper.idleMainLooper();
        assertEquals("Tank name | Lagoon", texts("Tank name"));
        assertEquals("Lagoon", TankList.list(app).get(0).getName());

        // Standard is the starting unit system; one tap switches it to Metric, which is then read
        // back through the static isMetric.
        assertEquals("Units | Standard", texts("Units"));
        tap("Units");
        assertEquals("Units | Metric", texts("Units"));
        assertTrue(PumpSettingsFragment.isMetric(app));
    }

    @Test
    public void dateNowAndTimeZoneReachEveryDevice() throws InterruptedException {
        settings();
        tap("Time and date");
        assertTrue(top() instanceof TimeFragment);

        tap("Date");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from zero and LocalDate from one, so both calls name the same
        // day.
        picker.updateDate(2026, 5, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long day = LocalDate.of(2026, 6, 14).toEpochDay();
        // Dividing epoch seconds by 86400 gives the day count that toEpochDay returns, so only the
        // date is compared and not the time of day.
        await(() -> epoch(light) / 86400 == day && epoch(pump) / 86400 == day);

        // Taken in whole seconds before the click, so any clock set at or after this moment
        // passes; the pump check below bounds it from above.
        long before = System.currentTimeMillis() / 1000;
        view("Set to Current Time").performClick();
        await(() -> epoch(light) >= before && epoch(pump) >= before);
        assertTrue(epoch(pump) <= System.currentTimeMillis() / 1000);

        tap("Time Zone");
        assertTrue(top() instanceof TimezoneFragment);
        ((SearchView) top().getView().findViewById(R.id.searchView)).setQuery("Tokyo", false);
        // The search narrows the list so the Tokyo row can be tapped; choosing it sends the zone
        // to both devices and returns to the time screen.
        tap("(UTC+09:00) Tokyo");
        await(() -> top() instanceof TimeFragment);
        assertEquals("Asia/Tokyo", olson(light));
        assertEquals("Asia/Tokyo", olson(pump));
        assertEquals("Time Zone | (UTC+09:00) Tokyo", texts("Time Zone"));
        // The tank's clock reads the light's local time, nine hours ahead of its clock.
        assertEquals(9 * 3600_000, -TankList.list(app).get(0).getDateTime().getOffset());
    }

    @Test
    public void aTimeZoneTheLightDoesNotTakeEndsTheWaitWithAnError() throws InterruptedException {
        settings();
        tap("Time and date");
        tap("Time Zone");
        // The light stops answering, so the zone write cannot complete and the loading dialog
        // stays up.
        light.answering = false;
        ((SearchView) top().getView().findViewById(R.id.searchView)).setQuery("Tokyo", false);
        tap("(UTC+09:00) Tokyo");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("loading_dialog"));

        // The test relies on six seconds of main-looper time being enough for the wait to end; it
        // must then remove the loading dialog, show the error dialog and leave the zone list on
        // top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading_dialog"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("error"));
        assertTrue(top() instanceof TimezoneFragment);
    }

    @Test
    public void rebootRestartsEveryDeviceAndReopensTheTank() throws InterruptedException {
        settings();
        // Both values are first set away from their reset state, so the wait below can only pass
        // once the reboot has reset them.
        pump.element(M.C2Attribute.PumpOverrideMode, 0)[0] = M.PumpOverrideMode.AllOff.getValue();
        light.element(M.C2Attribute.CurrentScene, 0)[0] = 5;

        tap("Reboot all devices");
        await(() -> pump.element(M.C2Attribute.PumpOverrideMode, 0)[0] == M.PumpOverrideMode.None.getValue()
                && light.element(M.C2Attribute.CurrentScene, 0)[0] == 0);

        // The launcher is started after a delay, covered here by four seconds of looper time, and
        // must carry REOPEN_DEVICE set to true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("REOPEN_DEVICE", false));
    }
}
