/*
 * Runs the tank's devices screen against CloudStandIn and a simulated light and pump whose clocks
 * start at a fixed time. CloudStandIn publishes a newer light OS image with a change-log note. The
 * first test follows the light's update from the devices list through the change log, the warning
 * and the completion dialog. It then checks the stored image, the version and the clock. The
 * second test only checks that the flow tab is enabled again once the update is complete.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.c2.comm.DeviceTypes;
import com.c2.comm.M;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.utilities.ByteUtilities;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import standin.CloudStandIn;
import standin.SimulatedDevice;

/** The tank's devices list: the light's newer firmware from the cloud, its change log, the update and the clock set after it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest extends TankScreens {
    /** The tank's clock, 2027-01-15 08:00 UTC. */
    private static final int NOW = 1800000000;
    private CloudStandIn cloud;
    /**
     * Seeded with 3, so the published bytes are the same on each run and can be compared with what
     * the light stores.
     */
    private final byte[] image = new byte[3000];

    @Before
    public void publish() throws Exception {
        cloud = new CloudStandIn();
        // Checks an earlier test left unanswered count as running still.
        FirmwareDownloader.running = 0;
        new Random(3).nextBytes(image);
        // Only a light OS image is published, so the pump has no update to offer.
        cloud.firmware(DeviceTypes.ImageId.LightOS.getValue(), "2.2.0", image, "Smoother sunrise");
        for (SimulatedDevice device : new SimulatedDevice[]{light, pump})
            ByteBuffer.wrap(device.element(M.C2Attribute.Epoch, 0)).order(ByteOrder.LITTLE_ENDIAN).putInt(NOW);
    }

    @After
    public void close() {
        cloud.close();
    }

    private static long epoch(SimulatedDevice device) {
        // The mask reads the stored 32-bit seconds as unsigned.
        return ByteUtilities.getInt(device.element(M.C2Attribute.Epoch, 0)) & 0xFFFFFFFFL;
    }

    @Test
    public void theLightIsUpdatedFromTheCloudAndItsClockSetAgain() throws InterruptedException {
        settings();
        tap("Devices");
        await(() -> row("Light") != null && row("Light").itemView.findViewById(R.id.updateButton).isShown());
        // The pump's row has no update button, since nothing was published for it.
        assertEquals(View.GONE, row("Pump").itemView.findViewById(R.id.updateButton).getVisibility());

        row("Light").itemView.findViewById(R.id.infoButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof ChangeLogFragment);
        await(() -> row("Version 2.2.0") != null);
        // The row's text must contain the change-log note published with the image; the text is
        // also the failure message.
        assertTrue(texts("Version 2.2.0"), texts("Version 2.2.0").contains("Smoother sunrise"));
        // Back returns to the devices list, where the update action is in the menu.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        menu(R.id.action_update);
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The warning must be confirmed before the update starts.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for the dialog titled update complete to show; its message must then report
        // success.
        await(() -> ((AlertDialog) ShadowAlertDialog.getLatestDialog()).isShowing()
                && shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().equals(app.getString(R.string.update_complete)));
        assertEquals(app.getString(R.string.updates_successful), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertArrayEquals(image, light.images.get(M.FirmwareType.OS.getValue()));
        assertArrayEquals(new byte[]{2, 2, 0}, light.element(M.C2Attribute.FirmwareVersion, 0));
        // The light restarted with its clock at zero; it has the tank's time again.
        assertTrue(epoch(light) >= NOW);
        // The pump received no image.
        assertTrue(pump.images.isEmpty());
    }

    @Test
    public void theTabsCanBeUsedAgainOnceTheUpdateIsDone() throws InterruptedException {
        settings();
        tap("Devices");
        await(() -> row("Light") != null && row("Light").itemView.findViewById(R.id.updateButton).isShown());
        menu(R.id.action_update);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().equals(app.getString(R.string.update_complete)));
        // Waits until the flow tab is enabled again after the completion dialog.
        await(() -> tabs.getView().findViewById(R.id.tab_flow).isEnabled());
    }
}
