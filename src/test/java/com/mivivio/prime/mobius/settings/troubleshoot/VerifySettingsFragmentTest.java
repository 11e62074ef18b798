/*
 * Runs verify settings on the tank's light and pump and reads each device's verdict icon. A tank
 * as saved gets two checkmarks and no fix dialog. A pump whose schedule checksum no longer matches
 * its schedule gets an alert and lists Schedule as dirty. Once the fix dialog's positive button is
 * pressed, the schedule is written back so that its checksum matches again.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.M;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Troubleshooting, verify settings: every feature of each device read again, dirty ones saved again. */
@RunWith(RobolectricTestRunner.class)
public class VerifySettingsFragmentTest extends TankScreens {

    /** The verdict icon of a device's row, or 0 while it is being checked. */
    private int verdict(String name) {
        ImageView icon = row(name).itemView.findViewById(R.id.successImage);
        // A hidden icon counts as still checking and yields 0. A shown icon yields the drawable
        // resource it was created from, so tests compare the result against R.drawable ids.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    private void verify() throws InterruptedException {
        settings();
        tap("Troubleshooting");
        tap("Verify Settings");
        // Waiting for both verdicts to be non-zero means both devices have finished their check.
        await(() -> verdict("Light") != 0 && verdict("Pump") != 0);
    }

    private DialogFragment fixDialog() {
        // The dialog is looked up on the top fragment's child fragment manager, so this returns
        // null until that fragment has shown it.
        return (DialogFragment) top().getChildFragmentManager().findFragmentByTag("fix_dialog");
    }

    @Test
    public void aTankAsSavedVerifies() throws InterruptedException {
        verify();

        assertEquals(R.drawable.icon_checkmark, verdict("Light"));
        assertEquals(R.drawable.icon_checkmark, verdict("Pump"));
        // Idling first lets any pending dialog transaction run, so the null means no dialog was
        // offered rather than one still queued.
        ShadowLooper.idleMainLooper();
        assertNull(fixDialog());
    }

    @Test
    public void aScheduleThatDiffersFromItsChecksumIsSavedAgainOnResolve() throws InterruptedException {
        // The pump holds a schedule point whose checksum it lost.
        pump.schedule(new Point(120, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed)).getData());
        // Bumping the first checksum byte makes it differ from the schedule's CRC, and that
        // mismatch is what marks the schedule dirty.
        pump.element(M.C2Attribute.Schedule1Checksum, 0)[0]++;

        verify();
        assertEquals(R.drawable.icon_checkmark, verdict("Light"));
        assertEquals(R.drawable.icon_alert_gray, verdict("Pump"));
        tap("Pump");
        assertEquals("Schedule | Dirty", texts("Schedule"));

        // The dialog appears asynchronously after the row is opened, hence the wait before
        // pressing its positive button.
        await(() -> fixDialog() != null);
        ((AlertDialog) fixDialog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> verdict("Pump") == R.drawable.icon_checkmark);
        // After the resave, the stored checksum read as a short equals the CRC-16 of the schedule
        // bytes.
        assertEquals(Crc.crc16(pump.element(M.C2Attribute.Schedule1, 0)),
                ByteUtilities.getShort(pump.element(M.C2Attribute.Schedule1Checksum, 0)));
    }
}
