/*
 * Exercises the light control tab against a Wi-Fi light whose clock is set to noon. It covers the
 * schedule graph, manual sliders including hyperdrive, the Kelvin circle, point edits with undo,
 * play preview, easy setup, and presets saved, imported, applied, deleted and shared. Each test
 * drives the real views with clicks, synthetic touches or dialog buttons and idles the main looper
 * so posted work runs. It then waits until the light's recorded schedule points, channel colours,
 * schedule flag or requests match. The points helper flattens the light's ramps into one string so
 * a whole schedule compares in a single assert.
 */
package com.mivivio.prime.primeControl.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.core.content.FileProvider;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.comm.Prime;
import com.mivivio.prime.primeControl.model.DataTemperature;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.view.CircleSlider;
import com.mivivio.prime.primeControl.view.PowerSlider;
import com.mivivio.prime.primeControl.view.PowerSliderContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.time.LocalDateTime;
import java.util.HashMap;

import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class ControlFragmentTest {
    /**
     * The rule holds the saved light, its WifiLightStandIn and the activity. setUp opens it, so
     * every test starts on the loaded control tab.
     */
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WifiLightStandIn mLight;
    private ControlFragment mControl;

    @Before
    public void setUp() throws Exception {
        mLight = mSaved.light;
        // Noon on the light: the schedule is at its top, between its points at 10:00 and 18:00.
        mLight.setTime(LocalDateTime.now().withHour(12).withMinute(0));
        // The light's time is set before open so that the first load already shows 12:00 PM, which
        // the graph and new-point tests rely on.
        mSaved.open();
        mControl = (ControlFragment) mSaved.tab(R.id.tab_control);
        // The progress bar going away marks the end of loading, and the extra idle runs whatever
        // the load posted to the main thread.
        LocalHttpsServer.await(() -> view(R.id.progressBar).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return mSaved.activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after the click runs the handlers the click posted before the test inspects the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    /** The light's schedule points of a channel, as "time:intensity" joined by spaces. */
    private String points(String channel) {
        // Walks the ramps until one's colour matches, and returns an empty string when no channel
        // matches. Times are minutes of the day, so points at 480/0 and 600/1000 give "480:0
        // 600:1000".
        for (int i = 0; i < mLight.ramps.length(); i++) {
            JSONObject ramp = mLight.ramps.optJSONObject(i);
            if (ramp.optString("color").equals(channel)) {
                StringBuilder text = new StringBuilder();
                JSONArray points = ramp.optJSONArray("points");
                for (int j = 0; j < points.length(); j++)
                    text.append(j == 0 ? "" : " ").append(points.optJSONObject(j).optInt("time")).append(':')
                            .append(points.optJSONObject(j).optInt("intensity"));
                return text.toString();
            }
        }
        return "";
    }

    /** The slider of a channel in the sliders shown in container. */
    private PowerSlider slider(View container, int channelIndex) {
        LinearLayout sliders = container.findViewById(R.id.slider_layout);
        // Each child of the slider layout wraps one channel's slider, in the order the channels
        // are shown.
        return ((PowerSliderContainer) sliders.getChildAt(channelIndex)).getSlider();
    }

    /** Drags a slider's thumb from its value to the given value, as a finger would. */
    private void drag(PowerSlider slider, double value) throws Exception {
        // positionForValue is private, so reflection reaches it to turn intensities into x
        // coordinates on the track.
        Method position = PowerSlider.class.getDeclaredMethod("positionForValue", double.class);
        position.setAccessible(true);
        float from = (float) position.invoke(slider, slider.getIntensityValue());
        float to = (float) position.invoke(slider, value);
        // Touching at mid height keeps the finger on the slider for down, move and up, and event
        // times 0, 10 and 20 keep those events in order.
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void controlLoadsTheScheduleAndSwitchesToManualSliders() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.fragment_graph).getVisibility());
        click(R.id.manual);
        // At noon the schedule's royal value is 1000, flat from 600 to 1080 minutes. Switching to
        // manual therefore leaves the light at 1000 with the schedule turned off.
        LocalHttpsServer.await(() -> !mLight.scheduleEnabled && mLight.colors.get("royal") == 1000);
        assertEquals(View.VISIBLE, view(R.id.fragment_sliders).getVisibility());
    }

    @Test
    public void aManualSliderDraggedIntoHyperdriveSetsTheLight() throws Exception {
        click(R.id.manual);
        // Channels sort by name: uv, deep_blue.. ; royal is the third slider (uv, violet, royal).
        PowerSlider royal = slider(view(R.id.fragment_sliders), 2);
        assertEquals(1000, royal.getIntensityValue(), 0.5);
        // 1000 is full, so dragging to 2000 takes royal past full into hyperdrive, and the light
        // must receive exactly 2000.
        drag(royal, 2000);
        LocalHttpsServer.await(() -> mLight.colors.get("royal") == 2000);
    }

    @Test
    public void kelvinModeSetsTheLightToTheChosenColourTemperature() throws Exception {
        click(R.id.manual);
        // The toggle menu item replaces the manual sliders with the Kelvin circle.
        shadowOf(mSaved.activity).clickMenuItem(R.id.action_control_toggle);
        ShadowLooper.idleMainLooper();
        CircleSlider circle = (CircleSlider) view(R.id.circle_slider);
        // A touch at the top of the outer ring picks a temperature half way round.
        float middle = circle.getWidth() / 2f;
        // A y of 2 puts the touch two pixels below the top edge, on the outer ring, horizontally
        // centred.
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 2, 0));
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, middle, 2, 0));
        ShadowLooper.idleMainLooper();
        String kelvin = ((TextView) view(R.id.temperature_value)).getText().toString();
        // The percent sign is stripped so the brightness parses as a number.
        int brightness = Integer.parseInt(((TextView) view(R.id.brightness_value)).getText().toString().replace("%", ""));
        Map<Prime.Color, Integer> table = new DataTemperature().getIntensitiesForTemperature(Integer.parseInt(kelvin.replace(" K", "")));
        // The expected royal value is the table's intensity for the shown temperature, times
        // brightness, divided by ten and rounded. For example, a table value of 80 at 50 % gives
        // 400.
        int royal = (int) Math.round(table.get(Prime.Color.ROYAL) * brightness / 10.0);
        LocalHttpsServer.await(() -> mLight.colors.get("royal") == royal);
    }

    @Test
    public void graphMovesDeletesUndoesAndClearsPoints() throws Exception {
        TextView time = (TextView) view(R.id.current_time);
        assertEquals("12:00 PM", time.getText().toString());
        // Moving right jumps to the next point at 1080 minutes, shown as 6:00 PM. Delete then
        // removes that point, leaving the 480, 600 and 1200 points unchanged.
        click(R.id.move_right);
        assertEquals("6:00 PM", time.getText().toString());
        click(R.id.delete_points);
        LocalHttpsServer.await(() -> !points("royal").contains("1080:"));
        assertEquals("480:0 600:1000 1200:0", points("royal"));
        // Undo puts the deleted 1080 point back on the light.
        click(R.id.undo);
        LocalHttpsServer.await(() -> points("royal").contains("1080:"));
        // Clearing asks for confirmation. Afterwards both channels checked, royal and uv, hold a
        // single zero point at midnight.
        click(R.id.clear_points);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        LocalHttpsServer.await(() -> "0:0".equals(points("royal")) && "0:0".equals(points("uv")));
    }

    @Test
    public void aPointAddedAtTheCurrentTimeIsSavedOnTheLight() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.new_button).getVisibility());
        // The new button shows at noon because no point sits at 720 minutes, and pressing it opens
        // the point editor in the pop-up slot.
        click(R.id.new_button);
        View editor = mControl.getChildFragmentManager().findFragmentById(R.id.fragment_pop_up).getView();
        // Index 2 is the royal slider, so saving stores a royal point at the current time, 720,
        // with intensity 500.
        drag(slider(editor, 2), 500);
        editor.findViewById(R.id.save_modified_point).performClick();
        ShadowLooper.idleMainLooper();
        LocalHttpsServer.await(() -> points("royal").contains("720:500"));
        assertTrue(mLight.scheduleEnabled);
        // Once a point exists at the current time, the edit button is shown in place of the new
        // button.
        assertEquals(View.VISIBLE, view(R.id.edit_button).getVisibility());
    }

    @Test
    public void playPreviewsTheDayOnTheLightAndReturnsToTheSchedule() throws Exception {
        click(R.id.play);
        // The first press asks the light to play the day, which the light records as a GET on its
        // schedule play endpoint.
        LocalHttpsServer.await(() -> mLight.requests.contains("GET /api/schedule/play"));
        // With the light's schedule flag cleared, the second press must turn the schedule back on.
        mLight.scheduleEnabled = false;
        click(R.id.play);
        LocalHttpsServer.await(() -> mLight.scheduleEnabled);
    }

    @Test
    public void easySetupBuildsTheDayFromSunriseSunsetAndRamp() throws Exception {
        click(R.id.easy_setup);
        PowerEasySetupFragment easy = (PowerEasySetupFragment) mControl.getChildFragmentManager().findFragmentById(R.id.fragment_pop_up);
        easy.getView().findViewById(R.id.sunrise_container).performClick();
        ShadowLooper.idleMainLooper();
        // The sunrise picker is found by tag among the easy setup fragment's children and set to
        // 9:00.
        SavedLight.pick((DialogFragment) easy.getChildFragmentManager().findFragmentByTag("sunrise_picker"), 9, 0);
        assertEquals("9:00 AM", ((TextView) easy.getView().findViewById(R.id.sunrise)).getText().toString());
        easy.getView().findViewById(R.id.save_easy_setup).performClick();
        ShadowLooper.idleMainLooper();
        // Sunrise 9:00, a 60 minute ramp to the default top of 600, sunset 17:00.
        LocalHttpsServer.await(() -> "0:0 540:0 600:600 1020:600 1080:0".equals(points("royal")));
        assertTrue(mLight.scheduleEnabled);
    }

    @Test
    public void aPresetSavedFromTheGraphIsAppliedBackToTheLight() throws Exception {
        click(R.id.presets);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the presets choice leads to the naming dialog, which lives under the graph
        // fragment's children.
        shadowOf(choice).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        DialogFragment name = (DialogFragment) mControl.getChildFragmentManager().findFragmentById(R.id.fragment_graph)
                .getChildFragmentManager().findFragmentByTag("tank_name_dialog");
        ((EditText) name.getDialog().findViewById(R.id.name)).setText("Noon");
        ((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Saving the named preset starts the preset list screen, and its intent is kept so that
        // screen can be built later.
        Intent presets = shadowOf(mSaved.activity).getNextStartedActivity();
        assertEquals(PresetListActivity.class.getName(), presets.getComponent().getClassName());

        // The light's schedule changes, then the saved preset is applied again.
        click(R.id.clear_points);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHttpsServer.await(() -> "0:0".equals(points("royal")));
        // The list screen is created from that same intent after the schedule was cleared, so
        // applying the preset has something to restore.
        PresetListActivity list = Robolectric.buildActivity(PresetListActivity.class, presets).setup().get();
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Noon", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.preset_name)).getText().toString());
        // Tapping the row asks for confirmation. The positive button applies the preset, and the
        // screen finishes with RESULT_OK once the light holds the saved points again.
        shadowOf(rows).performItemClick(0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHttpsServer.await(list::isFinishing);
        assertEquals("480:0 600:1000 1080:1000 1200:0", points("royal"));
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void presetsImportAFileAndDeleteAPreset() throws Exception {
        // A preset file as the share menu writes it, renamed on its way and picked from outside the app.
        File shared = new File(mSaved.activity.getCacheDir(), "Reef Day.aip");
        // The downloadable ramp file is copied into the cache under a new name, as a file handed
        // over from outside the app would be.
        Files.copy(RampModel.getInstance().getRampDownloadableFile(mSaved.activity).toPath(), shared.toPath());
        click(R.id.presets);
        // Item 0 of the presets choice opens the list screen directly.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        PresetListActivity list = Robolectric.buildActivity(PresetListActivity.class,
                shadowOf(mSaved.activity).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_add);
        // The add action starts a picker, and its result is answered with the copied file's URI.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shared)));
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        // The imported preset takes its name from the file name without the .aip extension.
        assertEquals("Reef Day",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.preset_name)).getText().toString());

        // A long press on row 0 asks to delete the preset, and confirming empties the list.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void shareSendsTheScheduleAsAPresetFile() throws Exception {
        // FileProvider keeps the roots of the first app directories it saw for the process.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        shadowOf(mSaved.activity).clickMenuItem(R.id.action_share_preset);
        // Share starts a chooser whose wrapped send intent carries the schedule as text/xml with a
        // stream attached.
        Intent chooser = shadowOf(mSaved.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/xml", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
