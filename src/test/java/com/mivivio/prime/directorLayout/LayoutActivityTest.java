/*
 * Robolectric tests of LayoutActivity, the grid where a tank's lights are placed, driven against a
 * DirectorStandIn reached through DirectorFromDrawer. Each test gets a fresh home from openHome,
 * may shape the DirectorStandIn's tanks or lights, then calls openLayout, which taps the home's
 * layout button and waits until the adapter light is drawn. The helpers find a LightView by serial
 * in the grid or the discovered tray, address grid cells by row and column, send the system's drag
 * events to a cell, and tap a light to open its detail dialog. Assertions read the screen, the
 * DirectorStandIn's saved groups and the TankList singleton, and close() ends each test.
 */
package com.mivivio.prime.directorLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorFromDrawer;
import com.mivivio.prime.directorMain.model.TankList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowLooper;

import standin.DirectorStandIn;
import standin.ShadowWifiNetwork;

/**
 * ShadowWifiNetwork is registered because DirectorFromDrawer puts the phone on a Wi-Fi network and
 * needs tests using it to register this shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class LayoutActivityTest {
    /**
     * Made anew before each test and closed after it, so no screen or singleton carries over
     * between tests.
     */
    private DirectorFromDrawer mPhone;
    /**
     * Tests set fields here before openLayout to shape what the screen loads, and read them
     * afterwards to check what the screen saved.
     */
    private DirectorStandIn mDirector;
    /**
     * Set only by openLayout; light, cell, tap and error all read it, so they work only after that
     * call.
     */
    private LayoutActivity mLayout;

    @Before
    public void openHome() throws Exception {
        // Building DirectorFromDrawer forgets the app's singletons and opens the Director's home
        // from the drawer, waiting until its pager has an adapter.
        mPhone = new DirectorFromDrawer();
        mDirector = mPhone.director;
    }

    /** The layout of the tank shown, once its lights are drawn. */
    private void openLayout() throws Exception {
        // The layout is opened for the tank on the home's current page, so a test that changes the
        // page must do so first.
        mPhone.home.getView().findViewById(R.id.layout).performClick();
        // next fails unless the last activity started is LayoutActivity, then builds and resumes
        // it, since Robolectric only records started intents.
        mLayout = DirectorFromDrawer.next(mPhone.launcher, LayoutActivity.class);
        // The adapter light is drawn in every test setup, so its view appearing marks the end of
        // loading.
        LocalHttpsServer.await(() -> light(DirectorStandIn.ADAPTER) != null);
    }

    @After
    public void close() throws Exception {
        // Pauses, stops and destroys the launcher, lets queued requests be answered, closes the
        // DirectorStandIn and forgets the singletons.
        mPhone.close();
    }

    /** The view of the light sn, in the grid or the tray of discovered lights. */
    private LightView light(int sn) {
        // Grid first, then the tray; null when the light is in neither, as for an undiscovered or
        // removed light.
        return find(mLayout.findViewById(R.id.scrollingContainer), sn) != null
                ? find(mLayout.findViewById(R.id.scrollingContainer), sn) : find(mLayout.findViewById(R.id.discovered_lights), sn);
    }

    /**
     * Depth-first search returning the first match in child order; a LightView with another serial
     * ends its branch with null, so its own children are never searched.
     */
    private static LightView find(View view, int sn) {
        if (view instanceof LightView)
            return ((LightView) view).getSerialNumber() == sn ? (LightView) view : null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LightView found = find(((ViewGroup) view).getChildAt(i), sn);
                if (found != null)
                    return found;
            }
        return null;
    }

    private View cell(int row, int col) {
        // Rows are the TableLayout's children and columns each TableRow's; an out-of-range row
        // gives a NullPointerException, an out-of-range column gives null.
        return ((TableRow) ((TableLayout) mLayout.findViewById(R.id.blueprint_grid)).getChildAt(row)).getChildAt(col);
    }

    /** The system's part of a drag of light onto target: its start, the drop and its end. */
    private void drag(LightView light, View target) {
        // The dragged view is hidden before the events, and the same LightView is the local state
        // of all three, which is how a drag listener learns what was dropped.
        light.setVisibility(View.INVISIBLE);
        // Events go only to the target, in start, drop, end order; no other view receives them.
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED })
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(light).build());
    }

    @Test
    public void discoveredLightDraggedOntoTheGridJoinsTheGroupAndIsSaved() throws Exception {
        openLayout();
        // Before any change VEGA_2 sits in row 0, column 1, beside VEGA in the group's one row of
        // two cells.
        assertEquals(cell(0, 1), light(DirectorStandIn.VEGA_2).getParent());
        // HYDRA is undiscovered at first, so it is in neither the grid nor the tray.
        assertNull(light(DirectorStandIn.HYDRA));

        // Discovery asks the Director, and HYDRA appears in the tray once it answers.
        mLayout.findViewById(R.id.discover).performClick();
        LocalHttpsServer.await(() -> light(DirectorStandIn.HYDRA) != null);

        drag(light(DirectorStandIn.HYDRA), cell(1, 1));
        // Waiting on the DirectorStandIn's rows means the save has arrived, not just that the view
        // moved.
        LocalHttpsServer.await(() -> mDirector.tanks.get(0).groups.get(0).rows == 2);
        // Positions are row-major over the group's 2 columns: dropping at row 1, column 1 fills
        // index 1 * 2 + 1 = 3, leaving index 2 empty as 0.
        assertArrayEquals(new int[] { DirectorStandIn.VEGA, DirectorStandIn.VEGA_2, 0, DirectorStandIn.HYDRA },
                mDirector.tanks.get(0).groups.get(0).position);
    }

    /** A tap on light: down and up at once. */
    private LightDialogFragment tap(int sn) {
        LightView light = light(sn);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp at the view's origin, so the gesture reads as a tap and
        // not a long press.
        light.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        light.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Running the main looper lets the dialog fragment's transaction commit before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        // Null when no detail dialog was shown; it is looked up on the activity's own fragment
        // manager.
        return (LightDialogFragment) mLayout.getSupportFragmentManager().findFragmentByTag("light_dialog");
    }

    private String error() {
        DialogFragment error = (DialogFragment) mLayout.getSupportFragmentManager().findFragmentByTag("error");
        // Null while no fragment tagged "error" exists; otherwise the text of the dialog's
        // standard message view, which also carries success messages.
        return error == null ? null : ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void lightDetailsPulseTheLightUpdateItAndUndiscoverIt() throws Exception {
        openLayout();
        // The DirectorStandIn's record of VEGA_2 is kept so its pulses, version and discovered
        // flag can be read after each step.
        DirectorStandIn.Light vega = mDirector.lights.get(DirectorStandIn.VEGA_2);
        Dialog dialog = tap(DirectorStandIn.VEGA_2).getDialog();
        assertEquals("Vega", ((TextView) dialog.findViewById(R.id.light_type_text)).getText().toString());
        assertEquals("2000022", ((TextView) dialog.findViewById(R.id.serial_number)).getText().toString());
        // An open detail dialog makes the Director pulse the light, counted here.
        LocalHttpsServer.await(() -> vega.pulses > 0);

        dialog.findViewById(R.id.update).performClick();
        // The update's outcome comes back as a message dialog under the "error" tag, even when it
        // succeeded.
        LocalHttpsServer.await(() -> error() != null);
        assertEquals(mLayout.getString(R.string.pop_up_message_update_succeeded), error());
        assertEquals("1.0.4", vega.version);

        dialog.findViewById(R.id.undiscover).performClick();
        // Once the Director has cleared the flag, the looper must still run so the screen drops
        // the light's view.
        LocalHttpsServer.await(() -> !vega.discovered);
        ShadowLooper.idleMainLooper();
        assertNull(light(DirectorStandIn.VEGA_2));
        // VEGA_2's slot becomes 0 while the group keeps its two slots, with VEGA in the first.
        assertArrayEquals(new int[] { DirectorStandIn.VEGA, 0 }, mDirector.tanks.get(0).groups.get(0).position);
    }

    @Test
    public void lightMovedToAnotherGroupMakesThatGroupWhichGetsItsIdWhileTheScreenWaits() throws Exception {
        openLayout();
        AlertDialog dialog = (AlertDialog) tap(DirectorStandIn.VEGA_2).getDialog();
        ((Spinner) dialog.findViewById(R.id.group_spinner)).setSelection(3);
        // Holding mDirector's monitor, which DirectorFromDrawer.await takes to read while the
        // Director answers nothing, keeps the request from being answered, so the loading fragment
        // must be showing here.
        synchronized (mDirector) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertNotNull(mLayout.getSupportFragmentManager().findFragmentByTag("loading"));
        }
        // After the monitor is released the Director answers, and the screen takes its loading
        // fragment down.
        LocalHttpsServer.await(() -> mLayout.getSupportFragmentManager().findFragmentByTag("loading") == null);
        // get() throws if the Director made no group numbered 3, failing the test.
        DirectorStandIn.Group made = mDirector.tanks.get(0).groups.stream().filter(group -> group.number == 3).findFirst().get();
        assertArrayEquals(new int[] { DirectorStandIn.VEGA_2 }, made.position);
        assertEquals(1, made.x);
        // The app's model holds the id the Director gave the new group, which is what the screen
        // waited for.
        assertEquals(made.id, TankList.getInstance().getSelectedTank().getGroupByNumber(3).getId());
    }

    @Test
    public void adapterDroppedOnTheGridAsksForItsModel() throws Exception {
        openLayout();
        // Dropping the adapter onto an empty cell of the grid opens a model picker rather than
        // saving at once.
        drag(light(DirectorStandIn.ADAPTER), cell(0, 2));
        ShadowLooper.idleMainLooper();
        AdapterChangeDialogFragment picker = (AdapterChangeDialogFragment) mLayout.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("adapter_picker");
        picker.getDialog().findViewById(R.id.nano_container).performClick();
        LocalHttpsServer.await(() -> mDirector.lights.get(DirectorStandIn.ADAPTER).model == 2);
        // The chosen model is stored both on the Director and in the app's TankList.
        assertEquals(2, TankList.getInstance().getLight(DirectorStandIn.ADAPTER).getModel());
    }

    @Test
    public void groupFillsTheCellsOfItsPlaceAndADropElsewhereStretchesIt() throws Exception {
        DirectorStandIn.Group group = mDirector.tanks.get(0).groups.get(0);
        // The group is moved before the layout opens, so the screen draws it at column 3, row 2
        // with two rows.
        group.x = 3;
        group.y = 2;
        group.rows = 2;
        // The four slots are read as 2 rows of 2 columns: VEGA at index 0 lands in cell (2, 3) and
        // VEGA_2 at index 3 in cell (2 + 1, 3 + 1) = (3, 4).
        group.position = new int[] { DirectorStandIn.VEGA, 0, 0, DirectorStandIn.VEGA_2 };
        openLayout();
        assertEquals(cell(2, 3), light(DirectorStandIn.VEGA).getParent());
        assertEquals(cell(3, 4), light(DirectorStandIn.VEGA_2).getParent());

        // A drop outside the group stretches it from cell (0, 0) to VEGA's cell (2, 3), giving 3
        // rows by 4 columns.
        drag(light(DirectorStandIn.VEGA_2), cell(0, 0));
        LocalHttpsServer.await(() -> group.rows == 3);
        assertEquals(0, group.x);
        assertEquals(0, group.y);
        assertEquals(4, group.cols);
        // 3 rows times 4 columns is 12 slots; VEGA_2 takes index 0 and VEGA row 2, column 3, so
        // index 2 * 4 + 3 = 11.
        int[] slots = new int[12];
        slots[0] = DirectorStandIn.VEGA_2;
        slots[2 * 4 + 3] = DirectorStandIn.VEGA;
        assertArrayEquals(slots, group.position);
    }

    @Test
    public void firstLightOfATankMakesItsGroupWhoseIdTheNextSaveKeeps() throws Exception {
        ((ViewPager) mPhone.home.getView().findViewById(R.id.pager)).setCurrentItem(1);
        // The second page's tank starts with no groups, so the first light dropped must create
        // one.
        DirectorStandIn.Tank frag = mDirector.tanks.get(1);
        openLayout();
        drag(light(DirectorStandIn.ADAPTER), cell(0, 0));
        // The wait covers both the Director making the group and the app receiving its nonzero id.
        LocalHttpsServer.await(() -> frag.groups.size() == 1 && TankList.getInstance().getSelectedTank().getGroupList().get(0).getId() != 0);
        int id = frag.groups.get(0).id;
        assertEquals(id, TankList.getInstance().getSelectedTank().getGroupList().get(0).getId());

        mLayout.findViewById(R.id.discover).performClick();
        LocalHttpsServer.await(() -> light(DirectorStandIn.HYDRA) != null);
        drag(light(DirectorStandIn.HYDRA), cell(0, 1));
        // The second light is saved into the same group, widening it to 2 columns, instead of
        // making another group.
        LocalHttpsServer.await(() -> frag.groups.get(0).cols == 2);
        assertEquals(1, frag.groups.size());
        // The id kept from the first save is reused, so the Director still holds just that one
        // group.
        assertEquals(id, frag.groups.get(0).id);
        assertArrayEquals(new int[] { DirectorStandIn.ADAPTER, DirectorStandIn.HYDRA }, frag.groups.get(0).position);
    }

    @Test
    public void typeBitsOfTheSerialNameTheLightAndAnAdapterTakesTheModelChosenInItsDetails() throws Exception {
        // Marked discovered before the layout opens, so HYDRA is drawn from the start.
        mDirector.lights.get(DirectorStandIn.HYDRA).discovered = true;
        openLayout();
        LightDialogFragment details = tap(DirectorStandIn.HYDRA);
        assertEquals("Hydra 52", ((TextView) details.getDialog().findViewById(R.id.light_type_text)).getText().toString());
        // The fan row's visibility is only set once the Director has answered.
        LocalHttpsServer.await(() -> details.getDialog().findViewById(R.id.fan_container).getVisibility() == View.VISIBLE);
        ((AlertDialog) details.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the cancel dismiss the dialog before the adapter's dialog is opened.
        ShadowLooper.idleMainLooper();

        Dialog adapter = tap(DirectorStandIn.ADAPTER).getDialog();
        TextView type = adapter.findViewById(R.id.light_type_text);
        assertEquals("Adapter", type.getText().toString());
        // Tapping the icon opens the adapter picker as a child of the open detail dialog.
        adapter.findViewById(R.id.light_icon).performClick();
        ShadowLooper.idleMainLooper();
        // The detail fragment is looked up again because the picker hangs off it.
        LightDialogFragment open = (LightDialogFragment) mLayout.getSupportFragmentManager().findFragmentByTag("light_dialog");
        ((DialogFragment) open.getChildFragmentManager().findFragmentByTag("adapter_picker")).getDialog()
                .findViewById(R.id.sol_blue_container).performClick();
        // The picker's choice is saved on the Director as model 1.
        LocalHttpsServer.await(() -> mDirector.lights.get(DirectorStandIn.ADAPTER).model == 1);
        // The same TextView kept from before the change shows the new name, so the dialog updates
        // in place.
        ShadowLooper.idleMainLooper();
        assertEquals("Sol Blue", type.getText().toString());
        assertEquals(View.GONE, adapter.findViewById(R.id.fan_container).getVisibility());
        // Closed, the dialog stops pulsing the light.
        ((AlertDialog) adapter).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the looper so the dismissal completes before close().
        ShadowLooper.idleMainLooper();
    }
}
