/*
 * Opens the flow tab of a tank's pump through the TankRun base, enters the flow block editor and
 * drives it with synthetic touch and drag events and dialog clicks. One test drops a Pulse block
 * onto the schedule, saves it and reads the schedule back from the simulated pump's elements. The
 * other saves the schedule as a user preset and applies it again. An after-test hook deletes every
 * user preset, so one test's preset cannot show up in another's list.
 */
package com.mivivio.prime.mobius.flow;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;


import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Templates;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;
import com.mivivio.prime.mobius.flow.view.ModeListItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The flow block editor, from the pump's flow tab: blocks dragged in, block info, presets. */
@RunWith(RobolectricTestRunner.class)
public class EditFlowFragmentTest extends TankRun {

    @After
    public void forgetPresets() {
        Templates presets = Templates.user_list(app);
        // Always removes the entry at index 0 and then checks count again, so the loop ends once
        // the list is empty and never steps past a shifted index.
        while (presets.count() > 0) {
            presets.remove(app, presets.get(0));
        }
    }

    private EditFlowFragment edit() throws InterruptedException {
        open();
        View flow = tab(R.id.tab_flow).getView();
        TDevice device = tank.devices.get(1);
        // Waits until the device's Schedule is loaded before clicking edit; the editor is then
        // whatever fragment top returns once the main looper is drained.
        await(() -> device.loaded(Schedule.class) != null);
        flow.findViewById(R.id.edit_button).performClick();
        ShadowLooper.idleMainLooper();
        return (EditFlowFragment) top();
    }

    private static void modes(View view, ArrayList<ModeListItemView> out) {
        // Walks the view tree depth first and collects each ModeListItemView without looking
        // inside it.
        if (view instanceof ModeListItemView) {
            out.add((ModeListItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                modes(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void drag(View target, int action, float y) {
        // DragEvent has no public constructor, so one is built by reflection and its private
        // action and coordinate fields are set directly; x is the horizontal centre of the target.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mX", target.getWidth() / 2f);
        ReflectionHelpers.setField(event, "mY", y);
        target.dispatchDragEvent(event);
    }

    /** Drags the mode from the list onto the schedule at the height y. */
    private void dragMode(View editor, M.PumpMode mode, float y) throws InterruptedException {
        ArrayList<ModeListItemView> items = new ArrayList<>();
        modes(editor.findViewById(R.id.list_view), items);
        // get throws NoSuchElementException if no list item shows the requested mode.
        ModeListItemView item = items.stream().filter(i -> i.getMode() == mode).findFirst().get();
        long now = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(150);
        // The move lands 50 pixels below the down point and is stamped 150 ms after it.
        item.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_MOVE, 10, 60, 0));
        View schedule = editor.findViewById(R.id.scheduleView);
        // Gives the schedule view a 300 by 600 size, so the drag x is 150 and the y of 300 used by
        // the test is its vertical middle.
        schedule.layout(0, 0, 300, 600);
        drag(schedule, DragEvent.ACTION_DRAG_LOCATION, y);
        // A location event comes before the drop at the same height, and the looper is then
        // drained so that posted updates run.
        drag(schedule, DragEvent.ACTION_DROP, y);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBlockDraggedInIsPreviewedAndSavedToThePump() throws InterruptedException {
        View editor = edit().getView();
        dragMode(editor, M.PumpMode.Pulse, 300);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.block_info_container).getVisibility());
        // The selected block plays on the pump while it is edited.
        await(() -> pump.element(M.C2Attribute.LiveDemoScene, 0) != null);

        menu(R.id.action_done);
        menu(R.id.action_save);
        await(() -> top() instanceof FlowFragment);
        BlockSchedule read = new BlockSchedule(M.PrimitiveType.PumpV1, points(pump));
        // The schedule built from the pump's points must hold two points, one of them in Pulse
        // mode.
        assertEquals(2, read.getPoints().size());
        assertTrue(read.getPoints().contains(p -> p.getPumpPrimitive().getMode() == M.PumpMode.Pulse));
        // Saving must also leave the device's local schedule no longer dirty.
        assertTrue(!tank.devices.get(1).schedule.dirty());
    }

    @Test
    public void aScheduleSavedAsAPresetIsListedAndAppliedToThePump() throws InterruptedException {
        edit();
        menu(R.id.action_preset);
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bottom_sheet_save_preset).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Calm");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(top() instanceof FlowPresetFragment);
        UITableView rows = top().getView().findViewById(R.id.tableView);
        // The first row of section 0 must carry the name just typed into the dialog.
        View row = rows.getCell(new IndexPath(0, 0)).itemView;
        assertEquals("Calm", ((android.widget.TextView) row.findViewById(R.id.mainLabel)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> pump.element(M.C2Attribute.Schedule1, 0) != null);
        await(() -> top() instanceof EditFlowFragment);
    }
}
