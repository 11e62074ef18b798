package com.mivivio.prime.mobius.deviceSetup.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.deviceSetup.PageDelegate;
import com.mivivio.prime.mobius.deviceSetup.PagerControllerDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

/**
 * The last wizard page adds the chosen light and pump to a new tank.
 * Pending: belongs in src/test/java/com/mivivio/prime/mobius/deviceSetup/progress/ once
 * DeviceSetupProgressFragment compiles (it waits for LauncherActivity, which waits for UpdateFragment).
 * Run with those in place, it passes against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class DeviceSetupProgressTest {
    private static final String LIGHT = "0a2114P01ab00";
    private static final String PUMP = "012114P02cd00";

    private Application app;
    private SimulatedDevice light;
    private SimulatedDevice pump;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TankList.list(app).clear(app);
        DeviceStandIn standIn = DeviceStandIn.start(app);
        light = standIn.add(SimulatedDevice.light(LIGHT, "00:11:22:33:44:01"));
        pump = standIn.add(SimulatedDevice.pump(PUMP, "00:11:22:33:44:02"));
    }

    @Test
    public void theChosenLightAndPumpBecomeANewTank() throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Button left = new Button(activity);
        Button right = new Button(activity);
        DeviceSetupProgressFragment page = new DeviceSetupProgressFragment();
        page.setPageInterface(new PagerControllerDelegate() {
            public Button getLeftButton() { return left; }
            public Button getRightButton() { return right; }
            public void backward(int skippable) { }
            public void forward(int skippable) { }
            public void close() { }
            public int getIndex(PageDelegate delegate) { return 0; }
        });
        page.tankName = "Reef";
        page.devices = new List<>();
        page.devices.add(new TDevice(LIGHT, M.Model.PrimeSixteenHD));
        page.devices.add(new TDevice(PUMP, M.Model.Nero5));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        page.setCurrent(true);
        View done = page.getView().findViewById(R.id.done);
        for (int i = 0; i < 200 && done.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(1, TankList.list(app).count());
        Tank tank = TankList.list(app).get(0);
        assertEquals("Reef", tank.getName());
        assertEquals(light.panId(), tank.getPanId());
        assertEquals(light.panId(), pump.panId());
        assertEquals(2, tank.getDevices().size());
        assertEquals(tank.group, Tank.parseGroupBitmap(ByteUtilities.getLong(pump.element(M.C2Attribute.GroupBitmap, 0))));
        assertEquals(tank.group, Tank.parseGroupBitmap(ByteUtilities.getLong(light.element(M.C2Attribute.GroupBitmap, 0))));
        assertTrue(tank.group != 0);
    }
}
