/*
 * Checks what the application sets up when it starts and how it reports the app coming to and
 * leaving the foreground. The foreground reports are counted as broadcasts that the shadow
 * application records. Leaving is reported only after a second passes with no screen resumed, and
 * returning reports becoming active again.
 */
package com.mivivio.prime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.c2.comm.Comm;
import com.c2.comm.DeviceTypes;
import com.mivivio.comm.MyCookieStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.CookieHandler;
import java.net.CookieManager;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * Counts every broadcast with this action that has been recorded since the test began, so the
     * counts only grow across the test.
     */
    private static long count(String action) {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(action::equals).count();
    }

    @Test
    public void startJoinsTheTransportAndTheCookieStore() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

        // Starting the app gives the transport layer the application and installs the app's cookie
        // store as the default handler's store.
        assertSame(app, Comm.application);
        assertTrue(DeviceTypes.MYAI);
        assertTrue(((CookieManager) CookieHandler.getDefault()).getCookieStore() instanceof MyCookieStore);
    }

    @Test
    public void leavingTheAppIsToldOnceASecondHasPassedWithoutAResume() throws InterruptedException {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Resuming the first screen reports becoming active exactly once.
        assertEquals(1, count(DeviceTypes.DID_BECOME_ACTIVE_NOTIFICATION));

        // Moving to another screen within the second is no leaving.
        first.pause();
        Robolectric.buildActivity(Activity.class).setup();
        // Waits 1.3 s, longer than the one-second grace, so that a pending leave report would
        // already have been sent.
        Thread.sleep(1300);
        assertEquals(0, count(DeviceTypes.WILL_RESIGN_ACTIVE_NOTIFICATION));
        assertEquals(1, count(DeviceTypes.DID_BECOME_ACTIVE_NOTIFICATION));

        // This time no other screen is started after the pause, so once the grace passes a leave
        // report is due.
        first.resume().pause();
        Thread.sleep(1300);
        assertEquals(1, count(DeviceTypes.WILL_RESIGN_ACTIVE_NOTIFICATION));

        first.resume();
        // Resuming after the leave report sends a second become-active report.
        assertEquals(2, count(DeviceTypes.DID_BECOME_ACTIVE_NOTIFICATION));
    }
}
