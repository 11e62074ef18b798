/*
 * Covers the prompt shown when a saved device must be reached. A local Director that isn't found
 * in time is reached at an address the user types, and a direct device counts as ready when the
 * phone's network name carries its serial. Before each test, setUp clears singletons, joins the
 * phone to a network, creates the director object and saves it as a LOCAL device, so the device
 * list already holds it when the launcher starts.
 */
package com.mivivio.prime.launcher;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.DirectorMainFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;


import standin.DirectorStandIn;
import standin.PhoneWifi;
import standin.ShadowWifiNetwork;

/** The connect prompt for a saved device whose address the phone doesn't know. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowWifiNetwork.class)
public class ConnectDialogFragmentTest {
    private DirectorStandIn director;

    @Before
    public void setUp() throws Exception {
        Screens.forgetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        PhoneWifi.join("HomeNet", "127.0.0.1", "127.0.0.1");
        director = new DirectorStandIn();
        // No address is given here; a later assertion shows that the address typed in the dialog
        // is the one stored on the device.
        DeviceList.get(context).addDevice(Device.type.DIRECTOR, "Director", Device.connection.LOCAL, DirectorStandIn.SERIAL, Device.subtype.NONE);
    }

    @After
    public void tearDown() {
        director.close();
    }

    @Test
    public void aDeviceNotFoundInTimeIsReachedAtTheAddressTyped() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = launcher.findViewById(R.id.list);
        // Position 1 is the saved director, the first row after the header.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        ShadowLooper.idleMainLooper();
        DirectorMainFragment home = (DirectorMainFragment) launcher.getSupportFragmentManager().findFragmentByTag("director_fragment");
        // The dialog belongs to the director fragment, so it is found through that fragment's
        // child manager under the dialog's own tag.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getChildFragmentManager()
                .findFragmentByTag(ConnectDialogFragment.KEY_DIALOG_FRAGMENT)).getDialog();
        EditText address = dialog.findViewById(R.id.cd_edittext);
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // The search gives up after 30 seconds and asks for the address.
        long end = System.currentTimeMillis() + 40000;
        // Each pass idles the main looper so the search's posted work runs, and the 40-second cap
        // keeps a test whose field never shows from hanging.
        while (address.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // An address with only three parts leaves the OK button disabled, and the full address on
        // the next lines enables it.
        address.setText("127.0.0");
        assertFalse(ok.isEnabled());
        address.setText(DirectorStandIn.ADDRESS);
        assertTrue(ok.isEnabled());
        ok.performClick();
        await(() -> home.getView() != null && ((ViewPager) home.getView().findViewById(R.id.pager)).getAdapter() != null);

        // The typed address is stored on the selected device.
        assertEquals(DirectorStandIn.ADDRESS, DeviceList.get(launcher).getSelectedDevice().getIp());
        assertEquals(director.tanks.size(), ((ViewPager) home.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aDirectDeviceIsReadyOnItsOwnNetworkWhateverTheCaseOfItsSerial() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device's network is named with the serial upper-cased.
        PhoneWifi.join("prime-A1B2C3D4E5F6", "127.0.0.1", "127.0.0.2");
        // The serial is saved lower-cased while the network name is upper-cased, so the match must
        // ignore case for the result to be GOOD.
        DeviceList.get(context).addDevice(Device.type.PRIME, "Reef", Device.connection.DIRECT, "a1b2c3d4e5f6", Device.subtype.NONE);
        // The direct device is looked up by the same lower-case serial it was saved with.
        Device reef = DeviceList.get(context).getDirectDeviceByMac("a1b2c3d4e5f6");
        assertEquals(ConnectDialogFragment.connectionRequirement.GOOD, ConnectDialogFragment.needToConnect(context, reef));
    }
}
