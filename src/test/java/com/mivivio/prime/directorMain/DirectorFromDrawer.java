package com.mivivio.prime.directorMain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.DirectorStandIn;
import standin.PhoneWifi;

/**
 * Test helper: the Director stand-in saved in the drawer as a LOCAL Director, the phone on the home
 * Wi-Fi, and its home opened by a tap on its drawer row. Tests using it register
 * standin.ShadowWifiNetwork; close() stops the stand-in and forgets the app's singletons.
 */
public final class DirectorFromDrawer implements AutoCloseable {
    public final DirectorStandIn director;
    public final LauncherActivity launcher;
    public final DirectorMainFragment home;
    private final ActivityController<LauncherActivity> launcherController;

    public DirectorFromDrawer() throws Exception {
        this(director -> { });
    }

    /** As above, with the controller's starting state set by start first. */
    public DirectorFromDrawer(Consumer<DirectorStandIn> start) throws Exception {
        Screens.forgetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        director = new DirectorStandIn();
        // Today at 14:07 on the Director's clock, in the day of its ramps.
        director.setTime(LocalDate.now().atTime(14, 7));
        start.accept(director);
        PhoneWifi.join("HomeNet", "127.0.0.1", "127.0.0.1");
        DirectorStandIn.addToDrawer(context);

        launcherController = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = launcherController.get();
        ShadowLooper.idleMainLooper();
        ListView drawer = launcher.findViewById(R.id.list);
        // Row 0 is the Wi-Fi header, row 1 the Director.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        ShadowLooper.idleMainLooper();
        home = (DirectorMainFragment) launcher.getSupportFragmentManager().findFragmentByTag("director_fragment");
        LocalHttpsServer.await(() -> home.getView() != null
                && ((ViewPager) home.getView().findViewById(R.id.pager)).getAdapter() != null);
        ShadowLooper.idleMainLooper();
    }

    /** The screen that activity started last, created and resumed as the app would. */
    public static <T extends Activity> T next(Activity activity, Class<T> type) {
        return start(activity, type).get();
    }

    /** As next, giving the screen's controller. */
    public static <T extends Activity> ActivityController<T> start(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("started " + intent + ", not " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper until condition holds, read while the Director answers nothing. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        LocalHttpsServer.await(() -> {
            synchronized (director) {
                return condition.getAsBoolean();
            }
        });
    }

    @Override
    public void close() throws Exception {
        // The user leaves the app, which stops the screens' timers, and the requests still under
        // way (queued one after another) are answered before the Director goes.
        launcherController.pause().stop().destroy();
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.execute(answered::countDown);
        LocalHttpsServer.await(() -> answered.getCount() == 0);
        director.close();
        Screens.forgetSingletons();
    }
}
