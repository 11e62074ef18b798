/*
 * Shows IdentifyDeviceDialog for a simulated pump over the shadowed Bluetooth GATT, then checks
 * what it writes to the pump and what its labels read. Each test builds a bare AppCompatActivity
 * and shows the dialog under the tag "identify_dialog". It then drains the main looper so the
 * connection and writes finish before the asserts run.
 */
package com.mivivio.prime.mobius.deviceSetup.identifyDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.mivivio.prime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class IdentifyDeviceDialogTest {
    private static final String PUMP = "012114P02cd00";
    private SimulatedDevice pump;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the simulated pump under the same serial the first two tests pass to TDevice,
        // so the dialog's connection finds it; the third test uses a serial that is not
        // registered.
        pump = DeviceStandIn.start(app).add(SimulatedDevice.pump(PUMP, "00:11:22:33:44:02"));
    }

    @Test
    public void identifyingADeviceMakesItSignal() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        IdentifyDeviceDialog dialog = IdentifyDeviceDialog.create(new TDevice(PUMP, M.Model.Nero5));
        dialog.show(activity.getSupportFragmentManager(), "identify_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // Once the dialog has written to the simulated pump, its Signal element must hold exactly
        // these two bytes.
        assertArrayEquals(new byte[]{1, 3}, pump.element(M.C2Attribute.Signal, 0));
        TextView label = dialog.getDialog().findViewById(R.id.mainLabel);
        assertEquals(activity.getString(R.string.success), label.getText().toString());
    }

    @Test
    public void theDialogRestoredAfterTheProcessWasKilledShowsItsDevice() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        IdentifyDeviceDialog.create(new TDevice(PUMP, M.Model.Nero5)).show(screen.get().getSupportFragmentManager(), "identify_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // Captures the fragment manager's state so that the restored activity re-creates the
        // dialog from this bundle.
        screen.saveInstanceState(saved);
        // The new process starts with no static fields set.
        IdentifyDeviceDialog.device = null;

        // setup(saved) feeds the bundle to onCreate, so the dialog found below is rebuilt by the
        // fragment manager and not by create. With the static field cleared, its device can only
        // come from the saved state.
        AppCompatActivity restored = Robolectric.buildActivity(AppCompatActivity.class).setup(saved).get();

        IdentifyDeviceDialog dialog = (IdentifyDeviceDialog) restored.getSupportFragmentManager().findFragmentByTag("identify_dialog");
        TextView label = dialog.getDialog().findViewById(R.id.subLabel);
        assertEquals(new TDevice(PUMP, M.Model.Nero5).toString(), label.getText().toString());
    }

    @Test
    public void aDeviceThatIsNotFoundIsReportedAsNotConnected() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        IdentifyDeviceDialog dialog = IdentifyDeviceDialog.create(new TDevice("012114P09ff00", M.Model.Nero5));
        dialog.show(activity.getSupportFragmentManager(), "identify_dialog");
        // Advances the looper clock by 60 seconds, so any connection timeout the dialog posted
        // fires while no device answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        TextView label = dialog.getDialog().findViewById(R.id.mainLabel);
        assertEquals(activity.getString(R.string.failed_to_connect), label.getText().toString());
        // The registered pump was never written to, so its Signal element still reads two zero
        // bytes.
        assertArrayEquals(new byte[]{0, 0}, pump.element(M.C2Attribute.Signal, 0));
    }
}
