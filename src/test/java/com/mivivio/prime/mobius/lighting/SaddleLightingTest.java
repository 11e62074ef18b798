/*
 * Checks a simulated tank made of a light, a pump and a third lighting device called the saddle.
 * The saddle gets its own supplemental tab next to the main one. Easy setup is saved on the main
 * tab until the light holds four schedule points. The saddle tab's copy button then gives the
 * saddle the same four.
 */
package com.mivivio.prime.mobius.lighting;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioButton;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.SimulatedDevice;

/** A tank with a light and a saddle bar: main and supplemental lighting tabs. */
@RunWith(RobolectricTestRunner.class)
public class SaddleLightingTest extends TankRun {
    /**
     * Made with the same light factory as the main light, under its own serial and address;
     * devices() adds it to the simulated tank.
     */
    private final SimulatedDevice saddle = SimulatedDevice.light("0e2114P04ef00", "00:11:22:33:44:04");

    @Override
    protected SimulatedDevice[] devices() {
        // Keeps the base light and pump and adds the saddle, so all three devices answer during
        // the run.
        return new SimulatedDevice[]{light, pump, saddle};
    }

    @Test
    public void theSaddleHasItsOwnTabAndTakesACopyOfTheMainSchedule() throws InterruptedException {
        open();
        RadioButton main = tabs.getView().findViewById(R.id.tab_lighting);
        RadioButton supplemental = tabs.getView().findViewById(R.id.tab_saddle);
        assertEquals(app.getString(R.string.main), main.getText().toString());
        assertEquals(app.getString(R.string.supplemental), supplemental.getText().toString());

        MobiusControlFragment mainLighting = lighting(R.id.tab_lighting, light);
        mainLighting.getView().findViewById(R.id.easy_setup).performClick();
        // Lets the easy setup screen opened by the click appear before its save button is looked
        // up.
        ShadowLooper.idleMainLooper();
        mainLighting.getView().findViewById(R.id.save_easy_setup).performClick();
        await(() -> points(light).length == 4);
        // The main save must leave the saddle empty, so the four points awaited after the copy can
        // only come from the copy.
        assertEquals(0, points(saddle).length);

        MobiusControlFragment saddleLighting = lighting(R.id.tab_saddle, saddle);
        View copy = saddleLighting.getView().findViewById(R.id.copy);
        // On the saddle tab the copy button is shown while the play button is gone.
        assertEquals(View.VISIBLE, copy.getVisibility());
        assertEquals(View.GONE, saddleLighting.getView().findViewById(R.id.play).getVisibility());
        copy.performClick();
        await(() -> points(saddle).length == 4);
    }
}
