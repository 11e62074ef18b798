/*
 * Turns on the camera settings of a saved light, opens the dashboard and taps the tank picture,
 * then waits until the camera view is visible and holds a bitmap. The view is polled with
 * LocalHttpsServer.await while the main looper runs, because the image arrives asynchronously.
 */
package com.mivivio.prime.dashboard;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.ShadowWifiNetwork;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWifiNetwork.class)
public class DashboardCameraTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WebStandIn mWeb;

    @Before
    public void setUp() throws Exception {
        // Created for each test and closed in tearDown, so nothing carries over between tests.
        mWeb = new WebStandIn();
    }

    @After
    public void tearDown() {
        mWeb.close();
    }

    @Test
    public void tappingTheTankShowsTheLiveImageOfItsCamera() throws Exception {
        mSaved.light.dictionary.put("dropcam_enabled", "true");
        mSaved.light.dictionary.put("dropcam_id", "1e90ff00c0ffee00c0ffee00c0ffee00");
        mSaved.light.dictionary.put("dropcam_key", "reefcam");
        // The settings go into the light's dictionary before open, so the dashboard reads them as
        // it loads.
        mSaved.open();

        mSaved.activity.findViewById(R.id.tank_image).performClick();
        ImageView camera = mSaved.activity.findViewById(R.id.dropcam_image);
        LocalHttpsServer.await(() -> camera.getVisibility() == View.VISIBLE && camera.getDrawable() instanceof BitmapDrawable);
        Bitmap image = ((BitmapDrawable) camera.getDrawable()).getBitmap();
        // The width is capped: a view wider than 1280 px still gets a 1280-px bitmap, and a
        // narrower one gets its own width.
        assertEquals(Math.min(camera.getWidth(), 1280), image.getWidth());
        assertEquals(0xff1e90ff, image.getPixel(0, 0));
    }
}
