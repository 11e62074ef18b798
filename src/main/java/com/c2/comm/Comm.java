package com.c2.comm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.http.Http;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.FsciRequest;
import com.c2.comm.requests.Request;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;

/**
 * The library's entry point for sending: HTTP requests (cloud, cameras) go to Http, FSCI requests
 * to the connection of their target device. Answers come back on each request's listener.
 */
public class Comm {
    public static final String NOTIFICATION_DEVICE_DISCONNECTED = "com.c2.comm.Comm.NOTIFICATION_DEVICE_DISCONNECTED";
    /** Extra of NOTIFICATION_DEVICE_DISCONNECTED: the device as CommDevice JSON. */
    public static final String DEVICE = "com.c2.comm.Comm.DEVICE";
    /** Extra of NOTIFICATION_DEVICE_DISCONNECTED: true when the app closed the connection. */
    public static final String EXPECTED = "com.c2.comm.Comm.EXPECTED";

    public static Application application;

    public static Context context() {
        return application;
    }

    /**
     * Sends a request: an FSCI request to its target's connection, or through a connected device
     * of the target's Thread network; any other over HTTP.
     */
    public static void sendRequest(Context context, Request request) {
        if (request instanceof FsciRequest) {
            FsciRequest fsci = (FsciRequest) request;
            List<CommDevice> via = new List<>();
            if (fsci.getTarget() != null) {
                via.add(getRoute(fsci.getTarget()) == M.Connection.THREAD ? BluetoothCentral.relay(fsci.getTarget()) : fsci.getTarget());
            }
            BluetoothCentral.send(fsci, via);
        } else {
            Http.send(request);
        }
    }

    /** Sends a group request (setGroup) to the connected devices of a tank. */
    public static void broadcast(Tank tank, Request request) {
        broadcast(tank.devices.map(d -> (CommDevice) d), request);
    }

    /**
     * Sends a group request to the connected devices of the list: one device with a Thread radio
     * passes it on to the rest of its network, and each connected Bluetooth-only device gets its
     * own copy. The listener gets the first answer.
     */
    public static void broadcast(List<CommDevice> devices, Request request) {
        if (!(request instanceof FsciRequest)) {
            sendRequest(context(), request);
            return;
        }
        List<CommDevice> connected = devices.filter(BluetoothCentral::isConnected);
        List<CommDevice> via = new List<>();
        CommDevice relay = connected.find(d -> !d.model.bluetoothOnly());
        if (relay != null) {
            via.add(relay);
        }
        via.addAll(connected.filter(d -> d.model.bluetoothOnly()));
        BluetoothCentral.send((FsciRequest) request, via);
    }

    /** The tank's devices that have an open connection. */
    public static List<CommDevice> findConnectedDevices(Tank tank) {
        List<CommDevice> connected = new List<>();
        if (tank != null) {
            connected.addAll(tank.devices.filter(BluetoothCentral::isConnected));
        }
        return connected;
    }

    /** Closes the connection to the device; the disconnect notice says it was expected. */
    public static void disconnect(CommDevice device) {
        BluetoothCentral.disconnect(device);
    }

    public static void disconnectAll() {
        BluetoothCentral.disconnectAll();
    }

    /**
     * The way the device is reached now: BLE while connected, THREAD through a connected device of
     * its network, otherwise NONE.
     */
    public static M.Connection getRoute(CommDevice device) {
        return BluetoothCentral.isConnected(device) ? M.Connection.BLE
                : BluetoothCentral.relay(device) != null ? M.Connection.THREAD : M.Connection.NONE;
    }

    public static boolean hasRoute(CommDevice device, M.Connection connection) {
        return getRoute(device) == connection;
    }

    /** Whether location is on (older Android versions need it for Bluetooth scans). */
    public static boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Called by the transport when a connection closes. */
    public static void deviceDisconnected(CommDevice device, boolean expected) {
        CommLogger.log(context(), "disconnected " + device.serialNumber + (expected ? "" : " (lost)"));
        Intent intent = new Intent(NOTIFICATION_DEVICE_DISCONNECTED);
        intent.setPackage(context().getPackageName());
        intent.putExtra(DEVICE, new Gson().toJson(device, CommDevice.class));
        intent.putExtra(EXPECTED, expected);
        context().sendBroadcast(intent);
    }
}
