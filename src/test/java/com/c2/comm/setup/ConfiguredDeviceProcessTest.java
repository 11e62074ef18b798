/*
 * Drives ConfiguredDeviceProcess against a simulated light that already belongs to a network of
 * its own, and checks both choices the process offers. setUp clears the saved tanks, connects to
 * the light, has it create a network and then joins it as group 3, so each test starts from a
 * light configured somewhere else. run hosts the process in the child fragment manager of a Page,
 * and the Page's finished callback records each result. The tests then read the light's PAN id and
 * the tank list. One test recreates the activity mid-run to check that the result still reaches
 * the page, found again by its tag.
 */
package com.c2.comm.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.thread.CreateThreadNetworkFsciRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

/** A device found already commissioned: reset to factory state, or adopted as a new tank. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
public class ConfiguredDeviceProcessTest {
    private static final String LIGHT = "0a2114P01ab00";

    private Application app;
    private SimulatedDevice light;
    private TDevice device;

    /** Stands for the reset-configured page that hosts the process. */
    public static class Page extends Fragment implements ConfiguredDeviceProcess.Listener {
        /**
         * Each finished call is appended, so asserting a list holding a single true also proves
         * the process reported exactly once.
         */
        final java.util.List<Boolean> results = new ArrayList<>();

        @Override
        public void finished(boolean isSuccess) {
            results.add(isSuccess);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the tank list stops tanks saved by one test from changing the counts another
        // test asserts.
        TankList.list(app).clear(app);
        light = DeviceStandIn.start(app).add(SimulatedDevice.light(LIGHT, "00:11:22:33:44:01"));
        device = new TDevice(LIGHT, M.Model.PrimeSixteenHD);
        CommDevice[] connected = new CommDevice[1];
        // Connector.create answers through a callback that only runs once the main looper is
        // idled; the assert below fails setUp if no device came back.
        Connector.create(device, d -> connected[0] = d);
        idle();
        assertNotNull(connected[0]);
        // The light is in a network of its own, as another phone left it, as group 3.
        Comm.sendRequest(app, new CreateThreadNetworkFsciRequest(device, r -> { }));
        idle();
        // Joining with the light's own current PAN id keeps it in the network it just created, now
        // as group 3, which the adding test expects to find in the new tank.
        light.joinTank(light.panId(), (byte) 3);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Page run(boolean reset) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Page page = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        // The process goes into the page's child fragment manager so it can report to the page as
        // its Listener. The reset flag chooses between a factory reset and adopting the device,
        // and "Reef" is the tank name.
        ConfiguredDeviceProcess.create(page.getChildFragmentManager(), device, reset, "Reef");
        idle();
        return page;
    }

    @Test
    public void addingMakesATankOfTheDevicesNetworkAndGroup() {
        short panId = light.panId();

        Page page = run(false);

        assertEquals(java.util.Arrays.asList(true), page.results);
        assertEquals(1, TankList.list(app).count());
        Tank tank = TankList.list(app).get(0);
        assertEquals("Reef", tank.getName());
        assertEquals(panId, tank.getPanId());
        assertEquals(3, tank.group);
        // Only the length of the mesh-local prefix, 8 bytes, is checked, not its content.
        assertEquals(8, tank.getMlPrefix().length);
        assertEquals(java.util.Arrays.asList(device), tank.getDevices());
    }

    @Test
    public void theResultReachesThePageRecreatedWhileTheDeviceAnswers() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        Page page = new Page();
        screen.get().getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        ConfiguredDeviceProcess.create(page.getChildFragmentManager(), device, true, "Reef");
        // Running the pending transaction puts the process in place before the recreate, so the
        // device answers while the activity is being rebuilt.
        page.getChildFragmentManager().executePendingTransactions();

        screen.recreate();
        idle();

        // The page is looked up again by its tag because recreate replaces the activity along with
        // its fragments.
        assertEquals(java.util.Arrays.asList(true), ((Page) screen.get().getSupportFragmentManager().findFragmentByTag("page")).results);
        // A PAN id of 0 is what these tests take as factory state, as in the reset test below.
        assertEquals(0, light.panId());
    }

    @Test
    public void resettingReturnsTheDeviceToFactoryStateAndMakesNoTank() {
        Page page = run(true);

        assertEquals(java.util.Arrays.asList(true), page.results);
        assertEquals(0, light.panId());
        assertEquals(0, TankList.list(app).count());
    }
}
