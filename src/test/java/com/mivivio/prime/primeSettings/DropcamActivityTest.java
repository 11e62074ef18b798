package com.mivivio.prime.primeSettings;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.SavedLight;
import com.mivivio.prime.launcher.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.ShadowWifiNetwork;
import standin.WebStandIn;

/**
 * Native graphics give bitmaps real pixel data, so getPixel can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWifiNetwork.class)
public class DropcamActivityTest {
    /**
     * The id the test expects for the pasted camera, both in the light's dictionary and as a row
     * description.
     */
    private static final String UUID = "1e90ff00c0ffee00c0ffee00c0ffee00";
    @Rule
    public final SavedLight mSaved = new SavedLight();
    private WebStandIn mWeb;
    private DropcamActivity mDropcam;

    @Before
    public void setUp() throws Exception {
        mWeb = new WebStandIn();
        mSaved.open();
        SettingsFragment settings = (SettingsFragment) mSaved.tab(R.id.tab_settings);
        Screens.tap(settings.getListView(), R.id.label, settings.getString(R.string.ps_dropcam));
        mDropcam = Screens.started(DropcamActivity.class);
        LocalHttpsServer.await(() -> mDropcam.getListView().getAdapter().getCount() > 0);
    }

    @After
    public void tearDown() {
        mWeb.close();
    }

    @Test
    public void thePastedEmbedCodeSetsUpTheCameraAndItsLiveImageShows() throws Exception {
        // The src has no scheme; the path segment after live, here "reefcam", becomes dropcam_key.
        paste("<iframe width=\"480\" src=\"//" + "nexusapi-us1.camera.home.nest.com/embedded/live/reefcam?autoplay=1\"></iframe>");
        LocalHttpsServer.await(() -> UUID.equals(mSaved.light.dictionary.get("dropcam_id")));
        assertEquals("reefcam", mSaved.light.dictionary.get("dropcam_key"));
        assertEquals("true", mSaved.light.dictionary.get("dropcam_enabled"));

        ImageView image = mDropcam.findViewById(R.id.dropcam_image);
        // The image loads in the background; the test waits for a bitmap, then checks its width
        // and its top-left pixel.
        LocalHttpsServer.await(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(1280, bitmap.getWidth());
        assertEquals(0xff1e90ff, bitmap.getPixel(0, 0));

        ListView rows = mDropcam.getListView();
        LocalHttpsServer.await(() -> Screens.row(rows, R.id.description, UUID) >= 0);
        // Choosing "slow" stores 5000 in the preferences file named by KEY_DROPCAM_REFRESH_RATE,
        // under that same key.
        Screens.tap(rows, R.id.label, mDropcam.getString(R.string.slow));
        assertEquals(5000, mDropcam.getSharedPreferences(DropcamActivity.KEY_DROPCAM_REFRESH_RATE, Context.MODE_PRIVATE)
                .getInt(DropcamActivity.KEY_DROPCAM_REFRESH_RATE, 0));
        // The switch in the camera row; clicking it turns the camera off, and the light's
        // dropcam_enabled becomes "false".
        Switch enabled = rows.getChildAt(Screens.row(rows, R.id.label, mDropcam.getString(R.string.dropcam))).findViewById(R.id.list_switch);
        enabled.performClick();
        LocalHttpsServer.await(() -> "false".equals(mSaved.light.dictionary.get("dropcam_enabled")));
    }

    @Test
    public void anEmbedCodeOfNoCameraIsRefused() throws Exception {
        paste("<iframe src=\"https://nexusapi-us1.camera.home.nest.com/embedded/live/nocam\"></iframe>");
        LocalHttpsServer.await(() -> mDropcam.getSupportFragmentManager().findFragmentByTag("error") != null);
        // A refused code leaves dropcam_id unset on the light.
        assertEquals(null, mSaved.light.dictionary.get("dropcam_id"));
    }

    private void paste(String embedCode) {
        ClipboardManager clipboard = (ClipboardManager) mDropcam.getSystemService(Context.CLIPBOARD_SERVICE);
        // The paste row reads the clipboard, so the code is placed there before the tap.
        clipboard.setPrimaryClip(ClipData.newPlainText("embed", embedCode));
        Screens.tap(mDropcam.getListView(), R.id.label, mDropcam.getString(R.string.dropcam_paste));
    }
}
