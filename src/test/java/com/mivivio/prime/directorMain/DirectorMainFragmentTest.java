package com.mivivio.prime.directorMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Tank;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DirectorMainFragmentTest {

    private LocalHttpsServer mDirector;
    private AppCompatActivity mActivity;
    private DirectorMainFragment mFragment;
    private ViewPager mPager;

    @Before
    public void clearSingletons() throws Exception {
        // Both lists live for the process; each test starts from none.
        for (Class<?> type : new Class<?>[] { DeviceList.class, TankList.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Opens the home of a director at the local server, which knows tanks 3 "Reef" and 7 "Frag". */
    private void openHome(LocalHttpsServer director) throws Exception {
        director.answer("/api/firmware/changelog", 200, null, null, ("{\"response_code\":0,\"response\":{\"new_version\":false,"
                + "\"change_log\":\"changelog.txt\",\"current_version\":\"2.0.24-beta\",\"next_version\":\"2.0.24\"}}").getBytes());
        director.answer("/api/tanks", 200, null, null, ("{\"response_code\":0,\"response\":["
                + "{\"tank_id\":3,\"tank_name\":\"Reef\"},{\"tank_id\":7,\"tank_name\":\"Frag\"}]}").getBytes());
        // Group 12 names a tank the director no longer has.
        director.answer("/api/groups", 200, null, null, ("{\"response_code\":0,\"response\":["
                + "{\"group_id\":11,\"group_number\":2,\"tank_id\":7,\"devices\":[16777217]},"
                + "{\"group_id\":12,\"group_number\":0,\"tank_id\":99,\"devices\":[]}]}").getBytes());

        Context context = RuntimeEnvironment.getApplication();
        DeviceList devices = DeviceList.get(context);
        devices.addDevice(Device.type.DIRECTOR, "Director", Device.connection.LOCAL, "ABCD1234", Device.subtype.NONE);
        Device device = devices.getLocalDeviceByMac("ABCD1234");
        device.setIp(director.host());
        devices.setSelectedDevice(device);
        // A picture of tank 7, saved where the tank picture menu saves it.
        new Tank(7, "Frag").saveTankImage(context, device, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        mActivity = controller.get();
        mActivity.setTheme(R.style.AppTheme);
        controller.setup();
        mFragment = new DirectorMainFragment();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment, "director_fragment").commitNow();
        mPager = mFragment.getView().findViewById(R.id.pager);
        LocalHttpsServer.await(() -> mPager.getAdapter() != null);
        ShadowLooper.idleMainLooper();
    }

    private View page(int tankId) {
        for (Fragment fragment : mFragment.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TankFragment && ((TankFragment) fragment).getTankId() == tankId) {
                return fragment.getView();
            }
        }
        return null;
    }

    @Test
    public void homeShowsAPagePerTankOfTheDirector() throws Exception {
        try (LocalHttpsServer director = new LocalHttpsServer()) {
            openHome(director);

            assertEquals(2, mPager.getAdapter().getCount());
            assertEquals(View.VISIBLE, mPager.getVisibility());
            assertEquals("Reef", mActivity.getTitle().toString());
            // The firmware is stored without its "-" suffix.
            assertEquals("2.0.24", DeviceList.get(mActivity).getSelectedDevice().getFirmware());

            // Tank 7 shows its picture and its one group (number 2, yellow); the group of the
            // unknown tank 99 shows nowhere.
            View frag = page(7);
            assertNotNull(((ImageView) frag.findViewById(R.id.tank_image)).getDrawable());
            assertEquals(View.VISIBLE, frag.findViewById(R.id.group_yellow).getVisibility());
            assertEquals(View.GONE, frag.findViewById(R.id.group_blue).getVisibility());
            View reef = page(3);
            assertNull(((ImageView) reef.findViewById(R.id.tank_image)).getDrawable());
            assertEquals(View.GONE, reef.findViewById(R.id.group_blue).getVisibility());
        }
    }

    @Test
    public void deletingTheShownTankMovesToItsLeftNeighbourAndTellsTheDirector() throws Exception {
        try (LocalHttpsServer director = new LocalHttpsServer()) {
            openHome(director);
            mPager.setCurrentItem(1, false);
            ShadowLooper.idleMainLooper();
            assertEquals(7, TankList.getInstance().getSelectedTank().getId());

            page(7).findViewById(R.id.tank_image).performLongClick();
            ShadowLooper.idleMainLooper();
            DeleteTankDialog dialog = (DeleteTankDialog) mFragment.getChildFragmentManager().findFragmentByTag("delete_tank_dialog");
            director.lastBody = null;
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            assertEquals(1, mPager.getAdapter().getCount());
            assertEquals(0, mPager.getCurrentItem());
            assertEquals(3, TankList.getInstance().getSelectedTank().getId());
            assertNull(TankList.getInstance().getTankById(7));
            assertEquals("Reef", mActivity.getTitle().toString());
            // The DELETE reaches the director.
            LocalHttpsServer.await(() -> director.lastBody != null);
        }
    }
}
