/*
 * Checks that AccountInformationActivity shows the logged-in account from CloudStandIn and sends
 * each edit back to it. setUp seeds the account's user JSON, logs in through Cloud, builds the
 * screen and waits until the country row shows the seeded value. The tests then tap UITableView
 * cells, fill the dialog that appears and wait for the same user object to change. In section 0,
 * state is row 6 and country is row 7; section 1 row 0 deletes the account.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.prime.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountInformationActivityTest {
    private CloudStandIn cloud;
    private JSONObject user;
    private AccountInformationActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
        user = cloud.accounts.get("ann@example.com").user;
        // user is the JSONObject the cloud holds for the account, so values seeded here are what
        // the screen loads, and the tests read the screen's edits back from it.
        user.put("first", "Ann").put("country", "United States").put("state", "Texas");
        Cloud.logIn();
        activity = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        // Row 7 showing United States means the account has loaded; cell can return null before
        // the table has its rows, hence the null check.
        await(() -> cell(0, 7) != null && cell(0, 7).description.getText().toString().equals("United States"));
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    private GenericViewHolder cell(int section, int row) {
        ShadowLooper.idleMainLooper();
        UITableView table = activity.findViewById(R.id.tableView);
        // The table is measured and laid out at a fixed 480 by 1600 so its cells are bound before
        // getCell looks them up.
        table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 480, 1600);
        return (GenericViewHolder) table.getCell(new IndexPath(section, row));
    }

    private AlertDialog tap(int section, int row) {
        cell(section, row).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog the cell opened, taken as the latest one shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void eachFieldEditedIsSavedUnderItsName() throws Exception {
        // Rows 0 to 5 of section 0 are edited in this order, and each edit must land under the
        // field name at the same index.
        String[] fields = {"first", "last", "address1", "address2", "city", "postal_code"};
        assertEquals("Ann", cell(0, 0).description.getText().toString());
        for (int row = 0; row < fields.length; row++) {
            AlertDialog dialog = tap(0, row);
            ((EditText) dialog.findViewById(R.id.name)).setText("value " + row);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // A final copy of row for the lambda, which cannot capture the changing loop variable.
            int saved = row;
            await(() -> user.optString(fields[saved]).equals("value " + saved));
            assertEquals("value " + row, cell(0, row).description.getText().toString());
        }
        // State was not among the edited fields, so it keeps its seeded value.
        assertEquals("Texas", user.getString("state"));
    }

    @Test
    public void aCountryBringsItsStatesAndTheFirstIsTakenUntilOneIsChosen() throws Exception {
        assertEquals("Texas", cell(0, 6).description.getText().toString());
        // Item 1 of the country list is Canada here; with no state chosen yet, the state becomes
        // the new country's first, Alberta.
        shadowOf(tap(0, 7)).clickOnItem(1);
        await(() -> user.optString("country").equals("Canada"));
        assertEquals("Alberta", user.getString("state"));

        // Item 8 of Canada's state list is Ontario, which then replaces the first state.
        shadowOf(tap(0, 6)).clickOnItem(8);
        await(() -> user.optString("state").equals("Ontario"));
        assertEquals("Ontario", cell(0, 6).description.getText().toString());
    }

    @Test
    public void deletingTheAccountTakesItsPassword() throws Exception {
        AlertDialog dialog = tap(1, 0);
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("wrong12");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> Screens.error(activity) != null);
        assertEquals(activity.getString(com.c2.comm.R.string.ERROR_INVALID_PASSWORD), Screens.error(activity));
        assertTrue(cloud.accounts.containsKey("ann@example.com"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error")).dismiss();

        dialog = tap(1, 0);
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText("secret1");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        // A successful delete also ends the login and sends the user to the launcher with
        // CLEAR_DISPLAY set.
        assertTrue(launcher.getBooleanExtra(LauncherActivity.CLEAR_DISPLAY, false));
        assertFalse(cloud.accounts.containsKey("ann@example.com"));
        assertFalse(MyCookieStore.loggedIn());
    }
}
