/*
 * Checks the licence prompt's two answers. Accepting stores EULA_KEY2 as true, and later shows
 * open nothing. Declining finishes the activity, leaves the flag unset and lets the prompt show
 * again.
 */
package com.mivivio.prime.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EulaCheckDialogTest {

    private static AlertDialog showDialog(Activity activity) {
        // Cleared first, so a null result means this show call opened no dialog rather than
        // returning an earlier one.
        ShadowAlertDialog.reset();
        new EulaCheckDialog(activity).show();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void acceptingIsRememberedAndTheDialogStaysAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AlertDialog dialog = showDialog(activity);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA_KEY2", false));
        // With the flag stored, show opens nothing.
        assertNull(showDialog(activity));
    }

    @Test
    public void decliningFinishesTheActivityAndAsksAgainNextTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        showDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("EULA_KEY2", false));
        // Nothing was stored, so the prompt comes back.
        assertTrue(showDialog(activity).isShowing());
    }
}
