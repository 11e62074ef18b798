/*
 * Checks the lighting graph's presets sheet. The first test saves easy setup's four-point day as a
 * preset named "Reef day" and deletes a point. It then picks the preset from the list activity and
 * hands that activity's result back to the lighting screen by hand, expecting four points on the
 * light again. The second test shares a preset and checks that the chooser wraps a send intent
 * whose stream comes from the app's file provider.
 */
package com.mivivio.prime.mobius.lighting;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.TankRun;
import com.mivivio.prime.primeControl.controller.PresetListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** The lighting graph's presets: saved, selected back onto the lights, shared. */
@RunWith(RobolectricTestRunner.class)
public class MobiusGraphFragmentTest extends TankRun {

    /**
     * Set by lighting() at the start of each test and used by presets().
     */
    private MobiusControlFragment lighting;

    private void lighting() throws InterruptedException {
        open();
        lighting = lighting(R.id.tab_lighting, light);
    }

    /** Taps a button of the presets sheet. */
    private void presets(int button) {
        // The sheet only exists after the presets button is tapped, so the latest dialog is that
        // sheet.
        lighting.getView().findViewById(R.id.presets).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSavedPresetIsSelectedBackOntoTheLights() throws InterruptedException {
        lighting();
        // Easy setup's day of four points
        lighting.getView().findViewById(R.id.easy_setup).performClick();
        ShadowLooper.idleMainLooper();
        lighting.getView().findViewById(R.id.save_easy_setup).performClick();
        await(() -> points(light).length == 4);
        presets(R.id.bottom_sheet_save_preset);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name)).setText("Reef day");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Saving the preset starts the preset list for a result; the test only checks which
        // activity was started.
        ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PresetListActivity.class.getName(), list.intent.getComponent().getClassName());

        // A point deleted after the preset was saved (sunrise and sunset stay)...
        lighting.getView().findViewById(R.id.move_right).performClick();
        lighting.getView().findViewById(R.id.move_right).performClick();
        lighting.getView().findViewById(R.id.delete_points).performClick();
        await(() -> points(light).length == 3);

        // ...comes back with the preset chosen from the list.
        presets(R.id.bottom_sheet_select_preset);
        list = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not start the list itself, so it is built with the intent the lighting
        // screen sent.
        PresetListActivity presetList = Robolectric.buildActivity(PresetListActivity.class, list.intent).setup().get();
        ListView rows = presetList.getListView();
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Reef day", ((android.widget.TextView) row.findViewById(R.id.preset_name)).getText().toString());
        rows.performItemClick(row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(presetList).getResultCode());
        // The list's result is delivered back to the lighting screen by hand, which then writes
        // the preset's four points.
        shadowOf(activity).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(presetList).getResultIntent());
        await(() -> points(light).length == 4);
    }

    @Test
    public void sharingAPresetSendsItsFile() throws InterruptedException {
        lighting();
        // FileProvider keeps the roots of the first app directories it saw for the process.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        presets(R.id.bottom_sheet_share_preset);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file comes through the app's own provider authority.
        assertEquals("com.mivivio.prime.provider", file.getAuthority());
    }
}
