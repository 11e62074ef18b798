package com.mivivio.prime.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mivivio.comm.LocalHttpsServer;
import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.dashboard.AiFiTabFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PhoneWifi;
import standin.WifiLightStandIn;

/**
 * Test helper: the Wi-Fi light stand-in, saved in the drawer as a LOCAL light at its address with
 * the phone on the home Wi-Fi, and opened as a user taps it. A rule of the tests, which register
 * ShadowWifiNetwork.
 */
public final class SavedLight extends ExternalResource {
    public WifiLightStandIn light;
    public LauncherActivity activity;
    /** The launcher's life cycle, to pause it under a screen it starts and resume it after. */
    public ActivityController<LauncherActivity> launcher;
    private String mAccessPoint;

    @Override
    protected void before() throws Exception {
        mAccessPoint = Prime.ACCESS_POINT_LOCATION;
        Context context = RuntimeEnvironment.getApplication();
        Screens.forgetSingletons();
        com.c2.comm.model.TankList.list(context).clear(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_KEY2", true).commit();
        PhoneWifi.join(WifiLightStandIn.HOME_SSID, "127.0.0.1", "127.0.0.1");
        Prime.ACCESS_POINT_LOCATION = WifiLightStandIn.ADDRESS;
        light = new WifiLightStandIn();
        DeviceList devices = DeviceList.get(context);
        devices.addDevice(Device.type.PRIME, "Reef Tank", Device.connection.LOCAL, WifiLightStandIn.SERIAL, Device.subtype.PRIME);
        Device device = devices.getLocalDeviceByMac(WifiLightStandIn.SERIAL);
        device.setIp(WifiLightStandIn.ADDRESS);
        devices.saveDevice(device);
    }

    /** Starts the launcher, taps the light in the drawer and waits until its dashboard has loaded. */
    public AiFiTabFragment open() throws InterruptedException {
        tap();
        LocalHttpsServer.await(() -> activity.findViewById(R.id.tab_control).isEnabled());
        return tabs();
    }

    /** Starts the launcher and taps the light in the drawer. */
    public void tap() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = launcher.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public AiFiTabFragment tabs() {
        return (AiFiTabFragment) activity.getSupportFragmentManager().findFragmentByTag("aifi_tab_fragment");
    }

    /** Taps a tab and returns the fragment it shows. */
    public Fragment tab(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs().getChildFragmentManager().findFragmentById(R.id.tab_view);
    }

    @Override
    protected void after() {
        light.close();
        Prime.ACCESS_POINT_LOCATION = mAccessPoint;
        Screens.forgetSingletons();
    }

    /** The saved light becomes a light of another product. */
    public void saveAs(Device.type product) {
        DeviceList devices = DeviceList.get(RuntimeEnvironment.getApplication());
        Device device = devices.getLocalDeviceByMac(WifiLightStandIn.SERIAL);
        device.setType(product);
        devices.saveDevice(device);
    }

    /** Sets a time picker to hour:minute (minutes in its 10-minute steps) and presses OK. */
    public static void pick(DialogFragment picker, int hour, int minute) {
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_hour)).setValue(hour % 12);
        ((NumberPicker) dialog.findViewById(R.id.picker_minute)).setValue(minute / 10);
        ((NumberPicker) dialog.findViewById(R.id.picker_am_pm)).setValue(hour < 12 ? 0 : 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
