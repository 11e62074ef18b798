/*
 * Stand-in, not product code: the start. The host's part and no more: it starts every stand-in,
 * puts the phone on the home Wi-Fi, launches MyApplication and LauncherActivity through
 * Robolectric, runs the main looper, prints the visible texts of the screen and saves a PNG of it
 * as target/start.png. Run with `mvn -B test -Pstart`.
 */
package standin;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.mivivio.comm.Prime;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.UdpService;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StandInGatt.class, ShadowWifiNetwork.class})
public class Start {
    /** The phone's address and its home network's gateway. */
    public static final String PHONE = "127.0.0.1", HOME_SSID = WifiLightStandIn.HOME_SSID;
    private static final short TANK_PAN = 0x2114;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn devices = DeviceStandIn.start(app);
        // A tank of a light and a pump in the drawer, as the app's device setup leaves one: the
        // devices on one Thread network and group, their basic info read, the tank in the list.
        com.c2.comm.utilities.List<TDevice> members = new com.c2.comm.utilities.List<>();
        for (SimulatedDevice device : new SimulatedDevice[]{SimulatedDevice.light("0a2114P01ab00", "00:11:22:33:44:01"),
                SimulatedDevice.pump("012114P01cd00", "00:11:22:33:44:02")}) {
            device.joinTank(TANK_PAN, (byte) 1);
            devices.add(device);
            TDevice member = new TDevice(device.serial, device.model);
            members.add(member);
            Connector.create(member, connected -> Feature.getFeatures(app, member, new com.c2.comm.utilities.List<>(
                    Collections.singletonList(BasicInfoProcess.class)), false, read -> Comm.disconnect(member)));
            ShadowLooper.idleMainLooper();
        }
        Tank tank = new Tank("Reef", members, new byte[8], TANK_PAN);
        tank.group = 1;
        TankList.list(app).addTank(app, tank);
        PhoneWifi.join(HOME_SSID, PHONE, PHONE);
        WifiLightStandIn light = new WifiLightStandIn();
        Prime.ACCESS_POINT_LOCATION = WifiLightStandIn.ADDRESS;
        // The light found on the home network before, saved in the drawer at its address.
        DeviceList saved = DeviceList.get(app);
        saved.addDevice(Device.type.PRIME, "Reef Tank", Device.connection.LOCAL, WifiLightStandIn.SERIAL, Device.subtype.PRIME);
        saved.getLocalDeviceByMac(WifiLightStandIn.SERIAL).setIp(WifiLightStandIn.ADDRESS);
        saved.saveDevice(saved.getLocalDeviceByMac(WifiLightStandIn.SERIAL));
        DirectorStandIn director = new DirectorStandIn();
        WebStandIn web = new WebStandIn();
        DirectorStandIn.addToDrawer(app);
        // The cloud with one account and both devices online; the devices' announcements on the home network.
        CloudStandIn cloud = new CloudStandIn();
        cloud.account("demo@example.com", "demo123");
        cloud.relay(WifiLightStandIn.SERIAL, WifiLightStandIn.ADDRESS);
        cloud.relay(DirectorStandIn.SERIAL, DirectorStandIn.ADDRESS);
        DiscoveryStandIn discovery = new DiscoveryStandIn();
        discovery.light(0x02, WifiLightStandIn.SERIAL, "", WifiLightStandIn.ADDRESS);
        discovery.director(DirectorStandIn.SERIAL, DirectorStandIn.ADDRESS);

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The system's part: the discovery service that the launcher binds runs.
        ServiceController<UdpService> udp = Robolectric.buildService(UdpService.class).create().bind();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        looper.idle();

        View root = activity.getWindow().getDecorView();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The activity first, then the windows over it (dialogs), drawn centred on it.
        windows.remove(root);
        windows.add(0, root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows) {
            if (window.getVisibility() != View.VISIBLE)
                continue;
            printTexts(window);
            canvas.save();
            if (window != root)
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/start.png");
        light.close();
        director.close();
        web.close();
        udp.unbind().destroy();
        discovery.close();
        cloud.close();
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("| " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
