/*
 * Drives JoinerProcess against a simulated light and pump over the shadowed Bluetooth GATT.
 * createNetwork first connects to the light and has it form a Thread network. join then builds a
 * JoinerProcess from the light's PanID, NetworkMasterKey and Channel elements and starts it with a
 * task that stays running. It polls the main looper until the completion callback fills the
 * succeeded and failed lists. The tests assert both on those lists and on the elements written to
 * the simulated devices.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.thread.CreateThreadNetworkFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

/** Adding devices to a tank's Thread network: a light forms the network, a pump joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class JoinerProcessTest {
    private static final String LIGHT = "0a2114P01ab00";
    private static final String PUMP = "012114P02cd00";

    private Application app;
    private DeviceStandIn standIn;
    private SimulatedDevice light;
    private SimulatedDevice pump;
    private TDevice lightDevice;
    /**
     * Filled by the completion callback in join; JUnit makes a new test object for each test
     * method, so these lists start empty every time.
     */
    private final List<TDevice> succeeded = new List<>();
    private final List<TDevice> failed = new List<>();
    /**
     * Set only in the completion callback and polled by join's wait loop.
     */
    private boolean completed;

    /** Running, never cancelled, as the setup task is while it waits for the steps. */
    private static class RunningTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        standIn = DeviceStandIn.start(app);
        light = standIn.add(SimulatedDevice.light(LIGHT, "00:11:22:33:44:01"));
        pump = standIn.add(SimulatedDevice.pump(PUMP, "00:11:22:33:44:02"));
        lightDevice = new TDevice(LIGHT, M.Model.PrimeSixteenHD);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects to the light and has it form its network, as DeviceSetupTask does. */
    private void createNetwork() {
        CommDevice[] connected = new CommDevice[1];
        // The one-slot arrays let the lambdas hand their results back out; idle then runs the
        // callbacks posted to the main looper.
        Connector.create(lightDevice, d -> connected[0] = d);
        idle();
        assertNotNull(connected[0]);
        Response[] answer = new Response[1];
        Comm.sendRequest(app, new CreateThreadNetworkFsciRequest(lightDevice, r -> answer[0] = r));
        idle();
        // The confirm must report NO_ERROR, or the light has no network for the later join to use.
        assertEquals(Response.ResponseCode.NO_ERROR, new FsciConfirmResponse(answer[0]).getResponseCode());
    }

    private void join(Tank tank, TDevice... devices) throws InterruptedException {
        // The executor discards its runnable, so doInBackground never runs and the task's status
        // stays RUNNING without it being cancelled.
        AsyncTask<Void, Void, Void> task = new RunningTask().executeOnExecutor(r -> { });
        // The network values are read straight from the light's simulated elements, so a pump that
        // joins must end up with the same values.
        JoinerProcess process = new JoinerProcess(lightDevice, tank, light.element(M.C2Attribute.PanID, 0),
                light.element(M.C2Attribute.NetworkMasterKey, 0), light.element(M.C2Attribute.Channel, 0));
        process.start(task, app, new List<>(Arrays.asList(devices)), new JoinerProcess.JoinerProcessCallback() {
            @Override
            public void completed(List<TDevice> successfulDevices, List<TDevice> failedDevices) {
                succeeded.addAll(successfulDevices);
                failed.addAll(failedDevices);
                completed = true;
            }

            @Override
            public void progress(TDevice device) {
            }
        });
        // The reconnect after the factory reset runs on a timer thread.
        for (int i = 0; i < 100 && !completed; i++) {
            idle();
            Thread.sleep(20);
        }
        // Up to 100 rounds of idling plus 20 ms sleeps give the timer thread about two seconds; if
        // the callback has not fired by then, the test fails here.
        assertTrue(completed);
    }

    @Test
    public void pumpJoinsTheLightsNetworkAndGetsTheTankGroup() throws InterruptedException {
        createNetwork();
        // The tank takes the first 8 bytes of the light's MLPrefix element and the light's PAN id;
        // group 1 is the value checked on the pump afterwards.
        Tank tank = new Tank("Reef", new List<>(), Arrays.copyOf(light.element(M.C2Attribute.MLPrefix, 0), 8), light.panId());
        tank.group = 1;
        TDevice pumpDevice = new TDevice(PUMP, M.Model.Nero5);

        join(tank, pumpDevice);

        assertEquals(Arrays.asList(pumpDevice), succeeded);
        assertTrue(failed.isEmpty());
        // Both the pump's simulated PAN id and the TDevice's panId field must be updated to the
        // light's.
        assertEquals(light.panId(), pump.panId());
        assertEquals(light.panId(), pumpDevice.panId);
        assertArrayEquals(light.element(M.C2Attribute.MLPrefix, 0), pump.element(M.C2Attribute.MLPrefix, 0));
        // The GroupBitmap element is read as a long and parsed back to a group number, which must
        // be the 1 set above.
        assertEquals(1, Tank.parseGroupBitmap(ByteUtilities.getLong(pump.element(M.C2Attribute.GroupBitmap, 0))));
        // The first byte of the DeviceRole element must equal the Router role value.
        assertEquals(M.DeviceRole.Router.getValue(), pump.element(M.C2Attribute.DeviceRole, 0)[0]);
    }

    @Test
    public void aDeviceAlreadyOnTheNetworkCountsAsJoinedAndOneThatCannotJoinFails() throws InterruptedException {
        createNetwork();
        Tank tank = new Tank("Reef", new List<>(), new byte[8], light.panId());
        tank.group = 1;
        // A device the scan saw on this PAN is not commissioned again.
        TDevice onNetwork = new TDevice("0b2114P03ef00", M.Model.HydraThirtyTwoHD);
        onNetwork.panId = light.panId();
        // A Bluetooth-only pump has no Thread radio: its join is refused.
        standIn.add(SimulatedDevice.pump("042114P04ab00", "00:11:22:33:44:04"));
        TDevice bluetoothOnly = new TDevice("042114P04ab00", M.Model.Alpaca2);

        join(tank, onNetwork, bluetoothOnly);

        // Each list must hold just one device: onNetwork counts as joined and bluetoothOnly as
        // failed.
        assertEquals(Arrays.asList(onNetwork), succeeded);
        assertEquals(Arrays.asList(bluetoothOnly), failed);
    }
}
