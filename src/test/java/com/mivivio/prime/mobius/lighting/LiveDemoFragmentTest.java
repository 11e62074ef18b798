/*
 * Checks the dashboard's live demo: the test opens it, moves the first of its three channel
 * sliders, and waits for a LiveDemoScene to reach the simulated light. It then parses the scene
 * and checks its timeout and that the UV channel is lit.
 */
package com.mivivio.prime.mobius.lighting;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;
import com.mivivio.prime.mobius.lighting.view.MobiusSliderContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** The dashboard's live demo: a channel slider plays on the lights at once. */
@RunWith(RobolectricTestRunner.class)
public class LiveDemoFragmentTest extends TankRun {

    @Test
    public void aSliderMovedPlaysOnTheLight() throws InterruptedException {
        open();
        // Tapping live_demo pushes the demo fragment, which only becomes top after the main looper
        // runs.
        top().getView().findViewById(R.id.live_demo).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top() instanceof LiveDemoFragment);
        LinearLayout sliders = top().getView().findViewById(R.id.slider_layout);
        assertEquals(3, sliders.getChildCount());
        // slide comes from the base class and moves the slider to the given value.
        slide(((MobiusSliderContainer) sliders.getChildAt(0)).getSlider(), 0);

        await(() -> light.element(M.C2Attribute.LiveDemoScene, 0) != null);
        byte[] data = light.element(M.C2Attribute.LiveDemoScene, 0);
        // Parsing starts at the second byte of the element.
        Scene scene = Scene.parse(0, M.PrimitiveType.VisualV1, Arrays.copyOfRange(data, 1, data.length));
        // The scene carries a timeout of 600.
        assertEquals(600, scene.timeout);
        assertTrue(scene.getLightPrimitive().get(M.VisualID.UV) > 0);
    }
}
