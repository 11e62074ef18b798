/*
 * Robolectric tests of the Director's home screen: its ViewPager of tank pages, the title that
 * follows the page, and the menus that add a tank, delete one, upload a picture and offer
 * firmware. Each test opens the home through DirectorFromDrawer in a try-with-resources block, so
 * close() runs even when an assertion fails. The pager helper reads the home's pager, and page
 * finds the view of the TankFragment for a tank id among the home's child fragments. Assertions
 * compare what the screen shows with what the DirectorStandIn stored, waiting for the Director
 * with LocalHttpsServer.await or phone.await.
 */
package com.mivivio.prime.directorMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.Screens;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeMain.DirectorUpdatingFragment;
import com.mivivio.prime.primeMain.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import standin.ShadowWifiNetwork;

/** The Director's home, opened from the drawer on the Director stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiNetwork.class)
public class DirectorMainFragmentTest {

    /**
     * The home's view exists here because DirectorFromDrawer waits for it and its pager adapter
     * before returning.
     */
    private static ViewPager pager(DirectorFromDrawer phone) {
        return phone.home.getView().findViewById(R.id.pager);
    }

    /**
     * Goes by tank id rather than page index, returning null when no TankFragment for that tank is
     * attached, as after its tank is deleted.
     */
    private static View page(DirectorFromDrawer phone, int tankId) {
        for (Fragment fragment : phone.home.getChildFragmentManager().getFragments())
            if (fragment instanceof TankFragment && ((TankFragment) fragment).getTankId() == tankId)
                return fragment.getView();
        return null;
    }

    @Test
    public void homeShowsAPagePerTankWithTheMarksOfItsGroups() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            // One page per tank on the Director; the title names the first.
            assertEquals(2, pager(phone).getAdapter().getCount());
            assertEquals("Reef", phone.launcher.getTitle().toString());
            // Reef's groups are numbers 0 and 1, blue and pink; Frag has none.
            assertEquals(View.VISIBLE, page(phone, 1).findViewById(R.id.group_blue).getVisibility());
            assertEquals(View.VISIBLE, page(phone, 1).findViewById(R.id.group_pink).getVisibility());
            assertEquals(View.GONE, page(phone, 1).findViewById(R.id.group_yellow).getVisibility());
            assertEquals(View.GONE, page(phone, 2).findViewById(R.id.group_blue).getVisibility());
        }
    }

    @Test
    public void aNewTankIsMadeOnTheDirectorAndShownLast() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            // The menu item starts AddTankActivity, which next then builds, since Robolectric only
            // records the started intent.
            shadowOf(phone.launcher).clickMenuItem(R.id.new_tank);
            AddTankActivity add = DirectorFromDrawer.next(phone.launcher, AddTankActivity.class);
            ((EditText) add.findViewById(R.id.tank_name)).setText("Nano");
            add.findViewById(android.R.id.button1).performClick();
            // The Director's answer arrives off the main thread; the screen reacts by starting an
            // intent back to the launcher.
            LocalHttpsServer.await(() -> shadowOf(add).peekNextStartedActivity() != null);
            Intent back = shadowOf(add).getNextStartedActivity();
            // ADD_TANK marks the intent as reporting a new tank.
            assertTrue(back.getBooleanExtra("ADD_TANK", false));
            // The intent is delivered by hand, as the launcher would receive it when brought back
            // to the front.
            phone.launcher.onNewIntent(back);
            ShadowLooper.idleMainLooper();

            assertEquals("Nano", phone.director.tank(3).name);
            assertEquals(3, pager(phone).getAdapter().getCount());
            // The new tank's page is last, index 2 of 3, and becomes the current one.
            assertEquals(2, pager(phone).getCurrentItem());
            assertEquals("Nano", phone.launcher.getTitle().toString());
            // The selected tank in the model is the new one, with the id the Director gave it.
            assertEquals(3, TankList.getInstance().getSelectedTank().getId());
        }
    }

    @Test
    public void aRefusedNewTankFreesTheScreenThatWasRecreatedMeanwhile() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            shadowOf(phone.launcher).clickMenuItem(R.id.new_tank);
            // start returns the controller rather than the activity, so the screen can be
            // recreated below.
            ActivityController<AddTankActivity> add = DirectorFromDrawer.start(phone.launcher, AddTankActivity.class);
            // The Director has left the network.
            phone.director.close();
            // The save is sent to a Director that has closed, so it fails.
            add.get().findViewById(android.R.id.button1).performClick();
            // Recreating right after the click makes the failure reach a different instance;
            // Screens.error is read from the new one.
            add.recreate();

            LocalHttpsServer.await(() -> Screens.error(add.get()) != null);
            // Back closes the error, and then the screen.
            add.get().onBackPressed();
            ShadowLooper.idleMainLooper();
            add.get().onBackPressed();
            assertTrue(add.get().isFinishing());
        }
    }

    @Test
    public void theTitleFollowsThePageAndALongPressDeletesItsTankOnTheDirector() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            // false skips the scroll animation, so the page change and title update happen at
            // once.
            pager(phone).setCurrentItem(1, false);
            ShadowLooper.idleMainLooper();
            assertEquals("Frag", phone.launcher.getTitle().toString());
            // A long press on the tank's picture asks to delete that tank in a dialog.
            page(phone, 2).findViewById(R.id.tank_image).performLongClick();
            ShadowLooper.idleMainLooper();
            DeleteTankDialog dialog = (DeleteTankDialog) phone.home.getChildFragmentManager().findFragmentByTag("delete_tank_dialog");
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            // The page goes at once, selecting its left neighbour.
            assertEquals(1, pager(phone).getAdapter().getCount());
            assertEquals("Reef", phone.launcher.getTitle().toString());
            // phone.await reads the tank under the DirectorStandIn's monitor, so it is not checked
            // mid-change.
            phone.await(() -> phone.director.tank(2) == null);
            assertEquals(1, phone.director.tanks.size());
        }
    }

    @Test
    public void aPickedTankPictureIsUploadedAndShownOnItsPage() throws Exception {
        try (DirectorFromDrawer phone = new DirectorFromDrawer()) {
            File picked = new File(phone.launcher.getCacheDir(), "reef.png");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                // A 1320 by 612 picture is written as the file the user will pick.
                Bitmap.createBitmap(1320, 612, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(phone.launcher).clickMenuItem(R.id.tank_picture);
            ShadowLooper.idleMainLooper();
            Fragment dialog = phone.home.getChildFragmentManager().findFragmentByTag("picture_dialog");
            ((DialogFragment) dialog).getDialog().findViewById(R.id.libraryButton).performClick();
            // The library button asks for content with a result; the picked file's URI is then
            // handed back as that result.
            Intent library = shadowOf(phone.launcher).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, library.getAction());
            shadowOf(phone.launcher).receiveResult(library, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            // Both the upload stored on the Director and the image drawn on the page are waited
            // for.
            phone.await(() -> phone.director.tank(1).picture != null
                    && ((ImageView) page(phone, 1).findViewById(R.id.tank_image)).getDrawable() != null);
            // The Director gets a PNG of 660 by 306 at most; the page shows the copy saved at 600 at most.
            String upload = new String(phone.director.tank(1).picture, "ISO-8859-1");
            int header = upload.indexOf("IHDR") + 4;
            // In a PNG the width is the big-endian 4-byte integer right after "IHDR", which
            // ByteBuffer reads by default; 1320 by 612 halved is 660 by 306.
            assertEquals(660, ByteBuffer.wrap(phone.director.tank(1).picture, header, 4).getInt());
            Bitmap shown = ((BitmapDrawable) ((ImageView) page(phone, 1).findViewById(R.id.tank_image)).getDrawable()).getBitmap();
            // The page's copy is 600 wide, the cap the existing comment names, below the 660 sent.
            assertEquals(600, shown.getWidth());
        }
    }

    @Test
    public void anOfferedFirmwareShowsItsChangeLogAndIsInstalled() throws Exception {
        // nextFirmware is set before the home opens, so the Director offers an update on its first
        // look.
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> director.nextFirmware = "2.1.0")) {
            UpdateFragment offer = (UpdateFragment) phone.home.getChildFragmentManager().findFragmentByTag("update_dialog");
            AlertDialog dialog = (AlertDialog) offer.getDialog();
            // The dialog's message is the version_number string filled with the offered version.
            assertEquals(phone.launcher.getString(R.string.version_number, "2.1.0"), shadowOf(dialog).getMessage().toString());

            // The neutral button opens the change log in WebViewActivity while the offer dialog
            // stays.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            WebViewActivity changeLog = DirectorFromDrawer.next(phone.launcher, WebViewActivity.class);
            WebView page = (WebView) ((ViewGroup) changeLog.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://127.0.0.3/firmware/changelog-2.1.0.html", shadowOf(page).getLastLoadedUrl());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Accepting swaps the activity's main fragment for DirectorUpdatingFragment.
            assertTrue(phone.launcher.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DirectorUpdatingFragment);
            // The Director installs it; the next look at its versions reopens it.
            LocalHttpsServer.await(() -> shadowOf(phone.launcher).peekNextStartedActivity() != null);
            // The launcher starting an activity marks the install's end, by which time the
            // Director reports the new version.
            assertEquals("2.1.0", phone.director.firmware);
            Intent reopen = shadowOf(phone.launcher).getNextStartedActivity();
            assertEquals(LauncherActivity.class.getName(), reopen.getComponent().getClassName());
            // The launcher reopens itself with REOPEN_DEVICE set, and a toast reports success.
            assertTrue(reopen.getBooleanExtra(LauncherActivity.REOPEN_DEVICE, false));
            assertEquals(phone.launcher.getString(R.string.pop_up_message_update_succeeded), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void firmwareOlderThanTheAppKnowsIsWarnedOf() throws Exception {
        // Running firmware equals the offered one, so no update dialog appears; only the
        // incompatibility error is shown.
        try (DirectorFromDrawer phone = new DirectorFromDrawer(director -> director.firmware = director.nextFirmware = "2.0.20-rc1")) {
            assertNull(phone.home.getChildFragmentManager().findFragmentByTag("update_dialog"));
            assertEquals(phone.launcher.getString(R.string.pop_up_message_incompatible_firmware), Screens.error(phone.launcher));
            // The device keeps the version without its "-" suffix.
            assertEquals("2.0.20", DeviceList.get(phone.launcher).getSelectedDevice().getFirmware());
        }
    }
}
