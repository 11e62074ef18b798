/*
 * Drives the tank dashboard from the shared tank setup: each test opens the tank from the drawer,
 * taps a dashboard button or menu item, then waits until the simulated light or pump holds the
 * attribute that tap should write. view looks up ids in the screen on top of the current tab,
 * scene reads a device's current scene id, and sheet pairs a dashboard button with a choice on the
 * bottom sheet it opens. Every check waits with await, so it passes as soon as the device state
 * matches rather than after a fixed delay.
 */
package com.mivivio.prime.mobius.dashboard;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.utilities.ByteUtilities;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.SimulatedDevice;

/** The tank's tab host and dashboard, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class PumpDashboardFragmentTest extends TankRun {

    /**
     * Searches only the top fragment of the current tab, so it is usable only after open() has set
     * tabs.
     */
    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private static short scene(SimulatedDevice device) {
        // Reads the first two bytes of CurrentScene element 0 as a short; copyOf pads a shorter
        // element with zeros, so a one-byte element still yields a value.
        return ByteUtilities.getShort(Arrays.copyOf(device.element(M.C2Attribute.CurrentScene, 0), 2));
    }

    /** Picks a duration on the bottom sheet a dashboard button opened. */
    private void sheet(int button, int duration) throws InterruptedException {
        // No looper idling happens between the two taps, so this relies on the button showing its
        // bottom sheet during its own click.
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
        // The count is 2 because makeTank built the tank from the light and the pump.
        assertEquals(app.getString(R.string.format_devices, 2), ((TextView) view(R.id.light_count)).getText().toString());
        assertTrue(view(R.id.feed_mode).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.buttons_lighting).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttons_flow).getVisibility());
    }

    @Test
    public void feedModeAndResumeScheduleReachEveryDevice() throws InterruptedException {
        open();
        view(R.id.feed_mode).performClick();
        // Both devices are checked so the test shows feed mode reaches each member of the tank,
        // not just the first.
        await(() -> scene(pump) == M.SceneID.FeedMode.getValue() && scene(light) == M.SceneID.FeedMode.getValue());

        view(R.id.schedule).performClick();
        // Resuming the schedule shows up on the devices as both returning to the empty scene id.
        await(() -> scene(pump) == M.SceneID.EmptyScene.getValue() && scene(light) == M.SceneID.EmptyScene.getValue());
    }

    @Test
    public void allPumpsOnForTenMinutesThenAllOff() throws InterruptedException {
        open();
        sheet(R.id.all_on, R.id.ten_minutes);
        // First waits for the live scene to exist and for byte 0 to carry the PumpV1 primitive
        // type, so the slice below reads a pump scene.
        await(() -> pump.element(M.C2Attribute.LiveDemoScene, 0) != null
                && pump.element(M.C2Attribute.LiveDemoScene, 0)[0] == M.PrimitiveType.PumpV1.getValue());
        byte[] scene = pump.element(M.C2Attribute.LiveDemoScene, 0);
        // Bytes 3 and 4 hold the timeout in seconds: ten minutes is 10 × 60 = 600.
        assertEquals(600, ByteUtilities.getShort(Arrays.copyOfRange(scene, 3, 5)));

        view(R.id.all_off).performClick();
        // All off is seen as the pump's override mode becoming AllOff, not as another live scene.
        await(() -> pump.element(M.C2Attribute.PumpOverrideMode, 0)[0] == M.PumpOverrideMode.AllOff.getValue());
    }

    @Test
    public void aTankPictureFromTheLibraryIsKeptAndCleared() throws Exception {
        open();
        menu(R.id.action_tank_image);
        File picked = new File(app.getCacheDir(), "reef.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 800×800 PNG is written so the picked URI points at decodable image data.
            Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.libraryButton).performClick();
        // Choosing the library starts a GET_CONTENT request; the test answers it below with the
        // file's URI, as a picker would.
        ShadowActivity.IntentForResult library = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
        shadowOf(activity).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The kept copy is named from the PAN as a decimal int: 0x2114 is 8468, giving
        // image_pump-8468.jpg in the files directory.
        File kept = new File(app.getFilesDir(), "image_pump-" + (int) PAN + ".jpg");
        await(kept::exists);

        menu(R.id.action_tank_image);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.clearButton).performClick();
        // Clearing the picture deletes that same file.
        await(() -> !kept.exists());
    }

    @Test
    public void lightsAtHalfForAnHour() throws InterruptedException {
        open();
        sheet(R.id.lights_on_50, R.id.one_hour);
        await(() -> light.element(M.C2Attribute.LiveDemoScene, 0) != null);
        byte[] scene = light.element(M.C2Attribute.LiveDemoScene, 0);
        // Byte 0 of the live scene is the primitive type and the remaining bytes are parsed as a
        // VisualV1 scene.
        Scene sent = Scene.parse(0, M.PrimitiveType.VisualV1, Arrays.copyOfRange(scene, 1, scene.length));
        assertEquals(M.PrimitiveType.VisualV1.getValue(), scene[0]);
        // One hour arrives as 3600 seconds, and the 50% button shows up as 500 on the RoyalBlue
        // channel.
        assertEquals(3600, sent.timeout);
        assertEquals(500, (int) sent.getLightPrimitive().get(M.VisualID.RoyalBlue));
    }
}
