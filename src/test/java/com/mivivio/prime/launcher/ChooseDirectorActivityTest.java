/*
 * Checks both choices of ChooseDirectorActivity: a new Director leads to ConnectPromptActivity
 * with KEY_IS_AIFI false, an existing one leads to AddDirectorActivity, and the chooser finishes
 * in both cases.
 */
package com.mivivio.prime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivivio.prime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseDirectorActivityTest {

    @Test
    public void aNewDirectorIsSetUpOverItsWifiAnExistingOneIsAddedBySerial() {
        ChooseDirectorActivity activity = Robolectric.buildActivity(ChooseDirectorActivity.class).setup().get();
        activity.findViewById(R.id.new_director).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectPromptActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so a missing extra fails this check and the extra must be sent as
        // false.
        assertFalse(next.getBooleanExtra(ConnectPromptActivity.KEY_IS_AIFI, true));
        assertTrue(activity.isFinishing());

        // A fresh activity is built, since the first one has finished.
        activity = Robolectric.buildActivity(ChooseDirectorActivity.class).setup().get();
        activity.findViewById(R.id.existing_director).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddDirectorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
