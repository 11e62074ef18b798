/*
 * Stand-in, not product code: one simulated Bluetooth/Thread light or pump, for tests under
 * Robolectric. It keeps an attribute table (attribute id -> element index -> value) and answers the
 * FSCI frames the app writes the way the devices do: Get, Set (confirmed with a status), the
 * attribute-table elements, its local time from its clock and zone, its mesh-local address and
 * the other devices of its Thread network, group requests passed on to the devices of that
 * network, frames forwarded to one device of it (whose own answer goes back), soft and factory
 * reset, the over-the-air transfer of a firmware image (OtapRequest frames: start, blocks, commit),
 * which it keeps and whose version it reports afterwards in FirmwareVersion (its clock restarting
 * from zero), and Thread commissioning (0x20 create a network and lead it, 0x21 expect a joiner by
 * EUI-64 and PSKd, 0x22 join the network whose PAN id, channel, master key and PSKd were set,
 * through a device of it that expects this one). DeviceStandIn advertises it and carries its
 * frames over GATT.
 */
package standin;

import com.c2.comm.FsciHelper;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.otap.OtapRequest;
import com.c2.comm.otap.OtapUpdate;
import com.c2.comm.utilities.Crc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SimulatedDevice {
    // Statuses of answers and confirms (FsciConfirmResponse.statusCode reads them).
    static final byte OK = 0, FAILED = 1, INVALID_ELEMENT = 3, NOT_PERMITTED = 4, UNSUPPORTED_ATTRIBUTE = 7,
            ALREADY_CONNECTED = 10, ALREADY_CREATED = 11, ENTRY_NOT_FOUND = 13, INVALID_SIZE = 20;
    static final byte OP_CREATE_NETWORK = 0x20, OP_ADD_JOINER = 0x21, OP_JOIN_NETWORK = 0x22;

    public final String serial;
    public final String mac;
    public final M.Model model;
    public byte flags = 0;
    public int epoch = 0;
    /** False: frames are taken and never answered, as by a device that hung. */
    public boolean answering = true;
    /** The last image installed over the air, per firmware type index. */
    public final Map<Byte, byte[]> images = new TreeMap<>();
    /** Number of OTAP frames taken, start and commit included. */
    public int otapFrames = 0;
    /** Answers blocks from this offset on with NotStarted, as a device that lost the transfer. */
    public int dropTransferAt = Integer.MAX_VALUE;

    private byte otapFirmware;
    private byte[] otapVersion;
    private int otapSize;
    private short otapCrc;
    private ByteArrayOutputStream otapImage;

    private final TreeMap<Short, TreeMap<Integer, byte[]>> table = new TreeMap<>();
    private final Map<Short, Integer> maxElements = new TreeMap<>();
    private final Set<Short> readOnly = new HashSet<>();
    private TreeMap<Short, TreeMap<Integer, byte[]>> factory;
    /** Joiners this device lets into its network: EUI-64 (hex) -> PSKd. */
    private final Map<String, byte[]> expectedJoiners = new TreeMap<>();
    private final java.util.Random random = new java.util.Random();
    DeviceStandIn network;

    private SimulatedDevice(String serial, String mac, M.Model model, M.PrimitiveType primitive, String name) {
        this.serial = serial;
        this.mac = mac;
        this.model = model;
        fixed(M.C2Attribute.AttributeTableVersion, new byte[]{1});
        fixed(M.C2Attribute.FirmwareVersion, new byte[]{2, 1, 0}, new byte[]{1, 4, 0});
        fixed(M.C2Attribute.HardwareInfo, new byte[]{1}, new byte[]{2});
        fixed(M.C2Attribute.ErrorState, new byte[2]);
        fixed(M.C2Attribute.PrimitiveType, new byte[]{primitive.getValue()});
        fixed(M.C2Attribute.ClockErrorCount, new byte[]{0});
        value(M.C2Attribute.Name, Arrays.copyOf(name.getBytes(), 32));
        value(M.C2Attribute.Identify, new byte[]{0});
        value(M.C2Attribute.Signal, new byte[]{0, 0});
        value(M.C2Attribute.Reset, new byte[]{0});
        value(M.C2Attribute.PINCode, new byte[]{-1, -1});
        value(M.C2Attribute.Epoch, new byte[4]);
        value(M.C2Attribute.LocalTime, new byte[4]);
        value(M.C2Attribute.OlsonTimeZoneLocation, new byte[40]);
        value(M.C2Attribute.PosixTimeZoneString, new byte[40]);
        value(M.C2Attribute.DeviceRole, new byte[]{0});
        value(M.C2Attribute.PanID, new byte[2]);
        value(M.C2Attribute.GroupBitmap, new byte[8]);
        value(M.C2Attribute.MLPrefix, new byte[24]);
        value(M.C2Attribute.Channel, new byte[]{0});
        value(M.C2Attribute.NetworkMasterKey, new byte[16]);
        value(M.C2Attribute.PSKd, new byte[32]);
        value(M.C2Attribute.MeshCopActiveTimestamp, new byte[8]);
        value(M.C2Attribute.NVMRestoreAutoStart, new byte[]{0});
        value(M.C2Attribute.IsDeviceCommissioned, new byte[]{0});
        fixed(M.C2Attribute.IEEExtendedAddress, CommDevice.euiFromSerial(serial));
        fixed(M.C2Attribute.MeshLocalAddresses, new byte[16]);
        list(M.C2Attribute.NetworkedThreadDevices, 32);
        readOnly.add(M.C2Attribute.NetworkedThreadDevices.getValue());
        value(M.C2Attribute.Schedule1Checksum, new byte[]{-1, -1});
        list(M.C2Attribute.Schedule1, 30);
        list(M.C2Attribute.ConfiguredScenes, 16);
        value(M.C2Attribute.SchedulePlayback, new byte[2]);
        value(M.C2Attribute.CurrentScene, new byte[4]);
        list(M.C2Attribute.LiveDemoScene, 4);
        value(M.C2Attribute.LocalControlEnabled, new byte[]{1});
        value(M.C2Attribute.AutoDimTimeout, new byte[2]);
    }

    /** A light playing VisualV1 primitives. */
    public static SimulatedDevice light(String serial, String mac) {
        SimulatedDevice d = new SimulatedDevice(serial, mac, CommDevice.parseSerialModel(serial), M.PrimitiveType.VisualV1, "Light");
        d.value(M.C2Attribute.Visuals, new byte[]{M.VisualID.UV.getValue(), M.VisualID.RoyalBlue.getValue(), M.VisualID.CoolWhite.getValue()});
        d.value(M.C2Attribute.MaxPower, new byte[6]);
        d.value(M.C2Attribute.NormalPower, new byte[6]);
        d.value(M.C2Attribute.LunarEnabled, new byte[]{0});
        d.value(M.C2Attribute.LunarPhase, new byte[]{0});
        d.value(M.C2Attribute.AcclimationEnabled, new byte[]{0});
        d.value(M.C2Attribute.AcclimationPeriod, new byte[]{0});
        d.value(M.C2Attribute.AcclimationStartIntensity, new byte[2]);
        d.value(M.C2Attribute.AcclimationStartTime, new byte[4]);
        d.value(M.C2Attribute.MaxFanSpeed, new byte[]{-1, -1});
        d.value(M.C2Attribute.FanShutdownEnabled, new byte[]{1});
        d.factory = copy(d.table);
        return d;
    }

    /** A pump playing PumpV1 primitives, running at 48 %: 1200 of its 2500 gallons per hour. */
    public static SimulatedDevice pump(String serial, String mac) {
        SimulatedDevice d = new SimulatedDevice(serial, mac, CommDevice.parseSerialModel(serial), M.PrimitiveType.PumpV1, "Pump");
        d.fixed(M.C2Attribute.PhysicalValues, le(2).putShort((short) 480).array(), le(4).putInt(1200).array());
        d.fixed(M.C2Attribute.FlowRange, le(8).putInt(1200).putInt(2500).array());
        d.fixed(M.C2Attribute.CurrentSpeed, le(2).putShort((short) 480).array());
        d.value(M.C2Attribute.ClosedLoop, new byte[]{0});
        d.value(M.C2Attribute.PumpOverrideMode, new byte[]{M.PumpOverrideMode.None.getValue()});
        d.factory = copy(d.table);
        return d;
    }

    private void fixed(M.C2Attribute attribute, byte[]... values) {
        readOnly.add(attribute.getValue());
        list(attribute, values.length);
        for (int i = 0; i < values.length; i++) {
            table.get(attribute.getValue()).put(i, values[i]);
        }
    }

    private void value(M.C2Attribute attribute, byte[] value) {
        list(attribute, 1);
        table.get(attribute.getValue()).put(0, value);
    }

    private void list(M.C2Attribute attribute, int max) {
        table.put(attribute.getValue(), new TreeMap<>());
        maxElements.put(attribute.getValue(), max);
    }

    private static TreeMap<Short, TreeMap<Integer, byte[]>> copy(TreeMap<Short, TreeMap<Integer, byte[]>> from) {
        TreeMap<Short, TreeMap<Integer, byte[]>> to = new TreeMap<>();
        for (Map.Entry<Short, TreeMap<Integer, byte[]>> e : from.entrySet()) {
            TreeMap<Integer, byte[]> elements = new TreeMap<>();
            for (Map.Entry<Integer, byte[]> v : e.getValue().entrySet()) {
                elements.put(v.getKey(), v.getValue().clone());
            }
            to.put(e.getKey(), elements);
        }
        return to;
    }

    //----------------------------------------------------------------------------------------------
    public short panId() {
        return ByteBuffer.wrap(table.get(M.C2Attribute.PanID.getValue()).get(0)).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * The device on the Thread network of that PAN id, in the tank's group, as device setup leaves
     * it: commissioned, with the network's channel, master key and mesh-local prefix (the same for
     * every device of the PAN id).
     */
    public void joinTank(short panId, byte group) {
        table.get(M.C2Attribute.PanID.getValue()).put(0, le(2).putShort(panId).array());
        table.get(M.C2Attribute.GroupBitmap.getValue()).put(0, le(8).putLong(group & 0xFF).array());
        table.get(M.C2Attribute.Channel.getValue()).put(0, new byte[]{(byte) (11 + (panId & 15))});
        table.get(M.C2Attribute.NetworkMasterKey.getValue()).put(0, le(16).putLong(panId).putLong(~panId).array());
        table.get(M.C2Attribute.MLPrefix.getValue()).put(0, le(24).put((byte) 0xFD).put((byte) 0).putShort(panId).put(16, (byte) 64).array());
        table.get(M.C2Attribute.IsDeviceCommissioned.getValue()).put(0, new byte[]{1});
        table.get(M.C2Attribute.DeviceRole.getValue()).put(0, new byte[]{M.DeviceRole.Router.getValue()});
    }

    /** The value of element index of an attribute, or null. */
    public byte[] element(M.C2Attribute attribute, int index) {
        TreeMap<Integer, byte[]> elements = table.get(attribute.getValue());
        return elements == null ? null : elements.get(index);
    }

    /** The advertisement record, as CommDevice(byte[], int) reads it. */
    byte[] advertisement() {
        return le(CommDevice.RECORD_LENGTH).put(CommDevice.euiFromSerial(serial)).put(flags).putShort(panId())
                .putInt(epoch).putInt(0).put(element(M.C2Attribute.AttributeTableVersion, 0)[0]).array();
    }

    private boolean member(byte group) {
        long bitmap = ByteBuffer.wrap(element(M.C2Attribute.GroupBitmap, 0)).order(ByteOrder.LITTLE_ENDIAN).getLong();
        return group == (byte) bitmap || group == (byte) (bitmap >> 8);
    }

    //----------------------------------------------------------------------------------------------
    /** Takes a frame written to the device; returns the answer frame, or null when there is none. */
    byte[] handle(byte[] frame) {
        if (!answering || !FsciHelper.isValidMessage(frame) || frame[1] != FsciHelper.OP_GROUP_C2) {
            return null;
        }
        byte opCode = frame[2];
        short messageId = ByteBuffer.wrap(frame, 3, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        ByteBuffer payload = ByteBuffer.wrap(frame, FsciHelper.HEADER_LENGTH, frame.length - FsciHelper.MIN_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        byte[] answer;
        try {
            byte group = payload.get();
            if (group != 0 && network != null) {
                // Passed on over the Thread network to the other members of the group.
                network.relay(this, group, frame);
            }
            if (group != 0 && !member(group)) {
                answer = new byte[]{OK};
            } else if (opCode == FsciHelper.OP_GET_ATTRIBUTES) {
                answer = get(payload);
            } else if (opCode == FsciHelper.OP_SET_ATTRIBUTES) {
                answer = new byte[]{set(payload, group != 0)};
            } else if (opCode == FsciHelper.OP_GET_ATTRIBUTE_TABLE) {
                answer = elements();
            } else if (opCode == FsciHelper.OP_FORWARD) {
                byte[] eui = new byte[8];
                payload.get(eui);
                byte[] inner = new byte[payload.remaining()];
                payload.get(inner);
                SimulatedDevice target = network == null ? null : network.reach(this, eui);
                if (target != null) {
                    return target.handle(inner);
                }
                answer = new byte[]{ENTRY_NOT_FOUND};
            } else if (opCode == OtapRequest.OP_OTAP_START || opCode == OtapRequest.OP_OTAP_BLOCK || opCode == OtapRequest.OP_OTAP_COMMIT) {
                otapFrames++;
                answer = new byte[]{otap(opCode, payload)};
            } else if (opCode == OP_CREATE_NETWORK) {
                answer = new byte[]{createNetwork()};
            } else if (opCode == OP_ADD_JOINER) {
                byte[] eui = new byte[8];
                payload.get(eui);
                byte[] pskd = new byte[payload.get() & 0xFF];
                payload.get(pskd);
                answer = new byte[]{addJoiner(eui, pskd)};
            } else if (opCode == OP_JOIN_NETWORK) {
                answer = new byte[]{network == null ? ENTRY_NOT_FOUND : network.join(this)};
            } else {
                answer = new byte[]{FAILED};
            }
        } catch (RuntimeException e) {
            answer = new byte[]{INVALID_SIZE};
        }
        return FsciHelper.frame(FsciHelper.OP_GROUP_C2, (byte) (opCode | FsciHelper.OP_RESPONSE), messageId, answer);
    }

    /** A group request another device passed on: applied, not answered. */
    void relayed(byte[] frame) {
        ByteBuffer payload = ByteBuffer.wrap(frame, FsciHelper.HEADER_LENGTH, frame.length - FsciHelper.MIN_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        if (answering && member(payload.get()) && frame[2] == FsciHelper.OP_SET_ATTRIBUTES) {
            set(payload, true);
        }
    }

    /** What the device knows of its Thread network: its mesh-local address and the other devices on it. */
    private void networkState() {
        byte[] address = Arrays.copyOf(element(M.C2Attribute.MLPrefix, 0), 16);
        System.arraycopy(element(M.C2Attribute.IEEExtendedAddress, 0), 0, address, 8, 8);
        table.get(M.C2Attribute.MeshLocalAddresses.getValue()).put(0, address);
        TreeMap<Integer, byte[]> devices = table.get(M.C2Attribute.NetworkedThreadDevices.getValue());
        devices.clear();
        if (network != null && panId() != 0 && !model.bluetoothOnly()) {
            for (SimulatedDevice other : network.members(this)) {
                devices.put(devices.size(), other.element(M.C2Attribute.IEEExtendedAddress, 0));
            }
        }
    }

    private byte[] get(ByteBuffer payload) {
        networkState();
        int count = payload.get() & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(OK);
        out.write(count);
        for (int i = 0; i < count; i++) {
            short id = payload.getShort();
            int first = payload.getShort() & 0xFFFF;
            int wanted = payload.getShort() & 0xFFFF;
            TreeMap<Integer, byte[]> elements = table.get(id);
            List<byte[]> values = new ArrayList<>();
            byte status = OK;
            if (elements == null) {
                status = UNSUPPORTED_ATTRIBUTE;
            } else if (wanted == 0xFFFF) {
                values.addAll(elements.tailMap(first).values());
            } else if (!elements.containsKey(first)) {
                status = INVALID_ELEMENT;
            } else {
                // Up to wanted elements from first, as far as they run without a gap.
                for (int index = first; index < first + wanted && elements.containsKey(index); index++) {
                    values.add(elements.get(index));
                }
            }
            if (status != OK) {
                values.clear();
            }
            out.write(le(7).putShort(id).put(status).putShort((short) first).putShort((short) values.size()).array(), 0, 7);
            for (byte[] value : values) {
                out.write(le(2).putShort((short) value.length).array(), 0, 2);
                out.write(value, 0, value.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Checks every value first, then writes them all, or none. A group write skips the attributes
     * this device doesn't hold, and live demo scenes of another primitive type are skipped. A
     * written schedule gets its checksum, as the app computes it.
     */
    private byte set(ByteBuffer payload, boolean group) {
        int count = payload.get() & 0xFF;
        List<Object[]> writes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            short id = payload.getShort();
            int first = payload.getShort() & 0xFFFF;
            byte[][] values = new byte[payload.getShort() & 0xFFFF][];
            for (int v = 0; v < values.length; v++) {
                values[v] = new byte[payload.getShort() & 0xFFFF];
                payload.get(values[v]);
            }
            if (!table.containsKey(id) && group || id == M.C2Attribute.LiveDemoScene.getValue() && values.length > 0
                    && values[0].length > 0 && values[0][0] != element(M.C2Attribute.PrimitiveType, 0)[0]) {
                continue;
            } else if (!table.containsKey(id)) {
                return UNSUPPORTED_ATTRIBUTE;
            } else if (readOnly.contains(id)) {
                return NOT_PERMITTED;
            } else if (first + values.length > maxElements.get(id)) {
                return INVALID_ELEMENT;
            }
            writes.add(new Object[]{id, first, values});
        }
        if (payload.hasRemaining()) {
            return INVALID_SIZE;
        }
        for (Object[] write : writes) {
            short id = (Short) write[0];
            int first = (Integer) write[1];
            byte[][] values = (byte[][]) write[2];
            TreeMap<Integer, byte[]> elements = table.get(id);
            if (maxElements.get(id) > 1 && first == 0) {
                // A list written from its start is replaced as a whole.
                elements.clear();
            }
            for (int v = 0; v < values.length; v++) {
                elements.put(first + v, values[v].clone());
            }
            if (id == M.C2Attribute.Reset.getValue() && values.length > 0 && values[0].length > 0) {
                reset(values[0][0]);
            }
            if (id == M.C2Attribute.Epoch.getValue() || id == M.C2Attribute.OlsonTimeZoneLocation.getValue()) {
                localTime();
            }
            if (id == M.C2Attribute.Schedule1.getValue()) {
                checksum();
            }
        }
        return OK;
    }

    /** LocalTime: the clock (Epoch, seconds) in the device's zone (its Olson name, GMT when unknown). */
    private void localTime() {
        int epoch = ByteBuffer.wrap(element(M.C2Attribute.Epoch, 0)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        String olson = new String(element(M.C2Attribute.OlsonTimeZoneLocation, 0)).replace("\0", "").replace(' ', '_');
        int offset = java.util.TimeZone.getTimeZone(olson).getOffset((epoch & 0xFFFFFFFFL) * 1000) / 1000;
        table.get(M.C2Attribute.LocalTime.getValue()).put(0, le(4).putInt(epoch + offset).array());
    }

    private void checksum() {
        ByteArrayOutputStream points = new ByteArrayOutputStream();
        table.get(M.C2Attribute.Schedule1.getValue()).values().forEach(point -> points.write(point, 0, point.length));
        table.get(M.C2Attribute.Schedule1Checksum.getValue()).put(0, le(2).putShort(Crc.crc16(points.toByteArray())).array());
    }

    /** Starts with a schedule saved on it before (Schedule1 points as the app writes them). */
    public void schedule(byte[]... points) {
        for (int i = 0; i < points.length; i++) {
            table.get(M.C2Attribute.Schedule1.getValue()).put(i, points[i]);
        }
        checksum();
    }

    /** Forms a network of its own: random PAN id, channel 11..26, master key and fd00::/64 prefix. */
    private byte createNetwork() {
        if (element(M.C2Attribute.IsDeviceCommissioned, 0)[0] != 0) {
            return ALREADY_CONNECTED;
        } else if (panId() != 0 && panId() != -1) {
            return ALREADY_CREATED;
        }
        short panId = (short) (1 + random.nextInt(0xFFFD));
        byte[] key = new byte[16];
        random.nextBytes(key);
        byte[] prefix = new byte[24];
        prefix[0] = (byte) 0xFD;
        for (int i = 1; i < 8; i++) {
            prefix[i] = (byte) random.nextInt(256);
        }
        prefix[16] = 64;
        table.get(M.C2Attribute.PanID.getValue()).put(0, le(2).putShort(panId).array());
        table.get(M.C2Attribute.Channel.getValue()).put(0, new byte[]{(byte) (11 + random.nextInt(16))});
        table.get(M.C2Attribute.NetworkMasterKey.getValue()).put(0, key);
        table.get(M.C2Attribute.MLPrefix.getValue()).put(0, prefix);
        table.get(M.C2Attribute.DeviceRole.getValue()).put(0, new byte[]{M.DeviceRole.Leader.getValue()});
        table.get(M.C2Attribute.IsDeviceCommissioned.getValue()).put(0, new byte[]{1});
        return OK;
    }

    private byte addJoiner(byte[] eui, byte[] pskd) {
        if (element(M.C2Attribute.IsDeviceCommissioned, 0)[0] == 0 || panId() == 0) {
            return FAILED;
        }
        expectedJoiners.put(hex(eui), pskd);
        return OK;
    }

    /** Lets the joiner in when it expects it with that PSKd, on the same PAN id, channel and key. */
    boolean admits(SimulatedDevice joiner) {
        byte[] pskd = expectedJoiners.get(hex(joiner.element(M.C2Attribute.IEEExtendedAddress, 0)));
        for (M.C2Attribute shared : new M.C2Attribute[]{M.C2Attribute.PanID, M.C2Attribute.Channel, M.C2Attribute.NetworkMasterKey}) {
            if (!Arrays.equals(element(shared, 0), joiner.element(shared, 0))) {
                return false;
            }
        }
        if (pskd == null || !Arrays.equals(pskd, joiner.element(M.C2Attribute.PSKd, 0))) {
            return false;
        }
        expectedJoiners.remove(hex(joiner.element(M.C2Attribute.IEEExtendedAddress, 0)));
        joiner.table.get(M.C2Attribute.MLPrefix.getValue()).put(0, element(M.C2Attribute.MLPrefix, 0).clone());
        joiner.table.get(M.C2Attribute.DeviceRole.getValue()).put(0, new byte[]{M.DeviceRole.Router.getValue()});
        return true;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Soft: the running state (scene, override, live demo) starts again. Factory: the table as shipped. */
    private void reset(byte kind) {
        if (kind == M.Reset.Factory.getValue()) {
            expectedJoiners.clear();
            table.clear();
            table.putAll(copy(factory));
        } else {
            for (M.C2Attribute running : new M.C2Attribute[]{M.C2Attribute.CurrentScene, M.C2Attribute.LiveDemoScene, M.C2Attribute.PumpOverrideMode, M.C2Attribute.Reset}) {
                if (factory.containsKey(running.getValue())) {
                    table.put(running.getValue(), copy(factory).get(running.getValue()));
                }
            }
        }
    }

    /** Start opens an image, blocks must follow in order, commit checks size and CRC and installs. */
    private byte otap(byte opCode, ByteBuffer payload) {
        if (opCode == OtapRequest.OP_OTAP_START) {
            byte firmware = payload.get();
            byte[] version = new byte[payload.get() & 0xFF];
            payload.get(version);
            if (element(M.C2Attribute.FirmwareVersion, firmware) == null) {
                return OtapUpdate.OtapStatus.UnknownImage.getValue();
            }
            otapFirmware = firmware;
            otapVersion = version;
            otapSize = payload.getInt();
            otapCrc = payload.getShort();
            otapImage = new ByteArrayOutputStream();
            return OK;
        }
        if (otapImage == null) {
            return OtapUpdate.OtapStatus.NotStarted.getValue();
        }
        if (opCode == OtapRequest.OP_OTAP_BLOCK) {
            int offset = payload.getInt();
            if (offset >= dropTransferAt) {
                otapImage = null;
                return OtapUpdate.OtapStatus.NotStarted.getValue();
            }
            if (offset != otapImage.size() || offset + payload.remaining() > otapSize) {
                return OtapUpdate.OtapStatus.BadOffset.getValue();
            }
            byte[] block = new byte[payload.remaining()];
            payload.get(block);
            otapImage.write(block, 0, block.length);
            return OK;
        }
        byte[] image = otapImage.toByteArray();
        otapImage = null;
        if (image.length != otapSize || Crc.crc16(image) != otapCrc) {
            return OtapUpdate.OtapStatus.CrcMismatch.getValue();
        }
        images.put(otapFirmware, image);
        table.get(M.C2Attribute.FirmwareVersion.getValue()).put((int) otapFirmware, otapVersion);
        // Installing restarts the device, whose clock starts again from zero.
        table.get(M.C2Attribute.Epoch.getValue()).put(0, new byte[4]);
        localTime();
        return OK;
    }

    private byte[] elements() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(OK);
        out.write(le(2).putShort((short) table.size()).array(), 0, 2);
        for (Map.Entry<Short, TreeMap<Integer, byte[]>> e : table.entrySet()) {
            // A list holds every index up to its size, filled or not (its slots).
            int slots = maxElements.get(e.getKey()) > 1 ? maxElements.get(e.getKey()) : e.getValue().size();
            out.write(le(4).putShort(e.getKey()).putShort((short) slots).array(), 0, 4);
            for (int index = 0; index < slots; index++) {
                out.write(le(2).putShort((short) index).array(), 0, 2);
            }
        }
        return out.toByteArray();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
