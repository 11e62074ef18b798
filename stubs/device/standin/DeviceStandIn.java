/*
 * Stand-in, not product code: the radio side of the simulated lights and pumps, inside
 * Robolectric. It advertises each SimulatedDevice through ShadowBluetoothLeScanner.addScanResult
 * (service UUID and manufacturer data as BluetoothCentral scans for them), accepts the GATT
 * connections the app opens (the device's service with its write and notify characteristics),
 * reassembles the frames written to it, and sends the device's answers back as notifications in
 * 20-byte pieces. Group and forwarded requests travel between devices of the same PAN as over Thread.
 */
package standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.c2.comm.Comm;
import com.c2.comm.FsciHelper;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceStandIn {
    private static final int PIECE = 20;

    private final List<SimulatedDevice> devices = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Turns the Bluetooth adapter on. */
    public DeviceStandIn() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setState(BluetoothAdapter.STATE_ON);
    }

    /**
     * A new stand-in for the given app, whose central is static: what earlier tests left in it
     * (connections, scanned peripherals) is dropped first.
     */
    public static DeviceStandIn start(Application app) {
        Comm.application = app;
        BluetoothCentral.initialize(app);
        BluetoothCentral.disconnectAll();
        BluetoothCentral.getPeripherals().clear();
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        return new DeviceStandIn();
    }

    /** Puts the device on the air: its advertisement is seen by the next scan, and it takes connections. */
    public SimulatedDevice add(SimulatedDevice device) {
        device.network = this;
        devices.add(device);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac);
        ShadowBluetoothDevice shadow = Shadow.extract(remote);
        shadow.setGattConnectionInterceptor(gatt -> accept(device, gatt));
        advertise(device, remote);
        return device;
    }

    private void advertise(SimulatedDevice device, BluetoothDevice remote) {
        byte[] record = device.advertisement();
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 4 + record.length).order(ByteOrder.LITTLE_ENDIAN);
        data.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        data.put((byte) 17).put((byte) 0x07)
                .putLong(BluetoothCentral.SERVICE_UUID.getLeastSignificantBits())
                .putLong(BluetoothCentral.SERVICE_UUID.getMostSignificantBits());
        data.put((byte) (3 + record.length)).put((byte) 0xFF).putShort((short) BluetoothCentral.MANUFACTURER_ID).put(record);
        ScanResult result = new ScanResult(remote, ScanRecord.parseFromBytes(data.array()), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
    }

    private void accept(SimulatedDevice device, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoothCentral.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothCentral.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothCentral.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothCentral.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        StandInGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link link = new Link(device, gatt, shadow, notify);
        shadow.link = link;
        links.add(link);
        handler.post(() -> shadow.notifyConnection(device.mac));
    }

    /** The device drops its connections, as when it loses power or goes out of range. */
    public void dropConnections(SimulatedDevice device) {
        for (Link link : new ArrayList<>(links)) {
            if (link.device == device) {
                links.remove(link);
                link.shadow.notifyDisconnection(device.mac);
            }
        }
    }

    /** A group request passed on from one device to the others of its network. */
    void relay(SimulatedDevice from, byte group, byte[] frame) {
        for (SimulatedDevice device : devices) {
            if (device != from && device.panId() == from.panId() && !device.model.bluetoothOnly() && !from.model.bluetoothOnly()) {
                device.relayed(frame);
            }
        }
    }

    /** The device with the EUI-64 on the Thread network of from, or null. */
    SimulatedDevice reach(SimulatedDevice from, byte[] eui) {
        for (SimulatedDevice device : devices) {
            if (device != from && device.panId() == from.panId() && from.panId() != 0 && !device.model.bluetoothOnly()
                    && !from.model.bluetoothOnly() && Arrays.equals(eui, device.element(M.C2Attribute.IEEExtendedAddress, 0))) {
                return device;
            }
        }
        return null;
    }

    /** A joiner asks the devices of the network it was given to let it in. */
    byte join(SimulatedDevice joiner) {
        if (joiner.model.bluetoothOnly()) {
            return SimulatedDevice.FAILED;
        }
        for (SimulatedDevice device : devices) {
            if (device != joiner && !device.model.bluetoothOnly() && device.admits(joiner)) {
                return SimulatedDevice.OK;
            }
        }
        return SimulatedDevice.ENTRY_NOT_FOUND;
    }

    /** One GATT connection to a simulated device. */
    class Link {
        final SimulatedDevice device;
        final BluetoothGatt gatt;
        final StandInGatt shadow;
        final BluetoothGattCharacteristic notify;
        private byte[] incoming = new byte[0];

        Link(SimulatedDevice device, BluetoothGatt gatt, StandInGatt shadow, BluetoothGattCharacteristic notify) {
            this.device = device;
            this.gatt = gatt;
            this.shadow = shadow;
            this.notify = notify;
        }

        void written(BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!characteristic.getUuid().equals(BluetoothCentral.WRITE_UUID)) {
                return;
            }
            incoming = Arrays.copyOf(incoming, incoming.length + value.length);
            System.arraycopy(value, 0, incoming, incoming.length - value.length, value.length);
            int length;
            while ((length = FsciHelper.frameLength(incoming)) > 0) {
                byte[] frame = Arrays.copyOf(incoming, length);
                incoming = Arrays.copyOfRange(incoming, length, incoming.length);
                byte[] answer = device.handle(frame);
                if (answer != null) {
                    for (int start = 0; start < answer.length; start += PIECE) {
                        byte[] piece = Arrays.copyOfRange(answer, start, Math.min(answer.length, start + PIECE));
                        handler.post(() -> {
                            if (links.contains(this) && shadow.isConnected()) {
                                shadow.getGattCallback().onCharacteristicChanged(gatt, notify, piece);
                            }
                        });
                    }
                }
            }
        }
    }
}
