/*
 * Fills in the feedback form and sends it as a ticket to the cloud object, which keeps each
 * received ticket in its tickets list. sendEnabled reads the send action's state by building a
 * menu and running the activity's create and prepare callbacks on it, so the result reflects the
 * fields as they stand. The test also checks that the saved device list goes into the ticket body
 * and that the email is kept for the next form.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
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
     * A fresh menu on every call, so the enabled state is worked out again from the current field
     * contents.
     */
    private static boolean sendEnabled(FeedbackActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_send).isEnabled();
    }

    @Test
    public void aTicketGoesToTheSupportDeskOnceTheFormIsComplete() throws Exception {
        // This activity is only built, not set up, and serves as a context for saving a device
        // before the form opens.
        DeviceList.get(Robolectric.buildActivity(FeedbackActivity.class).get())
                .addDevice(Device.type.PRIME, "Reef", Device.connection.LOCAL, "A1B2C3D4E5F6", Device.subtype.NONE);
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example");
        assertFalse(sendEnabled(activity));
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        assertTrue(sendEnabled(activity));

        shadowOf(activity).clickMenuItem(R.id.action_send);
        // The activity finishes once the ticket is sent, so the test waits for that before reading
        // tickets.
        await(activity::isFinishing);

        JSONObject ticket = cloud.tickets.get(0);
        assertEquals("Android Feedback", ticket.getString("subject"));
        assertEquals("Ann Lee", ticket.getJSONObject("requester").getString("name"));
        assertEquals("ann@example.com", ticket.getJSONObject("requester").getString("email"));
        // The body lists the saved device as type-serial followed by its connection.
        assertTrue(ticket.getJSONObject("comment").getString("body").contains("prime-A1B2C3D4E5F6 (LOCAL)"));
        FeedbackActivity next = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The email sent last is filled in when the form opens again.
        assertEquals("ann@example.com", ((EditText) next.findViewById(R.id.email)).getText().toString());
    }
}
