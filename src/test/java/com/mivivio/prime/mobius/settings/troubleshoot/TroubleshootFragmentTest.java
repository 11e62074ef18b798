/*
 * Drives the troubleshooting screens against simulated devices on the air. One test checks that a
 * network search adds only the device that shares the tank's network and group. The other checks
 * the two lists that show each device's clock error count and its network role. Each test opens
 * settings, taps through to the screen and waits for the rows it expects.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.SimulatedDevice;

/** Troubleshooting: the Thread network searched for the tank's missing devices, clock errors, network roles. */
@RunWith(RobolectricTestRunner.class)
public class TroubleshootFragmentTest extends TankScreens {

    /** The text a device's row shows on the right, once it shows one. */
    private String shown(String name) {
        // Reads the description label of the row that the inherited row helper finds for that
        // name. The callers check that the row exists first, because the label is read without a
        // null check.
        return ((TextView) row(name).itemView.findViewById(R.id.descriptionLabel)).getText().toString();
    }

    @Test
    public void aDeviceOfTheTanksNetworkAndGroupIsAddedOneOfAnotherGroupIsNot() throws InterruptedException {
        // Both devices join the same PAN but differ in their group byte. Group 1 is the tank's
        // group, as the bitmap check at the end shows, and group 2 is another.
        SimulatedDevice lost = SimulatedDevice.pump("012114P03ef00", "00:11:22:33:44:03");
        lost.joinTank(PAN, (byte) 1);
        air.add(lost);
        SimulatedDevice neighbour = SimulatedDevice.pump("012114P04aa00", "00:11:22:33:44:04");
        neighbour.joinTank(PAN, (byte) 2);
        air.add(neighbour);

        settings();
        tap("Troubleshooting");
        tap("Search Network");
        // The row is looked up by the upper-cased serial, so the list shows serials in upper case.
        // Checking the row first keeps texts from being read before the row appears.
        await(() -> row("012114P03EF00") != null && texts("012114P03EF00").equals("012114P03EF00 | Device added"));
        await(() -> texts("012114P04AA00").equals("012114P04AA00 | Different Tank"));

        // Three devices with the found one at index 2 means it was appended after the tank's two,
        // and the neighbour was left out. Lowering the serial makes the comparison independent of
        // the case it is stored in.
        assertEquals(3, TankList.list(app).get(0).devices.size());
        assertEquals("012114p03ef00", TankList.list(app).get(0).devices.get(2).serialNumber.toLowerCase());
        // The found device took the tank's group.
        assertEquals(1, lost.element(M.C2Attribute.GroupBitmap, 0)[0] & 0xFF);
    }

    @Test
    public void eachDevicesClockErrorsAndNetworkRole() throws InterruptedException {
        // (byte) 200 is negative as a signed byte, so the expected "200" shows that the screen
        // reads the count as unsigned.
        pump.element(M.C2Attribute.ClockErrorCount, 0)[0] = (byte) 200;
        light.element(M.C2Attribute.DeviceRole, 0)[0] = M.DeviceRole.Leader.getValue();
        pump.element(M.C2Attribute.DeviceRole, 0)[0] = M.DeviceRole.Router.getValue();

        settings();
        tap("Troubleshooting");
        tap("Check Clock Errors");
        await(() -> row("Pump") != null && shown("Pump").equals("200") && shown("Light").equals("0"));

        // Pressing back and then idling lets the fragment pop finish before the next tap looks for
        // the Network Role entry.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        tap("Network Role");
        await(() -> row("Pump") != null && shown("Pump").equals("Router") && shown("Light").equals("Leader"));
    }
}
