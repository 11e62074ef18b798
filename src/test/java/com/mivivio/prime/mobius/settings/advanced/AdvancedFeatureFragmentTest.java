/*
 * Opens the LED auto-dim screen, picks one timeout on its All devices row and checks that the
 * light and the pump both store it and that the row shows it. The row must read Always on before
 * the pick, so the first wait also confirms the devices' current values were shown.
 */
package com.mivivio.prime.mobius.settings.advanced;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.mivivio.prime.mobius.TankScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SimulatedDevice;

/** The tank's advanced features, set for all its devices at once. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedFeatureFragmentTest extends TankScreens {

    private static short autoDim(SimulatedDevice device) {
        // Reads the timeout as a two-byte value from the first AutoDimTimeout element; the row
        // shows 300 as 5 minutes.
        return ByteUtilities.getShort(device.element(M.C2Attribute.AutoDimTimeout, 0));
    }

    @Test
    public void anAutoDimTimeoutChosenForAllDevicesReachesEach() throws InterruptedException {
        settings();
        tap("Advanced");
        tap("LED auto dim");
        await(() -> row("All devices") != null && texts("All devices").equals("All devices | Always on"));

        tap("All devices");
        // Index 3 is the fourth choice in the list, the one that stores 300.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);

        await(() -> autoDim(light) == 300 && autoDim(pump) == 300);
        await(() -> texts("All devices").equals("All devices | 5 minutes"));
    }
}
