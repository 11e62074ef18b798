package com.mivivio.prime.primeMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class PrimeUpdatingFragmentTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WifiLightStandIn mLight;

    @Before
    public void setUp() throws Exception {
        mLight = mSaved.light;
    }


    @Test
    public void theLightDownloadsItsNewVersionAndTheAppInstallsItOnTheLightAndItsChildren() throws Exception {
        // The version the light reports as ready; once installed, the parent and both children
        // carry it.
        mLight.nextFirmware = "2.6.0-80";
        AlertDialog prompt = updatePrompt();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> updating() instanceof PrimeUpdatingFragment);
        ListView rows = ((PrimeUpdatingFragment) updating()).getListView();
        // The light's row shows its download as it goes.
        Screens.await(() -> {
            int row = Screens.row(rows, android.R.id.text2, WifiLightStandIn.SERIAL);
            // Until the row exists Screens.row is negative; otherwise the row is built fresh on
            // each poll so that its current progress is read.
            ProgressBar bar = row < 0 ? null : rows.getAdapter().getView(row, null, rows).findViewById(R.id.update_background);
            // Progress strictly between 0 and 100 means the download was seen while under way, not
            // before it began or after it ended.
            return bar != null && bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0 && bar.getProgress() < 100;
        });
        install();
        for (WifiLightStandIn.Light light : List.of(mLight.parent, mLight.children.get(0), mLight.children.get(1)))
            assertEquals("2.6.0-80", light.firmware);
        assertTrue(mLight.requests.contains("PUT /api/firmware/startupdate"));
    }

    @Test
    public void theAppUploadsItsOwnImageToALightBehindIt() throws Exception {
        // All three lights are set to 2.4.0-60 and offered nothing newer, so the prompt names
        // 2.5.1 instead and the install uploads that image with a POST.
        for (WifiLightStandIn.Light light : List.of(mLight.parent, mLight.children.get(0), mLight.children.get(1)))
            light.firmware = "2.4.0-60";
        mLight.nextFirmware = "2.4.0-60";
        AlertDialog prompt = updatePrompt();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("2.5.1"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        install();
        assertEquals("2.5.1-75", mLight.parent.firmware);
        assertEquals("2.5.1-75", mLight.children.get(1).firmware);
        assertTrue(mLight.requests.contains("POST /api/firmware"));
    }

    @Test
    public void aChildWhoseUpdateFailsIsRetriedFromItsRow() throws Exception {
        mLight.nextFirmware = "2.6.0-80";
        WifiLightStandIn.Light child = mLight.children.get(0);
        // One failure makes this child's first update attempt fail, so its row shows retry;
        // tapping the row retries it until done shows.
        child.failures = 1;
        updatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> updating() instanceof PrimeUpdatingFragment);
        ListView rows = ((PrimeUpdatingFragment) updating()).getListView();
        Screens.await(() -> shown(rows, child.serial, R.id.retry));

        shadowOf(rows).performItemClick(Screens.row(rows, android.R.id.text2, child.serial));
        Screens.await(() -> shown(rows, child.serial, R.id.done));
        install();
        assertEquals("2.6.0-80", child.firmware);
        assertTrue(mLight.requests.contains("PUT /api/firmware/retry"));
    }

    @Test
    public void theLightLeadsTheListAndAChildOfAnotherImageGetsNoUpdate() throws Exception {
        mLight.nextFirmware = "2.6.0-80";
        WifiLightStandIn.Light other = mLight.children.get(1);
        // An empty img marks this child as of another image; its row shows the no-update message
        // and it keeps 2.5.1-75 while its sibling moves to 2.6.0-80.
        other.img = "";
        updatePrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> updating() instanceof PrimeUpdatingFragment);
        ListView rows = ((PrimeUpdatingFragment) updating()).getListView();
        Screens.await(() -> rows.getAdapter().getCount() == 3);
        // The light's own row leads the list at position 0.
        assertEquals(0, Screens.row(rows, android.R.id.text2, WifiLightStandIn.SERIAL));
        // Compares the position of the row showing the no-update message with the position of the
        // row holding this child's serial.
        Screens.await(() -> Screens.row(rows, R.id.update_message, mSaved.activity.getString(R.string.update_status_no_update))
                == Screens.row(rows, android.R.id.text2, other.serial));

        install();
        assertEquals("2.6.0-80", mLight.children.get(0).firmware);
        assertEquals("2.5.1-75", other.firmware);
    }

    @Test
    public void theChangeLogShowsThePageTheLightNames() throws Exception {
        mLight.nextFirmware = "2.6.0-80";
        mLight.changeLogs.put("2.6.0-80", List.of("Storms can last longer"));
        // The neutral button opens the change log instead of starting the update.
        updatePrompt().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ChangeLogActivity changes = Screens.started(ChangeLogActivity.class);
        TextView text = changes.findViewById(R.id.changeLogText);
        LocalHttpsServer.await(() -> text.getText().toString().contains("Storms can last longer"));
        // The page shown is the one stored under the version the light offers, and the text names
        // that version.
        assertTrue(text.getText().toString().contains("2.6.0-80"));
    }

    /** Whether the row of the light with serial shows the view with id. */
    private static boolean shown(ListView rows, String serial, int id) {
        int row = Screens.row(rows, android.R.id.text2, serial);
        // The row check comes first, so a light not yet listed gives false instead of a bad
        // adapter position.
        return row >= 0 && rows.getAdapter().getView(row, null, rows).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Fragment updating() {
        // Returns whatever fragment fills fragment_container, which is the update screen while the
        // update runs.
        return mSaved.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the light; its dashboard offers the update. */
    private AlertDialog updatePrompt() throws InterruptedException {
        mSaved.open();
        // The dashboard tabs hold the prompt as a DialogFragment tagged "update_dialog" in their
        // child fragment manager; getDialog returns the AlertDialog whose buttons the tests press.
        DialogFragment prompt = (DialogFragment) mSaved.tabs().getChildFragmentManager().findFragmentByTag("update_dialog");
        return (AlertDialog) prompt.getDialog();
    }

    /** Waits for the update to be ready, installs it and waits until the app is back on the light. */
    private void install() throws InterruptedException {
        LocalHttpsServer.await(() -> updating() instanceof PrimeUpdatingFragment);
        View install = updating().getView().findViewById(R.id.install);
        // Install is shown only once the update is ready.
        Screens.await(() -> install.getVisibility() == View.VISIBLE);
        install.performClick();
        // The tabs are null while the update screen is shown, so they are checked before the
        // control tab is read.
        Screens.await(() -> mSaved.tabs() != null && mSaved.activity.findViewById(R.id.tab_control).isEnabled());
    }
}
