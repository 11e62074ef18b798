/*
 * Exercises discovery on the phone's Wi-Fi against a local discovery server: lights announce
 * themselves, Directors answer the probe, and the service started by binding turns what it hears
 * into saved addresses and broadcasts. Each test clears the app's singletons, puts the phone on a
 * home network, queues announcements, binds the service and waits for the effect. Broadcasts are
 * read from the shadow application, filtered to the service's message action. The screens under
 * test react to those broadcasts by listing lights or greeting the connected one.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.c2.comm.model.TankList;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import standin.DiscoveryStandIn;
import standin.PhoneWifi;

/**
 * Discovery on the phone's network: lights announce themselves, Directors answer the probe, and
 * the app keeps the addresses, lists the lights and greets the light it is connected to.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpServiceTest {
    private DiscoveryStandIn discovery;
    private ServiceController<UdpService> service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons so that devices saved in one test are not seen by the next.
        Screens.forgetSingletons();
        context = RuntimeEnvironment.getApplication();
        PhoneWifi.join("HomeNet", "127.0.0.1", "127.0.0.2");
        discovery = new DiscoveryStandIn();
    }

    @After
    public void tearDown() {
        // Only tests that bound the service have one to unbind and destroy.
        if (service != null)
            service.unbind().destroy();
        discovery.close();
    }

    /** The system's part: the service runs while something is bound to it. */
    private void bindService() {
        // Binding after create is what keeps the service listening, as the system would do for a
        // bound service.
        service = Robolectric.buildService(UdpService.class).create().bind();
    }

    /**
     * Returns the service's announcements in the order they were broadcast; other broadcasts are
     * dropped.
     */
    private List<Intent> announcements() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> UdpService.ACTION_MESSAGE.equals(intent.getAction())).collect(Collectors.toList());
    }

    @Test
    public void savedLocalDevicesTakeTheAddressesAnnouncedForThem() throws Exception {
        DeviceList devices = DeviceList.get(context);
        // The devices are saved without addresses, so any address they gain comes from discovery.
        devices.addDevice(Device.type.PRIME, "Reef", Device.connection.LOCAL, "A1B2C3D4E5F6", Device.subtype.NONE);
        devices.addDevice(Device.type.PRIME, "Other", Device.connection.LOCAL, "0A0B0C0D0E0F", Device.subtype.NONE);
        devices.addDevice(Device.type.DIRECTOR, "Director", Device.connection.LOCAL, "D1E2C3B4", Device.subtype.NONE);
        Device light = devices.getLocalDeviceByMac("A1B2C3D4E5F6");
        Device other = devices.getLocalDeviceByMac("0A0B0C0D0E0F");
        Device director = devices.getLocalDeviceByMac("D1E2C3B4");
        // A light with product code 0x02, no parent, announcing from 127.0.0.2.
        discovery.light(0x02, "A1B2C3D4E5F6", "", "127.0.0.2");
        // Code 3 is no product of the app's: the packet is passed over.
        discovery.light(0x03, "0A0B0C0D0E0F", "", "127.0.0.9");
        // A Director that answers the probe from 127.0.0.3.
        discovery.director("D1E2C3B4", "127.0.0.3");

        bindService();
        // Waits until both the Director and the light have taken their announced addresses.
        await(() -> director.getIp().equals("127.0.0.3") && light.getIp().equals("127.0.0.2"));

        // The device whose only packet had code 3 keeps its empty address.
        assertEquals("", other.getIp());
        // The first broadcast is the light's, carrying its product code, serial, address and empty
        // parent.
        Intent announced = announcements().get(0);
        assertEquals(2, announced.getIntExtra(UdpService.EXTRA_DEVICE_TYPE, 0));
        assertEquals("A1B2C3D4E5F6", announced.getStringExtra(UdpService.EXTRA_SERIAL_NUMBER));
        assertEquals("127.0.0.2", announced.getStringExtra(UdpService.EXTRA_IP_ADDRESS));
        assertEquals("", announced.getStringExtra(UdpService.EXTRA_PARENT));
        // No broadcast names the passed-over device.
        assertEquals(0, announcements().stream()
                .filter(intent -> "0A0B0C0D0E0F".equals(intent.getStringExtra(UdpService.EXTRA_SERIAL_NUMBER))).count());
    }

    @Test
    public void withoutWifiTheListenersStartAgainOnlyAfterAPause() throws Exception {
        // The phone has left Wi-Fi, so it has no address to listen on.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());

        bindService();
        // An identity set counts each distinct value seen, so a field replaced by a new thread
        // adds to the count.
        Set<Thread> listeners = Collections.newSetFromMap(new IdentityHashMap<>());
        // Samples both listener fields every 5 ms for one second, about 200 samples.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            listeners.add(service.get().mPrimeUdpThread);
            listeners.add(service.get().mDirectorUdpThread);
        }

        // Only two distinct values over the whole second: the listeners were not restarted again
        // and again while there was no address.
        assertEquals(2, listeners.size());
    }

    @Test
    public void connectPrimeListsTheTopLevelLightsFound() throws Exception {
        ConnectPrimeActivity activity = Robolectric.buildActivity(ConnectPrimeActivity.class).setup().get();
        ListView list = activity.getListView();
        // Before anything is found, the screen shows its empty notice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_primes).getVisibility());
        discovery.light(0x09, "B1B2C3D4E5F6", "", "127.0.0.2");
        // A second light names the first as its parent, so it is not a top-level light.
        discovery.light(0x09, "C1C2C3D4E5F6", "B1B2C3D4E5F6", "127.0.0.7");

        bindService();
        // Waits for the child's announcement as well, so that its absence from the list is not a
        // matter of timing.
        await(() -> list.getAdapter().getCount() > 0 && announcements().stream()
                .anyMatch(intent -> "C1C2C3D4E5F6".equals(intent.getStringExtra(UdpService.EXTRA_SERIAL_NUMBER))));
        ShadowLooper.idleMainLooper();

        // Only the parent light is listed, and the empty notice is gone.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.no_primes).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("B1B2C3D4E5F6", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // The row shows the serial under the product name for code 0x09.
        assertEquals(activity.getString(R.string.rsmax26), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void theLauncherGreetsTheLightThatIsThePhonesGateway() throws Exception {
        // The accepted-licence flag and an empty tank list let the launcher reach its normal
        // screen.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        TankList.list(context).clear(context);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        discovery.light(0x08, "E1E2E3D4E5F6", "", "127.0.0.6");
        // Two lights with the same code; only this one announces from 127.0.0.2.
        discovery.light(0x08, "F1F2F3D4E5F6", "", "127.0.0.2");

        bindService();
        // Waits until both serials have been announced, so that the launcher has heard of both
        // before its starts are checked.
        await(() -> announcements().stream().map(intent -> intent.getStringExtra(UdpService.EXTRA_SERIAL_NUMBER))
                .distinct().count() == 2);
        ShadowLooper.idleMainLooper();

        Intent greeting = shadowOf(activity).getNextStartedActivity();
        // The launcher opens the connected-light screen with the serial, the address and the
        // product name for code 0x08.
        assertEquals(ConnectedAifiActivity.class.getName(), greeting.getComponent().getClassName());
        assertEquals("F1F2F3D4E5F6", greeting.getStringExtra(ConnectedAifiActivity.CONNECTED_SERIAL_NUMBER_KEY));
        assertEquals("127.0.0.2", greeting.getStringExtra(ConnectedAifiActivity.CONNECTED_IP_ADDRESS_KEY));
        assertEquals("PrimeHD", greeting.getStringExtra(ConnectedAifiActivity.CONNECTED_PRODUCT_KEY));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
