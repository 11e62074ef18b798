/*
 * Checks the two ways a tank reset runs: from the drawer, where a long press and a confirmed
 * delete start TankResetActivity, and from a TankResetActivity rebuilt out of saved state. In
 * both, the test waits until each simulated device's PAN id drops to zero, which is how a factory
 * reset is seen on the device, and then until the activity finishes itself.
 */
package com.mivivio.prime.mobius.dashboard;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.TankRun;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Deleting the tank in the drawer factory-resets each of its devices. */
@RunWith(RobolectricTestRunner.class)
public class TankResetActivityTest extends TankRun {

    /** The text a device's row shows on the right. */
    private static String shown(ListView list, int row) {
        // Builds a fresh row view from the adapter on each call, so it reads the adapter's current
        // text without needing the list laid out.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void everyDeviceOfTheDeletedTankIsReset() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = launcher.findViewById(R.id.list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            TextView name = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.device_name);
            // A long press on the Reef row opens the delete prompt, which is confirmed through the
            // latest AlertDialog's positive button.
            if (name != null && "Reef".contentEquals(name.getText()))
                drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, i, i);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The tank leaves the tank list at once, before any of its devices has been reset.
        assertEquals(0, TankList.list(app).count());

        // The delete starts TankResetActivity; Robolectric only records the intent, so the test
        // builds that activity from it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TankResetActivity.class.getName(), intent.getComponent().getClassName());
        TankResetActivity reset = Robolectric.buildActivity(TankResetActivity.class, intent).setup().get();
        ListView list = reset.findViewById(android.R.id.list);
        await(() -> light.panId() == 0 && pump.panId() == 0);
        // Rows 0 and 1 are the light and the pump, in the tank's device order; each must end at
        // "Success".
        await(() -> shown(list, 0).equals("Success") && shown(list, 1).equals("Success"));
        // Besides the PAN id, the reset clears the pump's commissioned flag.
        assertEquals(0, pump.element(M.C2Attribute.IsDeviceCommissioned, 0)[0]);
        await(reset::isFinishing);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void aResetRestoredWhileDevicesWereBusyResetsThemAndFinishes() throws InterruptedException {
        // The state saved while the resets of both devices were under way.
        JsonArray entries = new JsonArray();
        // Rebuilds the saved form the activity restores from: each tank device serialized with the
        // tank list's Gson and flagged busy under ENTRIES, plus the PAN under PAN_ID.
        for (TDevice device : tank.devices) {
            JsonObject entry = new JsonObject();
            entry.add("device", TankList.getGson().toJsonTree(device));
            entry.addProperty("busy", true);
            entries.add(entry);
        }
        Bundle saved = new Bundle();
        saved.putString("ENTRIES", entries.toString());
        saved.putShort("PAN_ID", PAN);

        // setup(saved) hands the bundle to onCreate, so the activity starts from entries marked
        // busy while no reset is actually running in this process.
        TankResetActivity reset = Robolectric.buildActivity(TankResetActivity.class, new Intent(app, TankResetActivity.class)).setup(saved).get();
        await(() -> light.panId() == 0 && pump.panId() == 0);
        await(reset::isFinishing);
        assertTrue(reset.isFinishing());
    }
}
