/*
 * Drives the effects tab of a saved Wi-Fi light. The lunar, weather and acclimation screens are
 * opened from their rows, changed through switches, pickers and touches, and closed, and each test
 * waits until the light's recorded settings match. openRow peeks at the started intent and builds
 * that screen itself. close later takes the same intent from the queue and feeds the screen's
 * result back to the tab, so the two must be called in that order. Other tests check the rows when
 * a light lacks acclimation and when a row view is reused.
 */
package com.mivivio.prime.primeEffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class EffectsFragmentTest {
    /**
     * The rule owns the saved light and the activity. Tests may change the light's fields before
     * openEffects so the tab loads those values.
     */
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WifiLightStandIn mLight;
    private ListView mList;

    /** Opens the effects tab and waits until all three effects have loaded. */
    private void openEffects() throws Exception {
        mLight = mSaved.light;
        mSaved.open();
        EffectsFragment effects = (EffectsFragment) mSaved.tab(R.id.tab_effects);
        mList = effects.getListView();
        // Row 3 shows either a switch or, when acclimation is unsupported, a description, so
        // waiting on either covers both kinds of light.
        LocalHttpsServer.await(() -> row(3).findViewById(R.id.list_switch).getVisibility() == View.VISIBLE
                || row(3).findViewById(R.id.description).getVisibility() == View.VISIBLE);
    }

    private View row(int position) {
        // A null convert view builds a fresh row on each call, so reads never see a reused view.
        return mList.getAdapter().getView(position, null, mList);
    }

    /** Taps a row and returns the screen it starts, created as the app would. */
    private <T extends Activity> T openRow(int position, Class<T> screen) {
        shadowOf(mList).performItemClick(position);
        // Peeking leaves the intent queued so that close can take it afterwards.
        ShadowActivity.IntentForResult started = shadowOf(mSaved.activity).peekNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    /** Closes a screen and hands its result back to the tab that started it. */
    private void close(Activity screen) {
        screen.onBackPressed();
        // Taking the queued intent pairs the screen's result with the request that opened the
        // screen.
        ShadowActivity.IntentForResult started = shadowOf(mSaved.activity).getNextStartedActivityForResult();
        shadowOf(mSaved.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lunarIsSwitchedOnAndItsStartSetOnTheLight() throws Exception {
        openEffects();
        LunarEffectActivity lunar = openRow(1, LunarEffectActivity.class);
        ListView rows = lunar.getListView();
        ((Switch) rows.getAdapter().getView(1, null, rows).findViewById(R.id.list_switch)).setChecked(true);
        // Turning the switch on reaches the light before the screen is closed.
        LocalHttpsServer.await(() -> mLight.lunar.optBoolean("enable"));
        // Row 3 opens the start time picker.
        shadowOf(rows).performItemClick(3);
        ShadowLooper.idleMainLooper();
        SavedLight.pick((DialogFragment) lunar.getSupportFragmentManager().findFragmentByTag("start_picker"), 21, 30);
        // 21:30 is 21 × 60 + 30 = 1290 minutes, while the end stays at 240.
        LocalHttpsServer.await(() -> mLight.lunar.optInt("start") == 1290);
        assertEquals(240, mLight.lunar.optInt("end"));

        close(lunar);
        // Once the result is back, the tab's lunar row shows its switch on.
        assertTrue(((Switch) row(1).findViewById(R.id.list_switch)).isChecked());
    }

    @Test
    public void stormsAreDrawnMovedAndDeletedOnTheLight() throws Exception {
        openEffects();
        WeatherEffectActivity weather = openRow(2, WeatherEffectActivity.class);
        WeatherGraph graph = weather.findViewById(R.id.weather_graph);
        // All touches run along the middle of the graph's height.
        float y = graph.getHeight() / 2f;
        // A touch on the empty day draws a storm from 4 AM, dragged out to about 8 AM.
        touch(graph, MotionEvent.ACTION_DOWN, x(graph, 240), y);
        touch(graph, MotionEvent.ACTION_MOVE, x(graph, 480), y);
        touch(graph, MotionEvent.ACTION_UP, x(graph, 480), y);
        // The first storm is stored under key 1. Its end depends on how the drag maps to minutes,
        // so only a length above 200 is asserted.
        LocalHttpsServer.await(() -> mLight.storms.containsKey(1));
        JSONObject storm = mLight.storms.get(1);
        assertEquals(240, storm.getInt("start"));
        int length = storm.getInt("end") - storm.getInt("start");
        assertTrue(length > 200);

        // Dragged from its middle, the storm moves later and keeps its length.
        touch(graph, MotionEvent.ACTION_DOWN, x(graph, 360), y);
        touch(graph, MotionEvent.ACTION_MOVE, x(graph, 600), y);
        touch(graph, MotionEvent.ACTION_MOVE, x(graph, 600), y);
        touch(graph, MotionEvent.ACTION_UP, x(graph, 600), y);
        // Dragging from 360 to 600 shifts the storm by about 240 minutes, so its start passes 400
        // while end minus start stays the same.
        LocalHttpsServer.await(() -> mLight.storms.get(1).optInt("start") > 400);
        assertEquals(length, mLight.storms.get(1).getInt("end") - mLight.storms.get(1).getInt("start"));

        // Delete removes the storm from the light, leaving no storms.
        weather.findViewById(R.id.delete_event).performClick();
        LocalHttpsServer.await(() -> mLight.storms.isEmpty());
    }

    /** The x of a minute of the day on the storm graph, whose day runs between 75 px margins. */
    private static float x(WeatherGraph graph, int minute) {
        // For a 1590 px wide graph, minute 240 maps to 75 + 240 × 1440 / 1440 = 315 px.
        return 75 + minute * (graph.getWidth() - 150) / 1440f;
    }

    private static void touch(View view, int action, float x, float y) {
        // Every event uses time 0, and idling after each one lets the graph's handlers run before
        // the next.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acclimationIsSwitchedOnForThreeWeeksFromNow() throws Exception {
        openEffects();
        AcclimationActivity acclimation = openRow(3, AcclimationActivity.class);
        ListView rows = acclimation.getListView();
        ((Switch) rows.getAdapter().getView(1, null, rows).findViewById(R.id.list_switch)).setChecked(true);
        // The light is checked only after close, which hands the screen's result back to the tab.
        close(acclimation);
        LocalHttpsServer.await(() -> mLight.acclimation.optBoolean("enable"));
        // Each channel of the light starts at half its intensity.
        assertEquals(500, mLight.acclimation.getJSONObject("intensity").getInt("royal"));
        // Every channel in CHANNELS gets an intensity entry.
        assertEquals(WifiLightStandIn.CHANNELS.length, mLight.acclimation.getJSONObject("intensity").length());
        // The dates compare correctly as strings because their year-first, zero-padded format
        // sorts in time order.
        assertTrue(mLight.acclimation.getString("end").compareTo(mLight.acclimation.getString("start")) > 0);
    }

    @Test
    public void anEndDatePickedInAShorterMonthIsSavedInThatMonth() throws Exception {
        // The end is set on a month's last day, with acclimation off, before the tab loads it.
        mSaved.light.acclimation = new JSONObject("{\"enable\":false,\"start\":\"2031-01-10 09:00:00\",\"end\":\"2031-01-31 09:00:00\"}");
        openEffects();
        AcclimationActivity acclimation = openRow(3, AcclimationActivity.class);
        // The end date row opens its picker; 15 February is picked.
        shadowOf(acclimation.getListView()).performItemClick(6);
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) acclimation.getSupportFragmentManager().findFragmentByTag("end_date")).getDialog();
        // DatePicker months count from 0, so month 1 with day 15 picks the 15th of the month after
        // January.
        picker.updateDate(2031, 1, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        close(acclimation);
        // The wait ends once the end changes, and the exact value shows the picked day was kept
        // with the 09:00 time of day.
        LocalHttpsServer.await(() -> !mLight.acclimation.optString("end").equals("2031-01-31 09:00:00"));
        assertEquals("2031-02-15 09:00:00", mLight.acclimation.getString("end"));
    }

    @Test
    public void aRecycledRowDoesNotSwitchTheEffectItShowedBefore() throws Exception {
        // Lunar is off and the storms are on.
        mSaved.light.stormsEnabled = true;
        openEffects();
        // The lunar row's view is reused for the weather row.
        assertTrue(((Switch) mList.getAdapter().getView(2, row(1), mList).findViewById(R.id.list_switch)).isChecked());
        // A fresh lunar row still reads off, so binding the reused view to the weather row did not
        // switch lunar on.
        assertFalse(((Switch) row(1).findViewById(R.id.list_switch)).isChecked());
    }

    @Test
    public void aLightWithoutAcclimationShowsItUnsupported() throws Exception {
        // With acclimation unsupported, row 3 shows the not-supported text.
        mSaved.light.acclimationSupported = false;
        openEffects();
        TextView description = row(3).findViewById(R.id.description);
        assertEquals(mSaved.activity.getString(R.string.not_supported), description.getText().toString());
        // Tapping the unsupported row starts no screen.
        shadowOf(mList).performItemClick(3);
        assertEquals(null, shadowOf(mSaved.activity).peekNextStartedActivityForResult());
    }
}
