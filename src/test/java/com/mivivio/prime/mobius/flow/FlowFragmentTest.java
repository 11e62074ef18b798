/*
 * Checks the flow tab of a tank with one simulated pump. A helper opens the tab and waits for the
 * pump's schedule. The first test expects a freshly read schedule to show as saved and a tap on
 * the schedule to switch to live flow and back. The second writes a schedule whose Sync block
 * names a master outside the tank before the tab opens, and expects the alert and a drawn error
 * path.
 */
package com.mivivio.prime.mobius.flow;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.view.View;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.model.schedule.Schedule;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The flow tab of a tank with one pump: its schedule, live flow and schedule errors. */
@RunWith(RobolectricTestRunner.class)
public class FlowFragmentTest extends TankRun {

    /**
     * Opens the tab and waits until device 1, the pump, has loaded its schedule, so callers see
     * the real schedule and not a placeholder.
     */
    private FlowFragment flow() throws InterruptedException {
        open();
        FlowFragment flow = (FlowFragment) tab(R.id.tab_flow);
        TDevice device = tank.devices.get(1);
        await(() -> device.loaded(Schedule.class) != null);
        return flow;
    }

    @Test
    public void aFreshPumpShowsItsScheduleSavedAndATapShowsItsLiveFlow() throws InterruptedException {
        FlowFragment flow = flow();
        View view = flow.getView();
        assertTrue(tank.devices.get(1).loaded(Schedule.class));
        // A schedule just read from the pump is not dirty, so neither the dirty marker nor the
        // dirty prompt shows.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.dirty).getVisibility());
        assertNull(flow.getChildFragmentManager().findFragmentByTag("dirty_dialog"));

        view.findViewById(R.id.scheduleView).performClick();
        TextView gph = view.findViewById(R.id.current_gph);
        // The live reading arrives asynchronously from the simulated pump, so the text is polled
        // until it reads 1200.0.
        await(() -> "1200.0".contentEquals(gph.getText()));
        assertEquals(View.VISIBLE, view.findViewById(R.id.speedView).getVisibility());

        // Tapping the speed view returns to the schedule view.
        view.findViewById(R.id.speedView).performClick();
        await(() -> view.findViewById(R.id.scheduleView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aBlockFollowingAMasterOutsideTheTankShowsAsAnError() throws InterruptedException {
        Point sync = new Point(720, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.Sync));
        // These eight master bytes match no device in the tank, which is what makes the block an
        // error.
        sync.getPumpPrimitive().set(M.PumpParameterEntry.Master, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        // The schedule is written to the simulated pump before flow() opens the tab, so the tab
        // reads this schedule and not a default one.
        pump.schedule(new Point(0, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed)).getData(), sync.getData());

        View view = flow().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.alert).getVisibility());
        View schedule = view.findViewById(R.id.scheduleView);
        // The schedule view has no size until laid out, and the error path is only filled once the
        // view is drawn.
        schedule.layout(0, 0, 300, 300);
        schedule.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        // The error view exposes no accessor for its path, so the private field is read by
        // reflection.
        Path errors = ReflectionHelpers.getField(view.findViewById(R.id.errorView), "mPath");
        assertFalse(errors.isEmpty());
    }
}
