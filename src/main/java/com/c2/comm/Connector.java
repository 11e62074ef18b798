package com.c2.comm;

import android.os.Handler;
import android.os.Looper;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.utilities.List;

/**
 * Opens connections: to one device, or to the first device of a tank that can be reached.
 */
public class Connector {

    /** Gets the connected device, or null when no connection could be made. */
    public interface Listener {
        void connected(CommDevice device);
    }

    /** Connects over Bluetooth. */
    public static void create(CommDevice device, Listener listener) {
        create(device, M.Connection.BLE, listener);
    }

    /** Connects over the given connection type (Bluetooth when null); only Bluetooth can be opened from here. */
    public static void create(CommDevice device, M.Connection connection, Listener listener) {
        if (connection == null || connection == M.Connection.BLE) {
            BluetoothCentral.connect(device, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.connected(null));
        }
    }

    /**
     * Connects to the first reachable device of the tank: one already connected, else those a
     * scan has seen (devices with a Thread radio first, since they reach the rest), else the rest.
     */
    public static void create(Tank tank, Listener listener) {
        List<CommDevice> connected = Comm.findConnectedDevices(tank);
        if (!connected.isEmpty()) {
            BluetoothCentral.connect(connected.first(), listener);
            return;
        }
        List<TDevice> order = new List<>(tank.devices);
        order.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        next(order, 0, listener);
    }

    private static int rank(TDevice device) {
        boolean seen = false;
        for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
            seen |= device.equals(peripheral.getDevice());
        }
        return (seen ? 0 : 2) + (device.model.bluetoothOnly() ? 1 : 0);
    }

    private static void next(List<TDevice> devices, int index, Listener listener) {
        if (index >= devices.size()) {
            new Handler(Looper.getMainLooper()).post(() -> listener.connected(null));
            return;
        }
        BluetoothCentral.connect(devices.get(index), device -> {
            if (device != null) {
                listener.connected(device);
            } else {
                next(devices, index + 1, listener);
            }
        });
    }
}
