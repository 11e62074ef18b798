package com.mivivio.prime.primeMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.ShadowWifiNetwork;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class ChangeLogActivityTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();



    @Test
    public void pagesOfOneVersionAreMergedAndTheNewestVersionComesFirst() throws Exception {
        // Two images' pages of version 2.6.0 (builds 80 and 81), and the page of 2.5.1.
        mSaved.light.changeLogs.put("2.5.1-75", List.of("Lunar cycle follows the moon"));
        mSaved.light.changeLogs.put("2.6.0-80", List.of("Storms can last longer"));
        mSaved.light.changeLogs.put("2.6.0-81", List.of("Child lights keep their schedule", "Storms can last longer"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeLogActivity.class);
        // The addresses are passed oldest first, so showing 2.6.0 before 2.5.1 proves the activity
        // orders the versions itself.
        intent.putExtra(ChangeLogActivity.KEY_CHANGE_LOGS, new Gson().toJson(List.of(page("2.5.1-75"), page("2.6.0-80"), page("2.6.0-81"))));
        ChangeLogActivity changes = Robolectric.buildActivity(ChangeLogActivity.class, intent).setup().get();

        TextView view = changes.findViewById(R.id.changeLogText);
        // The pages are fetched after the activity starts, so the test waits for a line from the
        // 2.5.1 page before reading the text.
        LocalHttpsServer.await(() -> view.getText().toString().contains("Lunar"));
        String text = view.getText().toString();
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the matches; one match gives 2 pieces. The header appears once for builds 80 and
        // 81, and their shared line appears once.
        assertEquals(1, text.split("Version 2\\.6\\.0", -1).length - 1);
        assertEquals(1, text.split("Storms can last longer", -1).length - 1);
        // Each line is shown with a bullet in front and a newline after it.
        assertTrue(text.contains("• Child lights keep their schedule\n"));
        assertTrue(text.indexOf("Version 2.6.0") < text.indexOf("Version 2.5.1"));
    }

    @Test
    public void theLoadedLogsStillShowAfterTheScreenIsRecreated() throws Exception {
        mSaved.light.changeLogs.put("2.6.0-80", List.of("Storms can last longer"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeLogActivity.class);
        intent.putExtra(ChangeLogActivity.KEY_CHANGE_LOGS, new Gson().toJson(List.of(page("2.6.0-80"))));
        ActivityController<ChangeLogActivity> changes = Robolectric.buildActivity(ChangeLogActivity.class, intent).setup();
        LocalHttpsServer.await(() -> ((TextView) changes.get().findViewById(R.id.changeLogText)).getText().toString().contains("Storms"));

        // recreate builds a new activity instance, and idling the main looper lets it settle; the
        // text is then read at once, without waiting on the light.
        changes.recreate();
        ShadowLooper.idleMainLooper();

        assertTrue(((TextView) changes.get().findViewById(R.id.changeLogText)).getText().toString().contains("• Storms can last longer"));
    }

    private static String page(String version) {
        // The file name before .html is the same version-build key that the test puts in
        // changeLogs.
        return "https://127.0.0.2/changelog/" + version + ".html";
    }
}
