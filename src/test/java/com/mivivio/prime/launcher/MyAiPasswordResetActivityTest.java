/*
 * Checks the password-reset screen against a local cloud started fresh for each test. A known
 * address is sent for reset, and the screen then hides its fields and shows a success view. An
 * unknown address shows the cloud's error and records no reset.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.mivivio.prime.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyAiPasswordResetActivityTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = Cloud.start();
    }

    @After
    public void tearDown() {
        cloud.close();
    }

    /**
     * Fills the address and taps reset. The request completes later, so callers wait on the
     * success view or on the error dialog.
     */
    private static MyAiPasswordResetActivity reset(String email) {
        MyAiPasswordResetActivity activity = Robolectric.buildActivity(MyAiPasswordResetActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        activity.findViewById(R.id.reset_password).performClick();
        return activity;
    }

    @Test
    public void aResetIsAskedForTheAccountsAddress() throws Exception {
        MyAiPasswordResetActivity activity = reset("ann@example.com ");
        await(() -> activity.findViewById(R.id.password_reset_successful).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.password_reset_fields).getVisibility());
        // Exactly one reset is recorded, for the trimmed address.
        assertEquals(Collections.singletonList("ann@example.com"), cloud.resets);
    }

    @Test
    public void anUnknownAddressShowsTheClouds() throws Exception {
        MyAiPasswordResetActivity activity = reset("bob@example.com");
        await(() -> Screens.error(activity) != null);

        // The error shown includes the refused address, and no reset reaches the cloud's list.
        assertTrue(Screens.error(activity).contains("bob@example.com"));
        assertTrue(cloud.resets.isEmpty());
    }
}
