package com.mivivio.prime.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class DashboardFragmentTest {
    private SavedLight mSaved;

    @Before
    public void setUp() throws Exception {
        mSaved = new SavedLight();
    }

    @After
    public void tearDown() {
        mSaved.close();
    }

    @Test
    public void dashboardShowsTheTankAndSwitchesTheLightsAllOnAllOffAndBackToTheSchedule() throws Exception {
        mSaved.open();
        TextView name = mSaved.activity.findViewById(R.id.tank_name);
        TextView count = mSaved.activity.findViewById(R.id.light_count);
        RadioGroup control = mSaved.activity.findViewById(R.id.control_group);
        assertEquals("Reef Tank", name.getText().toString());
        assertEquals("3 lights", count.getText().toString());
        assertEquals(R.id.schedule, control.getCheckedRadioButtonId());

        WifiLightStandIn light = mSaved.light;
        mSaved.activity.findViewById(R.id.all_on).performClick();
        LocalHttpsServer.await(() -> light.colors.get("royal") == 1000);
        assertFalse(light.scheduleEnabled);
        assertTrue(light.colors.values().stream().allMatch(value -> value == 1000));

        mSaved.activity.findViewById(R.id.all_off).performClick();
        LocalHttpsServer.await(() -> light.colors.get("royal") == 0);
        assertTrue(light.colors.values().stream().allMatch(value -> value == 0));

        mSaved.activity.findViewById(R.id.schedule).performClick();
        LocalHttpsServer.await(() -> light.scheduleEnabled);
    }
}
