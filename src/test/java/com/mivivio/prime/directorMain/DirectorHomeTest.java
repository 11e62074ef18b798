package com.mivivio.prime.directorMain;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.mivivio.prime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowWifiNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class DirectorHomeTest {

    @Test
    public void homeShowsAPagePerTank() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            ViewPager pager = phone.home.getView().findViewById(R.id.pager);
            assertEquals(2, pager.getAdapter().getCount());
            assertEquals("Reef", phone.launcher.getTitle().toString());
        }
    }
}
