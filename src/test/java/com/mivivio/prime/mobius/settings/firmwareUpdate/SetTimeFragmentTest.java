/*
 * Checks the dialog that sets the devices' clocks again after an update, hosted in a plain
 * fragment that records the listener calls. setTime() attaches the host first, builds one entry
 * for the tank's first device with shouldSetTime, and shows the dialog in the host's child
 * fragment manager with a fixed date. One test checks that the run finishes and that each progress
 * call runs on the main thread. The other saves and destroys the activity, then checks that the
 * restored screen has no background fragment left.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.c2.comm.model.DateTime;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/** Setting the clock of the updated devices again, as the update screen does after an update. */
@RunWith(RobolectricTestRunner.class)
public class SetTimeFragmentTest extends TankRun {
    /** Stands for the update screen that hosts the dialog. */
    public static class Host extends Fragment implements SetTimeFragment.Listener {
        /**
         * One entry per progress call: true when the call ran on the main looper's thread.
         */
        final java.util.List<Boolean> progressOnMainThread = new ArrayList<>();
        boolean finished;

        @Override
        public void timeSettingProgress() {
            progressOnMainThread.add(Looper.myLooper() == Looper.getMainLooper());
        }

        @Override
        public void finishedSettingTime() {
            finished = true;
        }
    }

    private ActivityController<FragmentActivity> screen;
    private Host host;

    /** Shows the dialog setting the light's clock, with the host attached before the task runs. */
    private void setTime() {
        screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = new Host();
        // commitNow attaches the host at once, so its child fragment manager can take the dialog
        // straight away.
        screen.get().getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        UpdateEntry entry = new UpdateEntry(tank.getDevices().get(0));
        entry.shouldSetTime = true;
        // Gson builds the DateTime from JSON; loadDate is the current time, while the date, offset
        // and zone are fixed values in UTC.
        DateTime time = TankList.getGson().fromJson("{\"loadDate\":" + System.currentTimeMillis()
                + ",\"date\":1800000000000,\"offset\":0,\"olson\":\"UTC\",\"posix\":\"UTC0\"}", DateTime.class);
        SetTimeFragment.create(host.getChildFragmentManager(), new List<>(Collections.singletonList(entry)), time);
        // Runs the dialog's transaction now, so it is attached before any background work starts.
        host.getChildFragmentManager().executePendingTransactions();
    }

    @Test
    public void progressReachesTheScreenOnTheMainThread() throws InterruptedException {
        // Other background work runs first, so the dialog is attached when the task starts.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks on the latch until setTime() has attached the dialog; countDown then lets the
        // queued work go on.
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        setTime();
        busy.countDown();

        await(() -> host.finished);
        // No recorded progress call may have run off the main thread.
        assertFalse(host.progressOnMainThread.contains(false));
    }

    @Test
    public void theDialogRestoredAfterTheProcessWasKilledCloses() {
        setTime();
        Bundle saved = new Bundle();
        // Goes through the steps of a killed process: the state is saved into the bundle and the
        // activity is destroyed.
        screen.pause().stop().saveInstanceState(saved).destroy();

        // A new activity restored from the bundle recreates the host under its tag.
        FragmentActivity restored = Robolectric.buildActivity(FragmentActivity.class).setup(saved).get();

        Fragment restoredHost = restored.getSupportFragmentManager().findFragmentByTag("host");
        // Lets the restored child fragments settle before the lookup.
        restoredHost.getChildFragmentManager().executePendingTransactions();
        assertNull(restoredHost.getChildFragmentManager().findFragmentByTag("background_fragment"));
    }
}
