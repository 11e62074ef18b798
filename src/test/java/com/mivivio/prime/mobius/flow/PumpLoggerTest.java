package com.mivivio.prime.mobius.flow;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;

import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.Schedule;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStandIn;

/** Opening the tank's flow uploads each device's usage log to the cloud, once a day. */
@RunWith(RobolectricTestRunner.class)
public class PumpLoggerTest extends TankRun {
    private CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn();
    }

    @After
    public void stopCloud() {
        cloud.close();
    }

    private int uploads() {
        synchronized (cloud) {
            return cloud.logs.values().stream().mapToInt(java.util.List::size).sum();
        }
    }

    @Test
    public void theFlowTabUploadsEachDevicesLogOnceADay() throws InterruptedException, JSONException {
        open();
        tab(R.id.tab_flow);
        // Two uploads, one for each device in the base tank.
        await(() -> uploads() == 2);

        JSONObject log = cloud.logs.get("012114P02CD00").get(0);
        assertEquals("Reef", log.getString("tn"));
        // The pid field carries the tank's PAN from the base class.
        assertEquals(PAN, log.getInt("pid"));
        assertEquals("Pump", log.getString("dn"));
        assertEquals("2.1.0", log.getString("v"));
        assertEquals("PumpV1", log.getJSONObject("sc").getString("pr"));

        // Opened again from the drawer, the flow reads the schedules again but uploads nothing.
        open();
        tab(R.id.tab_flow);
        // The reload of the pump's schedule shows the second visit has really run before the count
        // is checked.
        await(() -> TankList.list(app).getSelectedTank().devices.get(1).loaded(Schedule.class) != null);
        // Idles the looper for about half a second so a late second upload would have time to land
        // before the count is checked.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(2, uploads());
    }
}
