/*
 * Checks that the block editor refuses to save a Sync block when its pump cannot keep up with the
 * master's pulse. The test builds two pumps in memory, puts both in a tank that it adds and
 * selects, and hosts the editor for the slow pump in a bare activity. It then presses save through
 * the menu and expects a refusal dialog naming the slow model, with no "multi_comm" fragment
 * added. The tank list is cleared after each test so a tank added here is not seen by the next.
 */
package com.mivivio.prime.mobius.flow;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The block editor's limits: a pump that follows another must be able to keep its pace. */
@RunWith(RobolectricTestRunner.class)
public class EditFlowLimitsTest {

    @After
    public void forget() {
        // Clears the shared tank list after each test; without this the "Reef" tank would still be
        // registered when another test adds its own.
        TankList.list(RuntimeEnvironment.getApplication()).clear(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a PumpV1 device whose IPv6 address is fifteen zero bytes followed by address, with a
     * block schedule holding the given blocks in order; for example, address 2 gives an address
     * ending in 2.
     */
    private static TDevice pump(String serial, M.Model model, int address, Point... blocks) {
        TDevice pump = new TDevice(serial, model);
        pump.primitive = M.PrimitiveType.PumpV1;
        byte[] ip = new byte[16];
        // Only the last byte is set, so each test pump is told apart by that byte alone; values
        // above 127 wrap to a negative byte with the same bits.
        ip[15] = (byte) address;
        pump.address = new IPv6(ip);
        // An empty outer array gives an empty schedule, which the loop below then fills.
        BlockSchedule schedule = new BlockSchedule(new byte[0][]);
        for (Point block : blocks) {
            schedule.add(block);
        }
        pump.schedule = schedule;
        return pump;
    }

    @Test
    public void aSlowPumpCannotBeSavedFollowingAFasterPulse() {
        PumpPrimitive pulse = new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.Pulse);
        pulse.set(M.PumpParameterEntry.OnTime, 500);
        TDevice master = pump("012114P01ab00", M.Model.Nero5, 1, new Point(0, pulse));
        PumpPrimitive follow = new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.Sync);
        // The follower names its master by the last eight bytes of the master's address, so the
        // editor has to find the master among the tank's devices.
        follow.set(M.PumpParameterEntry.Master, master.address.last8());
        // An Alpaca pulses no faster than once a second.
        TDevice slow = pump("042114P01cd00", M.Model.Alpaca2, 2, new Point(0, follow));
        // Both pumps go in one tank so the master is reachable from the slow pump's schedule.
        Tank tank = new Tank("Reef", new List<TDevice>() {{ add(master); add(slow); }}, new byte[8], (short) 0x1234);
        TankList.list(RuntimeEnvironment.getApplication()).addTank(RuntimeEnvironment.getApplication(), tank);
        TankList.list(RuntimeEnvironment.getApplication()).selectTank(RuntimeEnvironment.getApplication(), tank);

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        EditFlowFragment editor = EditFlowFragment.createInstance(slow);
        // commitNow attaches the editor at once, so its save menu item exists before it is
        // clicked.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, editor, "edit").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Save goes through the activity's menu, the same way a tap on the toolbar item does.
        shadowOf(activity).clickMenuItem(com.mivivio.prime.R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) refusal.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the failure text, so a mismatch shows what the dialog actually
        // said.
        assertTrue(message, message.contains("pulsing too quickly") && message.contains("Alpaca 2"));
        // No "multi_comm" fragment was added, so the save stopped at the refusal.
        assertNull(editor.getChildFragmentManager().findFragmentByTag("multi_comm"));
    }
}
