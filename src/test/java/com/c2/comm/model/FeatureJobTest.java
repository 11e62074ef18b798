/*
 * Runs the full path that reads features from a simulated light and writes one back. Bluetooth is
 * set up, Connector connects a TDevice, Feature.getFeatures reads a list of feature classes, and
 * Feature.saveFeatures writes an edited one. Every step is asynchronous, so results land in
 * one-element arrays filled by callbacks, and the main looper is advanced before each check.
 */
package com.c2.comm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

/**
 * A light's features read over the connection and an edit saved back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class FeatureJobTest {
    /**
     * Advances the main looper 50 times by 100 ms, five simulated seconds in all, so queued
     * Bluetooth callbacks and delayed work get to run.
     */
    private static void run() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aLightsFeaturesAreReadAndAnEditIsSaved() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted and Comm.application is set before BluetoothCentral.initialize.
        // The simulated light is added before Connector.create runs.
        shadowOf(app).grantPermissions(BluetoothCentral.getRequiredPermissions());
        Comm.application = app;
        BluetoothCentral.initialize(app);
        DeviceStandIn air = new DeviceStandIn();
        SimulatedDevice light = air.add(SimulatedDevice.light("0a2114P01ab00", "00:11:22:33:44:55"));

        TDevice[] connected = new TDevice[1];
        // The connector hands the device back through the callback, and the cast expects it to be
        // a TDevice.
        Connector.create(new TDevice("0a2114P01ab00", M.Model.PrimeSixteenHD), d -> connected[0] = (TDevice) d);
        run();
        TDevice device = connected[0];
        assertNotNull(device);

        Response[] got = new Response[1];
        // MotorPower is requested as well. The light leaves it unread, yet the whole call still
        // reports NO_ERROR.
        Feature.getFeatures(app, device, new List<Class<? extends Feature>>() {{
            add(BasicInfoProcess.class);
            add(Visuals.class);
            add(AcclimationInfo.class);
            add(MotorPower.class);
        }}, false, r -> got[0] = r);
        run();

        assertEquals(Response.ResponseCode.NO_ERROR, got[0].response_code);
        assertEquals("Light", device.name);
        assertTrue(device.isSupported(M.C2Attribute.Visuals));
        assertEquals(new List<M.VisualID>() {{ add(M.VisualID.UV); add(M.VisualID.RoyalBlue); add(M.VisualID.CoolWhite); }},
                device.visuals.values());
        assertTrue(device.loaded(AcclimationInfo.class));
        // A light has no motor: the feature is not supported and stays unread.
        assertFalse(device.loaded(MotorPower.class));
        assertFalse(device.acclimation.enabled);

        // Changing fields after the read makes the feature dirty. That is what saveFeatures then
        // writes to the light.
        device.acclimation.enabled = true;
        device.acclimation.period = 14;
        assertTrue(device.acclimation.dirty());

        Response[] saved = new Response[1];
        Feature.saveFeatures(app, device, new List<Class<? extends Feature>>() {{ add(AcclimationInfo.class); }}, r -> saved[0] = r);
        run();

        assertEquals(Response.ResponseCode.NO_ERROR, saved[0].response_code);
        // After a successful save the feature is clean again, and the simulated light's attributes
        // hold the new values.
        assertFalse(device.acclimation.dirty());
        assertEquals(1, light.element(M.C2Attribute.AcclimationEnabled, 0)[0]);
        assertEquals(14, light.element(M.C2Attribute.AcclimationPeriod, 0)[0]);
    }
}
