/*
 * Finds the devices by BLE scan, keeps the latest advertisement record of each, and manages GATT
 * connections keyed by the lowercased serial number, carrying FSCI request frames over them and
 * matching the answers back. The public entry points that change state go through runOnMain, and
 * scan results are posted to the main-thread handler. A connect reuses an existing connection,
 * opens one to an already scanned peripheral, or parks its listener in waiting and scans; found()
 * then connects the parked listeners when the advertisement arrives. send() builds one Exchange
 * shared by every connection it writes to, and the first answer, time-out or loss of all those
 * connections finishes it once. A context must be set through initialize or startScan before
 * connect can succeed.
 */
package com.c2.comm.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.c2.comm.CommLogger;
import com.c2.comm.Connector;
import com.c2.comm.FsciHelper;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.FsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Bluetooth LE central: scans for the devices' advertisements, keeps a Peripheral (with its
 * TDevice) for each, opens GATT connections and carries FSCI frames over them. Frames are written
 * to WRITE_UUID and answers arrive as notifications of NOTIFY_UUID; an answer is matched to its
 * request by message id. Callbacks and answers are delivered on the main thread.
 */
public class BluetoothCentral {
    /**
     * Broadcast after each change to the scanned peripherals; scanUpdated limits it to this app's
     * package.
     */
    public static final String ACTION_BLE_SCAN_UPDATED = "com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED";

    /** The devices' GATT service, also listed in their advertisement. */
    public static final UUID SERVICE_UUID = UUID.fromString("fec8af8a-af18-46a9-a65c-2f680aa1a5fb");
    /** Characteristic the app writes frames to. */
    public static final UUID WRITE_UUID = UUID.fromString("bd89562c-3740-4213-a189-211a4719b8bd");
    /** Characteristic whose notifications carry the devices' frames. */
    public static final UUID NOTIFY_UUID = UUID.fromString("65c07cc1-0834-41d5-ac63-c5febfee93f3");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Company id of the manufacturer data that holds the advertisement record. */
    public static final int MANUFACTURER_ID = 0x02C2;

    static final int MTU = 247;
    /** How long a connection may take from connectGatt to notifications enabled. */
    static final long CONNECT_TIMEOUT = 15000;
    /** How long to scan for a device to connect to that hasn't been seen yet. */
    static final long FIND_TIMEOUT = 10000;

    /**
     * Application context set by initialize; while it is null, scanUpdated sends nothing and
     * connect answers null.
     */
    private static Context context;
    /**
     * Scan stops and connect, find and request time-outs are all posted here, so removeCallbacks
     * with the same Runnable cancels them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Plain ArrayList that found() replaces or appends to; getPeripherals hands out this list
     * itself, not a copy.
     */
    private static final java.util.List<Peripheral> peripherals = new ArrayList<>();
    /**
     * Holds connections that are open or still opening. An entry is added before GATT opens, so a
     * second connect for the same serial reuses it. closed() removes an entry only if it still
     * maps to that very connection.
     */
    private static final Map<String, PeripheralConnection> connections = new ConcurrentHashMap<>();
    /** Devices waiting for their advertisement before connecting. */
    public static List<CommDevice> devicesToConnectTo = new List<>();
    /**
     * Listeners per device key that wait for the device's advertisement; entries are added and
     * removed together with devicesToConnectTo.
     */
    private static final Map<String, java.util.List<Connector.Listener>> waiting = new HashMap<>();
    /**
     * Callback of the running scan, or null when none runs; stopScan uses it both to stop and to
     * tell whether a scan is running.
     */
    private static ScanCallback scanCallback;
    /**
     * One shared Runnable, so removeCallbacks(stopScan) cancels the delayed stop that the previous
     * startScan posted.
     */
    private static final Runnable stopScan = BluetoothCentral::stopScan;

    public static void initialize(Context context) {
        BluetoothCentral.context = context.getApplicationContext();
    }

    public static String[] getRequiredPermissions() {
        // From API 31 scanning and connecting need their own runtime permissions; before that, BLE
        // scan results are gated on fine location.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasPermissions(Context context) {
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The devices seen by the scans so far. */
    public static java.util.List<Peripheral> getPeripherals() {
        return peripherals;
    }

    public static Collection<PeripheralConnection> getConnections() {
        return connections.values();
    }

    //----------------------------------------------------------------------------------------------
    // Scanning

    public static void startScan(long ms) {
        startScan(context, ms);
    }

    /** Scans for ms milliseconds; each change of the peripherals is broadcast as ACTION_BLE_SCAN_UPDATED. */
    public static void startScan(Context context, long ms) {
        // Adopts the given context only when none is set yet, so the first context stays.
        if (context != null && BluetoothCentral.context == null) {
            initialize(context);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        // With no adapter, Bluetooth off or no LE scanner, it returns without scanning or
        // broadcasting.
        if (scanner == null) {
            return;
        }
        // Stops any running scan and cancels its pending stop, so scans don't stack and the new ms
        // window starts from now.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results arrive off the main thread; posting keeps found() and the peripherals
                // list on the main thread.
                handler.post(() -> found(result));
            }

            @Override
            public void onBatchScanResults(java.util.List<ScanResult> results) {
                handler.post(() -> {
                    for (ScanResult result : results) {
                        found(result);
                    }
                });
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        } catch (SecurityException e) {
            scanCallback = null;
            return;
        }
        handler.postDelayed(stopScan, ms);
    }

    private static void stopScan() {
        // Cancels the pending delayed stop first, so an explicit stop leaves no stale timer to cut
        // a later scan short.
        handler.removeCallbacks(stopScan);
        if (scanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Cleared even when no scanner could be got (Bluetooth switched off), so the next
        // startScan starts afresh.
        scanCallback = null;
    }

    private static void found(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
        // Advertisements without MANUFACTURER_ID data are ignored.
        if (data == null) {
            return;
        }
        Peripheral peripheral = new Peripheral(result.getDevice().getAddress(), data, result.getRssi());
        try {
            // If TDevice rejects the data with InvalidClassException, the result is dropped and
            // the list stays unchanged.
            peripheral.setDevice(new TDevice(peripheral));
        } catch (InvalidClassException e) {
            return;
        }
        // Uses Peripheral's equals, so a device seen again has its entry replaced in place with
        // the fresh record and RSSI, keeping its position.
        int index = peripherals.indexOf(peripheral);
        if (index >= 0) {
            peripherals.set(index, peripheral);
        } else {
            peripherals.add(peripheral);
        }
        scanUpdated();

        CommDevice device = peripheral.getDevice();
        // Parked listeners are taken out once, and the device leaves devicesToConnectTo before
        // connecting, so a later advertisement doesn't connect them again; all of them share one
        // connection through connect(Peripheral, ...).
        java.util.List<Connector.Listener> listeners = waiting.remove(key(device));
        if (listeners != null) {
            devicesToConnectTo.removeAll(device::equals);
            for (Connector.Listener listener : listeners) {
                connect(peripheral, listener);
            }
        }
    }

    private static void scanUpdated() {
        if (context != null) {
            Intent intent = new Intent(ACTION_BLE_SCAN_UPDATED);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Returns the first scanned peripheral whose device equals the given one, or null if no scan
     * has seen it.
     */
    private static Peripheral peripheral(CommDevice device) {
        for (Peripheral peripheral : peripherals) {
            if (device.equals(peripheral.getDevice())) {
                return peripheral;
            }
        }
        return null;
    }

    /** Records a device's new PAN id (after a reset) in its scanned record. */
    public static void panIdUpdated(CommDevice device, short panId) {
        // An unscanned device is ignored; only the record in peripherals changes, and then a
        // broadcast goes out.
        Peripheral peripheral = peripheral(device);
        if (peripheral != null) {
            peripheral.getDevice().panId = panId;
            scanUpdated();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Connections

    public static boolean isConnected(CommDevice device) {
        PeripheralConnection connection = device == null ? null : connections.get(key(device));
        // A connection still opening counts as not connected.
        return connection != null && connection.ready;
    }

    /**
     * A connected device of the device's Thread network (its tank's PAN id, else its own) that
     * passes requests on to it, or null. Bluetooth-only devices have no Thread radio.
     */
    public static CommDevice relay(CommDevice device) {
        // Example: a device whose group has PAN id 0x1234 matches the first ready connection whose
        // device has panId 0x1234; a PAN id of 0 never matches.
        short panId = device.group != null ? device.group.getPanId() : device.panId;
        for (PeripheralConnection connection : connections.values()) {
            if (connection.ready && panId != 0 && connection.device.panId == panId
                    && !connection.device.model.bluetoothOnly() && !device.model.bluetoothOnly()) {
                return connection.device;
            }
        }
        return null;
    }

    /**
     * Connects to the device, scanning for it first when no scan has seen it, and calls the listener
     * with the connected device (the scanned record), or null.
     */
    public static void connect(CommDevice device, Connector.Listener listener) {
        runOnMain(() -> {
            if (!isBluetoothEnabled() || context == null) {
                // The failure is posted rather than called inline, so the listener hears only
                // after connect returns.
                handler.post(() -> listener.connected(null));
                return;
            }
            // The order of checks: an existing connection, even one not yet ready, beats a scanned
            // peripheral, which beats scanning.
            PeripheralConnection connection = connections.get(key(device));
            Peripheral peripheral = peripheral(device);
            if (connection != null) {
                connection.whenReady(listener);
                return;
            } else if (peripheral != null) {
                connect(peripheral, listener);
                return;
            }
            java.util.List<Connector.Listener> listeners = waiting.get(key(device));
            // The first waiter for a device creates the list and adds the device to
            // devicesToConnectTo; later waiters only join the list.
            if (listeners == null) {
                listeners = new ArrayList<>();
                waiting.put(key(device), listeners);
                devicesToConnectTo.add(device);
            }
            listeners.add(listener);
            // Each call restarts the scan window. Example: connects at 0 s and 3 s keep the scan
            // running until 13 s.
            startScan(context, FIND_TIMEOUT);
            handler.postDelayed(() -> {
                java.util.List<Connector.Listener> late = waiting.get(key(device));
                // If found() already took this listener, remove returns false and nothing happens.
                // Otherwise only this listener fails, and the device stays in devicesToConnectTo
                // while others still wait.
                if (late != null && late.remove(listener)) {
                    if (late.isEmpty()) {
                        waiting.remove(key(device));
                        devicesToConnectTo.removeAll(device::equals);
                    }
                    CommLogger.log(context, "not found " + device.serialNumber);
                    listener.connected(null);
                }
            }, FIND_TIMEOUT);
        });
    }

    private static void connect(Peripheral peripheral, Connector.Listener listener) {
        // The map entry is made before open, so the entry is already in place as soon as opening
        // starts.
        String serial = key(peripheral.getDevice());
        PeripheralConnection connection = connections.get(serial);
        if (connection == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(peripheral.macAddress);
            connection = new PeripheralConnection(peripheral.getDevice());
            connections.put(serial, connection);
            CommLogger.log(context, "connect " + serial);
            connection.open(context, device);
            PeripheralConnection opened = connection;
            handler.postDelayed(() -> {
                // Fires only if the connection never became ready and is still the map's entry, so
                // an old timer can't close a newer connection for the same serial.
                if (!opened.ready && connections.get(serial) == opened) {
                    CommLogger.log(context, "connect timed out " + serial);
                    closed(opened, true);
                }
            }, CONNECT_TIMEOUT);
        }
        connection.whenReady(listener);
    }

    public static void disconnect(CommDevice device) {
        runOnMain(() -> {
            PeripheralConnection connection = device == null ? null : connections.get(key(device));
            if (connection != null) {
                // A close asked for by the app, so expected is true.
                closed(connection, true);
            }
        });
    }

    /** Closes every connection and drops the devices still waiting to connect. */
    public static void disconnectAll() {
        runOnMain(() -> {
            // Iterates a snapshot, because closed() removes entries from the map.
            for (PeripheralConnection connection : new ArrayList<>(connections.values())) {
                closed(connection, true);
            }
            // The listeners are copied and all the structures cleared before any is called, so a
            // listener that connects again starts a fresh waiting entry. The pending find
            // time-outs then find nothing and do nothing.
            java.util.List<java.util.List<Connector.Listener>> dropped = new ArrayList<>(waiting.values());
            waiting.clear();
            devicesToConnectTo.clear();
            for (java.util.List<Connector.Listener> listeners : dropped) {
                for (Connector.Listener listener : listeners) {
                    listener.connected(null);
                }
            }
        });
    }

    /**
     * Ends a connection: closes GATT, fails what it still waits for and, when it was open, tells
     * Comm. expected is false for a connection the device or the radio lost.
     */
    static void closed(PeripheralConnection connection, boolean expected) {
        // A connection that is stale or already closed is ignored, so repeated calls are harmless.
        if (connections.get(key(connection.device)) != connection) {
            return;
        }
        connections.remove(key(connection.device));
        boolean wasReady = connection.ready;
        connection.close();
        // An exchange fails only when its last connection goes. Example: sent via A and B, losing
        // A leaves via as [B] still waiting, and losing B then finishes it with BLE_NOT_CONNECTED.
        // The snapshot is needed because finish edits pending.
        for (Exchange exchange : new ArrayList<>(connection.pending.values())) {
            exchange.via.remove(connection);
            if (exchange.via.isEmpty()) {
                exchange.finish(failure(exchange.request, Response.ResponseCode.BLE_NOT_CONNECTED));
            }
        }
        connection.pending.clear();
        connection.notifyReady(null);
        // Comm hears only about connections that had become ready.
        if (wasReady) {
            com.c2.comm.Comm.deviceDisconnected(connection.device, expected);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Requests

    /**
     * Writes the request's frame over the connections of the given devices and hands the first
     * answer (or a time-out, or BLE_NOT_CONNECTED when none is connected) to the request. A
     * device's request written to another device's connection goes in a forward frame to it.
     */
    public static void send(FsciRequest request, java.util.List<CommDevice> via) {
        runOnMain(() -> {
            Exchange exchange = new Exchange(request);
            for (CommDevice device : via) {
                PeripheralConnection connection = connections.get(key(device));
                // Connections still opening are skipped.
                if (connection != null && connection.ready) {
                    exchange.via.add(connection);
                }
            }
            if (exchange.via.isEmpty()) {
                CommLogger.log(context, "not connected " + (request.getTarget() == null ? "" : request.getTarget().serialNumber));
                // Posted so handleResponse runs after send returns.
                handler.post(() -> request.handleResponse(failure(request, Response.ResponseCode.BLE_NOT_CONNECTED)));
                return;
            }
            for (PeripheralConnection connection : exchange.via) {
                CommDevice target = request.getTarget();
                // The raw frame goes out when there is no target, for a group request, or when
                // this connection is the target. Otherwise it is wrapped in a forward frame
                // addressed by the target's EUI derived from its serial, so the connected device
                // passes it on.
                byte[] frame = target == null || request.getGroup() != 0 || target.equals(connection.device) ? request.getFrame()
                        : FsciHelper.forward(CommDevice.euiFromSerial(target.serialNumber), request.getFrame());
                CommLogger.log(context, "send " + connection.device.serialNumber + " " + ByteUtilities.prettyPrint(frame));
                // The same Exchange is registered under the message id on each connection; another
                // request with the same id on that connection replaces it in pending.
                connection.pending.put(request.getMessageId(), exchange);
                connection.write(frame, exchange);
            }
            // A request that waits for no response gets no time-out and stays pending until an
            // answer arrives or its connections close.
            if (request.waitForResponse()) {
                handler.postDelayed(exchange.timeout, request.getTimeout());
            }
        });
    }

    /** An answer arrived on a connection. */
    static void received(PeripheralConnection connection, byte[] frame) {
        CommLogger.log(context, "received " + connection.device.serialNumber + " " + ByteUtilities.prettyPrint(frame));
        Response response = Response.create(connection.device, frame);
        // Frames that don't parse, or whose message id nothing waits for, are dropped; isAnswer
        // also rejects frames with that id that don't answer this request.
        Exchange exchange = response == null ? null : connection.pending.get(response.getMessageId());
        if (exchange != null && exchange.request.isAnswer(response)) {
            if (exchange.request.getTarget() != null) {
                // An answer relayed through another device is reported as coming from the target.
                response.source = exchange.request.getTarget();
            }
            response.setResponseCode(Response.ResponseCode.NO_ERROR);
            exchange.finish(response);
        }
    }

    private static Response failure(FsciRequest request, Response.ResponseCode code) {
        // Carries only the target and the code.
        Response response = new Response(request.getTarget());
        response.setResponseCode(code);
        return response;
    }

    private static String key(CommDevice device) {
        // A null serial maps to an empty key. The ROOT locale makes "AB12" and "ab12" share one
        // entry whatever the default locale.
        return device.serialNumber == null ? "" : device.serialNumber.toLowerCase(Locale.ROOT);
    }

    static void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread, keeping the caller's order; otherwise it is
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    static Handler handler() {
        return handler;
    }

    /** A request on its way: the connections it was written to and its time-out. */
    static class Exchange {
        final FsciRequest request;
        final java.util.List<PeripheralConnection> via = new ArrayList<>();
        final Runnable timeout;
        /**
         * Set by the first finish, so an answer, the time-out and a connection loss can't each
         * deliver a response.
         */
        private boolean done = false;

        Exchange(FsciRequest request) {
            this.request = request;
            this.timeout = () -> {
                CommLogger.log(context, "timed out " + request.getMessageId());
                finish(failure(request, Response.ResponseCode.REQUEST_TIMED_OUT));
            };
        }

        void finish(Response response) {
            // Only the first call is handled; any later one returns at once.
            if (done) {
                return;
            }
            done = true;
            // Cancels the time-out so it can't fire after an answer.
            handler.removeCallbacks(timeout);
            for (PeripheralConnection connection : via) {
                // Removes only its own entry, leaving a newer exchange that reuses the message id
                // in place.
                if (connection.pending.get(request.getMessageId()) == this) {
                    connection.pending.remove(request.getMessageId());
                }
            }
            request.handleResponse(response);
        }
    }
}
