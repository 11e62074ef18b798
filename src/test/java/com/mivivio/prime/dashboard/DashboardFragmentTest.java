/*
 * Drives the dashboard of a saved Wi-Fi light through its main actions and checks what reaches the
 * simulated light. The actions are all-on, all-off and returning to the schedule; turning an
 * RSMAX26 light's effects off before its colours load; setting the tank picture from the library
 * or the camera; and the hidden colour cycle. The SavedLight rule supplies the light, the activity
 * and the launcher, and tests change the light before open whenever the dashboard must see the
 * change on load. Requests finish asynchronously, so results are polled with
 * LocalHttpsServer.await while the main looper runs. openPictureDialog and button find views that
 * are reachable only through a menu, a dialog or their text.
 */
package com.mivivio.prime.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.primeControl.controller.HiddenFeatureActivity;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import standin.ShadowWifiNetwork;
import standin.WifiLightStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class DashboardFragmentTest {
    @Rule
    public final SavedLight mSaved = new SavedLight();

    @Test
    public void dashboardShowsTheTankAndSwitchesTheLightsAllOnAllOffAndBackToTheSchedule() throws Exception {
        mSaved.open();
        TextView name = mSaved.activity.findViewById(R.id.tank_name);
        TextView count = mSaved.activity.findViewById(R.id.light_count);
        RadioGroup control = mSaved.activity.findViewById(R.id.control_group);
        assertEquals("Reef Tank", name.getText().toString());
        assertEquals("3 lights", count.getText().toString());
        assertEquals(R.id.schedule, control.getCheckedRadioButtonId());

        WifiLightStandIn light = mSaved.light;
        mSaved.activity.findViewById(R.id.all_on).performClick();
        // Waiting on royal alone shows the change has arrived; the assert below then checks that
        // every channel reached 1000.
        LocalHttpsServer.await(() -> light.colors.get("royal") == 1000);
        // Switching all on also turns the schedule off, and the schedule button turns it back on
        // at the end.
        assertFalse(light.scheduleEnabled);
        assertTrue(light.colors.values().stream().allMatch(value -> value == 1000));

        mSaved.activity.findViewById(R.id.all_off).performClick();
        LocalHttpsServer.await(() -> light.colors.get("royal") == 0);
        assertTrue(light.colors.values().stream().allMatch(value -> value == 0));

        mSaved.activity.findViewById(R.id.schedule).performClick();
        LocalHttpsServer.await(() -> light.scheduleEnabled);
    }

    @Test
    public void anRsmax26LightOnFirmware131HasItsEffectsTurnedOffBeforeItsColoursLoad() throws Exception {
        mSaved.saveAs(Device.type.RSMAX26);
        WifiLightStandIn light = mSaved.light;
        // The current and the next firmware are both 1.3.1-12, the version this test's name
        // singles out.
        light.parent.firmware = light.nextFirmware = "1.3.1-12";
        light.lunar.put("enable", true);
        light.stormsEnabled = true;
        light.acclimation.put("enable", true);
        // There is no await here: the effects must already be off when open returns, which is what
        // the asserts check.
        mSaved.open();
        assertFalse(light.lunar.getBoolean("enable"));
        assertFalse(light.stormsEnabled);
        assertFalse(light.acclimation.getBoolean("enable"));
        // The request log gives the order: the acclimation PUT comes before the colour GET.
        assertTrue(light.requests.indexOf("GET /api/colors") > light.requests.indexOf("PUT /api/schedule/acclimation"));
    }

    @Test
    public void aPictureFromTheLibraryBecomesTheTankPicture() throws Exception {
        mSaved.open();
        File picked = new File(mSaved.activity.getCacheDir(), "reef.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageButton tank = mSaved.activity.findViewById(R.id.tank_image);
        Drawable before = tank.getDrawable();
        // The library button should start an activity for a result; its intent is taken below and
        // answered with the file's URI, as a picker would answer.
        openPictureDialog().findViewById(R.id.libraryButton).performClick();
        ShadowActivity.IntentForResult library = shadowOf(mSaved.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, library.intent.getAction());
        shadowOf(mSaved.activity).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The saved picture's file name is built from the light's serial.
        File saved = new File(mSaved.activity.getFilesDir(), "image_prime-" + WifiLightStandIn.SERIAL + ".jpg");
        // The drawable is compared by reference, so the wait lasts until the picture has actually
        // been swapped.
        LocalHttpsServer.await(() -> tank.getDrawable() != before);
        // 40 is the width of the picked bitmap, so the saved file keeps its size.
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoTakenWhileTheScreenIsRecreatedBecomesTheTankPicture() throws Exception {
        mSaved.open();
        // Declaring a camera lets the camera button go on to start the capture.
        shadowOf(mSaved.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        openPictureDialog().findViewById(R.id.cameraButton).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(mSaved.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture target is the first file in the app's pictures folder, and it is written
        // here in place of the camera app.
        File photo = mSaved.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The activity is recreated before the result arrives, so the photo has to be picked up by
        // the new activity.
        mSaved.launcher.recreate();
        ShadowLooper.idleMainLooper();
        ImageButton tank = mSaved.launcher.get().findViewById(R.id.tank_image);
        Drawable before = tank.getDrawable();
        // The result carries an empty Intent, so the photo exists only in the file written above.
        shadowOf(mSaved.launcher.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        File saved = new File(mSaved.activity.getFilesDir(), "image_prime-" + WifiLightStandIn.SERIAL + ".jpg");
        // The picture shows once it is saved; decoding the file while it is being written would
        // race the app's own native encoder.
        LocalHttpsServer.await(() -> tank.getDrawable() != before);
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // The temporary photo file is deleted once the picture has been saved.
        assertFalse(photo.exists());
    }

    @Test
    public void theHiddenColourCycleStartsAndStopsOnTheLight() throws Exception {
        mSaved.open();
        mSaved.activity.findViewById(R.id.hidden_feature).performLongClick();
        Intent hidden = shadowOf(mSaved.activity).getNextStartedActivity();
        HiddenFeatureActivity cycle = Robolectric.buildActivity(HiddenFeatureActivity.class, hidden).setup().get();
        ((SeekBar) cycle.findViewById(R.id.intensity_slider)).setProgress(700);
        ((SeekBar) cycle.findViewById(R.id.period_slider)).setProgress(1500);
        // The sliders were set to 700 and 1500, and the light should receive those values as
        // intensity and period.
        button(cycle, R.string.hidden_feature_start).performClick();
        WifiLightStandIn light = mSaved.light;
        LocalHttpsServer.await(() -> light.cycle.optBoolean("start"));
        assertEquals(700, light.cycle.getInt("intensity"));
        assertEquals(1500, light.cycle.getInt("period"));
        assertTrue(light.cycle.getBoolean("channel"));
        button(cycle, R.string.hidden_feature_stop).performClick();
        // optBoolean reads false whether start is missing or false, so the stop is seen either
        // way.
        LocalHttpsServer.await(() -> !light.cycle.optBoolean("start"));
    }

    private static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Views are matched on their shown text and the first match is taken, so the label has to
        // belong to a single view.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Opens the tank picture dialog from the dashboard's menu. */
    private Dialog openPictureDialog() {
        // The menu item shows the dialog through a pending transaction, so the looper is idled
        // before the lookup.
        shadowOf(mSaved.activity).clickMenuItem(R.id.action_tank_image);
        ShadowLooper.idleMainLooper();
        // The dialog sits two fragment managers down, inside the fragment at tab_view within the
        // tabs fragment.
        DialogFragment dialog = (DialogFragment) mSaved.tabs().getChildFragmentManager().findFragmentById(R.id.tab_view)
                .getChildFragmentManager().findFragmentByTag("picture_dialog");
        return dialog.getDialog();
    }
}
