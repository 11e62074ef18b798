/*
 * Stand-in, not product code: the UDP side of the Wi-Fi lights and Directors on the phone's
 * network. Each light given to it announces itself every half second on the multicast group of
 * UdpService, port 11233 (the announce packet below); each Director given to it answers
 * UdpService's probe on port 10194 with its address and serial. All of it runs over the loopback
 * interface, with time-to-live 0, so nothing leaves the machine.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiscoveryStandIn implements AutoCloseable {
    /** UdpService's group and Director probe. */
    public static final String GROUP = "239.255.112.33";
    static final byte[] PROBE = "DIRECTOR-SEARCH!".getBytes(StandardCharsets.US_ASCII);
    private static final int LIGHT_PORT = 11233, DIRECTOR_PORT = 10194;

    private final InetAddress group;
    private final MulticastSocket announcer, responder;
    private final List<byte[]> lights = new CopyOnWriteArrayList<>();
    private final Map<String, String> directors = new ConcurrentHashMap<>();
    private volatile boolean open = true;

    public DiscoveryStandIn() throws IOException {
        group = InetAddress.getByName(GROUP);
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        announcer = new MulticastSocket();
        announcer.setNetworkInterface(loopback);
        announcer.setTimeToLive(0);
        responder = new MulticastSocket(DIRECTOR_PORT);
        responder.setNetworkInterface(loopback);
        responder.setTimeToLive(0);
        responder.joinGroup(group);
        thread(this::announce);
        thread(this::respond);
    }

    /** A light announces itself from now on: its product code, serial, parent's serial ("" for none) and address. */
    public void light(int product, String serial, String parent, String address) throws IOException {
        lights.add(packet(product, serial, parent, address));
    }

    /** A Director answers probes from now on with its serial (8 characters) and address. */
    public void director(String serial, String address) {
        directors.put(serial, address);
    }

    /**
     * The announce packet of a light: A5A5A5A5, ABCD1234, two spare bytes, the product code (two
     * bytes), the parent's serial and the serial (12 ASCII bytes each, zero-padded), the address.
     */
    public static byte[] packet(int product, String serial, String parent, String address) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(40);
        packet.putInt(0xA5A5A5A5).putInt(0xABCD1234).putShort((short) 0).putShort((short) product);
        packet.put(Arrays.copyOf(parent.getBytes(StandardCharsets.US_ASCII), 12));
        packet.put(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 12));
        packet.put(InetAddress.getByName(address).getAddress());
        return packet.array();
    }

    private void announce() {
        while (open) {
            try {
                for (byte[] light : lights)
                    announcer.send(new DatagramPacket(light, light.length, group, LIGHT_PORT));
                Thread.sleep(500);
            } catch (IOException | InterruptedException e) {
                if (open)
                    e.printStackTrace();
            }
        }
    }

    /** A probe is answered by each Director: A5A5A5A5, its kind, its address (NUL-ended) at 12 and serial at 28. */
    private void respond() {
        byte[] buffer = new byte[1024];
        while (open) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                responder.receive(probe);
                if (!Arrays.equals(Arrays.copyOf(buffer, probe.getLength()), PROBE))
                    continue;
                for (Map.Entry<String, String> director : directors.entrySet()) {
                    ByteBuffer reply = ByteBuffer.allocate(36);
                    reply.putInt(0xA5A5A5A5).putInt(0x00000003);
                    reply.position(12);
                    reply.put(Arrays.copyOf(director.getValue().getBytes(StandardCharsets.US_ASCII), 16));
                    reply.put(Arrays.copyOf(director.getKey().getBytes(StandardCharsets.US_ASCII), 8));
                    responder.send(new DatagramPacket(reply.array(), 36, group, DIRECTOR_PORT));
                }
            } catch (IOException e) {
                if (open)
                    e.printStackTrace();
            }
        }
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body, "discovery stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        open = false;
        announcer.close();
        responder.close();
    }
}
