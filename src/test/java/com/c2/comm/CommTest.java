/*
 * Runs the communication layer under Robolectric against simulated BLE devices: setUp registers
 * one light and one pump with DeviceStandIn, and StandInGatt is installed as a Robolectric shadow.
 * Each test drives the real entry points (BluetoothCentral scanning, Connector, Comm.sendRequest
 * and Comm.broadcast, Feature.getFeatures, MultiCommFragment) and then runs the main looper,
 * because their callbacks and broadcasts are delivered there. Results arrive asynchronously, so
 * lambdas and receivers store them in one-element arrays or lists, and the test asserts on those
 * only after idling. Timing tests use idleFor to move the looper clock to just before a deadline
 * and then just past it.
 */
package com.c2.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class CommTest {
    /**
     * Serials of the two simulated devices; tests find peripherals and build TDevice objects by
     * these strings.
     */
    private static final String LIGHT = "0a2114P01ab00";
    private static final String PUMP = "012114P02cd00";

    private Application app;
    private DeviceStandIn standIn;
    /**
     * Handles that let a test change a simulated device's behaviour, e.g. setting answering =
     * false or calling joinTank.
     */
    private SimulatedDevice light;
    private SimulatedDevice pump;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with a fresh set of exactly these two
        // devices.
        app = RuntimeEnvironment.getApplication();
        standIn = DeviceStandIn.start(app);
        light = standIn.add(SimulatedDevice.light(LIGHT, "00:11:22:33:44:01"));
        pump = standIn.add(SimulatedDevice.pump(PUMP, "00:11:22:33:44:02"));
    }

    /**
     * Runs the main-looper tasks that are already due without moving the clock, so delayed work
     * such as timeouts or the end of a scan stays pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The returned list stays live: the receiver appends each matching broadcast as the main
     * looper delivers it, so read it only after idling. RECEIVER_NOT_EXPORTED limits the receiver
     * to the app's own broadcasts.
     */
    private java.util.List<Intent> listen(String action) {
        java.util.List<Intent> intents = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return intents;
    }

    /**
     * Returns the TDevice rather than the CommDevice from the callback, because later calls take
     * the TDevice; the assertion proves the connection completed within the tasks that were due.
     */
    private TDevice connect(String serial, M.Model model) {
        TDevice device = new TDevice(serial, model);
        // The lambda can't assign a local variable, so it writes into this one-element array.
        CommDevice[] connected = new CommDevice[1];
        Connector.create(device, d -> connected[0] = d);
        idle();
        assertNotNull(connected[0]);
        return device;
    }

    @Test
    public void scanFindsTheDevicesAndBroadcastsTheUpdate() {
        java.util.List<Intent> updates = listen(BluetoothCentral.ACTION_BLE_SCAN_UPDATED);

        // The 5000 ms scan period is the same amount idleFor advances below, so the scan must stop
        // exactly at that point.
        BluetoothCentral.startScan(5000);
        idle();

        assertFalse(updates.isEmpty());
        // Exactly the two simulated devices are found.
        assertEquals(2, BluetoothCentral.getPeripherals().size());
        TDevice found = null;
        for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
            if (peripheral.getDevice().serialNumber.equals(PUMP)) {
                found = (TDevice) peripheral.getDevice();
            }
        }
        assertNotNull(found);
        assertEquals(M.Model.Nero5, found.model);

        // The scan stops after its period.
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // A registered scan callback means the scan is running; an empty list after the period
        // means it was stopped.
        assertFalse(scanner.getScanCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    /** Hosts MultiCommFragment and records how its job ended. */
    public static class Host extends Fragment implements MultiCommFragment.FeatureListener {
        final java.util.List<String> calls = new ArrayList<>();

        @Override
        public void finished(int jobId, Response.ResponseCode code) {
            calls.add("finished " + jobId + " " + code);
        }

        @Override
        public void retry(int jobId) {
            calls.add("retry " + jobId);
        }

        @Override
        public void cancel(int jobId) {
            calls.add("cancel " + jobId);
        }
    }

    private Host host() {
        // setup() moves the activity through its lifecycle, and commitNow attaches Host
        // immediately, so its child fragment manager can be used right away.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Host host = new Host();
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        return host;
    }

    /** Reads the attribute table and basic info, then the feature, as the device screens do. */
    private Response load(TDevice device, Class<? extends Feature> feature) {
        // Both reads write into the same slot, so the method returns the second (feature)
        // response; the basic-info result is overwritten. The first read is fully idled before the
        // second one starts.
        Response[] loaded = new Response[1];
        Feature.getFeatures(app, device, features(BasicInfoProcess.class), false, r -> loaded[0] = r);
        idle();
        Feature.getFeatures(app, device, features(feature), false, r -> loaded[0] = r);
        idle();
        return loaded[0];
    }

    /**
     * Wraps one class in the library's own List type, which getFeatures and createSave take
     * instead of java.util.List.
     */
    private static List<Class<? extends Feature>> features(Class<? extends Feature> feature) {
        List<Class<? extends Feature>> features = new List<>();
        features.add(feature);
        return features;
    }

    @Test
    public void aFeatureSavedThroughMultiCommFragmentIsReadBackFromTheDevice() {
        TDevice device = connect(LIGHT, M.Model.PrimeSixteenHD);
        assertEquals(Response.ResponseCode.NO_ERROR, load(device, AdvancedFeatures.class).response_code);
        // These edited values are what the save below must write to the device.
        device.advancedFeatures.autoDimTimeout = (short) 300;
        device.advancedFeatures.localControlEnabled = false;

        Host host = host();
        List<TDevice> devices = new List<>();
        devices.add(device);
        MultiCommFragment.createSave(host.getChildFragmentManager(), devices, features(AdvancedFeatures.class));
        idle();
        // Exactly one callback arrives, finished for job 1002 with NO_ERROR; neither retry nor
        // cancel is called.
        assertEquals("[finished 1002 NO_ERROR]", host.calls.toString());

        // A new TDevice holds nothing loaded, so the values checked below can only come from
        // reading the simulated device, not from the object edited above.
        TDevice fresh = new TDevice(LIGHT, M.Model.PrimeSixteenHD);
        assertEquals(Response.ResponseCode.NO_ERROR, load(fresh, AdvancedFeatures.class).response_code);
        assertEquals(Short.valueOf((short) 300), fresh.advancedFeatures.autoDimTimeout);
        assertEquals(Boolean.FALSE, fresh.advancedFeatures.localControlEnabled);
    }

    @Test
    public void aSaveTheDeviceRefusesOffersRetryAndCancel() {
        TDevice device = connect(PUMP, M.Model.Nero5);
        load(device, AdvancedFeatures.class);
        // The pump has no fan: it refuses a fan-speed limit.
        device.advancedFeatures.maxFanSpeed = (short) 800;

        Host host = host();
        List<TDevice> devices = new List<>();
        devices.add(device);
        MultiCommFragment fragment = MultiCommFragment.createSave(host.getChildFragmentManager(), devices, features(AdvancedFeatures.class));
        idle();
        // When the device refuses, no callback arrives yet; the fragment instead waits on its
        // dialog.
        assertTrue(host.calls.isEmpty());

        ((androidx.appcompat.app.AlertDialog) fragment.getDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[cancel 1002, finished 1002 THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE]", host.calls.toString());
    }

    @Test
    public void requestsWithoutAnAnswerEndInAnError() {
        TDevice device = connect(LIGHT, M.Model.PrimeSixteenHD);
        // The connection stays up, but the light no longer answers, so the request can only end by
        // its timeout.
        light.answering = false;
        Response[] answer = new Response[1];
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, r -> answer[0] = r);
        request.addAttribute(M.C2Attribute.Name);
        request.setTimeout(2000);
        Comm.sendRequest(app, request);

        // At 1900 ms the 2000 ms timeout hasn't fired; another 200 ms (2100 in total) moves past
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(answer[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Response.ResponseCode.REQUEST_TIMED_OUT, answer[0].response_code);

        // A device without a connection fails at once.
        GetC2AttrFsciRequest unconnected = new GetC2AttrFsciRequest(new TDevice(PUMP, M.Model.Nero5), r -> answer[0] = r);
        unconnected.addAttribute(M.C2Attribute.Name);
        Comm.sendRequest(app, unconnected);
        idle();
        assertEquals(Response.ResponseCode.BLE_NOT_CONNECTED, answer[0].response_code);
    }

    @Test
    public void connectingToADeviceThatIsNotAroundGivesNullAfterTheSearch() {
        // The flag tells "callback not called yet" apart from "called with null".
        boolean[] called = new boolean[1];
        CommDevice[] connected = new CommDevice[1];
        // No simulated device has this serial.
        Connector.create(new TDevice("0a2114P09ff00", M.Model.PrimeSixteenHD), d -> {
            called[0] = true;
            connected[0] = d;
        });
        // At 9000 ms the search is still going and the device is still queued; by 10000 ms it has
        // ended with a null callback and the queue is empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertFalse(called[0]);
        assertEquals(1, BluetoothCentral.devicesToConnectTo.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(called[0]);
        assertNull(connected[0]);
        assertTrue(BluetoothCentral.devicesToConnectTo.isEmpty());
    }

    @Test
    public void aLostConnectionIsBroadcastAsUnexpectedAndFailsItsRequests() {
        // The receiver is registered before connecting, so no disconnect notice can be missed.
        java.util.List<Intent> notices = listen(Comm.NOTIFICATION_DEVICE_DISCONNECTED);
        TDevice device = connect(LIGHT, M.Model.PrimeSixteenHD);
        // A request that never gets an answer is still pending when the link drops, so the test
        // can see how it ends.
        light.answering = false;
        Response[] answer = new Response[1];
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, r -> answer[0] = r);
        request.addAttribute(M.C2Attribute.Name);
        Comm.sendRequest(app, request);
        idle();

        // Drops the link from the device side, without any call from the app.
        standIn.dropConnections(light);
        idle();

        assertEquals(1, notices.size());
        // The default is true, so reading false proves the extra was present and set to false.
        assertFalse(notices.get(0).getBooleanExtra(Comm.EXPECTED, true));
        // The DEVICE extra carries the CommDevice as JSON, read here with Gson.
        CommDevice lost = new Gson().fromJson(notices.get(0).getStringExtra(Comm.DEVICE), CommDevice.class);
        assertEquals(LIGHT, lost.serialNumber);
        // The lost link's BLE route is removed, and the pending request fails with
        // BLE_NOT_CONNECTED instead of waiting for its timeout.
        assertFalse(Comm.hasRoute(device, M.Connection.BLE));
        assertEquals(Response.ResponseCode.BLE_NOT_CONNECTED, answer[0].response_code);

        // Closing a connection from the app is broadcast as expected.
        connect(LIGHT, M.Model.PrimeSixteenHD);
        // Disconnects through the original device object after reconnecting the same serial.
        Comm.disconnect(device);
        idle();
        assertEquals(2, notices.size());
        // The default is false, so true proves the app's own disconnect is marked as expected.
        assertTrue(notices.get(1).getBooleanExtra(Comm.EXPECTED, false));
    }

    @Test
    public void aRequestToADeviceWithoutAConnectionGoesThroughOneOfItsNetwork() {
        // Two devices on a network of their own, as they advertise it
        for (SimulatedDevice device : new SimulatedDevice[]{SimulatedDevice.light("0a2114P05ab00", "00:11:22:33:44:05"),
                SimulatedDevice.pump("012114P06cd00", "00:11:22:33:44:06")}) {
            // Both devices join with tank id 0x1234, the same id the Tank below is given, and with
            // group 3.
            device.joinTank((short) 0x1234, (byte) 3);
            standIn.add(device);
        }
        TDevice lightDevice = connect("0a2114P05ab00", M.Model.PrimeSixteenHD);
        // The pump is never connected; it can only be reached through the connected light.
        TDevice pumpDevice = new TDevice("012114P06cd00", M.Model.Nero5);
        List<TDevice> devices = new List<>();
        devices.add(lightDevice);
        devices.add(pumpDevice);
        // Once a Tank with id 0x1234 holds both devices, Comm.getRoute reports THREAD for the
        // unconnected pump.
        Tank tank = new Tank("Reef", devices, new byte[8], (short) 0x1234);
        assertEquals(M.Connection.THREAD, Comm.getRoute(pumpDevice));

        Response[] answer = new Response[1];
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(pumpDevice, r -> answer[0] = r);
        request.addAttribute(M.C2Attribute.PumpOverrideMode);
        Comm.sendRequest(app, request);
        idle();
        assertEquals(Response.ResponseCode.NO_ERROR, answer[0].response_code);
        assertNotNull(new GetC2AttrFsciResponse(answer[0]).getAttributeValue(M.C2Attribute.PumpOverrideMode));

        // A device of another network isn't reached that way.
        pumpDevice.group = new Tank("Other", new List<>(), new byte[8], (short) 0x4321);
        assertEquals(M.Connection.NONE, Comm.getRoute(pumpDevice));
        GetC2AttrFsciRequest elsewhere = new GetC2AttrFsciRequest(pumpDevice, r -> answer[0] = r);
        elsewhere.addAttribute(M.C2Attribute.PumpOverrideMode);
        Comm.sendRequest(app, elsewhere);
        idle();
        assertEquals(Response.ResponseCode.BLE_NOT_CONNECTED, answer[0].response_code);
    }

    @Test
    public void aGroupRequestReachesTheTankThroughOneConnection() {
        light.joinTank((short) 0x1234, (byte) 3);
        pump.joinTank((short) 0x1234, (byte) 3);
        TDevice lightDevice = connect(LIGHT, M.Model.PrimeSixteenHD);
        List<TDevice> devices = new List<>();
        devices.add(lightDevice);
        devices.add(new TDevice(PUMP, M.Model.Nero5));
        Tank tank = new Tank("Reef", devices, new byte[8], (short) 0x1234);

        Response[] answer = new Response[1];
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(lightDevice, r -> answer[0] = r);
        request.addAttribute(M.C2Attribute.AutoDimTimeout, new byte[][]{ByteUtilities.getBytes((short) 60)});
        // Group 3 matches the group both devices joined with, so one broadcast through the light's
        // connection sets the value on both devices.
        request.setGroup((byte) 3);
        Comm.broadcast(tank, request);
        idle();

        // The answer is wrapped in FsciConfirmResponse, which reads the device's status as the
        // response code.
        assertEquals(Response.ResponseCode.NO_ERROR, new com.c2.comm.responses.FsciConfirmResponse(answer[0]).response_code);
        // Element 0 of AutoDimTimeout on each simulated device now holds the short 60.
        assertEquals(60, ByteUtilities.getShort(pump.element(M.C2Attribute.AutoDimTimeout, 0)));
        assertEquals(60, ByteUtilities.getShort(light.element(M.C2Attribute.AutoDimTimeout, 0)));
    }
}
