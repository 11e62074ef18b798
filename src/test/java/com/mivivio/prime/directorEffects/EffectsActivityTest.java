/*
 * Robolectric tests that open EffectsActivity from the Director home, step into each effect's
 * screen and check the tank or group values in phone.director, or the message that Screens.error
 * reports. The constants name rows of the effects list. The row, click and toggle helpers scroll a
 * ListView until the wanted row has a child view, act on it, and idle the main looper so its
 * handlers run. nextForResult checks the class of the screen a click asked for and builds it.
 * Where a sub-screen returns a result, the test hands it back by hand with receiveResult. Several
 * tests first set up the Director's state through the lambda given to DirectorFromDrawer.
 */
package com.mivivio.prime.directorEffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorFromDrawer;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.primeControl.view.PowerRangeSlider;
import com.mivivio.prime.primeEffects.LunarEffectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

import standin.DirectorStandIn;
import standin.ShadowWifiNetwork;
import standin.WebStandIn;

/** The effects of the selected tank, from the Director's home on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class EffectsActivityTest {
    /**
     * Positions of the effect rows in the effects list.
     */
    private static final int CLOUDS = 1, LIGHTNING = 2, LUNAR = 3, WEATHER = 4, ACCLIMATION = 5;

    private static EffectsActivity open(DirectorFromDrawer phone) throws Exception {
        phone.home.getView().findViewById(R.id.effects).performClick();
        EffectsActivity effects = DirectorFromDrawer.next(phone.launcher, EffectsActivity.class);
        // The Clouds row's switch showing is taken as the sign that the tank's effect states have
        // been read.
        LocalHttpsServer.await(() -> row(effects.getListView(), CLOUDS).findViewById(R.id.list_switch).getVisibility() == View.VISIBLE);
        return effects;
    }

    /** The row shown at position, the list scrolled to it as needed. */
    static View row(ListView list, int position) {
        // The idle first lets the list lay out its rows, so the visible range is up to date.
        ShadowLooper.idleMainLooper();
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            // setSelection scrolls the row into view. A second idle lays out the new rows before
            // the child is read.
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
        }
        // Children are indexed from the first visible row. A position the adapter does not hold
        // gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(ListView list, int position) {
        // The adapter's item id goes with the click, so handlers that read the id see the real
        // value.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static void toggle(ListView list, int position) {
        // Acts on the row's switch, not the row, because clicking the row opens the effect's
        // screen instead.
        row(list, position).findViewById(R.id.list_switch).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The screen that activity started for a result, created and resumed as the app would. */
    static <T extends Activity> T nextForResult(Activity activity, Class<T> type) {
        // Takes the queued start request, so each request is read only once. The class check makes
        // a wrong screen fail here, not later on a missing view.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void cloudsAndLightningAreSetAndStartedAtOnceAtTheIntensityShown() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            EffectsActivity effects = open(phone);
            DirectorStandIn.Tank reef = phone.director.tank(1);
            click(effects.getListView(), CLOUDS);
            CloudEffectActivity clouds = nextForResult(effects, CloudEffectActivity.class);
            toggle(clouds.getListView(), 1);
            // Switching clouds on sends the intensity the screen already shows, which is 50.
            phone.await(() -> reef.cloud.on);
            assertEquals(50, reef.cloud.intensity);
            // The number over the intensity bar follows it.
            ((SeekBar) row(clouds.getListView(), 5).findViewById(R.id.seekBar)).setProgress(35);
            assertEquals("35", ((TextView) row(clouds.getListView(), 5).findViewById(R.id.seekBar_label)).getText().toString());
            // "Start now" runs a cloud at the set intensity.
            click(clouds.getListView(), 7);
            // Start now uses the bar's value of 35, not the 50 stored earlier.
            phone.await(() -> reef.cloud.started == 35);
            LocalHttpsServer.await(() -> clouds.getString(R.string.pop_up_message_effect_started).equals(Screens.error(clouds)));

            click(effects.getListView(), LIGHTNING);
            LightningEffectActivity lightning = nextForResult(effects, LightningEffectActivity.class);
            click(lightning.getListView(), 7);
            // Lightning starts at its shown 50 while its switch stays off.
            phone.await(() -> reef.storm.started == 50);
            assertFalse(reef.storm.on);
        }
    }

    @Test
    public void lunarLightIsSwitchedOnForTheNightAndItsStartMoved() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            EffectsActivity effects = open(phone);
            DirectorStandIn.Tank reef = phone.director.tank(1);
            click(effects.getListView(), LUNAR);
            LunarEffectActivity lunar = nextForResult(effects, LunarEffectActivity.class);
            // Never set before, it takes 20:00 to 04:00.
            toggle(lunar.getListView(), 1);
            // In minutes from midnight, 20:00 is 1200 and 04:00 is 240.
            phone.await(() -> reef.lunar && reef.lunarStart == 1200 && reef.lunarEnd == 240);

            click(lunar.getListView(), 3);
            DialogFragment picker = (DialogFragment) lunar.getSupportFragmentManager().findFragmentByTag("start_picker");
            ((NumberPicker) picker.getDialog().findViewById(R.id.picker_hour)).setValue(9);
            ((AlertDialog) picker.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // 9 PM.
            phone.await(() -> reef.lunarStart == 1260);
        }
    }

    private static String description(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void regionalWeatherTakesAPlaceFoundByNameThenItsTimers() throws Exception {
        // The tank starts with woeid 1105779, and the web object opened with it answers the place
        // lookups. Both are closed when the try ends.
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> director.tank(1).woeid = 1105779);
                WebStandIn web = new WebStandIn()) {
            EffectsActivity effects = open(phone);
            DirectorStandIn.Tank reef = phone.director.tank(1);
            click(effects.getListView(), WEATHER);
            RegionalWeatherEffectActivity weather = nextForResult(effects, RegionalWeatherEffectActivity.class);
            // Rows: header, timers, real weather, header, location. The place of the woeid is looked up.
            LocalHttpsServer.await(() -> description(weather.getListView(), 4).equals("Sydney, Australia"));

            click(weather.getListView(), 4);
            LocationSearchActivity search = nextForResult(weather, LocationSearchActivity.class);
            ((EditText) search.findViewById(R.id.search_location)).setText("san");
            // Typing "san" brings two matches once the lookup replies.
            LocalHttpsServer.await(() -> search.getListAdapter().getCount() == 2);
            assertEquals("San Diego, California", ((LocationSearchActivity.LocationModel) search.getListAdapter().getItem(0)).getLocation());
            // The list's click handler is given a null view and reads only the position.
            search.getListView().performItemClick(null, 0, 0);
            assertTrue(search.isFinishing());
            // The search result goes back to the weather screen by hand, and the screen then sends
            // the new woeid.
            shadowOf(weather).receiveResult(shadowOf(weather).getNextStartedActivityForResult().intent,
                    shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            phone.await(() -> reef.woeid == 2487889);
            assertEquals("San Diego, California", description(weather.getListView(), 4));

            toggle(weather.getListView(), 1);
            // Row 1 turns on the timed weather: state 2, with a ramp time of 30.
            phone.await(() -> reef.weather == 2);
            assertEquals(30, reef.weatherRamp);
        }
    }

    @Test
    public void acclimationOfAGroupIsSwitchedOnForAllItsColours() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            EffectsActivity effects = open(phone);
            DirectorStandIn.Group pink = phone.director.group(2);
            click(effects.getListView(), ACCLIMATION);
            AcclimationActivity groups = DirectorFromDrawer.next(effects, AcclimationActivity.class);
            // A row for each group after the header, each switch showing the Director's setting.
            assertEquals(3, groups.getListAdapter().getCount());
            // Item 2 is the pink group; its switch can only be checked once its acclimation has
            // been read.
            LocalHttpsServer.await(() -> ((Group) groups.getListAdapter().getItem(2)).isAcclimationLoaded());
            assertFalse(((Switch) row(groups.getListView(), 2).findViewById(R.id.list_switch)).isChecked());

            click(groups.getListView(), 2);
            // The group screen is started without asking for a result, so next is used rather than
            // nextForResult.
            AcclimationEffectActivity group = DirectorFromDrawer.next(groups, AcclimationEffectActivity.class);
            toggle(group.getListView(), 1);
            phone.await(() -> pink.acclimation);
            // Switching on selects every colour of the group.
            assertEquals(pink.colors(), pink.acclimationColors);
        }
    }

    /** The weather screen of Reef, whose weather runs on timers at a place, its clock 2 hours on. */
    private static RegionalWeatherEffectActivity weatherOnTimers(DirectorFromDrawer phone) throws Exception {
        // The tank's state is whatever the caller set when building phone; this helper only walks
        // from the effects list to the weather screen.
        EffectsActivity effects = open(phone);
        click(effects.getListView(), WEATHER);
        return nextForResult(effects, RegionalWeatherEffectActivity.class);
    }

    private static void dismissError(FragmentActivity activity) {
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the dialog go away before a test brings up the next error.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void weatherOffsetIsSentInMinutesAndColourRangesInPercent() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> {
            director.tank(1).weather = 2;
            director.tank(1).woeid = 1105779;
            // A shift of 120 minutes is shown as "2" hours on row 8.
            director.tank(1).shift = 120;
        })) {
            DirectorStandIn.Tank reef = phone.director.tank(1);
            RegionalWeatherEffectActivity weather = weatherOnTimers(phone);
            // Rows 5 to 9: ramp header and time, offset header and hours, colours header.
            assertEquals("2", description(weather.getListView(), 8));
            click(weather.getListView(), 8);
            ListView offsets = ((AlertDialog) ((DialogFragment) weather.getSupportFragmentManager()
                    .findFragmentByTag("timezone_dialog")).getDialog()).getListView();
            // The hours run from -11; -5 is the seventh.
            offsets.performItemClick(null, 6, 6);
            phone.await(() -> reef.shift == -300);

            // The first colour's range: its low end dragged up, as a finger would.
            PowerRangeSlider range = row(weather.getListView(), 10).findViewById(R.id.double_slider);
            // The colour's name in lower case matches the keys of weatherColors.
            String color = range.getColor().toString().toLowerCase();
            int y = range.getHeight() / 2;
            long now = SystemClock.uptimeMillis();
            int x = 0;
            // Presses at x = 2, 4, 6 and on until one press changes the low end from its starting
            // 200, or until x reaches the width. Then it drags 25 px further right and lifts.
            while (range.getMinimumValue() == 200 && x < range.getWidth())
                range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x += 2, y, 0));
            range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 25, y, 0));
            range.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 25, y, 0));
            double low = range.getMinimumValue();
            assertTrue(low > 200);
            // The slider's 0-1000 goes to the Director as 0-100, rounded.
            phone.await(() -> reef.weatherColors.get(color)[1] == Math.round(low / 10));
            // The high end is untouched and stays at 100.
            assertEquals(100, reef.weatherColors.get(color)[0]);
        }
    }

    @Test
    public void realWeatherIsRefusedWithoutAPlaceAndBesideClouds() throws Exception {
        // Clouds are on from the start; the tank has no woeid here.
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> director.tank(1).cloud.on = true)) {
            DirectorStandIn.Tank reef = phone.director.tank(1);
            RegionalWeatherEffectActivity weather = weatherOnTimers(phone);
            // Turning on weather without a place is refused with the no-location message.
            toggle(weather.getListView(), 1);
            assertEquals(weather.getString(R.string.pop_up_message_no_location_set), Screens.error(weather));
            dismissError(weather);
            // With clouds on, real weather is switched back off at once.
            toggle(weather.getListView(), 2);
            assertEquals(weather.getString(R.string.pop_up_message_cloud_lightning_enabled), Screens.error(weather));
            // The switch is already back off when the error shows; after the idle the Director's
            // weather is still 0.
            assertFalse(((Switch) row(weather.getListView(), 2).findViewById(R.id.list_switch)).isChecked());
            ShadowLooper.idleMainLooper();
            assertEquals(0, reef.weather);
        }
    }

    @Test
    public void lightningIsRefusedWhileRealWeatherRunsAndNotStartedAtNoIntensity() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> {
            director.tank(1).weather = 3;
            // Weather state 3 counts as running, and the storm has an intensity of 0.
            director.tank(1).storm.intensity = 0;
        })) {
            EffectsActivity effects = open(phone);
            toggle(effects.getListView(), LIGHTNING);
            assertEquals(effects.getString(R.string.pop_up_message_weather_enabled), Screens.error(effects));
            // The refused lightning switch is turned back off.
            assertFalse(((Switch) row(effects.getListView(), LIGHTNING).findViewById(R.id.list_switch)).isChecked());
            // The weather row shows state 3 as on, and only the weather screen changes it.
            assertTrue(((Switch) row(effects.getListView(), WEATHER).findViewById(R.id.list_switch)).isChecked());
            dismissError(effects);

            click(effects.getListView(), LIGHTNING);
            LightningEffectActivity lightning = nextForResult(effects, LightningEffectActivity.class);
            click(lightning.getListView(), 7);
            // Starting lightning at 0 intensity is refused on the screen, and nothing reaches the
            // Director.
            assertEquals(lightning.getString(R.string.pop_up_message_effect_intensity_zero), Screens.error(lightning));
            ShadowLooper.idleMainLooper();
            assertFalse(phone.director.tank(1).storm.on);
            assertEquals(0, phone.director.tank(1).storm.started);
        }
    }

    /** Picks date in the date dialog that row of the acclimation screen opens. */
    private static void pickDate(AcclimationEffectActivity group, int row, String tag, LocalDate date) {
        click(group.getListView(), row);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) group.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // DatePicker months count from 0, so the month value is lowered by one; March, for
        // example, is passed as 2.
        picker.getDatePicker().updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void acclimationDatesMustRunInOrderAndHoldTodayWhileItIsOn() throws Exception {
        // Dates are set relative to the real current day, so the checks hold on any date.
        LocalDate today = LocalDate.now();
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> {
            director.group(2).acclimation = true;
            director.group(2).acclimationStart = today.minusDays(3);
            director.group(2).acclimationEnd = today.plusDays(10);
        })) {
            DirectorStandIn.Group pink = phone.director.group(2);
            EffectsActivity effects = open(phone);
            click(effects.getListView(), ACCLIMATION);
            AcclimationActivity groups = DirectorFromDrawer.next(effects, AcclimationActivity.class);
            LocalHttpsServer.await(() -> ((Group) groups.getListAdapter().getItem(2)).isAcclimationLoaded());
            click(groups.getListView(), 2);
            AcclimationEffectActivity group = DirectorFromDrawer.next(groups, AcclimationEffectActivity.class);
            // Rows: 5 start date, 7 end date.

            pickDate(group, 7, "end_date", today.minusDays(5));
            assertEquals(group.getString(R.string.pop_up_message_end_before_start), Screens.error(group));
            dismissError(group);
            // Yesterday is after the start but leaves out today, which is refused while
            // acclimation is on.
            pickDate(group, 7, "end_date", today.minusDays(1));
            assertEquals(group.getString(R.string.pop_up_message_today_not_included), Screens.error(group));
            dismissError(group);
            // Neither refused date reached the Director.
            assertEquals(today.plusDays(10), pink.acclimationEnd);

            // Switched off, the dates are sent as they are.
            toggle(group.getListView(), 1);
            phone.await(() -> !pink.acclimation);
            assertEquals(today.minusDays(1), pink.acclimationEnd);
            assertEquals(today.minusDays(3), pink.acclimationStart);
        }
    }
}
