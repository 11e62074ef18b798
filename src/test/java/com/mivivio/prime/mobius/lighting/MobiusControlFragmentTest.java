/*
 * Checks the lighting tab against a simulated light: the offer to save a fresh light's schedule,
 * deleting and undoing a point, preview playback, adding a point with the sliders, the easy-setup
 * graph's margins, and easy setup from sunrise and sunset. Most tests start from saved(), which
 * opens the tab through the base class's helper; the first test uses the local lighting() to reach
 * the dirty prompt itself. Each change is checked by waiting until the light holds the expected
 * number of points.
 */
package com.mivivio.prime.mobius.lighting;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;
import com.mivivio.prime.mobius.lighting.view.MobiusSliderContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The lighting tab of a tank opened from the drawer: the lights' schedule and its editors. */
@RunWith(RobolectricTestRunner.class)
public class MobiusControlFragmentTest extends TankRun {

    /** Opens the lighting tab and waits for the light's schedule. */
    private MobiusControlFragment lighting() throws InterruptedException {
        // open() rebuilds the tab, so a second call reads the schedule back from the light rather
        // than reusing the first fragment.
        open();
        MobiusControlFragment lighting = (MobiusControlFragment) tab(R.id.tab_lighting);
        TDevice device = tank.devices.get(0);
        await(() -> device.loaded(Schedule.class) != null);
        // Runs the work posted once the schedule loads, such as showing the dirty prompt, before
        // the fragment is returned.
        ShadowLooper.idleMainLooper();
        return lighting;
    }

    /** Opens the lighting tab and saves the schedule it offers for the fresh light. */
    private MobiusControlFragment saved() throws InterruptedException {
        open();
        // Unlike lighting(), the base helper leaves the tab with the schedule already saved, so
        // these tests start with three points on the light.
        return lighting(R.id.tab_lighting, light);
    }

    /**
     * Returns the dialog behind the "dirty_dialog" fragment; it is null when no prompt is showing,
     * so callers use it only while a fresh schedule is pending.
     */
    private static android.app.AlertDialog prompt(MobiusControlFragment lighting) {
        DialogFragment dialog = (DialogFragment) lighting.getChildFragmentManager().findFragmentByTag("dirty_dialog");
        return (android.app.AlertDialog) dialog.getDialog();
    }

    private static View view(MobiusControlFragment lighting, int id) {
        return lighting.getView().findViewById(id);
    }

    @Test
    public void aFreshLightsScheduleIsOfferedForSavingAndReadsBackSaved() throws InterruptedException {
        MobiusControlFragment lighting = lighting();
        // The app gave the empty schedule its sunrise and sunset.
        assertEquals(3, lighting.getSchedule().getPoints().size());
        // Accepting the prompt writes the schedule, and the test waits until the light holds all
        // three points.
        prompt(lighting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> points(light).length == 3);

        MobiusControlFragment again = lighting();
        assertNull(again.getChildFragmentManager().findFragmentByTag("dirty_dialog"));
        // A schedule read back after saving is no longer dirty.
        assertTrue(!tank.devices.get(0).schedule.dirty());
        assertEquals(3, again.getSchedule().getPoints().size());
    }

    @Test
    public void aDeletedPointIsSavedAndUndoBringsItBack() throws InterruptedException {
        MobiusControlFragment lighting = saved();
        // Moving right selects the next point, so the delete removes that point and not the first
        // one.
        view(lighting, R.id.move_right).performClick();
        view(lighting, R.id.delete_points).performClick();
        await(() -> points(light).length == 2);

        // Undo restores the point and writes it to the light again, so the count goes back to 3.
        view(lighting, R.id.undo).performClick();
        await(() -> points(light).length == 3);
    }

    @Test
    public void previewPlaysTheScheduleOnTheLights() throws InterruptedException {
        MobiusControlFragment lighting = saved();
        view(lighting, R.id.play).performClick();
        View graph = view(lighting, R.id.mobius_graph);
        // After play is tapped, the graph is given a size and drawn once, as on screen, before the
        // playback command is awaited.
        graph.layout(0, 0, 300, 200);
        graph.draw(new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        // The command is four bytes: byte 3 must be StartResume and byte 2 the thirty-second
        // duration.
        await(() -> light.element(M.C2Attribute.SchedulePlayback, 0).length == 4
                && light.element(M.C2Attribute.SchedulePlayback, 0)[3] == M.SchedulePlaybackAction.StartResume.getValue());
        assertEquals(M.SchedulePlaybackDuration.ThirtySeconds.getValue(), light.element(M.C2Attribute.SchedulePlayback, 0)[2]);
    }

    @Test
    public void aPointAddedWithTheSlidersIsSaved() throws InterruptedException {
        MobiusControlFragment lighting = saved();
        view(lighting, R.id.new_button).performClick();
        ShadowLooper.idleMainLooper();
        // The lookup goes through the outer container to reach the nested slider layout of the new
        // point.
        LinearLayout sliders = view(lighting, R.id.slider_layout).findViewById(R.id.slider_layout);
        slide(((MobiusSliderContainer) sliders.getChildAt(0)).getSlider(), 100);
        // The point being edited plays on the light.
        await(() -> light.element(M.C2Attribute.LiveDemoScene, 0) != null);

        // Saving the edited point adds a fourth point on the light.
        view(lighting, R.id.save_modified_point).performClick();
        await(() -> points(light).length == 4);
    }

    /**
     * Native graphics are needed so drawing writes real pixels that getPixel can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEasySetupGraphKeepsItsNarrowMarginsOnceTheFullGraphHasDrawn() throws InterruptedException {
        MobiusControlFragment lighting = saved();
        view(lighting, R.id.easy_setup).performClick();
        ShadowLooper.idleMainLooper();
        View small = lighting.getChildFragmentManager().findFragmentById(R.id.fragment_pop_up).getView().findViewById(R.id.mobius_graph);
        View full = null;
        for (Fragment child : lighting.getChildFragmentManager().getFragments())
            if (child instanceof MobiusGraphFragment)
                full = child.getView().findViewById(R.id.mobius_graph);

        Bitmap drawn = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Draws the small graph, then the full graph, then the small one again into the same
        // bitmap, erasing it each time, so only the last draw of the small graph is checked while
        // the full graph has drawn in between.
        for (View graph : new View[]{small, full, small}) {
            graph.layout(0, 0, 300, 200);
            drawn.eraseColor(Color.TRANSPARENT);
            graph.draw(new Canvas(drawn));
        }
        // The small graph's first grid line lies 5 px in, not at the full graph's margin.
        assertTrue(Color.alpha(drawn.getPixel(5, 100)) > 0);
    }

    @Test
    public void easySetupBuildsTheScheduleFromSunriseAndSunset() throws InterruptedException {
        MobiusControlFragment lighting = saved();
        view(lighting, R.id.easy_setup).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the sunset container opens the sunset picker inside the easy-setup fragment.
        view(lighting, R.id.sunset_container).performClick();
        ShadowLooper.idleMainLooper();
        MobiusEasySetupFragment easy = (MobiusEasySetupFragment) lighting.getChildFragmentManager().findFragmentById(R.id.fragment_pop_up);
        DialogFragment picker = (DialogFragment) easy.getChildFragmentManager().findFragmentByTag("sunset_picker");
        android.app.AlertDialog dialog = (android.app.AlertDialog) picker.getDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_hour)).setValue(7);
        ((NumberPicker) dialog.findViewById(R.id.picker_am_pm)).setValue(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        view(lighting, R.id.save_easy_setup).performClick();
        // Easy setup writes four points, and reading them back gives the sunrise and sunset times.
        await(() -> points(light).length == 4);
        PointSchedule read = new PointSchedule(points(light));
        assertEquals(19 * 60, read.getSunsetPoint().getTime());
        // The sunrise was not touched and reads back as 8 × 60 = 480 minutes.
        assertEquals(8 * 60, read.getSunrisePoint().getTime());
    }
}
