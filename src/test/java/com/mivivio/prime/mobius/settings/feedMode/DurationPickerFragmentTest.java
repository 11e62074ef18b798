/*
 * Shows the duration picker dialog from a bare activity, sets its four wheels and reads back the
 * value it delivers, to check the sum and the clamping to its bounds. The wheels are found by
 * walking the dialog's view tree. Their order follows the layout: hours, minutes, seconds and 50
 * ms steps.
 */
package com.mivivio.prime.mobius.settings.feedMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DurationPickerFragmentTest {

    public static class Host extends AppCompatActivity implements DurationPickerFragment.DurationPickerListener {
        /**
         * Every delivered value is kept; pick returns the last one, so each call reads its own
         * result.
         */
        final ArrayList<Long> picked = new ArrayList<>();

        @Override
        public void onTimeChanged(String requestKey, long milliseconds) {
            picked.add(milliseconds);
        }
    }

    /**
     * Depth-first walk that appends NumberPickers in layout order; the test relies on that order
     * being hours, minutes, seconds and steps.
     */
    private static void collectPickers(View view, ArrayList<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectPickers(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static long pick(Host host, int hours, int minutes, int seconds, int steps) {
        // The feed mode timeout: 1 s to 2 h in 50 ms steps, starting at 10 minutes.
        DurationPickerFragment picker = DurationPickerFragment.create("timeout", "Timeout", 1000, 2 * 3600000, 50, 600000);
        picker.show(host.getSupportFragmentManager(), "timeout_dialog");
        // Runs the show transaction so the dialog and its wheels exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ArrayList<NumberPicker> wheels = new ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), wheels);
        assertEquals(4, wheels.size());
        // The start value of 600000 ms is ten minutes, so the minutes wheel reads 10.
        assertEquals(10, wheels.get(1).getValue());
        wheels.get(0).setValue(hours);
        wheels.get(1).setValue(minutes);
        wheels.get(2).setValue(seconds);
        wheels.get(3).setValue(steps);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's result reach the host before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return host.picked.get(host.picked.size() - 1);
    }

    @Test
    public void thePickedDurationStaysWithinTheBounds() {
        Host host = Robolectric.setupActivity(Host.class);
        // One minute, thirty seconds and 11 steps of 50 ms: 60000 + 30000 + 550 = 90550 ms.
        assertEquals(90550, pick(host, 0, 1, 30, 11));
        // all wheels at zero is below the minimum of 1 s
        assertEquals(1000, pick(host, 0, 0, 0, 0));
        // 2 h 59 min is above the maximum of 2 h
        assertEquals(2 * 3600000, pick(host, 2, 59, 0, 0));
    }
}
