/*
 * Keeps the app's list of known lighting devices and persists each one as its own private file in
 * the app's storage, alongside static helpers that classify devices and compare firmware. The
 * single shared instance, obtained through get, loads every device file when it is built. After
 * that, addDevice, saveDevice, setSelectedDevice, clearSelection and removeCloudDevices keep the
 * in-memory list and the files in step. Each file holds nine length-prefixed strings in a fixed
 * order, which the constructor reads and writeAttributes writes, so the two must agree on order
 * and count.
 */
package com.mivivio.prime.launcher.model;

import android.content.Context;
import android.text.TextUtils;

import com.mivivio.prime.R;
import com.mivivio.prime.primeMain.UpdateList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceList {
    /**
     * Marks which files in the app directory are device files; the constructor loads only names
     * that contain it, and addDevice appends a random UUID to it.
     */
    private static final String FILE_PREFIX = "AQUA_ILLUMINATION_DEVICE_";

    private static final String AIFI_C2D7688_CURRENT_FIRMWARE_FILE = "prime-mt7688-2.0.0-7.bin";
    private static final String AIFI_C2D7688_CURRENT_FIRMWARE_STRING = "2.0.0";
    /**
     * Encoded as getFirmwareCode does: "2.0.0" gives 2*100000000 + 0*10000 + 0 = 200000000.
     */
    private static final int AIFI_C2D7688_CURRENT_FIRMWARE_VERSION = 200000000;

    private static final String AIFI_PRIME_CURRENT_FIRMWARE_FILE = "prime-2.5.1-75.bin";
    private static final String AIFI_PRIME_CURRENT_FIRMWARE_STRING = "2.5.1";
    /**
     * Encoded as getFirmwareCode does: "2.5.1" gives 2*100000000 + 5*10000 + 1 = 200050001, the
     * value needsUpdateFromFile compares against.
     */
    private static final int AIFI_PRIME_CURRENT_FIRMWARE_VERSION = 200050001;

    public static final int PRIME_MINIMUM_VERSION = 0;
    public static final int PRIME_MINIMUM_VERSION_DEMO = 100020000;
    public static final int PRIME_ENCRYPTION_VERSION = 100000000;

    public static final int DIRECTOR_MINIMUM_VERSION = 200000024;
    public static final int AIFI_MINIMUM_VERSION_STEALTH = 200050000;
    public static final int AIFI_UPLOAD_HOLD_SUPPORTED = 100010000;
    public static final int RED_SEA_EFFECTS_NOT_SUPPORTED = 100030001;

    /* Private variables */
    private List<Device> mDeviceList;

    private Context mAppContext;

    /**
     * Shared instance created lazily by get.
     */
    private static DeviceList instance = null;

    /**
     * Builds the list from disk, so a device file becomes visible only after it has been loaded
     * here or added through addDevice.
     */
    protected DeviceList(Context appContext) {
        mDeviceList = new ArrayList<>();
        mAppContext = appContext;

        /* Get list of all the device file name from the app's directory */
        final String[] deviceFilesList = mAppContext.fileList();
        // A file that fails with an I/O error is skipped, and loading carries on with the next
        // file.
        for (String deviceFile : deviceFilesList) {
            if (deviceFile.contains(FILE_PREFIX)) {
                try {
                    // Slots in file order: 0 type, 1 name, 2 connection, 3 serial, 4 subtype, 5
                    // demo, 6 selected flag, 7 IP, 8 firmware, matching the arrays built by both
                    // saveDevice methods.
                    final String[] values = new String[9];
                    final FileInputStream fis = mAppContext.openFileInput(deviceFile);

                    try {
                        /* Each device attribute is stored as a 4-byte length followed by its bytes */
                        for (int i = 0; i < 9; i++) {
                            final byte[] bytesLength = new byte[4];
                            fis.read(bytesLength);
                            // ByteBuffer reads big-endian by default, which matches the putInt in
                            // writeAttributes.
                            final int stringLength = ByteBuffer.wrap(bytesLength).asIntBuffer().get(0);
                            final byte[] bytesData = new byte[stringLength];
                            fis.read(bytesData, 0, stringLength);
                            // Decodes with the platform default charset, the same one getBytes
                            // uses when writing.
                            values[i] = new String(bytesData);
                        }
                    } finally {
                        fis.close();
                    }

                    /* Device type is stored as the first attribute of the file */
                    final Device.type mType = getDeviceTypeFromString(values[0]);

                    /* Populate the connection status based on the stored value from the file */
                    Device.connection mConnection = null;
                    // A stored connection that matches none of the three names leaves mConnection
                    // null, and the device is then dropped by the check before it is added.
                    if (values[2].equals(Device.connection.LOCAL.toString())) {
                        mConnection = Device.connection.LOCAL;
                    } else if (values[2].equals(Device.connection.DIRECT.toString())) {
                        mConnection = Device.connection.DIRECT;
                    } else if (values[2].equals(Device.connection.CLOUD.toString())) {
                        mConnection = Device.connection.CLOUD;
                    }

                    Device.subtype mSubtype = Device.subtype.NONE;
                    if (values[4] != null) {
                        // Unknown subtype text falls back to NONE inside
                        // getDeviceSubtypeFromString.
                        mSubtype = getDeviceSubtypeFromString(values[4]);
                    }

                    final String mDemo;
                    if ((values[5] != null) && !values[5].isEmpty()) {
                        mDemo = values[5];
                    } else {
                        mDemo = "";
                    }

                    // Only the text "true", in any case, selects the device; anything else,
                    // including an empty value, leaves it unselected.
                    final boolean selected = values[6].equalsIgnoreCase("true");

                    final String ip;
                    if (values[7] != null) {
                        ip = values[7];
                    } else {
                        ip = "";
                    }

                    final String firmware;
                    if (values[8] != null) {
                        firmware = values[8];
                    } else {
                        firmware = "";
                    }
                    System.out.println("IP ADDRESS: " + ip);

                    // Only fully recognised devices enter the list; their file is not deleted, so
                    // it is read again on the next load.
                    if ((mType != null) && (mConnection != null)) {
                        final Device device =
                                new Device(mType, values[1], mConnection, values[3], mSubtype, mDemo, deviceFile);
                        device.setSelected(selected);
                        device.setIp(ip);
                        device.setFirmware(firmware);
                        mDeviceList.add(device);
                    }
                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the application context rather than the caller's context, so the instance does not
     * hold on to an activity.
     */
    public static DeviceList get(Context context) {
        if (instance == null) {
            instance = new DeviceList(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Adds and persists a device unless one with the same serial (ignoring case), connection and
     * type already exists; in that case nothing changes and no file is written.
     */
    public void addDevice(Device.type type, String name, Device.connection connection, String sn, Device.subtype subtype) {
        final String fileName = FILE_PREFIX + UUID.randomUUID().toString();

        for (Device device : mDeviceList) {
            /* Add the new device only if no other device exists with the same mac Address, connection and type */
            if (device.getSn().toLowerCase().equals(sn.toLowerCase()) &&
                    (device.getConnection() == connection) &&
                    (device.getType() == type))
                return;
        }

        mDeviceList.add(new Device(type, name, connection, sn, subtype, fileName));
        // Writes empty IP and firmware and an unselected state; these are filled in by a later
        // saveDevice(Device).
        saveDevice(type, name, connection, sn, subtype, "", false, fileName);
    }

    /**
     * Serial match is case-sensitive here, unlike the duplicate check in addDevice; the first
     * LOCAL device found is returned, or null.
     */
    public Device getLocalDeviceByMac(String sn) {
        for (Device device : mDeviceList) {
            if (device.getSn().equals(sn) && (device.getConnection() == Device.connection.LOCAL))
                return device;
        }
        return null;
    }

    public Device getDirectDeviceByMac(String sn) {
        for (Device device : mDeviceList) {
            if (device.getSn().equals(sn) && (device.getConnection() == Device.connection.DIRECT))
                return device;
        }
        return null;
    }

    /**
     * Returns the first device with this serial, whatever its connection, so with several entries
     * the earliest one in the list wins.
     */
    public Device getDeviceBySn(String sn) {
        for (Device device : mDeviceList) {
            if (device.getSn().equals(sn))
                return device;
        }
        return null;
    }

    public Device getSelectedDevice() {
        for (Device device : mDeviceList) {
            if (device.isSelected())
                return device;
        }
        return null;
    }

    /**
     * Makes the matching device (same serial ignoring case, same connection) the selected one and
     * unselects the rest. Each changed device is saved, and the matching device is saved even if
     * it was already selected. Passing null unselects every device.
     */
    public void setSelectedDevice(Device newSelectedDevice) {
        for (Device device : mDeviceList) {
            if ((newSelectedDevice != null) && device.getSn().equalsIgnoreCase(newSelectedDevice.getSn())
                    && (newSelectedDevice.getConnection() == device.getConnection())) {
                device.setSelected(true);
                saveDevice(device);
            } else if (device.isSelected()) {
                device.setSelected(false);
                saveDevice(device);
            }
        }
    }

    /**
     * Depends on a device being selected, since it dereferences getSelectedDevice directly.
     */
    public String getSelectedDeviceHostName() {
        return getSelectedDevice().getHost(mAppContext);
    }

    /**
     * Builds the nine-slot record for a new device, with slots 7 and 8 (IP, firmware) left empty.
     */
    private void saveDevice(Device.type type, String name, Device.connection connection, String sn, Device.subtype subtype,
                            String demo, boolean selected, String fileName) {
        final String[] deviceAttributes = {type.getPrefix(), name, connection.toString(), sn, subtype.toString(),
                demo, String.valueOf(selected), "", ""};
        writeAttributes(fileName, deviceAttributes);
    }

    /**
     * Rewrites the device's whole file from its current fields, so every attribute change must be
     * followed by this call to survive a restart.
     */
    public void saveDevice(Device device) {
        final String[] deviceAttributes = {device.getType().getPrefix(), device.getName(), device.getConnection().toString(), device.getSn(), device.getSubType().toString(),
                device.getDemo(), String.valueOf(device.isSelected()), device.getIp(), device.getFirmware()};
        writeAttributes(device.getFilename(), deviceAttributes);
    }

    /** Writes the device file: each attribute as a 4-byte length followed by its bytes. */
    private void writeAttributes(String fileName, String[] deviceAttributes) {
        try {
            final FileOutputStream fos = mAppContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                for (String deviceAttribute : deviceAttributes) {
                    // Length is the encoded byte count, not the character count, so multi-byte
                    // characters still read back correctly.
                    fos.write(ByteBuffer.allocate(4).putInt(deviceAttribute.getBytes().length).array());
                    fos.write(deviceAttribute.getBytes());
                }
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Walks backwards so that removing by index does not shift entries that have not been visited
     * yet; each cloud device's file is deleted as well.
     */
    public void removeCloudDevices() {
        for (int i = mDeviceList.size() - 1; i >= 0; i--) {
            final Device device = mDeviceList.get(i);
            if (device.getConnection() == Device.connection.CLOUD) {
                mAppContext.deleteFile(device.getFilename());
                mDeviceList.remove(i);
            }
        }
    }

    /**
     * Saves only the devices whose flag actually changes.
     */
    public void clearSelection() {
        for (Device device : mDeviceList) {
            if (device.isSelected()) {
                device.setSelected(false);
                saveDevice(device);
            }
        }
    }

    /**
     * Case-sensitive substring test on the network name; it differs from isAiFiSsid only in also
     * accepting "director".
     */
    public static boolean isAiSsid(String ssidName) {
        return ssidName.contains("ai-demo")
                || ssidName.contains("prime")
                || ssidName.contains("director")
                || ssidName.contains("hydra26")
                || ssidName.contains("RSMAX26")
                || ssidName.contains("hydra52")
                || ssidName.contains("PrimeHD")
                || ssidName.contains("PrimeFW")
                || ssidName.contains("RSMAX13")
                || ssidName.contains("PrimeFuge");
    }

    public static boolean isAiFiSsid(String ssidName) {
        return ssidName.contains("ai-demo")
                || ssidName.contains("prime")
                || ssidName.contains("hydra26")
                || ssidName.contains("RSMAX26")
                || ssidName.contains("hydra52")
                || ssidName.contains("PrimeHD")
                || ssidName.contains("PrimeFW")
                || ssidName.contains("RSMAX13")
                || ssidName.contains("PrimeFuge");
    }

    /**
     * Takes the text after the last hyphen, keeps only hex digits and upper-cases them, for
     * example "prime-a1:b2" gives "A1B2"; a name without a hyphen is treated as a single segment.
     */
    public static String getSnFromSsid(String ssid) {
        final String[] split = ssid.split(Pattern.quote("-"));
        return split[split.length - 1].replaceAll("[^a-fA-F0-9]", "").toUpperCase();
    }

    /**
     * Case-insensitive substring checks tried in order, with the first hit winning; any text that
     * matches none, including plain "prime", maps to PRIME, so this never returns null.
     */
    public static Device.type getDeviceTypeFromString(String type) {
        if (type.toLowerCase().contains("director")) {
            return Device.type.DIRECTOR;
        } else if (type.toLowerCase().contains("hydra26")) {
            return Device.type.HYDRA26;
        } else if (type.toLowerCase().contains("hydra52")) {
            return Device.type.HYDRA52;
        } else if (type.toLowerCase().contains("rsmax26")) {
            return Device.type.RSMAX26;
        } else if (type.toLowerCase().contains("primehd")) {
            return Device.type.PRIMEHD;
        } else if (type.toLowerCase().contains("primefw")) {
            return Device.type.PRIMEFW;
        } else if (type.toLowerCase().contains("rsmax13")) {
            return Device.type.RSMAX13;
        } else if (type.toLowerCase().contains("primefuge")) {
            return Device.type.PRIME_REFUGIUM;
        }

        return Device.type.PRIME;
    }

    /**
     * Exact, case-sensitive match on the enum's string form, falling back to NONE.
     */
    public static Device.subtype getDeviceSubtypeFromString(String subtype) {
        for (Device.subtype type : Device.subtype.values()) {
            if (subtype.equals(type.toString())) {
                return type;
            }
        }
        return Device.subtype.NONE;
    }

    /**
     * Every type except DIRECTOR counts as AI-Fi.
     */
    public static boolean isAiFiType(Device.type type) {
        return type != Device.type.DIRECTOR;
    }

    public static int getStringResourceForDevice(Device.type type) {
        if (type == Device.type.PRIME) {
            return R.string.prime;
        } else if (type == Device.type.HYDRA26) {
            return R.string.hydra26;
        } else if (type == Device.type.HYDRA52) {
            return R.string.hydra52;
        } else if (type == Device.type.RSMAX26) {
            return R.string.rsmax26;
        } else if (type == Device.type.DIRECTOR) {
            return R.string.director;
        } else if (type == Device.type.PRIMEHD) {
            return R.string.primehd;
        } else if (type == Device.type.PRIMEFW) {
            return R.string.primefw;
        } else if (type == Device.type.RSMAX13) {
            return R.string.rsmax13;
        } else if (type == Device.type.PRIME_REFUGIUM) {
            return R.string.prime_refugium;
        } else {
            return R.string.unknown;
        }
    }

    /**
     * Only the exact words "black" and "unknown" are recognised, in any case; any other non-empty
     * value selects the white image. Null, empty or "unknown" gives the unknown image, except for
     * PRIME_REFUGIUM, whose default is the black image.
     */
    public static int getImageResourceForDevice(Device.type type, String ssid) {
        if ((type == Device.type.HYDRA26) || (type == Device.type.RSMAX26)) {
            if ((ssid == null) || ssid.isEmpty() || ssid.equalsIgnoreCase("unknown")) {
                return R.drawable.h26hd_unknown;
            } else if (ssid.equalsIgnoreCase("black")) {
                return R.drawable.h26hd_black;
            } else {
                return R.drawable.h26hd_white;
            }
        } else if (type == Device.type.HYDRA52) {
            if ((ssid == null) || ssid.isEmpty() || ssid.equalsIgnoreCase("unknown")) {
                return R.drawable.h52hd_unknown;
            } else if (ssid.equalsIgnoreCase("black")) {
                return R.drawable.h52hd_black;
            } else {
                return R.drawable.h52hd_white;
            }
        } else {
            final int defaultID = (type == Device.type.PRIME_REFUGIUM) ? R.drawable.prime_black : R.drawable.prime_unknown;
            if ((ssid == null) || ssid.isEmpty() || ssid.equalsIgnoreCase("unknown")) {
                return defaultID;
            } else if (ssid.equalsIgnoreCase("black")) {
                return R.drawable.prime_black;
            } else {
                return R.drawable.prime_white;
            }
        }
    }

    public static int getIsoImageResourceForDevice(Device.type type) {
        if (type == Device.type.DIRECTOR) {
            return R.drawable.director_top_iso;
        } else if ((type == Device.type.HYDRA26) || (type == Device.type.RSMAX26)) {
            return R.drawable.h26hd_stack_black;
        } else if (type == Device.type.HYDRA52) {
            return R.drawable.h52hd_stack_black;
        } else {
            return R.drawable.image_prime;
        }
    }

    /**
     * HYDRA26, HYDRA52 and RSMAX26, together with any other type not listed, get the light tray
     * icon.
     */
    public static int getTrayImageResourceForDevice(Device.type type) {
        if (type == Device.type.DIRECTOR) {
            return R.drawable.icon_tray_director;
        } else if ((type == Device.type.PRIME) ||
                (type == Device.type.PRIMEFW) ||
                (type == Device.type.PRIMEHD) ||
                (type == Device.type.RSMAX13) ||
                (type == Device.type.PRIME_REFUGIUM)) {
            return R.drawable.icon_tray_prime;
        } else {
            return R.drawable.icon_tray_light;
        }
    }

    /**
     * Splits on dots and hyphens and combines the first three numbers as major*100000000 +
     * minor*10000 + patch. For example "2.5.1-75" splits into 2, 5, 1, 75 and gives 200050001,
     * with the build number ignored. Null or empty input gives -1. Input needs at least three
     * numeric parts.
     */
    public static int getFirmwareCode(String firmware) {
        int firmwareCode = -1;
        if ((firmware != null) && !TextUtils.isEmpty(firmware)) {
            final String[] firmwareVersionSplit = firmware.split("[.-]");
            firmwareCode = (Integer.parseInt(firmwareVersionSplit[0]) * 100000000)
                    + (Integer.parseInt(firmwareVersionSplit[1]) * 10000)
                    + (Integer.parseInt(firmwareVersionSplit[2]));
        }
        return firmwareCode;
    }

    /**
     * Only the PRIME and C2D7688 subtypes are checked, and every other subtype returns false. An
     * unknown firmware string gives -1, which is below both targets, so it is reported as needing
     * an update.
     */
    public static boolean needsUpdateFromFile(String firmware, Device.subtype sub) {
        boolean needsUpdate = false;

        int current = getFirmwareCode(firmware);

        if ((sub == Device.subtype.PRIME) && (current < AIFI_PRIME_CURRENT_FIRMWARE_VERSION)) {
            needsUpdate = true;
        } else if ((sub == Device.subtype.C2D7688) && (current < AIFI_C2D7688_CURRENT_FIRMWARE_VERSION)) {
            needsUpdate = true;
        }

        return needsUpdate;
    }

    /**
     * Uses the image of the last entry in the list, and falls back to the PRIME version when the
     * list is empty.
     */
    public static String getUpdateVersion(UpdateList list) {
        Device.subtype image = Device.subtype.PRIME;
        if (list.size() > 0) {
            image = list.get(list.size() - 1).getImage();
        }

        return getUpdateVersion(image);
    }

    /**
     * Every subtype other than C2D7688 gets the PRIME version string.
     */
    public static String getUpdateVersion(Device.subtype sub) {
        switch (sub) {
            case C2D7688:
                return AIFI_C2D7688_CURRENT_FIRMWARE_STRING;
            default:
                return AIFI_PRIME_CURRENT_FIRMWARE_STRING;
        }
    }

    /**
     * Chooses the file the same way getUpdateVersion chooses the version, so the two always refer
     * to the same release.
     */
    public static String getFirmwareFile(Device.subtype sub) {
        switch (sub) {
            case C2D7688:
                return AIFI_C2D7688_CURRENT_FIRMWARE_FILE;
            default:
                return AIFI_PRIME_CURRENT_FIRMWARE_FILE;
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller alter this instance's
     * contents but are not written to disk.
     */
    public List<Device> getDeviceList() {
        return mDeviceList;
    }
}
