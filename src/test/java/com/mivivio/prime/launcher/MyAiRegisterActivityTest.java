/*
 * Checks the registration screen against a local cloud started fresh for each test, seeded with
 * one account. A valid form creates the account and replaces the fields with a confirmation.
 * Malformed input is refused on the screen before any request is sent. An address that already has
 * an account is refused, and its stored password is left as it was.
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

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyAiRegisterActivityTest {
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
     * Builds a new screen, fills the address, the password and its confirmation, then taps
     * register. Refusals found on the screen show at once, while cloud replies arrive later.
     */
    private static MyAiRegisterActivity register(String email, String password, String confirm) {
        MyAiRegisterActivity activity = Robolectric.buildActivity(MyAiRegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirm);
        activity.findViewById(R.id.register).performClick();
        return activity;
    }

    @Test
    public void registeringMakesTheAccountAndShowsTheConfirmation() throws Exception {
        MyAiRegisterActivity activity = register(" bob@example.com ", "secret2", "secret2");
        await(() -> activity.findViewById(R.id.registration_successful).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, activity.findViewById(R.id.register_fields).getVisibility());
        assertEquals("secret2", cloud.accounts.get("bob@example.com").password);
    }

    @Test
    public void theFormIsCheckedBeforeSendingAndATakenAddressIsRefused() throws Exception {
        // These refusals are read without waiting, because the checks run on the screen before
        // anything is sent.
        MyAiRegisterActivity activity = register("bob@example", "secret2", "secret2");
        assertEquals(activity.getString(R.string.pop_up_message_invalid_email_address), Screens.error(activity));
        activity = register("bob@example.com", "secret2", "secret3");
        assertEquals(activity.getString(R.string.pop_up_message_passwords_unequal), Screens.error(activity));
        // The password " abcde " is evidently trimmed to the five characters "abcde", which then
        // match the confirmation and are too short. The raw seven-character value would pass the
        // length that "secret2" passes.
        activity = register("bob@example.com", " abcde ", "abcde");
        assertEquals(activity.getString(R.string.pop_up_message_passwords_too_short), Screens.error(activity));
        // None of the three refused forms reached the cloud, so only the seeded account exists.
        assertEquals(1, cloud.accounts.size());

        MyAiRegisterActivity taken = register("ann@example.com", "secret2", "secret2");
        await(() -> Screens.error(taken) != null);
        // A taken address is reported with the invalid-email message, and the existing account
        // keeps "secret1".
        assertEquals(taken.getString(R.string.pop_up_message_invalid_email_address), Screens.error(taken));
        assertEquals("secret1", cloud.accounts.get("ann@example.com").password);
        assertTrue(taken.findViewById(R.id.register_fields).getVisibility() == View.VISIBLE);
    }
}
