/*
 * Drives the feed mode screen for a simulated light and pump and reads the feed scenes the devices
 * end up holding. feedMode() opens the screen and waits until the rows show no feed scene yet.
 * Each test then edits one setting: the pump's speed through a slider dialog, its timeout through
 * a wheel dialog, or the light's intensities on a slider screen finished from the menu. After each
 * save the test waits for the device to hold a scene with the feed-mode id, then for the row to
 * show the saved value.
 */
package com.mivivio.prime.mobius.settings.feedMode;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.M;
import com.c2.comm.model.Scene;
import com.c2.comm.model.schedule.LightPrimitive;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankScreens;
import com.mivivio.prime.mobius.lighting.view.MobiusSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import standin.SimulatedDevice;

/** Feed mode of the tank's settings: each device's feed scene, its speed and its timeout. */
@RunWith(RobolectricTestRunner.class)
public class FeedModeFragmentTest extends TankScreens {

    /** The feed scene the device holds, or null. */
    private static Scene feedScene(SimulatedDevice device, M.PrimitiveType type) {
        // Scans the sixteen scene slots, skips empty ones and parses each record with the given
        // primitive type; the first scene whose id is the feed-mode id is returned.
        for (int i = 0; i < 16; i++) {
            byte[] record = device.element(M.C2Attribute.ConfiguredScenes, i);
            Scene scene = record == null ? null : Scene.parse(i, type, record);
            if (scene != null && scene.id == M.SceneID.FeedMode.getValue())
                return scene;
        }
        return null;
    }

    private DialogFragment dialog(String tag) {
        // The edit dialogs are children of the screen on top, so they are looked up by tag in its
        // child fragment manager rather than the activity's.
        return (DialogFragment) top().getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Depth-first walk that collects the wheels in layout order: hours, minutes, seconds, then 50
     * ms steps.
     */
    private static void wheels(View view, ArrayList<NumberPicker> out) {
        if (view instanceof NumberPicker)
            out.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                wheels(((ViewGroup) view).getChildAt(i), out);
    }

    /** Opens feed mode and waits until both devices' scenes are read. */
    private void feedMode() throws InterruptedException {
        settings();
        tap("Feed mode");
        // As the tests below use them, row(1, 0) is the pump's speed and row(0, 1) the light's
        // timeout, so the wait covers both devices.
        await(() -> texts(row(1, 0)).equals("Speed | Not Configured") && texts(row(0, 1)).equals("Timeout | Not Configured"));
    }

    @Test
    public void thePumpsFeedSpeedIsSavedInANewFeedScene() throws InterruptedException {
        feedMode();

        row(1, 0).itemView.performClick();
        // Lets the speed dialog open before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        RoundedSlider slider = dialog("speed_dialog").getDialog().findViewById(R.id.slider);
        // Half way up the track: 50 % of 1..100.
        slide(slider, 200);
        dialog("speed_dialog").getDialog().findViewById(R.id.done).performClick();

        await(() -> feedScene(pump, M.PrimitiveType.PumpV1) != null);
        Scene scene = feedScene(pump, M.PrimitiveType.PumpV1);
        assertEquals(M.PumpMode.ConstantSpeed, scene.getPumpPrimitive().getMode());
        // The 50 % picked is stored as MaxSpeed 500 in constant-speed mode.
        assertEquals((short) 500, scene.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed));
        // No timeout was chosen, so the new scene takes 600 s, shown below as 10m 0s.
        assertEquals(600, scene.timeout);
        await(() -> texts(row(1, 0)).equals("Speed | 50%") && texts(row(1, 1)).equals("Timeout | 10m 0s"));
    }

    @Test
    public void theTimeoutIsKeptInWholeSeconds() throws InterruptedException {
        feedMode();

        row(1, 1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) dialog("timeout_dialog").getDialog();
        ArrayList<NumberPicker> wheels = new ArrayList<>();
        wheels(picker.getWindow().getDecorView(), wheels);
        // 1 h 2 min 5.95 s
        wheels.get(0).setValue(1);
        wheels.get(1).setValue(2);
        wheels.get(2).setValue(5);
        // 19 steps of 50 ms are 950 ms, the 0.95 s named above.
        wheels.get(3).setValue(19);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(() -> feedScene(pump, M.PrimitiveType.PumpV1) != null);
        // 3600 + 120 + 5 = 3725; the 950 ms are dropped rather than rounded up to 3726.
        assertEquals(3725, feedScene(pump, M.PrimitiveType.PumpV1).timeout);
        await(() -> texts(row(1, 1)).equals("Timeout | 1h 2m 5s"));
        // The light's scene is its own, still unmade.
        assertEquals(null, feedScene(light, M.PrimitiveType.VisualV1));
    }

    @Test
    public void theLightsFeedIntensitiesAreSetOnItsSlidersAndSavedOnFinish() throws InterruptedException {
        feedMode();

        row(0, 0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        ArrayList<MobiusSlider> sliders = new ArrayList<>();
        sliders(top().getView(), sliders);
        assertEquals(3, sliders.size());
        MobiusSlider slider = sliders.get(0);
        slide(slider, 0);
        // Nothing reaches the light until finish is chosen from the menu.
        menu(R.id.action_finish);

        await(() -> feedScene(light, M.PrimitiveType.VisualV1) != null);
        LightPrimitive saved = feedScene(light, M.PrimitiveType.VisualV1).getLightPrimitive();
        // Position 0 on the first slider saves 1000 for that slider's colour, while CoolWhite,
        // left alone, saves 0.
        assertEquals(1000, saved.get(slider.getColor()));
        assertEquals(0, saved.get(M.VisualID.CoolWhite));
        await(() -> texts(row(0, 0)).equals("Intensity | Edit"));
    }

    /**
     * Collects MobiusSliders depth-first, so index 0 is the first slider in the layout.
     */
    private static void sliders(View view, ArrayList<MobiusSlider> out) {
        if (view instanceof MobiusSlider)
            out.add((MobiusSlider) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sliders(((ViewGroup) view).getChildAt(i), out);
    }
}
