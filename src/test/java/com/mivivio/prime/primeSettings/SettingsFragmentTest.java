/*
 * Checks each settings row of the settings tab against the light held by mSaved: the password
 * dialog, the date and time screen, the indicator LED screen and the tank name dialog. setUp opens
 * the app and waits until the demo rows are listed, so every test starts on a filled list. Each
 * test taps a row by its label text, fills the dialog or screen it opens, then waits for the
 * light's recorded state to change. The helpers find rows by label through Screens. assertError
 * dismisses the error dialog it checks, so it can be called again on the same activity.
 */
package com.mivivio.prime.primeSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorSettings.DateAndTimeActivity;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.ShadowWifiNetwork;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class SettingsFragmentTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();
    /**
     * Set in setUp from the settings tab; list() and tap() read their rows through it.
     */
    private SettingsFragment mSettings;

    @Before
    public void setUp() throws Exception {
        mSaved.open();
        // The cast holds only if the settings tab's fragment is a SettingsFragment.
        mSettings = (SettingsFragment) mSaved.tab(R.id.tab_settings);
        // The demo rows show once the identity and the login probe have come back.
        LocalHttpsServer.await(() -> Screens.row(list(), R.id.label, mSettings.getString(R.string.ps_enter_demo)) >= 0);
    }


    @Test
    public void setPasswordSendsTheNewPasswordToTheLight() throws Exception {
        // Both fields get the same ten-letter text, so the dialog's length and match checks pass.
        AlertDialog dialog = passwordDialog("reef-secret", "reef-secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The light's password changes only after the dialog sent it; the dialog closing is
        // awaited next, as it may close after the light answers.
        LocalHttpsServer.await(() -> mSaved.light.password.equals("reef-secret"));
        LocalHttpsServer.await(() -> !dialog.isShowing());
    }

    @Test
    public void aShortOrUnconfirmedPasswordIsRefusedBeforeAnythingIsSent() throws Exception {
        // "reef" is typed in both fields, so only the length check can refuse it.
        AlertDialog dialog = passwordDialog("reef", "reef");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertError(mSaved.activity);

        ((EditText) dialog.findViewById(R.id.password)).setText("reef-secret");
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText("reef-secrets");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertError(mSaved.activity);
        // The light's password is still empty after both refusals, so neither press sent anything,
        // and the dialog stays open for another try.
        assertEquals("", mSaved.light.password);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dateAndTimeShowsTheLightsClockAndSetsItsZone() throws Exception {
        tap(R.string.ps_date_and_time);
        DateAndTimeActivity time = Screens.started(DateAndTimeActivity.class);
        ListView rows = time.getListView();
        // The Chicago description row shows that the light's zone has been read and listed before
        // the picker is opened.
        LocalHttpsServer.await(() -> Screens.row(rows, R.id.description, time.getString(R.string.AmericaChicago)) >= 0);

        Screens.tap(rows, R.id.label, time.getString(R.string.timezone));
        AlertDialog zones = (AlertDialog) ((DialogFragment) time.getSupportFragmentManager().findFragmentByTag("timezonePicker")).getDialog();
        Screens.choose(zones, time.getString(R.string.AmericaNewYork));
        // Choosing the New York entry is expected to reach the light as the location "America/New
        // York", spelled with a space.
        LocalHttpsServer.await(() -> mSaved.light.location.equals("America/New York"));
    }

    @Test
    public void indicatorLedSwitchesStealthAndAutoDimOnTheLight() throws Exception {
        // Waits until the settings tab has read the light's stealth state before the LED screen is
        // opened.
        LocalHttpsServer.await(() -> mSaved.light.requests.contains("GET /api/stealth"));
        tap(R.string.ps_indicator_led);
        IndicatorLedActivity led = Screens.started(IndicatorLedActivity.class);
        ListView rows = led.getListView();

        // The switch is found through the row that carries the label, see switchOf.
        switchOf(rows, led.getString(R.string.ps_stealth_mode)).performClick();
        LocalHttpsServer.await(() -> mSaved.light.stealth.optBoolean("enable"));
        switchOf(rows, led.getString(R.string.ps_auto_dim_enabled)).performClick();
        Screens.tap(rows, R.id.label, led.getString(R.string.ps_auto_dim_max_intensity));
        Screens.choose((AlertDialog) ((DialogFragment) led.getSupportFragmentManager().findFragmentByTag("auto_dim_dialog")).getDialog(), "20%");
        // The 20% choice is expected to reach the light as intensity 200, with dim turned on by
        // the auto-dim switch above.
        LocalHttpsServer.await(() -> mSaved.light.stealth.optInt("intensity") == 200);
        assertTrue(mSaved.light.stealth.optBoolean("dim"));
    }

    @Test
    public void tankNameIsKeptOnThePhoneAndOnTheLight() throws Exception {
        tap(R.string.ps_tank_name);
        // The tank name and password dialogs live in the fragment's child fragment manager, while
        // the error dialog that assertError finds lives in the activity's.
        DialogFragment fragment = (DialogFragment) mSettings.getChildFragmentManager().findFragmentByTag("tank_name_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Frag Tank");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalHttpsServer.await(() -> "Frag Tank".equals(mSaved.light.dictionary.get("tank_name")));
        // The new name is kept both in the light's dictionary under tank_name and on the phone as
        // the selected device's name.
        assertEquals("Frag Tank", DeviceList.get(RuntimeEnvironment.getApplication()).getSelectedDevice().getName());
    }

    /**
     * Opens the set-password dialog from its row and fills both fields, but leaves pressing the
     * button to the caller.
     */
    private AlertDialog passwordDialog(String password, String confirm) {
        tap(R.string.ps_set_password);
        DialogFragment fragment = (DialogFragment) mSettings.getChildFragmentManager().findFragmentByTag("set_password_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText(confirm);
        return dialog;
    }

    /** An error dialog shows on activity; it is closed again. */
    static void assertError(FragmentActivity activity) {
        // Fails the test when no fragment is tagged "error" on the activity.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
        assertNotNull(error);
        // dismiss() commits its removal asynchronously, so the main looper is idled; otherwise a
        // later assertError could still find this dialog and pass without a new error.
        error.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Switch switchOf(ListView rows, String label) {
        // The row position is used as a child index, which matches only while the list is not
        // scrolled, so its first child is row 0.
        int position = Screens.row(rows, R.id.label, label);
        return rows.getChildAt(position).findViewById(R.id.list_switch);
    }

    private ListView list() {
        return mSettings.getListView();
    }

    /**
     * label is a string resource id; its text is looked up and matched against each row's
     * R.id.label.
     */
    private void tap(int label) {
        Screens.tap(list(), R.id.label, mSettings.getString(label));
    }
}
