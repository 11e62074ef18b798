/*
 * Checks that the block editor's time picker stores a chosen off time in the selected pulse block.
 * The test builds a pump whose schedule holds a constant-speed block and a selected pulse block,
 * hosts the editor, and lays out and draws the slider view so its slider rectangles exist. A tap
 * above the off-time slider opens a duration picker nested inside the info fragment. Setting its
 * wheels to 2.5 s and pressing OK must write 2500 into the block.
 */
package com.mivivio.prime.mobius.flow.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.flow.EditFlowFragment;
import com.mivivio.prime.mobius.settings.feedMode.DurationPickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditFlowBlockTest {

    /**
     * Collects every NumberPicker below view, depth first in child order. The NumberPicker check
     * comes first because a NumberPicker is itself a ViewGroup, and its inner views must not be
     * walked.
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

    /** Edits the off time of a pulse block: tap the time above its slider, pick 2.5 s, OK. */
    @Test
    public void tappingABlocksTimeAndPickingOneStoresItInTheBlock() {
        Context context = RuntimeEnvironment.getApplication();
        TDevice pump = new TDevice("012114P01ab00", M.Model.Nero5);
        pump.primitive = M.PrimitiveType.PumpV1;
        BlockSchedule blocks = new BlockSchedule(new byte[0][]);
        blocks.add(new Point(0, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed)));
        Point pulse = new Point(720, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.Pulse));
        blocks.add(pulse);
        // Selecting the pulse block makes the editor show the pulse sliders rather than the
        // constant-speed ones.
        blocks.setSelected(pulse);
        pump.schedule = blocks;
        Tank tank = new Tank("Reef", new List<TDevice>() {{ add(pump); }}, new byte[8], (short) 0x1234);
        TankList.list(context).addTank(context, tank);
        TankList.list(context).selectTank(context, tank);

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, EditFlowFragment.createInstance(pump), "edit").commitNow();
        // Runs the work posted while the fragment attached, so the slider view exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        BlockInfoSliderView sliders = activity.findViewById(R.id.slider);
        // The slider rectangles are only computed while drawing, so the view is measured, laid out
        // and drawn at a fixed 480 by 300 first.
        sliders.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        sliders.layout(0, 0, 480, 300);
        sliders.draw(new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)));
        // Pulse shows max speed, min speed, on time and off time, in that order.
        assertEquals(4, sliders.mSliderBackgrounds.size());
        // Index 3 is the off time in the pulse order given above.
        RectF offTime = sliders.mSliderBackgrounds.get(3);
        long now = SystemClock.uptimeMillis();
        // The touch lands halfway between the view's top and the slider's top, where the time
        // label sits; for a slider top at 100 it lands at y 50.
        sliders.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, offTime.centerX(), offTime.top / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The picker sits two levels down: the editor's child "info_fragment", then that
        // fragment's child "time_dialog".
        Fragment info = activity.getSupportFragmentManager().findFragmentByTag("edit")
                .getChildFragmentManager().findFragmentByTag("info_fragment");
        DialogFragment picker = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("time_dialog");
        assertTrue(picker instanceof DurationPickerFragment);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ArrayList<NumberPicker> wheels = new ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), wheels);
        // 300 ms to 60 s in 100 ms steps: minutes, seconds and tenths, starting at the stored 1 s.
        assertEquals(3, wheels.size());
        // Wheel 1 holds seconds and starts at 1, the off time stored in the new pulse block.
        assertEquals(1, wheels.get(1).getValue());
        wheels.get(1).setValue(2);
        // Seconds 2 and tenths 5 give 2 s plus 5 × 100 ms, which is 2500 ms.
        wheels.get(2).setValue(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The block's Time entry holds the off time in milliseconds.
        assertEquals(2500, pulse.getPumpPrimitive().get(M.PumpParameterEntry.Time));
    }
}
