/*
 * Runs device setup end to end from the drawer: addDevices opens the wizard, tapRow, choose and
 * forward walk its pages, and done taps Done and rebuilds the drawer the wizard returns to. Beside
 * the Reef tank of a light and a pump, setUp places an unconfigured light and pump in the
 * simulated air and starts a cloud for firmware checks. Each test then checks what the devices and
 * the tank list hold: PAN ids, group bitmaps, firmware versions and tank counts. Further tests
 * cover a tank none of whose devices can be reached, firmware installed before setup, and the
 * sheet for devices already in another network.
 */
package com.mivivio.prime.mobius.deviceSetup;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.c2.comm.DeviceTypes;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2development.uitableview.UITableView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.TankRun;
import com.mivivio.prime.mobius.deviceSetup.foundDevices.ChooseDevicesFragment;
import com.mivivio.prime.mobius.deviceSetup.foundDevices.SingleUpdateActivity;
import com.mivivio.prime.mobius.deviceSetup.progress.DeviceSetupProgressFragment;
import com.mivivio.prime.mobius.deviceSetup.progress.DeviceSetupTask;
import com.mivivio.prime.mobius.deviceSetup.resetConfigured.ResetConfiguredDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import standin.CloudStandIn;
import standin.ShadowUnregisteredReceiver;
import standin.SimulatedDevice;

/**
 * Device setup from the drawer's add button, beside the tank "Reef" of a light and a pump: a new
 * tank of a found light and pump, or a found pump added to "Reef".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUnregisteredReceiver.class)
public class DeviceSetupActivityTest extends TankRun {
    /**
     * Serves firmware checks for the wizard; closed after each test in tearDown.
     */
    private CloudStandIn cloud;
    private SimulatedDevice newLight;
    private SimulatedDevice newPump;
    private DeviceSetupActivity setup;

    @Before
    public void setUp() throws Exception {
        // Declares Bluetooth LE support and grants the scanner's required permissions before any
        // activity starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(BluetoothCentral.getRequiredPermissions());
        cloud = new CloudStandIn();
        // Checks an earlier test left unanswered count as running still.
        FirmwareDownloader.running = 0;
        // JUnit runs TankRun's @Before first, so these two join the air next to a light and pump
        // that already belong to Reef.
        newLight = air.add(SimulatedDevice.light("0a2114P05ab00", "00:11:22:33:44:05"));
        newPump = air.add(SimulatedDevice.pump("012114P06cd00", "00:11:22:33:44:06"));
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /** Taps the drawer's add button and its Bluetooth choice; returns the wizard it opens. */
    private DeviceSetupActivity addDevices() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        launcher.findViewById(R.id.add_device).performClick();
        ShadowLooper.idleMainLooper();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_nero).performClick();
        // Robolectric only records the started intent; the test checks its target and builds the
        // wizard from it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DeviceSetupActivity.class.getName(), intent.getComponent().getClassName());
        setup = Robolectric.buildActivity(DeviceSetupActivity.class, intent).setup().get();
        return setup;
    }

    private String title() {
        return ((TextView) setup.findViewById(R.id.titleText)).getText().toString();
    }

    private Button next() {
        return setup.getRightButton();
    }

    /** Taps Next and lets the page slide in. */
    private void forward() {
        next().performClick();
        // Advancing the clock 400 ms lets the page transition finish before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps the found device with the serial in the device grid. */
    private void choose(String serial) throws InterruptedException {
        GridView grid = setup.findViewById(R.id.grid);
        // Measure and layout run inside the wait because the grid creates tiles only on layout and
        // found devices keep arriving while the scan runs.
        await(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 3000);
            return tile(grid, serial) != null;
        });
        View tile = tile(grid, serial);
        grid.performItemClick(tile, grid.getPositionForView(tile), 0);
        ShadowLooper.idleMainLooper();
    }

    private static View tile(GridView grid, String serial) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.serial_number);
            // The comparison ignores case because the tile shows the serial upper-cased, as
            // 012114P07CD00 below shows.
            if (label != null && serial.equalsIgnoreCase(label.getText().toString()))
                return grid.getChildAt(i);
        }
        return null;
    }

    /** Taps a row of the wizard's table page. */
    private void tapRow(String text) {
        // Uses the last shown page that holds a table, then lays it out so its rows exist as
        // children.
        UITableView table = null;
        for (Fragment page : setup.getSupportFragmentManager().getFragments())
            if (page.getView() != null && page.getView().isShown() && page.getView().findViewById(R.id.tableView) != null)
                table = page.getView().findViewById(R.id.tableView);
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 3000);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView label = table.getChildAt(i).findViewById(R.id.label);
            if (label != null && text.contentEquals(label.getText())) {
                table.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                return;
            }
        }
        // Fails the test when no row label matches exactly.
        throw new AssertionError("no row " + text);
    }

    /** Waits for the last page to finish and taps Done; returns the drawer it reopens. */
    private LauncherActivity done() throws InterruptedException {
        // Done appears only once the last page has finished setting the devices up.
        await(() -> setup.findViewById(R.id.done) != null && setup.findViewById(R.id.done).isShown());
        setup.findViewById(R.id.done).performClick();
        Intent back = shadowOf(setup).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, back).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    @Test
    public void aNewTankOfTheFoundLightAndPump() throws InterruptedException {
        addDevices();
        assertEquals(setup.getString(R.string.add_to_tank), title());
        tapRow(setup.getString(R.string.create_new_tank));
        assertEquals(setup.getString(R.string.add_a_tank), title());
        // Next stays disabled until the tank has a name.
        assertTrue(!next().isEnabled());
        ((EditText) setup.findViewById(R.id.tank_name)).setText("Lagoon");
        forward();

        assertEquals(setup.getString(R.string.device_search), title());
        choose(newLight.serial);
        choose(newPump.serial);
        forward();

        // The firmware is checked, all of it current, and the last page sets the tank up.
        LauncherActivity launcher = done();
        // Index 1, because Reef stays at index 0.
        Tank tank = TankList.list(app).get(1);
        assertEquals("Lagoon", tank.getName());
        assertEquals(2, tank.devices.size());
        assertEquals(newLight.panId(), newPump.panId());
        assertEquals(tank.getPanId(), newLight.panId());
        // Both new devices share one fresh PAN, which is the tank's and differs from Reef's.
        assertTrue(tank.getPanId() != PAN);
        // Each device's group bitmap parses back to the new tank's group.
        assertEquals(tank.group, Tank.parseGroupBitmap(ByteUtilities.getLong(newPump.element(M.C2Attribute.GroupBitmap, 0))));
        assertEquals(tank.group, Tank.parseGroupBitmap(ByteUtilities.getLong(newLight.element(M.C2Attribute.GroupBitmap, 0))));
        assertTrue(drawerShows(launcher, "Lagoon"));
        assertTrue(drawerShows(launcher, "Reef"));
    }

    @Test
    public void aFoundPumpJoinsTheExistingTank() throws InterruptedException {
        addDevices();
        tapRow("Reef");
        assertEquals(setup.getString(R.string.device_search), title());
        choose(newPump.serial);
        forward();

        done();
        assertEquals(1, TankList.list(app).count());
        // Reef now has three devices: its light and pump plus the found pump.
        assertEquals(3, TankList.list(app).get(0).devices.size());
        assertEquals(PAN, newPump.panId());
        // The pump takes Reef's PAN, and its bitmap's first byte is 1, matching the group 1 that
        // makeTank gave Reef.
        assertEquals(1, newPump.element(M.C2Attribute.GroupBitmap, 0)[0]);
    }

    @Test
    public void aSetupThatFindsNoDeviceOfTheTankStopsFollowingTheScan() throws InterruptedException {
        // A tank none of whose devices is within reach.
        TankList.list(app).addTank(app, new Tank("Pond", new List<>(), new byte[8], (short) 0x5555));
        // Pond has no members and a PAN no simulated device uses, so nothing of the tank can be
        // found.
        addDevices();
        tapRow("Pond");
        choose(newPump.serial);
        forward();

        // The setup gives up after 10 s.
        Thread.sleep(10000);
        // After giving up, the progress page shows its retry prompt in its own child fragment
        // manager.
        await(() -> setup.getSupportFragmentManager().getFragments().stream().anyMatch(page -> page instanceof DeviceSetupProgressFragment
                && page.getChildFragmentManager().findFragmentByTag("retry_setup_dialog") != null));
        // No receiver whose class name starts with DeviceSetupTask's (its own or nested classes)
        // is still registered, so the scan is no longer followed.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
                .filter(registered -> registered.broadcastReceiver.getClass().getName().startsWith(DeviceSetupTask.class.getName())).count());
    }

    @Test
    public void newerFirmwareIsInstalledBeforeTheDevicesAreSetUp() throws InterruptedException {
        byte[] image = new byte[2000];
        // Publishes a 2000-byte LightOS image as 2.2.0, newer than the found light's firmware, so
        // the check asks to update first.
        cloud.firmware(DeviceTypes.ImageId.LightOS.getValue(), "2.2.0", image, "Smoother sunrise");
        newTank("Lagoon");
        choose(newLight.serial);
        choose(newPump.serial);
        forward();

        // The update starts once the user has read the warning.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checked again and found current, the devices go on to be set up.
        await(() -> title().equals(setup.getString(R.string.device_setup_title)));
        // The light reports the installed version as the bytes 2, 2, 0.
        assertArrayEquals(new byte[]{2, 2, 0}, newLight.element(M.C2Attribute.FirmwareVersion, 0));

        done();
        assertEquals(2, TankList.list(app).get(1).devices.size());
    }

    /** The already-configured device's sheet the found devices opened. */
    private ResetConfiguredDialog sheet() {
        // The sheet is nested two levels deep: ChooseDevicesFragment, then its "foundDevices"
        // child, then "reset_dialog"; null once the sheet is gone.
        for (Fragment page : setup.getSupportFragmentManager().getFragments())
            if (page instanceof ChooseDevicesFragment)
                return (ResetConfiguredDialog) page.getChildFragmentManager().findFragmentByTag("foundDevices")
                        .getChildFragmentManager().findFragmentByTag("reset_dialog");
        return null;
    }

    private View onSheet(int id) {
        return sheet().getDialog().findViewById(id);
    }

    /** Opens device search for a new tank named name. */
    private void newTank(String name) {
        addDevices();
        tapRow(setup.getString(R.string.create_new_tank));
        ((EditText) setup.findViewById(R.id.tank_name)).setText(name);
        forward();
    }

    @Test
    public void aConfiguredDeviceIsResetAfterItsPin() throws InterruptedException {
        SimulatedDevice configured = SimulatedDevice.pump("012114P07cd00", "00:11:22:33:44:07");
        // Joining PAN 0x3333 makes this pump already configured, so choosing it opens the reset
        // sheet instead of selecting it.
        configured.joinTank((short) 0x3333, (byte) 1);
        air.add(configured);
        // Sets the first two PINCode bytes; the two entries below show one code rejected and one
        // accepted against them.
        configured.element(M.C2Attribute.PINCode, 0)[0] = (byte) 0xD2;
        configured.element(M.C2Attribute.PINCode, 0)[1] = 0x04;
        newTank("Lagoon");

        choose(configured.serial);
        assertEquals("012114P07CD00", ((TextView) onSheet(R.id.serialLabel)).getText().toString());
        onSheet(R.id.resetButton).performClick();
        await(() -> onSheet(R.id.valueLabel) != null && onSheet(R.id.valueLabel).isShown());
        ((EditText) onSheet(R.id.valueLabel)).setText("1111");
        onSheet(R.id.goButton).performClick();
        ShadowLooper.idleMainLooper();
        // A rejected code keeps the entry field shown, so the user can try again.
        assertTrue(onSheet(R.id.valueLabel).isShown());
        ((EditText) onSheet(R.id.valueLabel)).setText("1234");
        onSheet(R.id.goButton).performClick();

        // The reset is done once the pump has left its network and the sheet has closed.
        await(() -> configured.panId() == 0 && sheet() == null);
        assertEquals(0, configured.element(M.C2Attribute.IsDeviceCommissioned, 0)[0]);
        // Found again as a device to set up.
        choose(configured.serial);
        // Now unconfigured, the pump is chosen as a normal device and Next is enabled.
        assertTrue(next().isEnabled());
    }

    @Test
    public void aConfiguredDeviceIsAddedAsItIsInATankOfItsNetwork() throws InterruptedException {
        SimulatedDevice configured = SimulatedDevice.light("0a2114P07ab00", "00:11:22:33:44:07");
        configured.joinTank((short) 0x4444, (byte) 1);
        air.add(configured);
        newTank("Lagoon");

        choose(configured.serial);
        onSheet(R.id.addButton).performClick();

        // Adding ends the wizard at once: a second tank is stored and the drawer is started, with
        // no further pages.
        await(() -> TankList.list(app).count() == 2 && shadowOf(setup).peekNextStartedActivity() != null);
        Tank tank = TankList.list(app).get(1);
        assertEquals("Lagoon", tank.getName());
        // The new tank keeps the typed name but takes the PAN of the device's existing network.
        assertEquals(0x4444, tank.getPanId());
        assertEquals(configured.serial, tank.devices.get(0).serialNumber);
        assertEquals(LauncherActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the found device and taps a button of the sheet it opens. */
    private void sheetAction(String serial, int button) {
        GridView grid = setup.findViewById(R.id.grid);
        View tile = tile(grid, serial);
        // The long press is delivered through the grid's listener, which opens the device's bottom
        // sheet.
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, grid.getPositionForView(tile), 0);
        ShadowLooper.idleMainLooper();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFoundLightIsIdentifiedFromItsSheet() throws InterruptedException {
        newTank("Lagoon");
        choose(newLight.serial);
        sheetAction(newLight.serial, R.id.identifyButton);
        // Identify is seen as the light's Signal element becoming the bytes 1, 3.
        await(() -> Arrays.equals(new byte[]{1, 3}, newLight.element(M.C2Attribute.Signal, 0)));
    }

    /**
     * The sheet's Update, which the builds other than this app's (M.MYAI unset) offer to an
     * account that may set up the light: the light is updated on its own screen before setup.
     */
    @Test
    public void aFoundLightIsUpdatedOnItsOwnScreen() throws InterruptedException {
        // Both settings are shared state, so the finally block restores them for later tests.
        M.MYAI = false;
        AccountSettings.getInstance(app).permissions = 8;
        try {
            cloud.firmware(DeviceTypes.ImageId.LightOS.getValue(), "2.2.0", new byte[2000], "Smoother sunrise");
            newTank("Lagoon");
            choose(newLight.serial);
            sheetAction(newLight.serial, R.id.updateButton);
            await(() -> shadowOf(setup).peekNextStartedActivity() != null);
            Intent intent = shadowOf(setup).getNextStartedActivity();
            assertEquals(SingleUpdateActivity.class.getName(), intent.getComponent().getClassName());
            SingleUpdateActivity single = Robolectric.buildActivity(SingleUpdateActivity.class, intent).setup().get();
            UITableView table = single.findViewById(R.id.tableView);
            // Waits until the table lays out row 1 with its update button shown.
            await(() -> {
                table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
                table.layout(0, 0, 480, 3000);
                return table.getChildCount() > 1 && table.getChildAt(1).findViewById(R.id.updateButton).isShown();
            });
            table.getChildAt(1).findViewById(R.id.updateButton).performClick();
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Done once the light reports 2.2.0 and the latest dialog carries the update-complete
            // title.
            await(() -> Arrays.equals(new byte[]{2, 2, 0}, newLight.element(M.C2Attribute.FirmwareVersion, 0))
                    && shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().equals(app.getString(R.string.update_complete)));
            single.onBackPressed();
            // Back from the single update screen starts the setup wizard again.
            assertEquals(DeviceSetupActivity.class.getName(), shadowOf(single).getNextStartedActivity().getComponent().getClassName());
        } finally {
            M.MYAI = true;
            AccountSettings.getInstance(app).permissions = 0;
        }
    }

    /**
     * Builds each drawer row fresh from the adapter and returns true on the first whose name
     * equals name exactly.
     */
    static boolean drawerShows(LauncherActivity launcher, String name) {
        ListView drawer = launcher.findViewById(R.id.list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            TextView label = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.device_name);
            if (label != null && name.contentEquals(label.getText()))
                return true;
        }
        return false;
    }
}
