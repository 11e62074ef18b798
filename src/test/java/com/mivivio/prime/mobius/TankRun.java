package com.mivivio.prime.mobius;

import static com.mivivio.comm.LocalHttpsServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.dashboard.PumpTabFragment;
import com.mivivio.prime.mobius.lighting.MobiusControlFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

/**
 * The tank jobs' start: a light and a pump of the device stand-in made a tank as device setup
 * leaves one (one Thread network and group, basic info read, the tank in the drawer), opened by a
 * tap on its drawer row.
 */
@Config(shadows = StandInGatt.class)
public abstract class TankRun {
    protected static final short PAN = 0x2114;
    protected Application app;
    protected DeviceStandIn air;
    protected final SimulatedDevice light = SimulatedDevice.light("0a2114P01ab00", "00:11:22:33:44:01");
    protected final SimulatedDevice pump = SimulatedDevice.pump("012114P02cd00", "00:11:22:33:44:02");
    protected Tank tank;
    protected LauncherActivity activity;
    protected PumpTabFragment tabs;

    @Before
    public void makeTank() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_KEY2", true).commit();
        TankList.list(app).clear(app);
        air = DeviceStandIn.start(app);
        List<TDevice> members = new List<>();
        for (SimulatedDevice device : devices()) {
            device.joinTank(PAN, (byte) 1);
            air.add(device);
            TDevice member = new TDevice(device.serial, device.model);
            boolean[] read = new boolean[1];
            Connector.create(member, connected -> Feature.getFeatures(app, member,
                    new List<>(Collections.singletonList(BasicInfoProcess.class)), false, r -> read[0] = true));
            await(() -> read[0]);
            Comm.disconnect(member);
            members.add(member);
        }
        tank = new Tank("Reef", members, new byte[8], PAN);
        tank.group = 1;
        TankList.list(app).addTank(app, tank);
    }

    /** The tank's devices. */
    protected SimulatedDevice[] devices() {
        return new SimulatedDevice[]{light, pump};
    }

    @After
    public void forget() {
        BluetoothCentral.disconnectAll();
        ShadowLooper.idleMainLooper();
        TankList.list(app).clear(app);
    }

    /** Launches the app and taps the tank's drawer row; returns once the dashboard has connected. */
    protected PumpTabFragment open() throws InterruptedException {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.device_name);
            if (name != null && "Reef".contentEquals(name.getText())) {
                list.performItemClick(row, i, i);
            }
        }
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("TAB_FRAGMENT") != null);
        tabs = (PumpTabFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_FRAGMENT");
        await(() -> tabs.getView() != null && tabs.getView().findViewById(R.id.tab_flow).isEnabled());
        return tabs;
    }

    /** Taps a tab of the tank's tab bar. */
    protected Fragment tab(int id) {
        tabs.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return top();
    }

    /** Taps an item of the options menu. */
    protected void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens a lighting tab (the tank being open) and answers Save to the unsaved-schedule prompt
     * it shows for a fresh light; returns once the light holds that schedule.
     */
    protected MobiusControlFragment lighting(int tab, SimulatedDevice device) throws InterruptedException {
        MobiusControlFragment lighting = (MobiusControlFragment) tab(tab);
        await(() -> lighting.getChildFragmentManager().findFragmentByTag("dirty_dialog") != null);
        DialogFragment prompt = (DialogFragment) lighting.getChildFragmentManager().findFragmentByTag("dirty_dialog");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> points(device).length == 3);
        return lighting;
    }

    /** Touches a slider at the height y and lets go. */
    protected static void slide(View slider, float y) {
        slider.layout(0, 0, 60, 400);
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, y, 0));
    }

    /** The schedule points the device holds (Schedule1's elements that aren't empty). */
    protected static byte[][] points(SimulatedDevice device) {
        java.util.List<byte[]> points = new java.util.ArrayList<>();
        for (int i = 0; device.element(M.C2Attribute.Schedule1, i) != null; i++) {
            if (device.element(M.C2Attribute.Schedule1, i).length > 0) {
                points.add(device.element(M.C2Attribute.Schedule1, i));
            }
        }
        return points.toArray(new byte[0][]);
    }

    /** The screen on top of the current tab. */
    protected Fragment top() {
        return tabs.getTabStacker().getCurrentTopFragment();
    }
}
