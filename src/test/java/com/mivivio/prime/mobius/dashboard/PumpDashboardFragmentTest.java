package com.mivivio.prime.mobius.dashboard;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.utilities.ByteUtilities;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.SimulatedDevice;

/** The tank's tab host and dashboard, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PumpDashboardFragmentTest extends TankRun {

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private static short scene(SimulatedDevice device) {
        return ByteUtilities.getShort(Arrays.copyOf(device.element(M.C2Attribute.CurrentScene, 0), 2));
    }

    /** Picks a duration on the bottom sheet a dashboard button opened. */
    private void sheet(int button, int duration) throws InterruptedException {
        view(button).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(duration).performClick();
    }

    @Test
    public void theTankOpensWithItsTabsAndAnEnabledDashboard() throws InterruptedException {
        open();

        assertTrue(top() instanceof PumpDashboardFragment);
        assertEquals(View.VISIBLE, tabs.getView().findViewById(R.id.tab_lighting).getVisibility());
        assertEquals(View.GONE, tabs.getView().findViewById(R.id.tab_saddle).getVisibility());
        assertEquals(View.VISIBLE, tabs.getView().findViewById(R.id.tab_flow).getVisibility());
        assertEquals("Reef", ((TextView) view(R.id.tank_name)).getText().toString());
        assertEquals(app.getString(R.string.format_devices, 2), ((TextView) view(R.id.light_count)).getText().toString());
        assertTrue(view(R.id.feed_mode).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.buttons_lighting).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttons_flow).getVisibility());
    }

    @Test
    public void feedModeAndResumeScheduleReachEveryDevice() throws InterruptedException {
        open();
        view(R.id.feed_mode).performClick();
        await(() -> scene(pump) == M.SceneID.FeedMode.getValue() && scene(light) == M.SceneID.FeedMode.getValue());

        view(R.id.schedule).performClick();
        await(() -> scene(pump) == M.SceneID.EmptyScene.getValue() && scene(light) == M.SceneID.EmptyScene.getValue());
    }

    @Test
    public void allPumpsOnForTenMinutesThenAllOff() throws InterruptedException {
        open();
        sheet(R.id.all_on, R.id.ten_minutes);
        await(() -> pump.element(M.C2Attribute.LiveDemoScene, 0) != null
                && pump.element(M.C2Attribute.LiveDemoScene, 0)[0] == M.PrimitiveType.PumpV1.getValue());
        byte[] scene = pump.element(M.C2Attribute.LiveDemoScene, 0);
        assertEquals(600, ByteUtilities.getShort(Arrays.copyOfRange(scene, 3, 5)));

        view(R.id.all_off).performClick();
        await(() -> pump.element(M.C2Attribute.PumpOverrideMode, 0)[0] == M.PumpOverrideMode.AllOff.getValue());
    }

    @Test
    public void lightsAtHalfForAnHour() throws InterruptedException {
        open();
        sheet(R.id.lights_on_50, R.id.one_hour);
        await(() -> light.element(M.C2Attribute.LiveDemoScene, 0) != null);
        byte[] scene = light.element(M.C2Attribute.LiveDemoScene, 0);
        assertEquals(M.PrimitiveType.VisualV1.getValue(), scene[0]);
        assertEquals(3600, ByteUtilities.getShort(Arrays.copyOfRange(scene, 3, 5)));
    }
}
