/*
 * Robolectric tests that drive DirectorControlActivity from the Director home screen and check
 * what each action changes in the group model held by phone.director. The open helper clicks the
 * home's control button, brings up the activity and waits until its first load is done. Each test
 * then clicks views or sends touch events, waits with phone.await or LocalHttpsServer.await until
 * the model shows the change, and idles the main looper so posted UI work runs. The group and
 * preset list is driven as a start-for-result round trip: groupsAndPresets builds the list from
 * Control's queued intent, and back feeds the list's result to Control between pause and resume.
 */
package com.mivivio.prime.directorControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorFromDrawer;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.primeControl.model.AiFiColorList;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.view.PowerSlider;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.DirectorStandIn;
import standin.ShadowWifiNetwork;

/** Control of the selected tank's groups, from the Director's home on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class DirectorControlActivityTest {

    /**
     * The click makes the launcher ask for the control screen, and DirectorFromDrawer.start then
     * brings it up. Callers get the controller only after the progress bar is gone, so the screen
     * already holds the group's data.
     */
    private static ActivityController<DirectorControlActivity> open(DirectorFromDrawer phone) throws Exception {
        phone.home.getView().findViewById(R.id.control).performClick();
        ActivityController<DirectorControlActivity> control = DirectorFromDrawer.start(phone.launcher, DirectorControlActivity.class);
        awaitLoaded(control.get());
        return control;
    }

    private static void awaitLoaded(DirectorControlActivity control) throws Exception {
        // A hidden progress bar is the sign that loading is done; the idle that follows runs any
        // UI work that was posted with the data.
        LocalHttpsServer.await(() -> control.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks the view tree depth first in child order, adding sliders to found and returning that
     * same list. Callers take get(0), which is the first slider in layout order; with no slider
     * the list is empty and get(0) throws.
     */
    private static List<PowerSlider> sliders(View view, List<PowerSlider> found) {
        if (view instanceof PowerSlider)
            found.add((PowerSlider) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sliders(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Drags the slider's thumb to its far end, as a finger would. */
    private static void slideToFull(PowerSlider slider) {
        // The thumb is a circle as tall as the bar, so its centre travels from height/2 to width -
        // height/2, a span of width - height, while intensity runs 0 to 1000.
        int width = slider.getWidth(), height = slider.getHeight();
        // The thumb formula only holds for a horizontal bar with a real size, so any other layout
        // fails here rather than with a misplaced touch.
        assertTrue("a lying slider", height > 0 && height < width);
        // For example, width 500, height 100 and intensity 800 give 400 * 800 / 1000 + 50 = 370.
        float thumb = (float) ((width - height) * slider.getIntensityValue() / 1000) + height / 2f;
        long now = SystemClock.uptimeMillis();
        // The press lands on the thumb so the slider takes the drag. The move and the release end
        // at the far thumb centre, which is full intensity. All three events share one timestamp.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, thumb, height / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width - height / 2f, height / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width - height / 2f, height / 2f, 0));
    }

    private static String name(Prime.Color color) {
        // The enum name in lower case, such as ROYAL becoming "royal", is the form of the keys in
        // the group's intensities and ramp targets.
        return color.toString().toLowerCase();
    }

    @Test
    public void manualModeSendsTheSlidersIntensitiesAndAutoGoesBackToTheSchedule() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            DirectorControlActivity control = open(phone).get();
            DirectorStandIn.Group blue = phone.director.group(1);
            // At 14:07 the schedule holds every colour at 80 %.
            assertEquals(800, AiFiColorList.getInstance().getColorHash().get(Prime.Color.ROYAL), 0);

            control.findViewById(R.id.manual).performClick();
            // Manual mode has taken hold once the group is off its schedule and holds one
            // intensity for each of its colours.
            phone.await(() -> !blue.auto && blue.intensities.size() == blue.colors().size());
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, control.findViewById(R.id.fragment_sliders).getVisibility());
            PowerSlider slider = sliders(control.findViewById(R.id.fragment_sliders), new ArrayList<>()).get(0);
            slideToFull(slider);
            // The Director keeps percent, so a slider at its full 1000 arrives as 100.
            phone.await(() -> blue.intensities.get(name(slider.getColor())) == 100);
            // Only the dragged colour moves; every other colour keeps the schedule's 80, which is
            // the 800 on the 0-1000 scale.
            for (String color : blue.colors())
                assertEquals(color, color.equals(name(slider.getColor())) ? 100 : 80, (int) blue.intensities.get(color));

            control.findViewById(R.id.auto).performClick();
            phone.await(() -> blue.auto);
            assertEquals(View.VISIBLE, control.findViewById(R.id.fragment_graph).getVisibility());
        }
    }

    /** The intensity of color's ramp point at time on the Director, or -1. */
    private static int point(DirectorStandIn.Group group, String color, int time) {
        try {
            // Turns a malformed ramp into a test failure, so this helper can sit inside the await
            // conditions with no checked exception.
            return pointOf(group.activeRamps(), color, time);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Scans the ramps in order and returns the first point at exactly that time in a ramp whose
     * target matches. It returns -1 when no ramp or point matches, so a missing point never equals
     * a real intensity.
     */
    private static int pointOf(JSONArray ramps, String color, int time) throws JSONException {
        for (int i = 0; i < ramps.length(); i++)
            if (ramps.getJSONObject(i).getString("target").equals(color)) {
                JSONArray points = ramps.getJSONObject(i).getJSONArray("points");
                for (int j = 0; j < points.length(); j++)
                    if (points.getJSONObject(j).getInt("time") == time)
                        return points.getJSONObject(j).getInt("intensity");
            }
        return -1;
    }

    @Test
    public void aPointAddedAtTheCurrentTimeIsSavedInTheGroupsSchedule() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            DirectorControlActivity control = open(phone).get();
            DirectorStandIn.Group blue = phone.director.group(1);
            // 14:07 rounds to 14:10, where the schedule has no point yet.
            assertEquals(850, RampModel.getInstance().getCurrentTime());
            control.findViewById(R.id.new_button).performClick();
            ShadowLooper.idleMainLooper();
            // While the point is edited the lights show it, outside the schedule.
            phone.await(() -> !blue.auto);
            View point = control.findViewById(R.id.fragment_pop_up);
            PowerSlider slider = sliders(point, new ArrayList<>()).get(0);
            slideToFull(slider);
            point.findViewById(R.id.save_modified_point).performClick();

            // Saving puts the group back on its schedule, and the dragged colour's point at 850
            // now reads 100.
            phone.await(() -> blue.auto && point(blue, name(slider.getColor()), 850) == 100);
            // 660 is 11:00, an existing point; it keeps its 80, so the save touched only the new
            // time.
            assertEquals(80, point(blue, name(slider.getColor()), 660));
        }
    }

    @Test
    public void previewPlaysTheScheduleOnTheLightsThenGivesThemBackToIt() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            DirectorControlActivity control = open(phone).get();
            DirectorStandIn.Group blue = phone.director.group(1);
            // Frames come only as the test moves the clock on, one each 200 ms.
            ShadowChoreographer.setPaused(true);
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(200));
            control.findViewById(R.id.play).performClick();
            // Each frame moves the preview on through the day and sends the colours of its time,
            // with the schedule stopped; the morning brings the lights up.
            LocalHttpsServer.await(() -> {
                // Each poll moves the clock 200 ms, which is one frame. The wait ends once the
                // moving preview reaches a time when royal is lit.
                shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
                // Reads the intensities under phone.director's monitor, so the read does not
                // overlap updates made while that monitor is held. getOrDefault covers the time
                // before royal has been sent at all.
                synchronized (phone.director) {
                    return blue.intensities.getOrDefault("royal", 0) > 0;
                }
            });
            assertFalse(blue.auto);
            // A second press on play ends the preview, and the group goes back to auto.
            control.findViewById(R.id.play).performClick();
            phone.await(() -> blue.auto);
        }
    }

    /** Opens the group and preset list from Control's menu, as Control asks for it. */
    private static GroupPresetsActivity groupsAndPresets(ActivityController<DirectorControlActivity> control) {
        // peekNext leaves the started intent queued; back() takes it later with getNext so that it
        // can hand the list's result to Control.
        shadowOf(control.get()).clickMenuItem(R.id.action_control_group);
        Intent intent = shadowOf(control.get()).peekNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra(GroupPresetsActivity.KEY_PRESETS_VISIBLE, false));
        // setup creates, starts and resumes the list, as the system would after Control's request.
        return Robolectric.buildActivity(GroupPresetsActivity.class, intent).setup().get();
    }

    /** Control takes the list's result as it comes back to the front, and loads again. */
    private static void back(ActivityController<DirectorControlActivity> control, GroupPresetsActivity list) throws Exception {
        // Control is paused while the list is in front, the result arrives while it is in the
        // background, and the resume then makes it load again. Each call uses up the intent that
        // one groupsAndPresets call left queued.
        control.pause();
        shadowOf(control.get()).receiveResult(shadowOf(control.get()).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        control.resume();
    }

    private static void click(GroupPresetsActivity list, int row) {
        ListView view = list.getListView();
        // The row's view is built from the adapter so the click carries a real view; the row
        // number also serves as its id.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
    }

    @Test
    public void aChosenPresetRunsOnTheGroupAndAChosenGroupIsControlled() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            ActivityController<DirectorControlActivity> control = open(phone);
            // Rows: the blue group, its presets "no preset" and "Coral", the pink group.
            GroupPresetsActivity list = groupsAndPresets(control);
            assertEquals(4, list.getListAdapter().getCount());
            click(list, 2);
            // The list closes only once the preset has been applied, so the check below sees the
            // Director's new value.
            LocalHttpsServer.await(list::isFinishing);
            // Row 2, Coral, is preset 1 in the group's numbering.
            assertEquals(1, phone.director.group(1).currentPreset);
            back(control, list);
            // Coral holds the colours at 40 % by day.
            LocalHttpsServer.await(() -> AiFiColorList.getInstance().getColorHash().get(Prime.Color.ROYAL) == 400);

            list = groupsAndPresets(control);
            click(list, 3);
            // Picking a group closes the list at once, with no call to wait for.
            assertTrue(list.isFinishing());
            back(control, list);
            // The pink group's light has the three whites.
            LocalHttpsServer.await(() -> AiFiColorList.getInstance().containsColor(Prime.Color.WARM_WHITE));
            // Loading the pink group replaces the colour list: the whites are there and UV is
            // gone.
            assertFalse(AiFiColorList.getInstance().containsColor(Prime.Color.UV));
        }
    }

    @Test
    public void aPresetIsAddedFromTheScheduleAndDeletedByLongPress() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            ActivityController<DirectorControlActivity> control = open(phone);
            DirectorStandIn.Group blue = phone.director.group(1);
            GroupPresetsActivity list = groupsAndPresets(control);
            shadowOf(list).clickMenuItem(R.id.new_preset);
            ShadowLooper.idleMainLooper();
            // The name dialog is found by the tag the list gives it.
            EnterTextDialog name = (EnterTextDialog) list.getSupportFragmentManager().findFragmentByTag("add_preset");
            ((EditText) name.getDialog().findViewById(R.id.name)).setText("Evening");
            ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The list closes once the new preset has been stored on the Director.
            LocalHttpsServer.await(list::isFinishing);
            DirectorStandIn.Preset evening = blue.presets.get(1);
            assertEquals("Evening", evening.name);
            // The new preset is appended after Coral and holds the schedule's ramps, so royal at
            // 11:00 is still 80.
            assertEquals(80, pointOf(evening.ramps, "royal", 660));

            list = groupsAndPresets(control);
            ListView rows = list.getListView();
            // Row 2 is now Coral; after the confirmation it is deleted, and Evening moves to index
            // 0.
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            LocalHttpsServer.await(list::isFinishing);
            assertEquals(1, blue.presets.size());
            assertEquals("Evening", blue.presets.get(0).name);
        }
    }

    @Test
    public void aTankWithoutGroupsHasNoControlNorEffects() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            ((ViewPager) phone.home.getView().findViewById(R.id.pager)).setCurrentItem(1, false);
            ShadowLooper.idleMainLooper();
            phone.home.getView().findViewById(R.id.control).performClick();
            // Screens.error gives the message of the error dialog on show.
            assertEquals(phone.launcher.getString(R.string.pop_up_message_no_groups), Screens.error(phone.launcher));
            ((AlertDialog) ((DialogFragment) phone.launcher.getSupportFragmentManager().findFragmentByTag("error"))
                    .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The first error dialog is closed before Effects is tried, so the second message is a
            // new dialog.
            ShadowLooper.idleMainLooper();
            phone.home.getView().findViewById(R.id.effects).performClick();
            assertEquals(phone.launcher.getString(R.string.pop_up_message_no_groups), Screens.error(phone.launcher));
            // Neither refused button started a screen.
            assertNull(shadowOf(phone.launcher).getNextStartedActivity());
        }
    }
}
