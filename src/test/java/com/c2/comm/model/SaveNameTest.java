/*
 * Connects a simulated pump before each test and checks that saveName both sets the TDevice's name
 * and writes it to the pump's Name attribute. setUp connects through Connector and idles the main
 * looper until the callback fills the array. The test idles again after saveName so its request
 * completes.
 */
package com.c2.comm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.responses.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

/** Renaming a device, as the collection and device settings screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class SaveNameTest {
    private static final String PUMP = "012114P02cd00";

    private Application app;
    private SimulatedDevice pump;
    private TDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pump = DeviceStandIn.start(app).add(SimulatedDevice.pump(PUMP, "00:11:22:33:44:02"));
        device = new TDevice(PUMP, M.Model.Nero5);
        device.name = "Pump";
        CommDevice[] connected = new CommDevice[1];
        Connector.create(device, d -> connected[0] = d);
        idle();
        assertNotNull(connected[0]);
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNameIsTakenAndWrittenToTheDevice() {
        Response[] answer = new Response[1];

        // The callback fires once the write finishes, so a null answer would mean the request
        // never completed.
        device.saveName(app, "Left Gyre", r -> answer[0] = r);
        idle();

        assertNotNull(answer[0]);
        assertEquals("Left Gyre", device.name);
        // The pump keeps the name as UTF-8 bytes in element 0 of Name. An exact match shows the
        // stored bytes hold no padding.
        assertEquals("Left Gyre", new String(pump.element(M.C2Attribute.Name, 0), StandardCharsets.UTF_8));
    }
}
