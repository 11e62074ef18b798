/*
 * Runs the firmware check, the preparation and the over-the-air transfer against a local HTTPS
 * server in place of the cloud and a simulated light. check() serves a version offer and its
 * image, runs the check and waits for the completion broadcast. prepare() builds the transfer
 * process from the paths the check left on the device and hands it to the update screen's entry.
 * update() starts that process and waits for its finish callback. The tests vary the offered
 * version and the light's behaviour, then compare the light's stored image and version, the
 * TDevice's version and the entry's state.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.c2.comm.M;
import com.c2.comm.http.CustomTrustManager;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.http.Http;
import com.c2.comm.model.TDevice;
import com.c2.comm.otap.Otap;
import com.c2.comm.otap.OtapDelegate;
import com.c2.comm.otap.OtapUpdate;
import com.c2.comm.utilities.List;
import com.mivivio.comm.LocalHttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.DeviceStandIn;
import standin.SimulatedDevice;
import standin.StandInGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGatt.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FirmwareUpdateTest {
    private static final String LIGHT = "0a2114P01ab00";
    /**
     * The OS version the device reports before any update, 2.1.0, so an offer of 2.2.0 is newer
     * and one of 2.1.0 is not.
     */
    private static final byte[] RUNNING = {2, 1, 0};

    /**
     * The JVM-wide HTTPS defaults as they were before setUp replaces them, kept so restore() can
     * put them back.
     */
    private final SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
    private Application app;
    private SimulatedDevice light;
    private TDevice device;
    private UpdateEntry entry;
    /**
     * Filled from a seeded Random, so the bytes are the same on every run and can be compared with
     * what the light stores.
     */
    private final byte[] image = new byte[1000];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starts the simulated devices and adds a light whose serial matches the TDevice below.
        light = DeviceStandIn.start(app).add(SimulatedDevice.light(LIGHT, "00:11:22:33:44:01"));
        device = new TDevice(LIGHT, M.Model.PrimeSixteenHD);
        // The check compares each offer against this running version.
        device.firmwareVersion.put(M.FirmwareType.OS, RUNNING);
        // Stands for the update screen's row; its needsUpdate and hasFailed are read once
        // prepare() has given it the process.
        entry = new UpdateEntry(device, true);
        new Random(7).nextBytes(image);
        // The local server's certificate is self-signed.
        HttpsURLConnection.setDefaultSSLSocketFactory(CustomTrustManager.getTrustAllHostSocketFactory());
        // Paired with the trust-all factory, so the local server's host name is accepted as well.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    @After
    public void restore() {
        // These defaults are static, so leaving the trust-all ones set would carry over into later
        // tests in the same JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
        HttpsURLConnection.setDefaultHostnameVerifier(verifier);
    }

    /** Runs a firmware check against a cloud that offers the version; returns once its broadcast came. */
    private void check(String version) throws Exception {
        try (LocalHttpsServer cloud = new LocalHttpsServer()) {
            String base = "https://" + cloud.host();
            // The offer points its image link at this same server, where the next answer serves
            // the test image.
            cloud.answer("/firmware/mobius/check", 200, null, null, ("{\"version\":\"" + version + "\",\"url\":\"" + base
                    + "/images/light.bin\",\"changelog\":\"" + base + "/changelog.json\"}").getBytes());
            cloud.answer("/images/light.bin", 200, null, null, image);
            // Sends the app's cloud requests to the local server for this check.
            Http.setCloudLocation(app, cloud.host());
            AtomicBoolean complete = new AtomicBoolean();
            // The flag is set when the completion broadcast arrives and ends the wait below.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    complete.set(true);
                }
            }, new IntentFilter(FirmwareDownloader.FIRMWARE_CHECK_COMPLETE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);

            FirmwareDownloader.runFirmwareCheck(app, new List<TDevice>() {{ add(device); }});
            LocalHttpsServer.await(complete::get);
            // The check must leave no run counted once it has finished.
            assertEquals(0, FirmwareDownloader.running);
        }
    }

    /** The update screen's step after a check: a process over the images newer than the device runs. */
    private Otap prepare() {
        // The process is stored on the entry so the entry's state follows its outcome.
        entry.otap = Otap.createOtapProcess(app, device, device.latestFirmwarePaths(app));
        return entry.otap;
    }

    /** Runs the transfer of what the check found; returns how it finished. */
    private OtapUpdate.FinishState update(Otap otap) throws Exception {
        AtomicReference<OtapUpdate.FinishState> finished = new AtomicReference<>();
        // Only the finish callback is used: state and progress are ignored, and context() gives
        // the process the application.
        otap.start(new OtapDelegate() {
            @Override
            public void otapState(TDevice d, M.FirmwareType firmware, OtapUpdate.State state) { }

            @Override
            public void otapProgress(TDevice d, M.FirmwareType firmware, double progress) { }

            @Override
            public void otapFinished(TDevice d, OtapUpdate.FinishState state) {
                finished.set(state);
            }

            @Override
            public Context context() {
                return app;
            }
        });
        // Blocks until the delegate has reported a finish state, which is then returned.
        LocalHttpsServer.await(() -> finished.get() != null);
        return finished.get();
    }

    @Test
    public void newerImageIsDownloadedSentAndInstalled() throws Exception {
        check("2.2.0");
        // 2.2.0 is newer than the running 2.1.0, so exactly one update is pending.
        assertEquals(1, device.needsFirmwareUpdate(app).size());
        Otap otap = prepare();
        assertTrue(entry.needsUpdate());
        // The change log link keeps the https scheme of the offer.
        assertEquals("https", otap.changeLogs.get(0).getValue1().getProtocol());

        assertEquals(OtapUpdate.FinishState.SUCCESS, update(otap));

        assertTrue(otap.succeeded());
        assertEquals(1.0, otap.getProgress(null), 0.0);
        assertArrayEquals(image, light.images.get(M.FirmwareType.OS.getValue()));
        // After installing, the light reports the new version, and the TDevice's version map holds
        // the same value.
        assertArrayEquals(new byte[]{2, 2, 0}, light.element(M.C2Attribute.FirmwareVersion, 0));
        assertArrayEquals(new byte[]{2, 2, 0}, device.firmwareVersion.get(M.FirmwareType.OS));
        // Installed: nothing is left to update.
        assertTrue(device.needsFirmwareUpdate(app).isEmpty());
        assertFalse(entry.needsUpdate());
    }

    @Test
    public void transferTheDeviceDropsIsReportedAndLeavesItsFirmware() throws Exception {
        check("2.2.0");
        // Makes the simulated light drop the transfer once it reaches 256.
        light.dropTransferAt = 256;
        Otap otap = prepare();

        OtapUpdate.FinishState state = update(otap);

        // A dropped transfer finishes with the status NotStarted.
        assertEquals(OtapUpdate.OtapStatus.NotStarted, state.kwOtapStatus);
        assertTrue(otap.failed());
        assertFalse(otap.succeeded());
        assertFalse(otap.busy());
        // The screen offers the update again.
        assertTrue(entry.hasFailed());
        assertTrue(entry.needsUpdate());
        // No image is stored on the light and it still reports 2.1.0, so the same update stays
        // pending.
        assertNull(light.images.get(M.FirmwareType.OS.getValue()));
        assertArrayEquals(RUNNING, light.element(M.C2Attribute.FirmwareVersion, 0));
        assertEquals(1, device.needsFirmwareUpdate(app).size());
    }

    @Test
    public void imageAlreadyRunningIsNotSent() throws Exception {
        // The offer equals the running version, so no update is pending and the prepared process
        // has no items.
        check("2.1.0");

        assertTrue(device.needsFirmwareUpdate(app).isEmpty());
        Otap otap = prepare();
        assertTrue(otap.items.isEmpty());
        assertFalse(entry.needsUpdate());
        // No transfer frames reached the light.
        assertEquals(0, light.otapFrames);
    }
}
