/*
 * Checks the effects screen reached from the lighting tab's menu. The first test turns lunar on,
 * opens acclimation and starts it, then checks the values written to the simulated light. The
 * second clears the tank's time before turning lunar on and expects the lunar row to read "not
 * connected". Rows are found by index in section 0 and tapped through their item views.
 */
package com.mivivio.prime.mobius.lighting;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ByteUtilities;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The lights' effects, from the lighting tab's menu: lunar on and off, acclimation. */
@RunWith(RobolectricTestRunner.class)
public class MobiusEffectsFragmentTest extends TankRun {

    /**
     * The rows live in the effects fragment, so this only works while that fragment is on top.
     */
    private UITableView rows() {
        return top().getView().findViewById(R.id.tableView);
    }

    /**
     * Taps a row of section 0 and runs the looper so the tap's effect, such as pushing a new
     * fragment, has happened on return.
     */
    private void tap(int row) {
        rows().getCell(new IndexPath(0, row)).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lunarIsTurnedOnAndAcclimationStartedOnTheLight() throws InterruptedException {
        open();
        lighting(R.id.tab_lighting, light);
        menu(R.id.action_effects);
        assertTrue(top() instanceof MobiusEffectsFragment);
        // Lunar starts disabled on the fresh light.
        assertEquals(app.getString(R.string.disabled), ((TextView) rows().getCell(new IndexPath(0, 0)).itemView.findViewById(R.id.description)).getText().toString());

        tap(0);
        await(() -> light.element(M.C2Attribute.LunarEnabled, 0)[0] == 1);

        // Row 1 opens the acclimation screen, where row 0 turns acclimation on.
        tap(1);
        assertTrue(top() instanceof AcclimationFragment);
        tap(0);
        await(() -> light.element(M.C2Attribute.AcclimationEnabled, 0)[0] == 1);
        // Starting acclimation also writes a period of 30 and a start intensity of 500.
        assertEquals(30, light.element(M.C2Attribute.AcclimationPeriod, 0)[0]);
        // The start intensity is read as a short, so it spans two bytes of the element.
        assertEquals(500, ByteUtilities.getShort(light.element(M.C2Attribute.AcclimationStartIntensity, 0)));
    }

    @Test
    public void lunarTurnedOnBeforeTheTanksTimeIsKnownShowsNotConnected() throws InterruptedException {
        open();
        lighting(R.id.tab_lighting, light);
        menu(R.id.action_effects);
        // Clearing the tank's time makes it unknown before lunar is turned on.
        TankList.list(app).getSelectedTank().setDateTime(null);

        tap(0);
        await(() -> light.element(M.C2Attribute.LunarEnabled, 0)[0] == 1);
        // Lunar is still written to the light; the looper then runs so the row can refresh its
        // description.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.not_connected), ((TextView) rows().getCell(new IndexPath(0, 0)).itemView.findViewById(R.id.description)).getText().toString());
    }
}
