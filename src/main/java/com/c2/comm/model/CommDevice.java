package com.c2.comm.model;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A device the library talks to. Gson-friendly: Comm broadcasts it as JSON with
 * new Gson().toJson(device, CommDevice.class); the links to its group and peripheral are
 * transient.
 *
 * Serial number (13 characters): model code (2 hex), year (2 digits, 20YY), week (2 digits),
 * production type (P, E or R), unique id (4 hex), device-specific data (2 hex), e.g.
 * "0a2114P01ab00". The device's EUI-64 carries the same in 8 bytes: model code, year, week,
 * production type (ASCII), unique id (2 bytes, high first), specific data, and a check byte (XOR
 * of the first seven).
 *
 * Advertisement record (BLE manufacturer data, and CommDevice(byte[], int)), 20 bytes:
 * EUI-64 (8), flags (1, Peripheral.Flags), PAN id (2), epoch (4), device-specific data (4),
 * attribute table version (1); numbers little-endian.
 */
public class CommDevice {
    public static final int EUI_LENGTH = 8;
    public static final int RECORD_LENGTH = 20;

    private static final Pattern SERIAL = Pattern.compile("^[0-9a-fA-F]{2}[0-9]{4}[PERper][0-9a-fA-F]{6}$");

    public String serialNumber;
    public String name = "";
    public M.Model model = M.Model.Unknown;
    public IPv6 address = null;
    public M.ErrorState errorState = M.ErrorState.NoError;
    public Hashtable<M.FirmwareType, byte[]> firmwareVersion = new Hashtable<>();
    public Hashtable<M.HardwareInfo, byte[]> hardwareInfo = new Hashtable<>();
    public short panId = 0;
    public int epoch = 0;
    public Peripheral.Flags flags = new Peripheral.Flags();
    public int deviceSpecificData = 0;
    public byte attributeTableVersion = 0;
    /** The attribute table: attribute id and the indexes the device holds for it. */
    public List<Pair<Short, short[]>> attributes = new List<>();
    public byte[] opCodeVersion = new byte[0];
    public byte[] supportedOpCodes = new byte[0];
    public int rssi = 0;
    public String macAddress = null;

    public transient CommGroup group = null;
    public transient Peripheral peripheral = null;

    //----------------------------------------------------------------------------------------------
    public CommDevice(String serialNumber, M.Model model, short panId, int epoch, Peripheral.Flags flags, int deviceSpecificData, int tableVersion) {
        this.serialNumber = serialNumber;
        this.model = model == null ? M.Model.Unknown : model;
        this.panId = panId;
        this.epoch = epoch;
        this.flags = flags == null ? new Peripheral.Flags() : flags;
        this.deviceSpecificData = deviceSpecificData;
        this.attributeTableVersion = (byte) tableVersion;
    }

    /** Reads an advertisement record starting at offset. */
    public CommDevice(byte[] array, int offset) throws InvalidClassException {
        if (array == null || offset < 0 || array.length - offset < RECORD_LENGTH) {
            throw new InvalidClassException("CommDevice", "advertisement record too short");
        }
        readEui(Arrays.copyOfRange(array, offset, offset + EUI_LENGTH));
        flags = new Peripheral.Flags(array[offset + 8]);
        panId = ByteUtilities.getShort(Arrays.copyOfRange(array, offset + 9, offset + 11));
        epoch = ByteUtilities.getInt(Arrays.copyOfRange(array, offset + 11, offset + 15));
        deviceSpecificData = ByteUtilities.getInt(Arrays.copyOfRange(array, offset + 15, offset + 19));
        attributeTableVersion = array[offset + 19];
    }

    /** A device found on a Thread network: its mesh-local prefix (8 bytes) and its EUI-64. */
    public CommDevice(byte[] array, byte[] macAddress) throws InvalidClassException {
        if (array == null || array.length < 8) {
            throw new InvalidClassException("CommDevice", "mesh-local prefix too short");
        }
        readEui(macAddress);
        byte[] ip = Arrays.copyOf(array, 16);
        System.arraycopy(macAddress, 0, ip, 8, EUI_LENGTH);
        address = new IPv6(ip);
    }

    /** The device a scan found. */
    public CommDevice(Peripheral peripheral) throws InvalidClassException {
        this(peripheral.advertisement, 0);
        this.peripheral = peripheral;
        this.macAddress = peripheral.macAddress;
        this.rssi = peripheral.rssi;
    }

    private void readEui(byte[] eui) throws InvalidClassException {
        serialNumber = serialFromEui(eui);
        if (serialNumber == null) {
            throw new InvalidClassException("CommDevice", "not a device EUI-64");
        }
        model = parseSerialModel(serialNumber);
    }

    //----------------------------------------------------------------------------------------------
    /** The serial number an EUI-64 carries, or null when the bytes are not a device EUI. */
    public static String serialFromEui(byte[] eui) {
        if (eui == null || eui.length != EUI_LENGTH) {
            return null;
        }
        byte check = 0;
        for (int i = 0; i < 7; i++) {
            check ^= eui[i];
        }
        if (check != eui[7]) {
            return null;
        }
        String serial = String.format(Locale.ENGLISH, "%02x%02d%02d%c%04x%02x", eui[0] & 0xFF, eui[1] & 0xFF,
                eui[2] & 0xFF, (char) (eui[3] & 0xFF), ((eui[4] & 0xFF) << 8) | (eui[5] & 0xFF), eui[6] & 0xFF);
        return isValidSerial(serial) ? serial : null;
    }

    /** The EUI-64 of a serial number, or null when the serial is not valid. */
    public static byte[] euiFromSerial(String serial) {
        if (!isValidSerial(serial)) {
            return null;
        }
        int uid = Integer.parseInt(serial.substring(7, 11), 16);
        byte[] eui = new byte[]{
                (byte) Integer.parseInt(serial.substring(0, 2), 16),
                (byte) Integer.parseInt(serial.substring(2, 4)),
                (byte) Integer.parseInt(serial.substring(4, 6)),
                (byte) Character.toUpperCase(serial.charAt(6)),
                (byte) (uid >> 8), (byte) uid,
                (byte) Integer.parseInt(serial.substring(11, 13), 16),
                0};
        for (int i = 0; i < 7; i++) {
            eui[7] ^= eui[i];
        }
        return eui;
    }

    public static boolean isValidSerial(String serial) {
        if (serial == null || !SERIAL.matcher(serial).matches()) {
            return false;
        }
        int week = Integer.parseInt(serial.substring(4, 6));
        return week >= 1 && week <= 53;
    }

    /** The model coded in a serial; Unknown when the serial is not valid. */
    public static M.Model parseSerialModel(String serial) {
        return isValidSerial(serial) ? M.Model.getModel((short) Integer.parseInt(serial.substring(0, 2), 16)) : M.Model.Unknown;
    }

    /** The Monday of the week of manufacture, or null. */
    public static Date parseSerialDate(String serial) {
        if (!isValidSerial(serial)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.clear();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.set(Calendar.YEAR, 2000 + Integer.parseInt(serial.substring(2, 4)));
        calendar.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(serial.substring(4, 6)));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTime();
    }

    public static String parseSerialUniqueID(String serial) {
        return isValidSerial(serial) ? serial.substring(7, 11).toUpperCase(Locale.ENGLISH) : null;
    }

    public static M.ProductionType parseSerialProductionType(String serial) {
        return isValidSerial(serial) ? M.ProductionType.getProductionType(serial.charAt(6)) : null;
    }

    public static String parseSerialSpecificData(String serial) {
        return isValidSerial(serial) ? serial.substring(11, 13).toUpperCase(Locale.ENGLISH) : null;
    }

    //----------------------------------------------------------------------------------------------
    /** "1.16.0" as 1016000 (each part below 1000); unreadable text gives -1. */
    public static int getFirmwareCode(String version) {
        if (version == null || version.isEmpty()) {
            return -1;
        }
        String[] parts = version.split("\\.");
        int code = 0;
        for (int i = 0; i < 3; i++) {
            int part = 0;
            if (i < parts.length) {
                try {
                    part = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            code = code * 1000 + part;
        }
        return code;
    }

    public static int getFirmwareCode(byte[] version) {
        return version == null ? -1 : getFirmwareCode(M.FirmwareType.OS.format(version));
    }

    /** Each firmware the device reported, with its version text. */
    public List<Pair<M.FirmwareType, String>> currentFirmwares() {
        List<Pair<M.FirmwareType, String>> list = new List<>();
        for (M.FirmwareType type : M.FirmwareType.values()) {
            byte[] version = firmwareVersion.get(type);
            if (version != null) {
                list.add(new Pair<>(type, type.format(version)));
            }
        }
        return list;
    }

    /** The firmwares for which a newer image than the one running has been downloaded. */
    public List<M.FirmwareType> needsFirmwareUpdate(android.app.Application application) {
        return latestFirmwarePaths(application).map(firmware -> firmware.firmware);
    }

    /** The downloaded images newer than the firmwares running, in firmware order. */
    public List<com.c2.comm.http.FirmwareDownloader.Firmware> latestFirmwarePaths(android.app.Application application) {
        List<com.c2.comm.http.FirmwareDownloader.Firmware> list = new List<>();
        for (M.FirmwareType type : M.FirmwareType.values()) {
            byte[] version = firmwareVersion.get(type);
            com.c2.comm.http.FirmwareDownloader.Firmware latest = version == null ? null
                    : com.c2.comm.http.FirmwareDownloader.latest(application, com.c2.comm.DeviceTypes.ImageId.of(type, model), type.format(version));
            if (latest != null && getFirmwareCode(latest.version) > getFirmwareCode(version)) {
                list.add(latest);
            }
        }
        return list;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isSupported(M.C2Attribute attribute) {
        return attributes != null && attributes.contains(pair -> pair.getValue0() == attribute.getValue());
    }

    /** Whether the device holds the given element of an attribute. */
    public boolean isSupported(M.C2Attribute attribute, short index) {
        short[] indexes = supportedIndexes(attribute);
        if (indexes != null) {
            for (short i : indexes) {
                if (i == index) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The indexes the device holds for an attribute, or null when it doesn't hold it. */
    public short[] supportedIndexes(M.C2Attribute attribute) {
        if (attributes == null) {
            return null;
        }
        Pair<Short, short[]> pair = attributes.find(p -> p.getValue0() == attribute.getValue());
        return pair == null ? null : pair.getValue1();
    }

    /**
     * Hardware that can run the on-device controls (HMI). The devices of one tank must agree on
     * HMI, and a tank holds lights and pumps alike, so every model's hardware can; supportsHmi
     * tells whether its firmware does yet.
     */
    public boolean canSupportHmi() {
        return true;
    }

    /** HMI hardware whose OS firmware (2.0.0 and later) runs the on-device controls. */
    public boolean supportsHmi() {
        return canSupportHmi() && getFirmwareCode(firmwareVersion.get(M.FirmwareType.OS)) >= HMI_FIRMWARE;
    }

    private static final int HMI_FIRMWARE = 2000000;

    //----------------------------------------------------------------------------------------------
    /** Writes the name to the device; the local name changes once the device confirms it. */
    public void saveName(Context context, String newName, ResponseListener listener) {
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(this, response -> {
            if (new FsciConfirmResponse(response).getResponseCode() == Response.ResponseCode.NO_ERROR) {
                name = newName;
            }
            listener.handleResponse(response);
        });
        request.addAttribute(M.C2Attribute.Name, new byte[][]{newName.getBytes(StandardCharsets.UTF_8)});
        Comm.sendRequest(context, request);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        return o instanceof CommDevice && serialNumber != null && serialNumber.equalsIgnoreCase(((CommDevice) o).serialNumber);
    }

    @Override
    public int hashCode() {
        return serialNumber == null ? 0 : serialNumber.toLowerCase(Locale.ENGLISH).hashCode();
    }
}
