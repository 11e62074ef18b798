package com.c2.comm.bluetooth;

import com.c2.comm.model.CommDevice;
import java.util.Arrays;

/**
 * A device seen in a Bluetooth scan: its MAC address, the library's advertisement record (the
 * manufacturer-specific data, laid out as CommDevice(byte[], int) reads it) and signal strength.
 */
public class Peripheral {

    /** Bits of the flags byte of the advertisement record. */
    public static class Flags {
        private static final byte LEGACY = 0x01;
        private static final byte MANUAL_DISCOVERY = 0x02;

        /** The device runs the older firmware generation. */
        public boolean legacy = false;
        /** The device was put in discovery mode by hand (button press). */
        public boolean manualDiscovery = false;

        public Flags() {
        }

        public Flags(byte value) {
            legacy = (value & LEGACY) != 0;
            manualDiscovery = (value & MANUAL_DISCOVERY) != 0;
        }

        public byte value() {
            return (byte) ((legacy ? LEGACY : 0) | (manualDiscovery ? MANUAL_DISCOVERY : 0));
        }
    }

    public final String macAddress;
    public final byte[] advertisement;
    public int rssi;
    public long lastSeen = System.currentTimeMillis();
    private CommDevice device;

    public Peripheral(String macAddress, byte[] advertisement, int rssi) {
        this.macAddress = macAddress;
        this.advertisement = advertisement == null ? new byte[0] : Arrays.copyOf(advertisement, advertisement.length);
        this.rssi = rssi;
    }

    /**
     * The device the advertisement describes (a TDevice built from this peripheral by whoever
     * made it), or null when the record couldn't be read.
     */
    public CommDevice getDevice() {
        if (device != null) {
            device.rssi = rssi;
        }
        return device;
    }

    public void setDevice(CommDevice device) {
        this.device = device;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Peripheral && macAddress != null && macAddress.equalsIgnoreCase(((Peripheral) o).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress == null ? 0 : macAddress.toUpperCase().hashCode();
    }
}
