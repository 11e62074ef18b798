/*
 * Starts the launcher with one saved local device and checks the drawer and the jobs that work on
 * that list. setUp accepts the licence, clears the tank list and saves a device named Reef. launch
 * builds the activity and idles the main looper so the drawer's list is filled before the views
 * are read. The tests cover the drawer's opening state, deleting a device together with its file,
 * and the two paths for adding a Director, which depend on the location permission.
 */
package com.mivivio.prime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.c2.comm.model.TankList;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: the launcher opens with the drawer locked open on the saved devices, and the
 * drawer's jobs that rest on the device list.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        // The tank list is kept in a static field that outlives other tests' applications.
        TankList.list(context).clear(context);
        // The only saved device, so the drawer shows one header row and one device row.
        DeviceList.get(context).addDevice(Device.type.PRIME, "Reef", Device.connection.LOCAL, "ABC123", Device.subtype.NONE);
    }

    private LauncherActivity launch() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idles the main looper so the work the activity posted while starting has run.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(LauncherActivity activity) {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void startShowsTheDrawerLockedOpenWithTheDeviceList() {
        LauncherActivity activity = launch();

        DrawerLayout drawer = activity.findViewById(R.id.launcher_root);
        assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.drawer)));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(activity.findViewById(R.id.drawer)));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("slider_fragment") instanceof DeviceListFragment);
        ListView list = list(activity);
        // Two rows: the Wi-Fi header at position 0 and Reef at position 1.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Reef", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.wifi), ((TextView) header.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void aDeviceDeletedFromTheListGoesWithItsFile() {
        LauncherActivity activity = launch();
        // Kept so its file name can be checked after deletion.
        Device device = DeviceList.get(activity).getDeviceList().get(0);
        ListView list = list(activity);

        ShadowAlertDialog.reset();
        // A long press on Reef's row opens a confirmation, and its positive button deletes the
        // device.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DeviceList.get(activity).getDeviceList().isEmpty());
        // Deletion removes the device's file under the app's files directory as well as its entry.
        assertFalse(new File(activity.getFilesDir(), device.getFilename()).exists());
        // With no devices left, the header row goes too and the adapter is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void addingADirectorAsksForLocationFirstThenOffersTheTwoWays() {
        LauncherActivity activity = launch();

        // Opens a bottom sheet of device types to add.
        activity.findViewById(R.id.add_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomSheetDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_director).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Without the location permission, the Director choice first starts the location screen,
        // which is told through KEY_OPTION which device type it is for.
        assertEquals(LocationServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LocationServiceActivity.KEY_DIRECTOR, next.getIntExtra(LocationServiceActivity.KEY_OPTION, 0));

        // With the permission granted, the same choice skips the location screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.add_device).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomSheetDialog) ShadowAlertDialog.getLatestDialog())
                .findViewById(R.id.bottom_sheet_director).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseDirectorActivity.class.getName(), next.getComponent().getClassName());
        // Only the one activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
