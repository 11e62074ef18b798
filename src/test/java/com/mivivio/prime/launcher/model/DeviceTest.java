/*
 * Checks that a device joined directly to the phone is reached at the Wi-Fi's DHCP gateway
 * address, not at an address stored on the device.
 */
package com.mivivio.prime.launcher.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void deviceJoinedDirectlyIsReachedAtTheWifiGateway() {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // Android keeps the address low byte first: 0x0A01A8C0 is 192.168.1.10.
        dhcp.gateway = 0x0A01A8C0;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        // A DIRECT device with an empty last argument; its host comes from the gateway alone.
        Device device = new Device(Device.type.PRIME, "Reef", Device.connection.DIRECT, "ABC123",
                Device.subtype.PRIME, "");
        // The gateway integer is read low byte first: 0xC0, 0xA8, 0x01, 0x0A give 192.168.1.10.
        assertEquals("192.168.1.10", device.getHost(context));
    }
}
