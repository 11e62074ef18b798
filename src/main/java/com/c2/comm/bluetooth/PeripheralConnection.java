/*
 * Drives one device's GATT link as a chain of callbacks, each posted to BluetoothCentral's handler
 * thread. open starts the connect, then the connected state requests the MTU, the MTU answer
 * starts service discovery, discovery writes the notification descriptor, and the descriptor write
 * sets ready, releases the waiting listeners and starts sending. Outgoing frames wait in chunks
 * and go out one write per write callback, while notification bytes collect in incoming until
 * FsciHelper finds whole frames, which go to BluetoothCentral.received. A failed connect,
 * discovery, descriptor write or characteristic write reports to BluetoothCentral.closed.
 */
package com.c2.comm.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.c2.comm.Connector;
import com.c2.comm.FsciHelper;
import com.c2.comm.model.CommDevice;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One GATT connection: connect, raise the MTU, find the service, enable notifications; then
 * frames are written in chunks of the MTU, one write at a time, and notifications are put back
 * together into frames by their length field. GATT callbacks are moved to the main thread.
 */
public class PeripheralConnection extends BluetoothGattCallback {
    final CommDevice device;
    final Map<Short, BluetoothCentral.Exchange> pending = new HashMap<>();
    /**
     * Set only on the handler thread, once notifications are enabled; until then writeNext leaves
     * queued chunks waiting.
     */
    volatile boolean ready = false;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The default ATT MTU of 23 minus its 3-byte header; replaced by mtu - 3 after a successful
     * MTU exchange.
     */
    private int chunkSize = 20;
    /**
     * The head is the chunk in flight while writing is true; it is removed only in written, after
     * the write callback.
     */
    private final ArrayDeque<Chunk> chunks = new ArrayDeque<>();
    /**
     * Keeps at most one characteristic write outstanding, as Android GATT runs one operation at a
     * time.
     */
    private boolean writing = false;
    /**
     * Bytes left after the last whole frame, starting at a sync byte, carried over to the next
     * notification.
     */
    private byte[] incoming = new byte[0];
    private final java.util.List<Connector.Listener> listeners = new ArrayList<>();

    private static class Chunk {
        final byte[] data;
        /** Set on the last chunk of a frame whose request doesn't wait for an answer. */
        final BluetoothCentral.Exchange sent;

        Chunk(byte[] data, BluetoothCentral.Exchange sent) {
            this.data = data;
            this.sent = sent;
        }
    }

    PeripheralConnection(CommDevice device) {
        this.device = device;
    }

    /**
     * connectGatt is called with autoConnect false, and on API 23 and later with the LE transport.
     * A SecurityException is reported through the handler, so closed runs on that thread and not
     * inside open.
     */
    void open(Context context, BluetoothDevice bluetoothDevice) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                gatt = bluetoothDevice.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = bluetoothDevice.connectGatt(context, false, this);
            }
        } catch (SecurityException e) {
            BluetoothCentral.handler().post(() -> BluetoothCentral.closed(this, true));
        }
    }

    void close() {
        // Cleared first so a write callback that is still pending cannot start another chunk.
        ready = false;
        chunks.clear();
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When already ready, the listener is still called later through the handler, never from
     * inside this call.
     */
    void whenReady(Connector.Listener listener) {
        if (ready) {
            BluetoothCentral.handler().post(() -> listener.connected(device));
        } else {
            listeners.add(listener);
        }
    }

    void notifyReady(CommDevice connected) {
        // Copied and cleared before calling, so a listener that calls whenReady again cannot
        // change the list while it is being iterated.
        java.util.List<Connector.Listener> waiting = new ArrayList<>(listeners);
        listeners.clear();
        for (Connector.Listener listener : waiting) {
            listener.connected(connected);
        }
    }

    //----------------------------------------------------------------------------------------------
    void write(byte[] frame, BluetoothCentral.Exchange exchange) {
        // A 50-byte frame with chunkSize 20 gives chunks of 20, 20 and 10 bytes, and only the one
        // at start 40 is last (60 >= 50). Only that last chunk carries the exchange, and only when
        // its request doesn't wait for a response. An empty frame queues nothing.
        for (int start = 0; start < frame.length; start += chunkSize) {
            boolean last = start + chunkSize >= frame.length;
            chunks.add(new Chunk(Arrays.copyOfRange(frame, start, Math.min(frame.length, start + chunkSize)),
                    last && !exchange.request.waitForResponse() ? exchange : null));
        }
        writeNext();
    }

    @SuppressWarnings("deprecation")
    private void writeNext() {
        if (writing || chunks.isEmpty() || !ready) {
            return;
        }
        writing = true;
        // peek, not poll: the chunk stays at the head until written takes it off.
        byte[] data = chunks.peek().data;
        boolean started;
        try {
            // From API 33 the write takes the bytes and returns a status code; earlier versions
            // set the value on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                started = gatt.writeCharacteristic(writeCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            } else {
                writeCharacteristic.setValue(data);
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = gatt.writeCharacteristic(writeCharacteristic);
            }
        } catch (SecurityException e) {
            started = false;
        }
        // The failed chunk stays queued; closed is posted instead of being run from inside this
        // write.
        if (!started) {
            writing = false;
            BluetoothCentral.handler().post(() -> BluetoothCentral.closed(this, false));
        }
    }

    private void written(int status) {
        writing = false;
        // Polled before the status check, so a failed chunk is dropped along with the connection,
        // and its exchange is never finished.
        Chunk chunk = chunks.poll();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BluetoothCentral.closed(this, false);
            return;
        }
        if (chunk != null && chunk.sent != null) {
            // A request that expects no answer is finished with a made-up NO_ERROR response once
            // its last chunk is written.
            com.c2.comm.responses.Response response = new com.c2.comm.responses.Response(chunk.sent.request.getTarget());
            response.setResponseCode(com.c2.comm.responses.Response.ResponseCode.NO_ERROR);
            chunk.sent.finish(response);
        }
        writeNext();
    }

    private void notified(byte[] value) {
        // The new bytes are appended to the leftover from earlier notifications, so a frame split
        // over several notifications is put back together.
        byte[] buffer = Arrays.copyOf(incoming, incoming.length + value.length);
        System.arraycopy(value, 0, buffer, incoming.length, value.length);
        // Skip anything before a sync byte, then cut whole frames off the front.
        int start = 0;
        while (start < buffer.length && buffer[start] != FsciHelper.SYNC) {
            start++;
        }
        // With no sync byte at all, the whole buffer is dropped.
        buffer = Arrays.copyOfRange(buffer, start, buffer.length);
        int length;
        // Frames are cut while frameLength returns a positive length; the remainder stays in
        // incoming. Frames that fail isValidMessage are dropped, but their bytes are still
        // consumed.
        while ((length = FsciHelper.frameLength(buffer)) > 0) {
            byte[] frame = Arrays.copyOfRange(buffer, 0, length);
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            if (FsciHelper.isValidMessage(frame)) {
                BluetoothCentral.received(this, frame);
            }
        }
        incoming = buffer;
    }

    //----------------------------------------------------------------------------------------------
    // GATT callbacks (binder thread)

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BluetoothCentral.handler().post(() -> {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // When requestMtu returns false no MTU callback will come, so discovery starts
                    // here; otherwise onMtuChanged starts it.
                    if (!gatt.requestMtu(BluetoothCentral.MTU)) {
                        gatt.discoverServices();
                    }
                } catch (SecurityException e) {
                    BluetoothCentral.closed(this, false);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                BluetoothCentral.closed(this, false);
            }
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        BluetoothCentral.handler().post(() -> {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // An MTU of 247 gives 244-byte chunks. On failure the old chunkSize stays, and
                // discovery still goes ahead.
                chunkSize = mtu - 3;
            }
            try {
                gatt.discoverServices();
            } catch (SecurityException e) {
                BluetoothCentral.closed(this, false);
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothCentral.handler().post(() -> {
            BluetoothGattService service = gatt.getService(BluetoothCentral.SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BluetoothCentral.NOTIFY_UUID);
            writeCharacteristic = service == null ? null : service.getCharacteristic(BluetoothCentral.WRITE_UUID);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(BluetoothCentral.CLIENT_CONFIG_UUID);
            boolean started = false;
            try {
                // Needs a successful discovery, the write characteristic, the notify
                // characteristic's client config descriptor, and notifications turned on locally,
                // before the descriptor write.
                if (status == BluetoothGatt.GATT_SUCCESS && writeCharacteristic != null && config != null
                        && gatt.setCharacteristicNotification(notify, true)) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        started = gatt.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
                    } else {
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        started = gatt.writeDescriptor(config);
                    }
                }
            } catch (SecurityException e) {
                started = false;
            }
            if (!started) {
                BluetoothCentral.closed(this, false);
            }
        });
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothCentral.handler().post(() -> {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BluetoothCentral.closed(this, false);
                return;
            }
            // Set before notifyReady and writeNext, so frames queued before the link was ready go
            // out now.
            ready = true;
            notifyReady(device);
            writeNext();
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothCentral.handler().post(() -> written(status));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Copied before posting, since the array is read later on the handler thread.
        byte[] copy = value.clone();
        BluetoothCentral.handler().post(() -> notified(copy));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Android 13 and later call the overload above.
        if (Build.VERSION.SDK_INT < 33) {
            // On older versions the characteristic's value can change with the next notification,
            // so it is copied before posting.
            byte[] copy = characteristic.getValue().clone();
            BluetoothCentral.handler().post(() -> notified(copy));
        }
    }
}
