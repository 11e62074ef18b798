package com.mivivio.prime.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.AiFiColorList;
import com.mivivio.prime.primeControl.model.RampModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helper: opens the screens the app starts as the system would, taps list rows by their
 * text, reads the error shown, and forgets the app's singletons between tests.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper until done holds, 10 s at most, its clock moving on as the wall clock
     * does, so that what the app posts with a delay runs too.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        LocalHttpsServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        });
    }

    /** The intent of the next screen the app starts that is of type (others are passed over). */
    public static Intent startedIntent(Class<? extends Activity> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                    return true;
                }
            return false;
        });
        return started[0];
    }

    /** Opens the next screen of type that the app starts, with the intent it built. */
    public static <T extends Activity> T started(Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, startedIntent(type)).setup().get();
    }

    /** The position of the first row of list that shows text in a view with id, or -1. */
    public static int row(ListView list, int id, CharSequence text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row == null ? null : row.findViewById(id);
            if (view != null && view.getVisibility() == View.VISIBLE && text.toString().contentEquals(view.getText()))
                return i;
        }
        return -1;
    }

    /** Taps the first row of list that shows text in a view with id. */
    public static void tap(ListView list, int id, CharSequence text) {
        int position = row(list, id, text);
        if (position < 0)
            fail("no row " + text);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of a list dialog (a chooser) whose text is text. */
    public static void choose(AlertDialog dialog, CharSequence text) {
        assertNotNull(dialog);
        tap(dialog.getListView(), android.R.id.text1, text);
    }

    /** The message of the error dialog the activity shows, or null. */
    public static String error(FragmentActivity activity) {
        ShadowLooper.idleMainLooper();
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
        return error == null ? null : ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The app's singletons live for the process; each test starts and ends with none. */
    public static void forgetSingletons() {
        try {
            for (Class<?> type : new Class<?>[] { DeviceList.class, RampModel.class, AiFiColorList.class,
                    Class.forName("com.mivivio.prime.primeEffects.WeatherEventList"),
                    com.mivivio.prime.directorMain.model.TankList.class }) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
