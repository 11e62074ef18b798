/*
 * Checks ConnectDeviceDialog against one simulated pump: the dialog connects, reads the device's
 * info, reports to its host through Callback with its key and a success flag, and gives up its BLE
 * route. The second test saves the screen while the dialog is up, cuts every connection, clears
 * the dialog's static device, and then restores, showing the dialog can finish from saved state
 * alone.
 */
package com.mivivio.prime.mobius.deviceSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class ConnectDeviceDialogTest {

    /**
     * Collects each callback as "key success", so a test compares the whole call sequence as one
     * string.
     */
    public static class Host extends Fragment implements ConnectDeviceDialog.Callback {
        final java.util.List<String> results = new ArrayList<>();

        @Override
        public void connectFinished(String key, boolean success) {
            results.add(key + " " + success);
        }
    }

    @Test
    public void connectingReadsTheDeviceInfoAndLetsGo() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.start(app).add(SimulatedDevice.pump("012114P02cd00", "00:11:22:33:44:03"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();

        TDevice device = new TDevice("012114P02cd00", M.Model.Nero5);
        ConnectDeviceDialog.create("pump", device).show(host.getChildFragmentManager(), "connect");
        // Idling the main looper runs the connect, the info read and the callback.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[pump true]", host.results.toString());
        // The device's name is filled in from the info read over the connection.
        assertEquals("Pump", device.name);
        // Once finished, the dialog leaves no BLE route to the device open.
        assertFalse(Comm.hasRoute(device, M.Connection.BLE));
    }

    @Test
    public void aDialogRestoredAfterTheProcessWasKilledStillConnectsItsDevice() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.start(app).add(SimulatedDevice.pump("012114P02cd00", "00:11:22:33:44:03"));
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        Host host = new Host();
        screen.get().getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        ConnectDeviceDialog.create("pump", new TDevice("012114P02cd00", M.Model.Nero5)).show(host.getChildFragmentManager(), "connect");
        // Pending transactions run now so the dialog is attached before its state is saved.
        host.getChildFragmentManager().executePendingTransactions();
        Bundle saved = new Bundle();
        // Takes the activity down to destroy, capturing its saved state on the way.
        screen.pause().stop().saveInstanceState(saved).destroy();
        // The process dies with its connections, and the new one starts with no static fields set.
        BluetoothCentral.disconnectAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the static field shows the restored dialog does not depend on it.
        ConnectDeviceDialog.device = null;

        // Setting up with the saved bundle brings back the host and its dialog as new instances.
        FragmentActivity restored = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();

        // The host is found again by tag because the restored one is a different object.
        assertEquals("[pump true]", ((Host) restored.getSupportFragmentManager().findFragmentByTag("host")).results.toString());
    }
}
