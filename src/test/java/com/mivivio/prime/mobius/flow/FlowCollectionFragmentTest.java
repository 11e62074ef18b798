/*
 * Drives the flow tab against simulated devices, a light and two pumps, so the tab shows a grid of
 * pump tiles. The test waits for both pumps' schedules, checks there is one tile per pump, renames
 * the second pump from a long press and checks that the new name reaches the simulated device. A
 * tap on the same tile then opens that pump's flow screen titled with the new name.
 */
package com.mivivio.prime.mobius.flow;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.schedule.Schedule;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.SimulatedDevice;

/** The flow tab of a tank with two pumps: the pump grid. */
@RunWith(RobolectricTestRunner.class)
public class FlowCollectionFragmentTest extends TankRun {
    /**
     * A third simulated device added to the base class's light and pump; its serial and hardware
     * address are used only to tell it apart.
     */
    private final SimulatedDevice second = SimulatedDevice.pump("012114P03ef00", "00:11:22:33:44:03");

    @Override
    protected SimulatedDevice[] devices() {
        // Order matters: tank.devices follows this array, so index 0 is the light and indexes 1
        // and 2 are the pumps.
        return new SimulatedDevice[]{light, pump, second};
    }

    @Test
    public void eachPumpHasATileThatOpensItAndALongPressRenamesIt() throws InterruptedException {
        open();
        assertTrue(tab(R.id.tab_flow) instanceof FlowCollectionFragment);
        // The tiles show each pump's mode, which is only known once its schedule is loaded, so
        // both pumps must finish before the grid is read.
        await(() -> tank.devices.get(1).loaded(Schedule.class) != null && tank.devices.get(2).loaded(Schedule.class) != null);
        GridView grid = top().getView().findViewById(R.id.grid);
        // Two tiles, not three: the light gets no tile.
        assertEquals(2, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(1, null, grid);
        // Position 1 is the second pump, and its sub-label shows the ConstantSpeed mode text.
        assertEquals(app.getString(M.PumpMode.ConstantSpeed.text()), ((TextView) tile.findViewById(R.id.subLabel)).getText().toString());

        // The long press writes a Signal attribute to the pump before the sheet is used; the test
        // waits for those exact bytes to arrive.
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, 1, 1);
        ShadowLooper.idleMainLooper();
        await(() -> Arrays.equals(new byte[]{1, 3}, second.element(M.C2Attribute.Signal, 0)));
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.editButton).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Left");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // startsWith allows the stored name element to hold more bytes after "Left".
        await(() -> new String(second.element(M.C2Attribute.Name, 0)).startsWith("Left"));

        // The same tile, tapped after the rename, opens the pump's flow screen under its new name.
        grid.performItemClick(tile, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof FlowFragment);
        assertEquals("Left", top().getActivity().getTitle().toString());
    }
}
