/*
 * Drives the Director's settings screens against a DirectorStandIn and checks that each change
 * reaches it: date, time and zone, the channel, and the device name, shutdown and restart. Each
 * test starts at the SettingsActivity opened by openSettings. It moves to a sub-screen by tapping
 * a row of that screen's list, then reads values back from the row descriptions. Changes go out
 * over the network, so the tests wait with LocalHttpsServer.await on the DirectorStandIn's fields
 * instead of asserting at once. close releases mPhone after every test.
 */
package com.mivivio.prime.directorSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorFromDrawer;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;

import standin.DirectorStandIn;
import standin.ShadowWifiNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class SettingsActivityTest {
    /**
     * Holds the launcher and the DirectorStandIn used by every test; closed in close after each
     * one.
     */
    private DirectorFromDrawer mPhone;
    private DirectorStandIn mDirector;
    private SettingsActivity mSettings;

    @Before
    public void openSettings() throws Exception {
        mPhone = new DirectorFromDrawer();
        mDirector = mPhone.director;
        // The settings item of the launcher's menu is clicked, and the tests rely on next handing
        // back the SettingsActivity that click started.
        shadowOf(mPhone.launcher).clickMenuItem(R.id.settings);
        mSettings = DirectorFromDrawer.next(mPhone.launcher, SettingsActivity.class);
    }

    @After
    public void close() throws Exception {
        mPhone.close();
    }

    /** Taps row position of the screen's list. */
    private static void tap(FragmentActivity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        // The row view is made by the adapter for this call, and position is passed as both the
        // position and the id of the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the work the click posted, so a started screen or a shown dialog can be found as
        // soon as tap returns.
        ShadowLooper.idleMainLooper();
    }

    /** The description of row position, once the screen has loaded it. */
    private static String description(FragmentActivity screen, int position) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        // A row shows the ellipsis string until its value arrives, so waiting until it is gone
        // makes the returned text the loaded value; the view is fetched again on each check to see
        // its latest text.
        LocalHttpsServer.await(() -> !((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.description))
                .getText().toString().equals(screen.getString(R.string.ellipsis)));
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.description)).getText().toString();
    }

    private static AlertDialog dialog(FragmentActivity screen, String tag) {
        // Looks up the DialogFragment shown under tag; a tag with no fragment fails here with a
        // NullPointerException.
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void dateTimeAndZoneAreReadFromTheDirectorAndSetOnIt() throws Exception {
        tap(mSettings, 1);
        DateAndTimeActivity time = DirectorFromDrawer.next(mSettings, DateAndTimeActivity.class);
        // Row 3 is the time zone, and the DirectorStandIn starts on US Pacific.
        assertEquals(mSettings.getString(R.string.USPacific), description(time, 3));

        tap(time, 1);
        AlertDialog picker = dialog(time, "time_picker");
        ((NumberPicker) picker.findViewById(R.id.picker_hour)).setValue(7);
        ((NumberPicker) picker.findViewById(R.id.picker_minute)).setValue(45);
        ((NumberPicker) picker.findViewById(R.id.picker_am_pm)).setValue(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With hour 7, minute 45 and the AM/PM picker at 1, the wait expects hour 19, so value 1
        // is PM and adds 12 to the hour.
        LocalHttpsServer.await(() -> mDirector.now().getHour() == 19 && mDirector.now().getMinute() == 45);

        tap(time, 2);
        DatePickerDialog date = (DatePickerDialog) dialog(time, "date_picker");
        // DatePickerDialog.updateDate takes a zero-based month, so month 1 here appears as 02 in
        // the formatted check and as February in the row.
        date.updateDate(2031, 1, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the year is awaited; the full format check below also confirms that the time set
        // earlier, 19:45, survived the date change.
        LocalHttpsServer.await(() -> mDirector.now().getYear() == 2031);
        LocalDateTime now = mDirector.now();
        assertEquals("2031-02-14 19:45", String.format("%tF %<tR", now));
        assertEquals("February 14, 2031", description(time, 2));

        tap(time, 3);
        ListView zones = dialog(time, "timezonePicker").getListView();
        // The row of the zone list that this test expects to be US/Eastern; the wait below fails
        // if the list order changes.
        int eastern = 14;
        zones.performItemClick(zones.getAdapter().getView(eastern, null, zones), eastern, eastern);
        LocalHttpsServer.await(() -> mDirector.zone.equals("US/Eastern"));
        assertEquals(mSettings.getString(R.string.USEastern), description(time, 3));
    }

    @Test
    public void channelIsReadFromTheDirectorAndChangedOnIt() throws Exception {
        tap(mSettings, 2);
        ChannelActivity channel = DirectorFromDrawer.next(mSettings, ChannelActivity.class);
        // Row 2 of settings opens the channel screen, and the DirectorStandIn reports channel 5 at
        // the start.
        assertEquals("5", description(channel, 1));

        tap(channel, 1);
        NumberPicker picker = dialog(channel, "channelPicker").findViewById(R.id.numberPicker1);
        // The picker's first child is taken as its text field. Typing and then clearing focus
        // makes NumberPicker read the typed text into its value before the positive button uses
        // it.
        EditText input = (EditText) picker.getChildAt(0);
        input.requestFocus();
        input.setText("8");
        input.clearFocus();
        dialog(channel, "channelPicker").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHttpsServer.await(() -> mDirector.channel == 8);
        assertEquals("8", description(channel, 1));
    }

    @Test
    public void deviceInformationRenamesTheDirectorAndShutsItDownOrRestartsIt() throws Exception {
        tap(mSettings, 3);
        DeviceInformationActivity info = DirectorFromDrawer.next(mSettings, DeviceInformationActivity.class);
        // Rows 2 and 3 show the serial and the firmware as the DirectorStandIn reports them.
        assertEquals(DirectorStandIn.SERIAL, description(info, 2));
        assertEquals(mDirector.firmware, description(info, 3));

        tap(info, 1);
        AlertDialog name = dialog(info, "director_name_dialog");
        ((EditText) name.findViewById(R.id.name)).setText("Reef room");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is checked after only a looper idle, with no network wait, and the new name
        // must also be stored in DeviceList under the serial.
        ShadowLooper.idleMainLooper();
        assertEquals("Reef room", description(info, 1));
        assertEquals("Reef room", DeviceList.get(info).getLocalDeviceByMac(DirectorStandIn.SERIAL).getName());

        tap(info, 5);
        // Row 5 shuts the Director down, after which the screen sends the user to LauncherActivity
        // with CLEAR_DISPLAY set.
        LocalHttpsServer.await(() -> mDirector.shutdowns == 1);
        Intent home = shadowOf(info).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("CLEAR_DISPLAY", false));

        tap(info, 6);
        // Row 6 restarts the Director.
        LocalHttpsServer.await(() -> mDirector.reboots == 1);
    }
}
