/*
 * Runs two background multicast listeners while a client is bound. One joins the group on port
 * 11233 and parses product announcements. It updates the stored IP of matching locally connected
 * devices and broadcasts each valid announcement inside this app. The other joins the group on
 * port 10194, sends a search probe every 15 seconds and uses the replies only to update stored
 * IPs. onBind starts both threads, and onUnbind or onDestroy stops them by clearing running and
 * closing their sockets; a failed listener restarts itself after RETRY_DELAY only while running is
 * still set.
 */
package com.mivivio.prime.launcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class UdpService extends Service {
    private IBinder binder = new UdpBinder();
    /**
     * True from onBind until onUnbind or onDestroy; both receive loops and both restart checks
     * read it, so clearing it makes each listener exit instead of restarting.
     */
    boolean running = false;

    /**
     * Extras put on each ACTION_MESSAGE broadcast; EXTRA_DEVICE_TYPE carries the raw UDP product
     * code as an int, not an enum ordinal, so receivers map it back with
     * Device.type.getProductByUdpCode.
     */
    public final static String EXTRA_DEVICE_TYPE = "com.mivivio.prime.udp_service.extra_device";
    public final static String EXTRA_SERIAL_NUMBER = "com.mivivio.prime.udp_service.serial_number";
    public final static String EXTRA_IP_ADDRESS = "com.mivivio.prime.udp_service.ip_address";
    public final static String EXTRA_PARENT = "com.mivivio.prime.udp_service.parent";
    public final static String ACTION_MESSAGE = "com.mivivio.prime.action_message";
    /** The multicast group that lights announce on (port 11233) and Directors answer probes on (port 10194). */
    public final static String GROUP = "239.255.112.33";
    /** Milliseconds a failed listener waits before it starts again. */
    private final static int RETRY_DELAY = 5000;

    PrimeUdpThread mPrimeUdpThread;
    DirectorUdpThread mDirectorUdpThread;
    Context context;
    /**
     * Static counter shared by every instance: each constructor takes its current value as
     * mServiceInstance and then increments it, so the first service gets 1, the next 2, and so on.
     */
    static int SERVICE_INSTANCE = 1;
    int mServiceInstance;

    public UdpService() {
        mServiceInstance = SERVICE_INSTANCE;
        SERVICE_INSTANCE += 1;
    }

    public class UdpBinder extends Binder {
        public UdpService getService() {
            return UdpService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing a socket here makes that thread's blocked receive throw; the thread then waits
        // RETRY_DELAY, by which time running is false, so it returns rather than restarting.
        if (mPrimeUdpThread != null) mPrimeUdpThread.kill();
        if (mDirectorUdpThread != null) mDirectorUdpThread.kill();
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        context = this;
        // Set before the threads start, because each receive loop exits at once while running is
        // false.
        running = true;
        //Start UDP listener for Prime & Director
        mPrimeUdpThread = new PrimeUdpThread();
        mPrimeUdpThread.start();
        mDirectorUdpThread = new DirectorUdpThread();
        mDirectorUdpThread.start();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared before kill so that the receive failure caused by closing the socket leads the
        // thread to return instead of restarting.
        running = false;
        if (mPrimeUdpThread != null) mPrimeUdpThread.kill();
        if (mDirectorUdpThread != null) mDirectorUdpThread.kill();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting by intent does nothing beyond this; START_NOT_STICKY tells the system not to
        // recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    /** Waits RETRY_DELAY before a failed listener starts again. */
    private static void pauseBeforeRestart() {
        try {
            Thread.sleep(RETRY_DELAY);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Fields hold what run acquires so that kill, called from this thread or from the service, can
     * release them.
     */
    private class PrimeUdpThread extends Thread {
        MulticastSocket multicastSocket = null;
        InetAddress group = null;
        WifiManager.MulticastLock multicastLock = null;
        public void run() {
            DeviceList deviceList = DeviceList.get(context);
            byte[] buffer = new byte[1024];
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                // The multicast lock lets Wi-Fi deliver multicast packets to the app; kill
                // releases it only if it is held.
                multicastLock = wifi.createMulticastLock("");
                multicastLock.acquire();

                WifiInfo wifiInfo = wifi.getConnectionInfo();
                int intaddr = wifiInfo.getIpAddress();

                byte[] byteaddr = new byte[]{(byte) intaddr, (byte) (intaddr >> 8), (byte) (intaddr >> 16), (byte) (intaddr >> 24)};
                NetworkInterface netIf = NetworkInterface.getByInetAddress(InetAddress.getByAddress(byteaddr));
                multicastSocket = new MulticastSocket(11233);
                multicastSocket.setNetworkInterface(netIf);
                group = InetAddress.getByName(GROUP);
                multicastSocket.joinGroup(group);

                while (running) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // Blocks until a packet arrives or the socket is closed; the same buffer is
                    // reused for every packet.
                    multicastSocket.receive(packet);
                    // ByteBuffer reads big-endian by default, so int 0 is bytes 0-3, int 1 is
                    // bytes 4-7 and short 5 is bytes 10-11.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(packet.getData());
                    IntBuffer intBuf = byteBuffer.asIntBuffer();
                    ShortBuffer shortBuf = byteBuffer.asShortBuffer();
                    // Layout after the two header words: product code at bytes 10-11, parent at
                    // 12-23, serial at 24-35 and IPv4 octets at 36-39.
                    if ((intBuf.get(0) == -1515870811) && (intBuf.get(1) == -1412623820)) { //This is a prime packet
                        short code = shortBuf.get(5);
                        String parent = new String(buffer, 12, 12, "UTF-8");
                        // The 12 parent bytes are kept as decoded; only a zero first byte turns
                        // the parent into an empty string.
                        if (buffer[12] == 0x0) parent = "";
                        String serial = new String(buffer, 24, 12, "UTF-8");
                        StringBuilder ip = new StringBuilder();
                        for (int i = 36; i < 40; i++) {
                            // Java bytes are signed, so octets above 127 read as negative and are
                            // shifted back, e.g. -64 + 256 = 192.
                            int ipTmp = buffer[i];
                            if (buffer[i] < 0) {
                                ipTmp = 256 + buffer[i];
                                ip.append(String.valueOf(ipTmp));
                            } else {
                                ip.append(String.valueOf(ipTmp));
                            }
                            if (i < 39) ip.append(".");
                        }
                        for (Device d : deviceList.getDeviceList()) { //Update saved IPs
                            if ((d.getType() == Device.type.getProductByUdpCode(code)) && d.getSn().equals(serial)) {
                                if ((d.getConnection() == Device.connection.LOCAL) && !ip.toString().equals("0.0.0.0")) {
                                    d.setIp(ip.toString());
                                    deviceList.saveDevice(d);
                                }
                            }
                        }
                        if ((Device.type.getProductByUdpCode(code) != null) && !ip.toString().equals("0.0.0.0")) {
                            Intent i = new Intent(ACTION_MESSAGE);
                            i.putExtra(EXTRA_DEVICE_TYPE, (int)code);
                            i.putExtra(EXTRA_SERIAL_NUMBER, serial);
                            i.putExtra(EXTRA_IP_ADDRESS, ip.toString());
                            i.putExtra(EXTRA_PARENT, parent);
                            i.setPackage(getPackageName()); //Limit broadcasts to this app
                            context.sendBroadcast(i);
                        }
                    }
                }
                kill();
            } catch (Exception e) {
                kill();
                // Starts again after a pause, and only while the service is bound and this is
                // still its listener, so a lasting failure does not spin.
                pauseBeforeRestart();
                // Returns when unbound or when another listener has already replaced this one, so
                // only one restart chain continues.
                if (!running || mPrimeUdpThread != this) return;
                mPrimeUdpThread.interrupt();
                mPrimeUdpThread = null;
                mPrimeUdpThread = new PrimeUdpThread();
                mPrimeUdpThread.start();
            }
        }

        /**
         * Can run twice for one thread, from the service and again in the catch; the lock is
         * released only if held and the IOException from a closed socket is ignored.
         */
        void kill() {
            if (multicastLock != null) if (multicastLock.isHeld()) multicastLock.release();
            try {
                if (multicastSocket != null) {
                    if (group != null) multicastSocket.leaveGroup(group);
                    multicastSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Listens on port 10194 and sends search probes to it; replies from products other than the
     * ones PrimeUdpThread accepts only update saved IPs and are never broadcast.
     */
    private class DirectorUdpThread extends Thread {
        MulticastSocket multicastSocket = null;
        InetAddress group = null;
        WifiManager.MulticastLock multicastLock = null;
        private Timer mTimer;
        public void run() {
            DeviceList deviceList = DeviceList.get(context);
            byte[] buffer = new byte[1024];
            try {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                multicastLock = wifi.createMulticastLock("");
                multicastLock.acquire();

                WifiInfo wifiInfo = wifi.getConnectionInfo();
                int intaddr = wifiInfo.getIpAddress();

                byte[] byteaddr = new byte[]{(byte) intaddr, (byte) (intaddr >> 8), (byte) (intaddr >> 16), (byte) (intaddr >> 24)};
                NetworkInterface netIf = NetworkInterface.getByInetAddress(InetAddress.getByAddress(byteaddr));
                // The same socket as multicastSocket, kept in a final local so the timer task can
                // send on it.
                final MulticastSocket finalSocket = new MulticastSocket(10194);
                multicastSocket = finalSocket;

                multicastSocket.setNetworkInterface(netIf);
                multicastSocket.setBroadcast(true);
                // Passing true asks the system to disable local loopback, so this socket's own
                // probes are not expected back.
                multicastSocket.setLoopbackMode(true);
                group = InetAddress.getByName(GROUP);
                multicastSocket.joinGroup(group);
                mTimer = new Timer();
                // 16-byte probe, first sent after 1 second and then every 15 seconds to the group
                // on port 10194, the port this socket also listens on.
                final byte[] data = new byte[]{'D', 'I', 'R', 'E', 'C', 'T', 'O', 'R', '-', 'S', 'E', 'A', 'R', 'C', 'H', '!'};
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Send failures are ignored; the next tick tries again.
                            DatagramPacket packet = new DatagramPacket(data, 0x10, InetAddress.getByName(GROUP), 10194);
                            finalSocket.send(packet);
                        } catch (IOException e) {
                        }
                    }
                }, 1000, 15000);

                while (running) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    multicastSocket.receive(packet);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(packet.getData());
                    IntBuffer intBuf = byteBuffer.asIntBuffer();
                    int productKey = 12;
                    int productKeyLength = 16;
                    int deviceSerialLength = 8;
                    // Layout: the IP as NUL-terminated text at bytes 12-27, then an 8-byte serial
                    // at bytes 28-35.
                    if ((intBuf.get(0) == -1515870811) && (intBuf.get(1) != -1412623820)) { //This is a product other than prime packet
                        String serial = new String(buffer, productKey + productKeyLength, deviceSerialLength, "UTF-8");
                        int i;
                        for (i = productKey; i < productKey + productKeyLength - 1 && buffer[i] != 0x0; i++) {
                        }
                        int length = i - productKey;
                        String ip = new String(buffer, productKey, length, "UTF-8");
                        if (ip.equals("0.0.0.0")) {
                            ip = packet.getAddress().getHostAddress();
                        }
                        // Matches by serial alone, not by type, and updates every saved LOCAL
                        // device with that serial.
                        for (Device d : deviceList.getDeviceList()) { //Update saved IPs
                            if (d.getSn().equals(serial)) {
                                if (d.getConnection() == Device.connection.LOCAL) {
                                    d.setIp(ip);
                                    deviceList.saveDevice(d);
                                }
                            }
                        }
                    }
                }
                kill();
            } catch (Exception e) {
                kill();
                // Starts again after a pause, and only while the service is bound and this is
                // still its listener, so a lasting failure does not spin.
                pauseBeforeRestart();
                if (!running || mDirectorUdpThread != this) return;
                mDirectorUdpThread.interrupt();
                mDirectorUdpThread = null;
                mDirectorUdpThread = new DirectorUdpThread();
                mDirectorUdpThread.start();
            }
        }

        void kill() {
            if (multicastLock != null) if (multicastLock.isHeld()) multicastLock.release();
            try {
                if (multicastSocket != null) {
                    if (group != null) multicastSocket.leaveGroup(group);
                    multicastSocket.close();
                }
            } catch (IOException e) {
            }
            // Cancelling stops the probes; nulling the field makes a second kill skip this step.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }
}
