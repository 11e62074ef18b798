/*
 * Maps the numeric codes that travel in FSCI frames to enum constants and back, and attaches to
 * each code the display data the screens need: string and drawable resources, colours, wave shapes
 * and slider ranges. Each enum narrows its wire value to byte or short in the constructor and
 * exposes it through getValue or shortValue; a static lookup, where there is one, scans values()
 * linearly. On an unknown code some lookups return null and others return a fallback constant.
 * Pump primitives are described in three layers: PrimitiveType fixes the data length, PumpMode
 * lists which PumpParameterEntry values follow the mode byte, and each entry converts its value to
 * and from bytes and supplies slider settings. Comm and Connector route on Connection, and
 * DeviceTypes.ImageId.of maps FirmwareType and Model to the cloud's image numbers.
 */
package com.c2.comm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.widget.ImageView;

import com.c2.comm.utilities.ByteUtilities;

import org.javatuples.Quartet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The device-side vocabulary of the library: attribute ids, models, primitive types, pump modes,
 * visual channels and the other codes that travel in FSCI frames. The numeric values here are the
 * ones the devices (and the device stand-in) use; don't renumber them.
 */
public class M {

    /** Set by the app that ships the library under the other brand. */
    public static boolean MYAI = false;
    /** Beta builds relax which devices may be set up. */
    public static boolean BETA = false;

    //==============================================================================================
    /**
     * Attributes of the device attribute table. Each has a 16-bit id; values travel as one byte
     * array per element (index).
     */
    public enum C2Attribute {
        // Device information (0x00xx)
        AttributeTableVersion(0x0001),
        Name(0x0002),
        FirmwareVersion(0x0003),
        HardwareInfo(0x0004),
        ErrorState(0x0005),
        PrimitiveType(0x0006),
        /**
         * No constant has id 0x0007, so getAttribute((short) 0x0007) returns null, as it does for
         * any other id not listed here.
         */
        Identify(0x0008),
        Reset(0x0009),
        PINCode(0x000A),
        IsDeviceCommissioned(0x000B),
        NVMRestoreAutoStart(0x000C),
        Signal(0x000D),
        ClockErrorCount(0x000E),
        PhysicalValues(0x000F),

        // Time (0x01xx)
        Epoch(0x0100),
        LocalTime(0x0101),
        OlsonTimeZoneLocation(0x0102),
        PosixTimeZoneString(0x0103),

        // Thread network (0x02xx)
        DeviceRole(0x0200),
        PanID(0x0201),
        Channel(0x0202),
        MLPrefix(0x0203),
        MeshLocalAddresses(0x0204),
        NetworkedThreadDevices(0x0205),
        ThreadLeaderIP(0x0206),
        IEEExtendedAddress(0x0207),
        NetworkMasterKey(0x0208),
        PSKd(0x0209),
        MeshCopActiveTimestamp(0x020A),
        GroupBitmap(0x020B),

        // Schedules and scenes (0x03xx)
        Schedule1(0x0300),
        Schedule1Checksum(0x0301),
        SchedulePlayback(0x0302),
        ConfiguredScenes(0x0303),
        CurrentScene(0x0304),
        LiveDemoScene(0x0305),
        LiveDemoSceneNero(0x0306),
        PumpOverrideMode(0x0307),
        InsolationSchedule(0x0308),
        InsolationScheduleChecksum(0x0309),

        // Lighting (0x04xx)
        Visuals(0x0400),
        MaxPower(0x0401),
        NormalPower(0x0402),
        LunarEnabled(0x0403),
        LunarPhase(0x0404),
        AcclimationEnabled(0x0405),
        AcclimationPeriod(0x0406),
        AcclimationStartIntensity(0x0407),
        AcclimationStartTime(0x0408),
        Insolation(0x0409),
        Calibration(0x040A),

        // Flow (0x05xx)
        MotorPower(0x0500),
        FlowRange(0x0501),
        CurrentSpeed(0x0502),
        ClosedLoop(0x0503),
        BatterySpeed(0x0504),
        BoostedBattery(0x0505),
        DoseInfo(0x0506),
        CoffeeInfo(0x0507),

        // Advanced features (0x06xx)
        LocalControlEnabled(0x0600),
        AutoDimTimeout(0x0601),
        MaxFanSpeed(0x0602),
        FanShutdownEnabled(0x0603),
        BaseStation(0x0604);

        /**
         * The short is the id as it appears in the attributeId field of the get, set and table
         * payloads FsciHelper describes.
         */
        private final short value;

        /**
         * Taking an int lets the ids be written as hex literals. The cast keeps the low 16 bits,
         * and every id here is below 0x8000, so each keeps its exact value.
         */
        C2Attribute(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /** The attribute with this id, or null when the id is not known. */
        public static C2Attribute getAttribute(short value) {
            // A linear scan over values(), which builds a new array on each call; the ids are
            // unique, so the first match is the only one. Unknown ids give null, so callers must
            // check the result, unlike Model.getModel, which falls back to Unknown.
            for (C2Attribute a : values()) {
                if (a.value == value) {
                    return a;
                }
            }
            return null;
        }
    }

    //==============================================================================================
    public enum Connection {
        /**
         * Comm.getRoute returns only NONE, BLE or THREAD. Connector.create opens only BLE (null
         * counts as BLE); for any other constant it posts a null device to its listener on the
         * main looper.
         */
        NONE, BLE, THREAD, WIFI, CLOUD
    }

    //==============================================================================================
    public enum DeviceCategory {
        /**
         * Each category holds a string resource id, not the text itself. Model.setImageResource,
         * FirmwareType.name and DeviceTypes.ImageId.of branch on Lighting or Flow, and every other
         * category takes their default path.
         */
        Lighting(R.string.m_category_lighting),
        Flow(R.string.m_category_flow),
        Health(R.string.m_category_health),
        Other(R.string.m_category_other);

        private final int name;

        DeviceCategory(int name) {
            this.name = name;
        }

        /** String resource of the category's title. */
        public int getName() {
            return name;
        }
    }

    //==============================================================================================
    /** Thread network role, read from C2Attribute.DeviceRole. */
    public enum DeviceRole {
        Disconnected(0, R.string.m_role_disconnected),
        Detached(1, R.string.m_role_detached),
        Child(2, R.string.m_role_child),
        Router(3, R.string.m_role_router),
        Leader(4, R.string.m_role_leader);

        private final byte value;
        private final int text;

        DeviceRole(int value, int text) {
            this.value = (byte) value;
            this.text = text;
        }

        public byte getValue() {
            return value;
        }

        public int text() {
            return text;
        }

        /**
         * Any byte outside 0..4, such as 5 or 0xFF, gives null, so a caller must check the result
         * before calling text() on it.
         */
        public static DeviceRole getDeviceRole(byte value) {
            for (DeviceRole r : values()) {
                if (r.value == value) {
                    return r;
                }
            }
            return null;
        }
    }

    //==============================================================================================
    /** Error state a device reports in C2Attribute.ErrorState. */
    public enum ErrorState {
        /**
         * Only two codes are named, so getErrorState turns every other reported code into Unknown.
         */
        NoError(0x0000, R.string.m_error_none),
        Unknown(0xFFFF, R.string.m_error_unknown);

        private final short value;
        private final int name;

        /**
         * 0xFFFF narrows to the short -1, so getErrorState((short) 0xFFFF) and
         * getErrorState((short) -1) both match Unknown directly instead of only through the
         * fallback.
         */
        ErrorState(int value, int name) {
            this.value = (short) value;
            this.name = name;
        }

        public short getValue() {
            return value;
        }

        /**
         * Resolves the resource on each call, so the text follows the current locale of the
         * context passed in.
         */
        public String getName(Context context) {
            return context.getString(name);
        }

        /** Unknown codes give ErrorState.Unknown. */
        public static ErrorState getErrorState(short value) {
            for (ErrorState e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            return Unknown;
        }
    }

    //==============================================================================================
    /** Firmware images a device can run; the key of CommDevice.firmwareVersion. */
    public enum FirmwareType {
        /**
         * DeviceTypes.ImageId.of turns these into cloud image ids: KW41Firmware gives Radio,
         * QCA4020Firmware and XMC1402Firmware give their like-named images, and OS gives PumpOS or
         * LightOS depending on the model's category.
         */
        OS(0x00, R.string.m_firmware_os, R.drawable.m_firmware_os),
        KW41Firmware(0x01, R.string.m_firmware_radio, R.drawable.m_firmware_radio),
        QCA4020Firmware(0x02, R.string.m_firmware_wireless, R.drawable.m_firmware_wireless),
        XMC1402Firmware(0x03, R.string.m_firmware_driver, R.drawable.m_firmware_driver);

        private final byte value;
        private final int name;
        private final int icon;

        FirmwareType(int value, int name, int icon) {
            this.value = (byte) value;
            this.name = name;
            this.icon = icon;
        }

        public byte getValue() {
            return value;
        }

        /**
         * Unlike most lookups here, an unknown byte (4 and up, or negative) gives null rather than
         * a fallback.
         */
        public static FirmwareType getFirmwareType(byte value) {
            for (FirmwareType f : values()) {
                if (f.value == value) {
                    return f;
                }
            }
            return null;
        }

        /** Version bytes (major, minor, patch...) as "1.16.0"; null gives "". */
        public String format(byte[] version) {
            if (version == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Each byte is read unsigned, so 0xFF prints as 255, not -1. An empty array gives "",
            // just as null does, because the loop never runs.
            for (int i = 0; i < version.length; i++) {
                if (i > 0) sb.append('.');
                sb.append(version[i] & 0xFF);
            }
            return sb.toString();
        }

        /** String resource of this image's display name on the given model. */
        public int name(Model model) {
            // Only OS is renamed, and only for models whose category is Flow. Any Lighting, Health
            // or Other model, or a null model, keeps the plain OS string.
            return this == OS && model != null && model.categoryGuess() == DeviceCategory.Flow ? R.string.m_firmware_pump_os : name;
        }

        /** Drawable shown beside this image. */
        public int icon(Model model) {
            // Returns the same drawable whatever model is passed, null included.
            return icon;
        }
    }

    //==============================================================================================
    /** Hardware details a device reports in C2Attribute.HardwareInfo, one element each. */
    public enum HardwareInfo {
        /**
         * The byte is the element index inside C2Attribute.HardwareInfo; getHardwareInfo returns
         * null for indexes outside 0..4.
         */
        MainBoardRevision(0x00, R.string.m_hardware_main_board),
        LedBoardRevision(0x01, R.string.m_hardware_led_board),
        MotorRevision(0x02, R.string.m_hardware_motor),
        BluetoothAddress(0x03, R.string.m_hardware_bluetooth_address),
        ThreadAddress(0x04, R.string.m_hardware_thread_address);

        private final byte value;
        private final int name;

        HardwareInfo(int value, int name) {
            this.value = (byte) value;
            this.name = name;
        }

        public byte getValue() {
            return value;
        }

        public int getName() {
            return name;
        }

        public static HardwareInfo getHardwareInfo(byte value) {
            for (HardwareInfo h : values()) {
                if (h.value == value) {
                    return h;
                }
            }
            return null;
        }

        /** Revisions as "Rev N", addresses as colon-separated hex. */
        public String format(Context context, byte[] data) {
            // Null or empty data returns the shared unknown string before the switch, so neither
            // branch below reads a zero-length array.
            if (data == null || data.length == 0) {
                return context.getString(R.string.m_unknown);
            }
            switch (this) {
                case BluetoothAddress:
                case ThreadAddress:
                    // Each space in the text that ByteUtilities.prettyPrint returns becomes a
                    // colon, which gives the usual colon-separated address form.
                    return ByteUtilities.prettyPrint(data).replace(' ', ':');
                default:
                    // The revision is read as a short and masked to 0..65535, so a raw 0xFFFF
                    // shows as 65535 rather than -1. That number fills the placeholder of the
                    // m_revision_ string.
                    return context.getString(R.string.m_revision_, ByteUtilities.getShort(data) & 0xFFFF);
            }
        }
    }

    //==============================================================================================
    /** Production run coded into the serial number. */
    public enum ProductionType {
        /**
         * The codes are stored in upper case and getProductionType upper-cases its argument, so
         * 'p' and 'P' both give Production. Any other character gives null.
         */
        Production('P', R.string.m_production),
        Engineering('E', R.string.m_engineering),
        Refurbished('R', R.string.m_refurbished);

        private final char code;
        private final int name;

        ProductionType(char code, int name) {
            this.code = code;
            this.name = name;
        }

        public int getName() {
            return name;
        }

        public static ProductionType getProductionType(char code) {
            for (ProductionType p : values()) {
                if (p.code == Character.toUpperCase(code)) {
                    return p;
                }
            }
            return null;
        }
    }

    //==============================================================================================
    public enum Model {
        /**
         * The short is the model code a device reports. The first string is the long name, the
         * second is the short name that abbreviation() splits, and the category is what
         * categoryGuess() returns.
         */
        Unknown(0x0000, "Unknown", "Unknown", DeviceCategory.Other),
        Nero5(0x0001, "Nero 5", "Nero 5", DeviceCategory.Flow),
        Nero3(0x0002, "Nero 3", "Nero 3", DeviceCategory.Flow),
        Slack(0x0003, "Slack Flow", "Slack", DeviceCategory.Flow),
        Alpaca2(0x0004, "Alpaca 2 Flow", "Alpaca 2", DeviceCategory.Flow),
        Alpaca4(0x0005, "Alpaca 4 Flow", "Alpaca 4", DeviceCategory.Flow),
        TurtleSmall(0x0006, "Turtle Flow S", "Turtle S", DeviceCategory.Flow),
        TurtleLarge(0x0007, "Turtle Flow L", "Turtle L", DeviceCategory.Flow),
        Chalupa(0x0008, "Chalupa Doser", "Chalupa", DeviceCategory.Health),
        Cowboy(0x0009, "Cowboy Hub", "Cowboy", DeviceCategory.Other),
        PrimeSixteenHD(0x000A, "Prime 16HD", "Prime HD", DeviceCategory.Lighting),
        HydraThirtyTwoHD(0x000B, "Hydra 32HD", "Hydra 32", DeviceCategory.Lighting),
        HydraSixtyFourHD(0x000C, "Hydra 64HD", "Hydra 64", DeviceCategory.Lighting),
        PrimeSixteenHdFw(0x000D, "Prime 16HD Fuge", "Prime Fuge", DeviceCategory.Lighting),
        Saddle(0x000E, "Saddle Bar", "Saddle", DeviceCategory.Lighting),
        MantisLight(0x000F, "Mantis Light", "Mantis", DeviceCategory.Lighting);

        private final short value;
        private final String name;
        private final String shortName;
        private final DeviceCategory category;

        Model(int value, String name, String shortName, DeviceCategory category) {
            this.value = (short) value;
            this.name = name;
            this.shortName = shortName;
            this.category = category;
        }

        public short getValue() {
            return value;
        }

        /** Unknown codes give Model.Unknown. */
        public static Model getModel(short value) {
            // Unknown codes and code 0 both give Unknown, so from the result alone a caller can't
            // tell an unrecognised code from a device that reports 0.
            for (Model m : values()) {
                if (m.value == value) {
                    return m;
                }
            }
            return Unknown;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }

        /** Initials of the short name with numbers kept whole, for small labels: "Hydra 32" gives "H32". */
        public String abbreviation() {
            StringBuilder sb = new StringBuilder();
            // Splits on single spaces and skips the empty pieces, so doubled spaces add nothing. A
            // word that starts with a digit is kept whole and any other word gives its first
            // letter, so a short name "Ab 12 Cd" gives "A12C".
            for (String word : shortName.split(" ")) {
                if (!word.isEmpty()) {
                    sb.append(Character.isDigit(word.charAt(0)) ? word : word.substring(0, 1));
                }
            }
            return sb.toString();
        }

        public String getManufacturer() {
            // Decided by isEtm alone: MantisLight gets the first string, and every other model,
            // Unknown included, gets the second.
            return isEtm() ? "Brand A" : "Brand B";
        }

        /** Shows the model's picture: one per device category. */
        public void setImageResource(ImageView imageView) {
            // Health and Other models (Chalupa, Cowboy and Unknown) fall to the default add-device
            // drawable.
            switch (category) {
                case Lighting:
                    imageView.setImageResource(R.drawable.icon_tray_light);
                    break;
                case Flow:
                    imageView.setImageResource(R.drawable.icon_tray_flow);
                    break;
                default:
                    imageView.setImageResource(R.drawable.icon_add_device);
                    break;
            }
        }

        /** Category from the model alone, for devices whose primitive type is not known yet. */
        public DeviceCategory categoryGuess() {
            return category;
        }

        public boolean isSaddle() {
            return this == Saddle;
        }

        public boolean isTurtle() {
            return this == TurtleSmall || this == TurtleLarge;
        }

        public boolean isEtm() {
            return this == MantisLight;
        }

        public boolean isAiLightQca() {
            // The four HD lighting models; canDowngrade returns exactly this set.
            return this == PrimeSixteenHD || this == HydraThirtyTwoHD || this == HydraSixtyFourHD || this == PrimeSixteenHdFw;
        }

        /** Devices without a Thread radio, reachable only over Bluetooth. */
        public boolean bluetoothOnly() {
            // Comm.broadcast sends each connected device in this set its own copy of a group
            // request, and it picks its relay from devices outside the set. Connector ranks
            // devices a scan has seen at 0 for a Thread radio and 1 for Bluetooth only, and unseen
            // ones at 2 and 3, so these come after seen Thread devices. Chalupa is in this set but
            // not in onlyShowFlowPercent.
            return this == Alpaca2 || this == Alpaca4 || isTurtle() || this == Chalupa;
        }

        /** Pumps that report no flow rate, only a speed percentage. */
        public boolean onlyShowFlowPercent() {
            return this == Alpaca2 || this == Alpaca4 || isTurtle();
        }

        /** Devices that accept an older firmware image. */
        public boolean canDowngrade() {
            return isAiLightQca();
        }

        /** A saddle's size code (its first device-specific byte) as a length in inches. */
        public static int convertSaddleCount(byte code) {
            // The byte is read unsigned before multiplying: code 4 gives 24, code 0x80 gives 768
            // rather than a negative number, and the largest code 0xFF gives 1530.
            return (code & 0xFF) * 6;
        }
    }

    //==============================================================================================
    /** The kind of primitive (one schedule step) a device plays. */
    public enum PrimitiveType {
        /**
         * Undefined and VisualV1 have no fixed size. Undefined is also the fallback of
         * getPrimitiveType, so code that sizes a buffer from a reported type must handle a null
         * size().
         */
        Undefined(0x00, null, DeviceCategory.Other),
        /**
         * The fixed size is the mode byte plus every PumpParameterEntry size in declaration order:
         * 1 + Master 8 + MaxSpeed 2 + MinSpeed 2 + OnTime 4 + Time 4 + BigTime 4 + RampType 1 = 26
         * bytes. The size is the same for all three pump types, whatever mode is played.
         */
        PumpV1(0x01, 1 + 8 + 2 + 2 + 4 + 4 + 4 + 1, DeviceCategory.Flow),
        VisualV1(0x02, null, DeviceCategory.Lighting),
        AlpacaV1(0x03, 1 + 8 + 2 + 2 + 4 + 4 + 4 + 1, DeviceCategory.Flow),
        TurtleV1(0x04, 1 + 8 + 2 + 2 + 4 + 4 + 4 + 1, DeviceCategory.Flow);

        private final byte value;
        private final Integer size;
        private final DeviceCategory category;

        PrimitiveType(int value, Integer size, DeviceCategory category) {
            this.value = (byte) value;
            this.size = size;
            this.category = category;
        }

        public byte getValue() {
            return value;
        }

        /** Unknown codes give Undefined. */
        public static PrimitiveType getPrimitiveType(byte value) {
            for (PrimitiveType p : values()) {
                if (p.value == value) {
                    return p;
                }
            }
            return Undefined;
        }

        /**
         * Fixed length in bytes of this primitive's data (mode byte plus room for every pump
         * parameter), or null when the length varies (VisualV1: a count byte, then id + level
         * short per channel).
         */
        public Integer size() {
            return size;
        }

        public DeviceCategory category() {
            return category;
        }
    }

    //==============================================================================================
    /** Something a picker can offer as an option. */
    public interface Optionable {
        int text();
    }

    /** Turns a stored parameter value into display text. */
    public interface PumpParameterFormatter {
        String format(short value);
    }

    public enum RampType implements Optionable {
        Linear(0, R.string.m_ramp_linear),
        Logarithmic(1, R.string.m_ramp_logarithmic),
        Sinusoidal(2, R.string.m_ramp_sinusoidal);

        private final short value;
        private final int text;

        RampType(int value, int text) {
            this.value = (short) value;
            this.text = text;
        }

        public short shortValue() {
            return value;
        }

        @Override
        public int text() {
            return text;
        }

        /**
         * PumpParameterEntry.data writes the value as one byte, and parse reads it back from one
         * unsigned byte. Any value without a constant, such as 3 or 129, reads as Linear rather
         * than null.
         */
        public static RampType getRampType(short value) {
            for (RampType r : values()) {
                if (r.value == value) {
                    return r;
                }
            }
            return Linear;
        }
    }

    //==============================================================================================
    /** Range, step and title of the slider or picker that edits a pump parameter. */
    public static class PumpSliderSettings {
        /**
         * min and max are boxed, but the only constructor takes ints, so instances built through
         * it never hold null there.
         */
        public final Integer min;
        public final Integer max;
        /**
         * The step between selectable values, in the same unit as min and max: 10 tenths of a
         * percent (one percent) for speeds, 100 ms or one minute for times.
         */
        public final int interval;
        public final int label;
        public final PumpParameterFormatter formatter;

        public PumpSliderSettings(int min, int max, int interval, int label, PumpParameterFormatter formatter) {
            this.min = min;
            this.max = max;
            this.interval = interval;
            this.label = label;
            this.formatter = formatter;
        }
    }

    /**
     * A parameter of a pump primitive. Speeds are shorts in tenths of a percent (0..1000), times
     * are ints in milliseconds, Master is the last 8 bytes of the master pump's IPv6 address.
     * All values are little-endian in the primitive data.
     */
    public enum PumpParameterEntry {
        /**
         * The declaration order matters: PrimitiveType's fixed size equals the sum of these sizes
         * plus the mode byte, and each PumpMode lists a subset in the order its bytes follow that
         * byte.
         */
        Master(8),
        MaxSpeed(2),
        MinSpeed(2),
        OnTime(4),
        Time(4),
        BigTime(4),
        RampType(1);

        private final int size;

        PumpParameterEntry(int size) {
            this.size = size;
        }

        /** Bytes this parameter takes in the primitive data. */
        public int size() {
            return size;
        }

        /** Value a new primitive starts with: Short, Integer, byte[] or RampType. */
        public Object defaultValue() {
            // New primitives start at full speed (1000, or 100%) with a minimum of zero, one
            // second for OnTime and Time, one hour (3,600,000 ms) for BigTime, an all-zero master
            // address and a Linear ramp. The runtime type differs per entry, so callers must cast
            // by entry.
            switch (this) {
                case Master: return new byte[8];
                case MaxSpeed: return (short) 1000;
                case MinSpeed: return (short) 0;
                case OnTime: return 1000;
                case Time: return 1000;
                case BigTime: return 3600000;
                default: return M.RampType.Linear;
            }
        }

        /** Reads a value from its bytes, or null when the length is wrong. */
        public Object parse(byte[] data) {
            // A length mismatch returns null instead of throwing, so a two-byte MaxSpeed slice
            // handed to OnTime gives null.
            if (data == null || data.length != size) {
                return null;
            }
            switch (this) {
                // Master returns a copy, so changing the result doesn't change the buffer it was
                // read from.
                case Master: return Arrays.copyOf(data, data.length);
                case MaxSpeed:
                case MinSpeed: return ByteUtilities.getShort(data);
                case OnTime:
                case Time:
                case BigTime: return ByteUtilities.getInt(data);
                // The byte is masked before widening, so 0x81 becomes 129 rather than -127, and
                // getRampType then gives Linear for it.
                default: return M.RampType.getRampType((short) (data[0] & 0xFF));
            }
        }

        /** Bytes of a value; a value of the wrong type gives an empty array. */
        public byte[] data(Object value) {
            switch (this) {
                case Master:
                    // Only a byte array of exactly eight bytes is accepted; null, a six-byte array
                    // or any other type gives an empty array.
                    return value instanceof byte[] && ((byte[]) value).length == size ? (byte[]) value : new byte[0];
                case MaxSpeed:
                case MinSpeed:
                    // Any Number is narrowed without an error: 1000 stays 1000, but an Integer
                    // 70000 becomes the short 4464 (70000 - 65536).
                    return value instanceof Number ? ByteUtilities.getBytes(((Number) value).shortValue()) : new byte[0];
                case OnTime:
                case Time:
                case BigTime:
                    // A Long is cut to 32 bits by intValue in the same way. A RampType becomes its
                    // one-byte value, and anything else gives an empty array.
                    return value instanceof Number ? ByteUtilities.getBytes(((Number) value).intValue()) : new byte[0];
                default:
                    return value instanceof M.RampType ? new byte[]{(byte) ((M.RampType) value).shortValue()} : new byte[0];
            }
        }

        /** Settings of the speed sliders; null for parameters that are not speeds. */
        public PumpSliderSettings sliderSettings() {
            switch (this) {
                case MaxSpeed:
                    // Both speed sliders run over 0..1000 tenths of a percent in steps of 10, that
                    // is in whole percents, and show their values through PERCENT.
                    return new PumpSliderSettings(0, 1000, 10, R.string.m_param_max_speed, PERCENT);
                case MinSpeed:
                    return new PumpSliderSettings(0, 1000, 10, R.string.m_param_min_speed, PERCENT);
                default:
                    return null;
            }
        }

        /**
         * Settings of the time pickers, which depend on the pump: the slower pumps can't pulse
         * as fast. Null for parameters that are not times.
         */
        public PumpSliderSettings sliderSettings(PrimitiveType type, PumpMode mode, Model model) {
            // A pump counts as slow when either its primitive type or its model says so, so a
            // Turtle model whose primitive type is Undefined or null still gets the slow limits.
            boolean slow = type == PrimitiveType.TurtleV1 || type == PrimitiveType.AlpacaV1 ||
                    (model != null && (model.isTurtle() || model == Model.Alpaca2 || model == Model.Alpaca4));
            switch (this) {
                case OnTime:
                    // OnTime and Time run from 1 s on slow pumps, or 0.3 s on the others, up to 60
                    // s in 0.1 s steps; an AlpacaV1 pump gets a minimum of 1000 and a PumpV1 pump
                    // with a Flow model outside the slow set gets 300.
                    return new PumpSliderSettings(slow ? 1000 : 300, 60000, 100, R.string.m_param_on_time, null);
                case Time:
                    // Time takes the off-time title only in Pulse mode, where it is the phase
                    // after OnTime; in Random mode it keeps the general time title.
                    return new PumpSliderSettings(slow ? 1000 : 300, 60000, 100,
                            mode == PumpMode.Pulse ? R.string.m_param_off_time : R.string.m_param_time, null);
                case BigTime:
                    // BigTime runs from one minute to 24 hours (86,400,000 ms) in one-minute
                    // steps, the same for every pump.
                    return new PumpSliderSettings(60000, 86400000, 60000, R.string.m_param_period, null);
                default:
                    // Speed entries fall through to the speed slider settings; Master and RampType
                    // get null there as well.
                    return sliderSettings();
            }
        }

        /**
         * Turns tenths of a percent into whole-percent text, rounding halves up: 505 gives "51%"
         * and 1000 gives "100%". %d accepts the long that Math.round returns.
         */
        private static final PumpParameterFormatter PERCENT =
                value -> String.format(Locale.getDefault(), "%d%%", Math.round(value / 10.0));
    }

    //==============================================================================================
    /** The pattern a pump plays in a schedule block. */
    public enum PumpMode implements Optionable {
        /**
         * Each mode holds its byte code, title, long and short help texts, an RGB colour without
         * alpha, an icon, and the parameters that follow its mode byte in the primitive data.
         */
        ConstantSpeed(0x00, R.string.m_mode_constant, R.string.m_mode_constant_info, R.string.m_mode_constant_short,
                0x2E86DE, R.drawable.m_mode_constant, PumpParameterEntry.MaxSpeed),
        Pulse(0x01, R.string.m_mode_pulse, R.string.m_mode_pulse_info, R.string.m_mode_pulse_short,
                0xE67E22, R.drawable.m_mode_pulse, PumpParameterEntry.MaxSpeed, PumpParameterEntry.MinSpeed,
                PumpParameterEntry.OnTime, PumpParameterEntry.Time),
        Random(0x02, R.string.m_mode_random, R.string.m_mode_random_info, R.string.m_mode_random_short,
                0x8E44AD, R.drawable.m_mode_random, PumpParameterEntry.MaxSpeed, PumpParameterEntry.MinSpeed,
                PumpParameterEntry.Time),
        Tidal(0x03, R.string.m_mode_tidal, R.string.m_mode_tidal_info, R.string.m_mode_tidal_short,
                0x16A085, R.drawable.m_mode_tidal, PumpParameterEntry.MaxSpeed, PumpParameterEntry.MinSpeed,
                PumpParameterEntry.BigTime),
        Transition(0x04, R.string.m_mode_transition, R.string.m_mode_transition_info, R.string.m_mode_transition_short,
                0x7F8C8D, R.drawable.m_mode_transition, PumpParameterEntry.RampType),
        Sync(0x05, R.string.m_mode_sync, R.string.m_mode_sync_info, R.string.m_mode_sync_short,
                0x27AE60, R.drawable.m_mode_sync, PumpParameterEntry.Master),
        AntiSync(0x06, R.string.m_mode_anti_sync, R.string.m_mode_anti_sync_info, R.string.m_mode_anti_sync_short,
                0xC0392B, R.drawable.m_mode_anti_sync, PumpParameterEntry.Master),
        Feed(0x07, R.string.m_mode_feed, R.string.m_mode_feed_info, R.string.m_mode_feed_short,
                0xF1C40F, R.drawable.m_mode_feed, PumpParameterEntry.MaxSpeed);

        private final byte value;
        private final int text;
        private final int info;
        private final int infoShort;
        private final int color;
        private final int icon;
        private final PumpParameterEntry[] parameters;

        /**
         * parameters keeps the varargs array itself, and parameters() hands out that same array,
         * so every caller shares it and must treat it as read-only.
         */
        PumpMode(int value, int text, int info, int infoShort, int color, int icon, PumpParameterEntry... parameters) {
            this.value = (byte) value;
            this.text = text;
            this.info = info;
            this.infoShort = infoShort;
            this.color = color;
            this.icon = icon;
            this.parameters = parameters;
        }

        public byte getValue() {
            return value;
        }

        /** Unknown codes give ConstantSpeed. */
        public static PumpMode getPumpMode(short value) {
            // Takes a short but compares it with the byte code after widening, so 0..7 match their
            // modes, and 8, -1 or any other value gives ConstantSpeed.
            for (PumpMode m : values()) {
                if (m.value == value) {
                    return m;
                }
            }
            return ConstantSpeed;
        }

        /** The parameters of this mode, in the order they follow the mode byte. */
        public PumpParameterEntry[] parameters() {
            return parameters;
        }

        /** Modes that follow another pump (the Master parameter). */
        public boolean isSlaveMode() {
            // Sync and AntiSync are exactly the modes whose only parameter is Master.
            return this == Sync || this == AntiSync;
        }

        @Override
        public int text() {
            return text;
        }

        public int info() {
            return info;
        }

        public int infoShort() {
            return infoShort;
        }

        /** Opaque ARGB colour of this mode. */
        public int color1() {
            // OR-ing in 0xFF000000 makes the colour opaque: ConstantSpeed's 0x2E86DE becomes
            // 0xFF2E86DE, which can be used directly as an Android colour int.
            return 0xFF000000 | color;
        }

        public int textColor() {
            return 0xFFFFFFFF;
        }

        public Bitmap getIcon(Resources resources) {
            // Each call decodes the resource again and returns a new Bitmap.
            return BitmapFactory.decodeResource(resources, icon);
        }

        /**
         * The repeating wave drawn for this mode: points (x 0..1 across one period, y 0..1 of the
         * height), the period width in dp, whether to smooth, and the mode's colour. Null for
         * modes that draw no wave.
         */
        public Quartet<PointF[], Float, Boolean, Integer> graphSection() {
            switch (this) {
                case Pulse:
                    // Pulse is a square wave that rises from 0.2 to 0.8 at x 0 and falls back at x
                    // 0.5, left unsmoothed so the edges stay sharp, and repeats every 24 dp.
                    return new Quartet<>(new PointF[]{new PointF(0, 0.2f), new PointF(0, 0.8f), new PointF(0.5f, 0.8f),
                            new PointF(0.5f, 0.2f), new PointF(1, 0.2f)}, 24f, false, color1());
                case Random:
                    // Random, Tidal and the two sync modes are smoothed through their points;
                    // Tidal has the widest period, 60 dp.
                    return new Quartet<>(new PointF[]{new PointF(0, 0.3f), new PointF(0.2f, 0.8f), new PointF(0.45f, 0.4f),
                            new PointF(0.7f, 0.9f), new PointF(1, 0.3f)}, 40f, true, color1());
                case Tidal:
                    return new Quartet<>(new PointF[]{new PointF(0, 0.2f), new PointF(0.25f, 0.5f), new PointF(0.5f, 0.8f),
                            new PointF(0.75f, 0.5f), new PointF(1, 0.2f)}, 60f, true, color1());
                case Sync:
                case AntiSync:
                    return new Quartet<>(new PointF[]{new PointF(0, 0.5f), new PointF(0.5f, 0.7f), new PointF(1, 0.5f)},
                            30f, true, color1());
                default:
                    // ConstantSpeed, Transition and Feed get null, so callers must handle a mode
                    // with no wave.
                    return null;
            }
        }

        /**
         * Modes a pump of this primitive type can play. closedLoop (null when unknown) adds the
         * modes that need flow feedback.
         */
        public static ArrayList<PumpMode> supportedModes(PrimitiveType type, Boolean closedLoop) {
            ArrayList<PumpMode> modes = new ArrayList<>();
            // PumpV1 gets six modes and adds Tidal only when closedLoop is TRUE; null and FALSE
            // both leave it out. AlpacaV1 and TurtleV1 get ConstantSpeed, Pulse and Transition
            // only, and Undefined or VisualV1 get an empty list.
            if (type == PrimitiveType.PumpV1) {
                modes.addAll(Arrays.asList(ConstantSpeed, Pulse, Random, Transition, Sync, AntiSync));
                if (Boolean.TRUE.equals(closedLoop)) {
                    modes.add(Tidal);
                }
            } else if (type == PrimitiveType.AlpacaV1 || type == PrimitiveType.TurtleV1) {
                modes.addAll(Arrays.asList(ConstantSpeed, Pulse, Transition));
            }
            return modes;
        }
    }

    //==============================================================================================
    public enum PumpOverrideMode {
        None(0x00),
        AllOff(0x01),
        AllOn(0x02);

        private final byte value;

        PumpOverrideMode(int value) {
            this.value = (byte) value;
        }

        /**
         * There is no reverse lookup, so a byte read back from a device has to be compared with
         * getValue of each constant.
         */
        public byte getValue() {
            return value;
        }
    }

    /** Written to C2Attribute.Reset. */
    public enum Reset {
        Soft(0x01),
        Factory(0x02);

        private final byte value;

        Reset(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    /** Ids of the scenes a device keeps besides its schedule. */
    public enum SceneID {
        EmptyScene(0x0000),
        FeedMode(0x0001),
        LiveDemo(0x0002);

        private final short value;

        SceneID(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum SchedulePlaybackAction {
        Stop(0x00),
        StartResume(0x01),
        Pause(0x02);

        private final byte value;

        SchedulePlaybackAction(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    /** How long a schedule playback (the 24 h preview) runs. */
    public enum SchedulePlaybackDuration {
        /**
         * The codes count up 0, 1, 2 rather than holding seconds, so the playback length comes
         * from the constant, not from its byte.
         */
        ThirtySeconds(0x00),
        OneMinute(0x01),
        TwoMinutes(0x02);

        private final byte value;

        SchedulePlaybackDuration(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    /** Indexes of C2Attribute.PhysicalValues: which physical readings a pump reports. */
    public enum PhysicalValues {
        MotorSpeed(0x0000),
        GallonsPerHour(0x0001),
        Watts(0x0002);

        private final short value;

        PhysicalValues(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    //==============================================================================================
    /** A light channel, or Brightness for single-channel lights. */
    public enum VisualID {
        /**
         * Each channel holds its byte code, a display colour and a lighter shade as 0xRRGGBB
         * without alpha, name and abbreviation resources, and a colour-name string or null.
         */
        Brightness(0x00, 0xFFFFFF, 0xDDDDDD, R.string.m_visual_brightness, R.string.m_visual_brightness_abbr, null),
        UV(0x01, 0xEB00FF, 0xDA2DE1, R.string.m_visual_uv, R.string.m_visual_uv_abbr, "UV"),
        UV_PLUS(0x02, 0xEB00FF, 0xDA2DE1, R.string.m_visual_uv_plus, R.string.m_visual_uv_plus_abbr, "UV_PLUS"),
        Violet(0x03, 0x9A00E2, 0xB735D7, R.string.m_visual_violet, R.string.m_visual_violet_abbr, "VIOLET"),
        RoyalBlue(0x04, 0x0084FF, 0x517CD3, R.string.m_visual_royal_blue, R.string.m_visual_royal_blue_abbr, "ROYAL"),
        Blue(0x05, 0x1CE3EF, 0x51B8D3, R.string.m_visual_blue, R.string.m_visual_blue_abbr, "BLUE"),
        DeepBlue(0x06, 0x313B9D, 0x7E47D2, R.string.m_visual_deep_blue, R.string.m_visual_deep_blue_abbr, "DEEP_BLUE"),
        CoolWhite(0x07, 0xA2D4E0, 0x4ABDC3, R.string.m_visual_cool_white, R.string.m_visual_cool_white_abbr, "COOL_WHITE"),
        NeutralWhite(0x08, 0xC4C4C4, 0x9A9A9A, R.string.m_visual_neutral_white, R.string.m_visual_neutral_white_abbr, "NEUTRAL_WHITE"),
        WarmWhite(0x09, 0xE0DCBF, 0xC9BE8A, R.string.m_visual_warm_white, R.string.m_visual_warm_white_abbr, "WARM_WHITE"),
        White(0x0A, 0xF0F0F0, 0xBBBBBB, R.string.m_visual_white, R.string.m_visual_white_abbr, null),
        Green(0x0B, 0x55D11E, 0x72D3B6, R.string.m_visual_green, R.string.m_visual_green_abbr, "GREEN"),
        Red(0x0C, 0xFC354C, 0xE85A6B, R.string.m_visual_red, R.string.m_visual_red_abbr, "RED"),
        DeepRed(0x0D, 0xA30000, 0xE22D98, R.string.m_visual_deep_red, R.string.m_visual_deep_red_abbr, "DEEP_RED"),
        FarRed(0x0E, 0x840000, 0xB23A3A, R.string.m_visual_far_red, R.string.m_visual_far_red_abbr, "FAR_RED"),
        Amber(0x0F, 0xF5F542, 0xE0C341, R.string.m_visual_amber, R.string.m_visual_amber_abbr, "AMBER"),
        BlueAndWhite(0x10, 0x6FB7E8, 0x8FC7EE, R.string.m_visual_blue_and_white, R.string.m_visual_blue_and_white_abbr, null),
        RedAndWhite(0x11, 0xF07C7C, 0xF3A0A0, R.string.m_visual_red_and_white, R.string.m_visual_red_and_white_abbr, null),
        /**
         * Unknown's 0xFF narrows to the byte -1. getVisualID also falls back to Unknown for codes
         * 0x12 through 0xFE, so a channel id never maps to null.
         */
        Unknown(0xFF, 0x000000, 0x444444, R.string.m_visual_unknown, R.string.m_visual_unknown_abbr, null);

        private final byte value;
        private final int color;
        private final int lightColor;
        private final int colorName;
        private final int colorAbbreviation;
        private final String aiString;

        VisualID(int value, int color, int lightColor, int colorName, int colorAbbreviation, String aiString) {
            this.value = (byte) value;
            this.color = color;
            this.lightColor = lightColor;
            this.colorName = colorName;
            this.colorAbbreviation = colorAbbreviation;
            this.aiString = aiString;
        }

        public byte getValue() {
            return value;
        }

        /** Unknown codes give VisualID.Unknown. */
        public static VisualID getVisualID(byte value) {
            for (VisualID v : values()) {
                if (v.value == value) {
                    return v;
                }
            }
            return Unknown;
        }

        /** The channels that are single LED colours (not Brightness, the mixes or Unknown). */
        public static VisualID[] allLed() {
            // Filters with isLed in declaration order, which is also byte-code order, giving the
            // 15 channels from UV to Amber, White included.
            ArrayList<VisualID> leds = new ArrayList<>();
            for (VisualID v : values()) {
                if (v.isLed()) {
                    leds.add(v);
                }
            }
            return leds.toArray(new VisualID[0]);
        }

        public boolean isLed() {
            return this != Brightness && this != BlueAndWhite && this != RedAndWhite && this != Unknown;
        }

        /** 0xRRGGBB, for UIColor.create. */
        public int getColor() {
            // There is no alpha byte, so Blue's 0x1CE3EF needs 0xFF000000 OR-ed in, as
            // PumpMode.color1 does, before use as an opaque Android colour.
            return color;
        }

        /** 0xRRGGBB of the lighter shade. */
        public int getLightColor() {
            return lightColor;
        }

        /** String resource of the channel name. */
        public int getColorName() {
            return colorName;
        }

        /** String resource of the short channel name. */
        public int getColorAbbreviation() {
            return colorAbbreviation;
        }

        /** The name of the matching Wi-Fi light colour (Prime.Color), or null when none. */
        public String aiString() {
            // Null for Brightness, White, the two mixes and Unknown; every other channel has a
            // name.
            return aiString;
        }
    }
}
