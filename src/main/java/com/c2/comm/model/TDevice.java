/*
 * Converts a tank device to and from JSON, and holds the per-device state that goes with it: a
 * primitive type, selection and error flags, attribute pairs, and one nullable field per optional
 * Feature. The Gson deserializer checks for a set of required keys, builds the device through the
 * seven-argument constructor, and then fills optional fields, keeping defaults for absent keys.
 * The serializer writes the same keys back, so its output can be read again. Both adapters pair
 * each Feature class with a stored value through get, set and key, so a new Feature needs a branch
 * in all three methods. A separate json method builds a smaller org.json record of one device
 * inside a given Tank.
 */
package com.c2.comm.model;

import com.c2.comm.IPv6;
import com.c2.comm.DeviceTypes;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.NumberUtilities;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.InvalidClassException;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.Hashtable;

import org.javatuples.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends CommDevice, which supplies the fields used here but not declared here: serial number,
 * model, address, pan ID, epoch, flags, name, error state, firmware and hardware tables,
 * attributes, op-code arrays and the owning group.
 */
public class TDevice extends CommDevice {
    //======================================================[Static Parsing]=====
    private static final String KEY_NAME = "name";
    /**
     * JSON key names shared by the serializer and the deserializer; renaming one breaks reading of
     * data written under the old name.
     */
    private static final String KEY_SERIAL = "serialNumber";
    private static final String KEY_MODEL = "model";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PRIMITIVE = "primitive";
    private static final String KEY_PAN_ID = "panId";
    private static final String KEY_EPOCH = "epoch";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_DEVICE_SPECIFIC_DATA = "deviceSpecificData";
    private static final String KEY_TABLE_VERSION = "tableVersion";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_ATTRIBUTE_TABLE_VERSION = "attributeTableVersion";
    private static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
    private static final String KEY_HARDWARE_INFO = "hardwareInfo";
    private static final String KEY_ERROR_STATE = "errorState";
    private static final String KEY_ERROR_DISMISSED = "errorDismissed";
    private static final String KEY_ALTERNATE_SERIAL = "alternateSerial";
    private static final String KEY_ALTERNATE_SERIAL_ERROR_DISMISSED = "alternateSerialErrorDismissed";
    private static final String KEY_ERROR_STATE_LOADED = "errorStateLoaded";
    private static final String KEY_ERROR_STATE_LAST_LOADED = "errorStateLastLoaded";
    private static final String KEY_ATTRIBUTES = "attributes";
    private static final String KEY_UPDATE_ATTRIBUTES = "updateAttributes";
    private static final String KEY_UPDATE_BASIC_INFO = "updateBasicInfo";
    private static final String KEY_COWBOY = "cowboy";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_GROUP = "group";
    private static final String KEY_OP_CODE_VERSION = "opCodeVersion";
    private static final String KEY_SUPPORTED_OP_CODES = "supportedOpCodes";
    
    //----------------------------------------------------------------------------------------------
    public static class TDeviceDeserializer implements JsonDeserializer<TDevice> {
        /**
         * Returns a fully built device, or null after printing the input when the element is not
         * an object or lacks a required key; callers must expect null rather than an exception for
         * malformed devices.
         */
        @Override
        public TDevice deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();

                // Always required: name, serial, model, selected, firmwareVersion, hardwareInfo,
                // errorState, and at least one of the two table-version keys. panId, epoch and
                // deviceSpecificData are required only when TankList.IS_INTERNAL is true;
                // otherwise the defaults below are used.
                if (obj.has(KEY_NAME) && obj.has(KEY_SERIAL) && obj.has(KEY_MODEL) &&
                    (obj.has(KEY_PAN_ID) || !TankList.IS_INTERNAL) &&
                    (obj.has(KEY_EPOCH) || !TankList.IS_INTERNAL) &&
                    (obj.has(KEY_DEVICE_SPECIFIC_DATA) || !TankList.IS_INTERNAL) &&
                    obj.has(KEY_SELECTED) &&
                    (obj.has(KEY_TABLE_VERSION) || obj.has(KEY_ATTRIBUTE_TABLE_VERSION)) &&
                    obj.has(KEY_FIRMWARE_VERSION) &&
                    obj.has(KEY_HARDWARE_INFO) &&
                    obj.has(KEY_ERROR_STATE)) {

                    // Defaults stand in for the optional header values, so an object written while
                    // TankList.IS_INTERNAL was false still yields a device, with zero pan ID,
                    // epoch and device data.
                    Peripheral.Flags flags = new Peripheral.Flags();
                    if (obj.has(KEY_FLAGS)) {
                        flags = new Peripheral.Flags(obj.get(KEY_FLAGS).getAsByte());
                    }

                    short panId = 0x0000;
                    if (obj.has(KEY_PAN_ID)) {
                        panId = obj.get(KEY_PAN_ID).getAsShort();
                    }

                    int epoch = 0;
                    if (obj.has(KEY_EPOCH)) {
                        epoch = obj.get(KEY_EPOCH).getAsInt();
                    }

                    int deviceSpecificData = 0;
                    if (obj.has(KEY_DEVICE_SPECIFIC_DATA)) {
                        deviceSpecificData = obj.get(KEY_DEVICE_SPECIFIC_DATA).getAsInt();
                    }

                    // The table version passed here is 0 because attributeTableVersion is
                    // overwritten further down from whichever table-version key is present.
                    TDevice device = new TDevice(obj.get(KEY_SERIAL).getAsString(), DeviceTypes.Model.getModel(obj.get(KEY_MODEL).getAsShort()), panId, epoch, flags, deviceSpecificData, 0);
                    device.name = obj.get(KEY_NAME).getAsString();

                    // Primitive Parsing
                    if (obj.has(KEY_PRIMITIVE)) {
                        device.primitive = DeviceTypes.PrimitiveType.getPrimitiveType(obj.get(KEY_PRIMITIVE).getAsByte());
                    } else {
                        // Without a stored primitive, only this model is given PumpV1; every other
                        // model keeps the Undefined default set by the field initializer.
                        if (device.model == DeviceTypes.Model.Nero5) {
                            device.primitive = DeviceTypes.PrimitiveType.PumpV1;
                        }
                    }

                    //----------------------------------------------------------------------------------
                    if (obj.has(KEY_ADDRESS)) {
                        // The address goes through the shared context, so it is read by whatever
                        // adapter the Gson instance has registered for IPv6.
                        device.address = context.deserialize(obj.get(KEY_ADDRESS), IPv6.class);
                    }

                    if (obj.has(KEY_ERROR_DISMISSED)) {
                        device.errorDismissed = DeviceTypes.ErrorState.getErrorState(obj.get(KEY_ERROR_DISMISSED).getAsShort());
                    }

                    if (obj.has(KEY_ERROR_STATE_LOADED)) {
                        device.errorStateLoaded = obj.get(KEY_ERROR_STATE_LOADED).getAsBoolean();
                    }

                    if (obj.has(KEY_ERROR_STATE_LAST_LOADED)) {
                        device.errorStateLastLoaded = obj.get(KEY_ERROR_STATE_LAST_LOADED).getAsLong();
                    }

                    if (obj.has(KEY_ALTERNATE_SERIAL)) {
                        device.alternateSerial = obj.get(KEY_ALTERNATE_SERIAL).getAsString();
                    }

                    if (obj.has(KEY_ALTERNATE_SERIAL_ERROR_DISMISSED)) {
                        device.alternateSerialErrorDismissed = obj.get(KEY_ALTERNATE_SERIAL_ERROR_DISMISSED).getAsBoolean();
                    }

                    // Attribute Parsing
                    if (obj.has(KEY_ATTRIBUTES) && !obj.get(KEY_ATTRIBUTES).isJsonNull()) {
                        // Each entry is an object with "v" for the attribute value and an optional
                        // "i" array of indices, for example {"v":3,"i":[1,2]}, which becomes the
                        // pair (3, {1,2}).
                        JsonArray attributes = obj.getAsJsonArray(KEY_ATTRIBUTES);
                        for (int i = 0; i < attributes.size(); i++) {
                            JsonObject attribute = attributes.get(i).getAsJsonObject();
                            List<Short> data = new List<>();
                            if (attribute.has("i")) {
                                JsonArray d = attribute.getAsJsonArray("i");
                                for (int j = 0; j < d.size(); j++) {
                                    data.add(d.get(j).getAsShort());
                                }
                            } else {
                                // A missing "i" means the single index 0. The serializer leaves
                                // "i" out in exactly that case, so the two sides round-trip.
                                data.add((short) 0);
                            }
                            // The List of boxed shorts is turned into a short[] before it is
                            // stored, matching the Pair<Short, short[]> type that the serializer
                            // iterates over.
                            device.attributes.add(new Pair<>(attribute.get("v").getAsShort(), NumberUtilities.declassifyShort(data)));
                        }
                    }

                    device.selected = obj.get(KEY_SELECTED).getAsBoolean();

                    // The newer key wins when both are present; the older one is read only as a
                    // fallback, and the required-key check guarantees that one of them exists.
                    if (obj.has(KEY_ATTRIBUTE_TABLE_VERSION)) {
                        device.attributeTableVersion = obj.get(KEY_ATTRIBUTE_TABLE_VERSION).getAsByte();
                    } else {
                        device.attributeTableVersion = obj.get(KEY_TABLE_VERSION).getAsByte();
                    }

                    // Firmware Version Parsing
                    try {
                        // The map form is tried first. If the context throws, the value is read as
                        // the flat array the serializer writes instead.
                        device.firmwareVersion = context.deserialize(obj.get(KEY_FIRMWARE_VERSION), new TypeToken<Hashtable<DeviceTypes.FirmwareType, byte[]>>(){}.getType());
                    } catch (Exception e) {
                        JsonArray fv = obj.getAsJsonArray(KEY_FIRMWARE_VERSION);
                        // The flat form alternates a type code and a byte array, for example
                        // [1,[2,3,4]]. An odd length is ignored whole, and a pair whose code maps
                        // to no FirmwareType is skipped.
                        if ((fv.size() % 2) == 0) {
                            for (int i = 0; i < fv.size(); i += 2) {
                                DeviceTypes.FirmwareType type = DeviceTypes.FirmwareType.getFirmwareType(fv.get(i).getAsByte());
                                JsonArray data = fv.get(i + 1).getAsJsonArray();
                                byte[] b = new byte[data.size()];
                                for (int j = 0; j < data.size(); j++) {
                                    b[j] = data.get(j).getAsByte();
                                }
                                if (type != null) {
                                    device.firmwareVersion.put(type, b);
                                }
                            }
                        }
                    }

                    // HW Info Parsing
                    try {
                        device.hardwareInfo = context.deserialize(obj.get(KEY_HARDWARE_INFO), new TypeToken<Hashtable<DeviceTypes.HardwareInfo, byte[]>>(){}.getType());
                    } catch (Exception e) {
                        // Same two-step reading as for firmware: map form first, then the flat
                        // [code, [bytes], ...] array, skipping unknown codes and ignoring an
                        // odd-length array.
                        JsonArray hwi = obj.getAsJsonArray(KEY_HARDWARE_INFO);
                        if ((hwi.size() % 2) == 0) {
                            for (int i = 0; i < hwi.size(); i += 2) {
                                DeviceTypes.HardwareInfo type = DeviceTypes.HardwareInfo.getHardwareInfo(hwi.get(i).getAsByte());
                                JsonArray data = hwi.get(i + 1).getAsJsonArray();
                                byte[] b = new byte[data.size()];
                                for (int j = 0; j < data.size(); j++) {
                                    b[j] = data.get(j).getAsByte();
                                }
                                if (type != null) {
                                    device.hardwareInfo.put(type, b);
                                }
                            }
                        } 
                    }

                    // Read after the tables so that a failure in the firmware or hardware
                    // fallback, which is not caught, stops the parse before this point.
                    device.errorState = DeviceTypes.ErrorState.getErrorState(obj.get(KEY_ERROR_STATE).getAsShort());

                    if (obj.has(KEY_UPDATE_ATTRIBUTES)) {
                        device.updateAttributes = obj.get(KEY_UPDATE_ATTRIBUTES).getAsBoolean();
                    }

                    if (obj.has(KEY_UPDATE_BASIC_INFO)) {
                        device.updateBasicInfo = obj.get(KEY_UPDATE_BASIC_INFO).getAsBoolean();
                    }

                    // Each Feature with a key is read through its own class, so it uses the
                    // adapter registered for that class. A feature whose key returns null, such as
                    // MotorPower or BasicInfoProcess, is never read here.
                    for (Class<? extends Feature> feature : Feature.all()) {
                        String key = device.key(feature);

                        if (key != null && obj.has(key)) {
                            // A feature that fails to parse is logged and left unset, so one bad
                            // feature does not lose the whole device.
                            try {
                                device.set(feature, context.deserialize(obj.get(key), feature));
                            } catch (Exception e) {
                                System.out.println("        - Failed to Parse: " + feature.getName());
                                System.out.println(obj.get(key));
                            }
                        }
                    }

                    // Group and cowboy are read and written only when DeviceTypes.MYAI is false,
                    // so the same flag must hold on both sides for these values to survive a round
                    // trip.
                    if (!DeviceTypes.MYAI) {
                        if (obj.has(KEY_GROUP) && !obj.get(KEY_GROUP).isJsonNull()) {
                            device.groupMask = obj.get(KEY_GROUP).getAsLong();
                        }

                        if (obj.has(KEY_COWBOY)) {
                            device.isCowboy = obj.get(KEY_COWBOY).getAsBoolean();
                        }

                    }

                    // Op-code arrays are read only when present; when absent, the device keeps
                    // whatever its constructor set.
                    if (obj.has(KEY_OP_CODE_VERSION)) {
                        JsonArray data = obj.getAsJsonArray(KEY_OP_CODE_VERSION);
                        byte[] b = new byte[data.size()];
                        for (int i = 0; i < data.size(); i++) {
                            b[i] = data.get(i).getAsByte();
                        }
                        device.opCodeVersion = b;
                    }

                    if (obj.has(KEY_SUPPORTED_OP_CODES)) {
                        JsonArray data = obj.getAsJsonArray(KEY_SUPPORTED_OP_CODES);
                        byte[] b = new byte[data.size()];
                        for (int i = 0; i < data.size(); i++) {
                            b[i] = data.get(i).getAsByte();
                        }
                        device.supportedOpCodes = b;
                    }

                    return device;
                }
            }

            // Reached both for non-object input and for objects missing a required key.
            System.out.println("Failed to parse device: " + json);
            return null;
        }
    }

    public static class TDeviceSerializer implements JsonSerializer<TDevice> {
        /**
         * Writes every key the deserializer checks for. pan ID, epoch, flags, device data and the
         * dismissal fields are written only when TankList.IS_INTERNAL is true, which matches the
         * optional reading of those keys.
         */
        @Override
        public JsonElement serialize(TDevice src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty(KEY_SERIAL, src.serialNumber);
            obj.addProperty(KEY_MODEL, src.model.getValue());
            obj.addProperty(KEY_PRIMITIVE, src.primitive.getValue());
            obj.addProperty(KEY_NAME, src.name);
            // The schedule is written directly here and again by the feature loop under the same
            // "schedule" key; JsonObject.add keeps the later value.
            obj.add(KEY_SCHEDULE, context.serialize(src.schedule, Schedule.class));

            if (TankList.IS_INTERNAL) {
                obj.addProperty(KEY_PAN_ID, src.panId);
                obj.addProperty(KEY_EPOCH, (long) src.epoch);
                obj.addProperty(KEY_FLAGS, src.flags.value());
                obj.addProperty(KEY_DEVICE_SPECIFIC_DATA, src.deviceSpecificData);

                // errorDismissed starts as NoError and is never set to null in this class, so
                // getValue() here depends on it keeping a value.
                obj.addProperty(KEY_ERROR_DISMISSED, src.errorDismissed.getValue());
                obj.addProperty(KEY_ERROR_STATE_LOADED, src.errorStateLoaded);
                obj.addProperty(KEY_ERROR_STATE_LAST_LOADED, src.errorStateLastLoaded);

                if (src.alternateSerial != null) {
                    obj.addProperty(KEY_ALTERNATE_SERIAL, src.alternateSerial);
                }

                obj.addProperty(KEY_ALTERNATE_SERIAL_ERROR_DISMISSED, src.alternateSerialErrorDismissed);
            }

            //----------------------------------------------------------------------------------
            if (src.address != null) {
                obj.add(KEY_ADDRESS, context.serialize(src.address, IPv6.class));
            }

            JsonArray attributes = new JsonArray();
            for (Pair<Short, short[]> attribute : src.attributes) {
                JsonObject obj1 = new JsonObject();
                // Values are masked to unsigned before writing, so a short of -1 appears as 65535
                // in the JSON.
                obj1.addProperty("v", attribute.getValue0() & 0xFFFF);

                // A single zero index is the default and is left out
                if (!(attribute.getValue1().length == 1 && attribute.getValue1()[0] == 0x0000)) {
                    // Written whenever the index list is anything other than exactly [0],
                    // including an empty array, which the reader then restores as empty.
                    JsonArray i = new JsonArray();
                    for (int n : attribute.getValue1()) {
                        i.add(n & 0xFFFF);
                    }
                    obj1.add("i", i);
                }

                attributes.add(obj1);
            }
            obj.add(KEY_ATTRIBUTES, attributes);

            obj.addProperty(KEY_SELECTED, src.selected);

            obj.addProperty(KEY_ATTRIBUTE_TABLE_VERSION, src.attributeTableVersion & 0xFF);

            JsonArray fv = new JsonArray();
            // The keys are copied and sorted by numeric code so the output order is stable;
            // Hashtable iteration order is not.
            List<DeviceTypes.FirmwareType> fts = new List<DeviceTypes.FirmwareType>() {{addAll(src.firmwareVersion.keySet());}};
            fts.sort(Comparator.comparingInt(DeviceTypes.FirmwareType::getValue));
            for (DeviceTypes.FirmwareType ft : fts) {
                byte[] value = src.firmwareVersion.get(ft);
                if (value != null) {
                    JsonArray v = new JsonArray();
                    for (byte b : value) {
                        v.add(b & 0xFF);
                    }
                    // Each entry is written as an unsigned code followed by its unsigned bytes,
                    // for example a byte of -56 appears as 200. This is the flat form the
                    // deserializer falls back to.
                    fv.add(ft.getValue() & 0xFF);
                    fv.add(v);
                }
            }
            obj.add(KEY_FIRMWARE_VERSION, fv);

            JsonArray hwi = new JsonArray();
            List<DeviceTypes.HardwareInfo> hts = new List<DeviceTypes.HardwareInfo>() {{addAll(src.hardwareInfo.keySet());}};
            hts.sort(Comparator.comparingInt(DeviceTypes.HardwareInfo::getValue));
            for (DeviceTypes.HardwareInfo ht : hts) {
                byte[] value = src.hardwareInfo.get(ht);
                if (value != null) {
                    JsonArray v = new JsonArray();
                    for (byte b : value) {
                        v.add(b & 0xFF);
                    }
                    hwi.add(ht.getValue() & 0xFF);
                    hwi.add(v);
                }
            }
            obj.add(KEY_HARDWARE_INFO, hwi);

            obj.addProperty(KEY_ERROR_STATE, src.errorState.getValue());

            obj.addProperty(KEY_UPDATE_ATTRIBUTES, src.updateAttributes);
            obj.addProperty(KEY_UPDATE_BASIC_INFO, src.updateBasicInfo);

            // Every feature that has a key appears in the output: its value when set, otherwise an
            // explicit JSON null.
            for (Class<? extends Feature> feature : Feature.all()) {
                Feature f = src.get(feature);
                String key = src.key(feature);
                if (key != null && f != null) {
                    obj.add(key, context.serialize(f, feature));
                } else if (key != null) {
                    // The explicit null keeps the key present, so a later reader can tell "no
                    // value" apart from a feature this class has no key for.
                    obj.add(key, JsonNull.INSTANCE);
                }
            }

            if (!DeviceTypes.MYAI) {
                obj.addProperty(KEY_GROUP, src.groupMask);
                obj.addProperty(KEY_COWBOY, src.isCowboy);
            }

            // Empty op-code arrays are left out entirely, and the reader then keeps the
            // constructor's value.
            if (src.opCodeVersion.length > 0) {
                JsonArray op = new JsonArray();
                for (byte b : src.opCodeVersion) {
                    op.add(b & 0xFF);
                }
                obj.add(KEY_OP_CODE_VERSION, op);
            }

            if (src.supportedOpCodes.length > 0) {
                JsonArray op = new JsonArray();
                for (byte b : src.supportedOpCodes) {
                    op.add(b & 0xFF);
                }
                obj.add(KEY_SUPPORTED_OP_CODES, op);
            }

            return obj;
        }
    }

    /**
     * Undefined unless the JSON supplies a primitive or the deserializer's model fallback applies.
     */
    public DeviceTypes.PrimitiveType primitive = DeviceTypes.PrimitiveType.Undefined;
    public boolean selected = false;

    //---------------------------------------------------------------------------------------------
    public Boolean connected = null;
    /**
     * Holds the error state the user has dismissed, kept apart from errorState so the two can be
     * compared.
     */
    public DeviceTypes.ErrorState errorDismissed = DeviceTypes.ErrorState.NoError;
    public boolean updateAttributes = true;

    //---------------------------------------------------------------------------------------------
    // Features
    public final transient List<Pair<Class<? extends Feature>, Boolean>> featuresLoaded = new List<>();

    /**
     * Tri-state result. For a supported feature it returns the recorded flag, or null if none has
     * been recorded. For an unsupported feature it returns null while the attribute list is null
     * or empty, since support cannot be judged yet, and false once attributes exist.
     */
    public Boolean loaded(Class<? extends Feature> feature) {
        if (Feature.checkSupport(feature, this)) {
            Pair<Class<? extends Feature>, Boolean> obj = featuresLoaded.find(x -> x.getValue0() == feature);
            return obj != null ? obj.getValue1() : null;
        } else {
            // The attributes list is the input Feature.checkSupport gets from this device, so an
            // empty list here means support is still unknown.
            return (this.attributes == null || this.attributes.size() == 0) ? null : false;
        }
    }

    /**
     * Keeps at most one entry per feature class: an existing pair is replaced with the new flag
     * through setAt1, which returns a new Pair.
     */
    public void loaded(Class<? extends Feature> feature, Boolean value) {
        Integer index = featuresLoaded.firstIndex(x -> x.getValue0() == feature);
        if (index != null) {
            featuresLoaded.set(index, featuresLoaded.get(index).setAt1(value));
        } else {
            featuresLoaded.add(new Pair<>(feature, value));
        }
    }

    /**
     * A null feature clears every record. Otherwise every entry for that class is removed,
     * searching again after each removal because removal shifts indices.
     */
    public void clearLoaded(Class<? extends Feature> feature) {
        if (feature != null) {
            Integer index = featuresLoaded.firstIndex(x -> x.getValue0() == feature);
            while (index != null) {
                featuresLoaded.remove((int) index);
                index = featuresLoaded.firstIndex(x -> x.getValue0() == feature);
            }
        } else {
            featuresLoaded.clear();
        }
    }

    //----------------------------------------------------------------------------------------------
    public Feature get(Class<? extends Feature> feature) {
        // BasicInfoProcess has no stored value, so get always returns null for it, and key returns
        // null for it too.
        if (feature == BasicInfoProcess.class) {
            return null;
        }

        // Classes are compared by identity, so a subclass of a Feature falls through to the final
        // null.
        if (feature == DoseInfo.class) {
            return doseInfo;
        }
        if (feature == VectraInfo.class) {
            return vectraInfo;
        }
        if (feature == CoffeeInfo.class) {
            return coffeeInfo;
        }
        if (feature == MotorPower.class) {
            return motorPower;
        }
        if (feature == LunarInfo.class) {
            return lunar;
        }
        if (feature == AcclimationInfo.class) {
            return acclimation;
        }
        if (feature == Scenes.class) {
            return scenes;
        }
        if (feature == InsolationSchedule.class) {
            return insolationSchedule;
        }
        if (feature == Schedule.class) {
            return schedule;
        }
        if (feature == BoostedBattery.class) {
            return boostedBattery;
        }
        if (feature == MaxPower.class) {
            return maxPower;
        }
        if (feature == PIN.class) {
            return pin;
        }
        if (feature == Visuals.class) {
            return visuals;
        }
        if (feature == BatterySpeed.class) {
            return batterySpeed;
        }
        if (feature == AdvancedFeatures.class) {
            return advancedFeatures;
        }
        if (feature == FlowRange.class) {
            return flowRange;
        }
        if (feature == Calibration.class) {
            return calibration;
        }
        if (feature == NormalPower.class) {
            return normalPower;
        }
        if (feature == BaseStation.class) {
            return baseStation;
        }
        if (feature == Insolation.class) {
            return insolation;
        }

        // Unknown Feature classes yield null; the serializer then writes nothing for them, because
        // key also returns null.
        return null;
    }

    /**
     * Stores obj in the field for the given class when obj is that type or null. Passing null
     * clears the field, and a mismatched type is silently ignored.
     */
    public void set(Class<? extends Feature> feature, Feature obj) {
        if (feature == DoseInfo.class && (obj instanceof DoseInfo || obj == null)) {
            doseInfo = (DoseInfo) obj;
        } else if (feature == VectraInfo.class && (obj instanceof VectraInfo || obj == null)) {
            vectraInfo = (VectraInfo) obj;
        } else if (feature == CoffeeInfo.class && (obj instanceof CoffeeInfo || obj == null)) {
            coffeeInfo = (CoffeeInfo) obj;
        } else if (feature == MotorPower.class && (obj instanceof MotorPower || obj == null)) {
            motorPower = (MotorPower) obj;
        } else if (feature == LunarInfo.class && (obj instanceof LunarInfo || obj == null)) {
            lunar = (LunarInfo) obj;
        } else if (feature == AcclimationInfo.class && (obj instanceof AcclimationInfo || obj == null)) {
            acclimation = (AcclimationInfo) obj;
        } else if (feature == Scenes.class && (obj instanceof Scenes || obj == null)) {
            scenes = (Scenes) obj;
        } else if (feature == InsolationSchedule.class && (obj instanceof InsolationSchedule || obj == null)) {
            insolationSchedule = (InsolationSchedule) obj;
        } else if (feature == Schedule.class && (obj instanceof Schedule || obj == null)) {
            schedule = (Schedule) obj;
        } else if (feature == BoostedBattery.class && (obj instanceof BoostedBattery || obj == null)) {
            boostedBattery = (BoostedBattery) obj;
        } else if (feature == MaxPower.class && (obj instanceof MaxPower || obj == null)) {
            maxPower = (MaxPower) obj;
        } else if (feature == PIN.class && (obj instanceof PIN || obj == null)) {
            pin = (PIN) obj;
        } else if (feature == Visuals.class && (obj instanceof Visuals || obj == null)) {
            visuals = (Visuals) obj;
        } else if (feature == BatterySpeed.class && (obj instanceof BatterySpeed || obj == null)) {
            batterySpeed = (BatterySpeed) obj;
        } else if (feature == AdvancedFeatures.class && (obj instanceof AdvancedFeatures || obj == null)) {
            advancedFeatures = (AdvancedFeatures) obj;
        } else if (feature == FlowRange.class && (obj instanceof FlowRange || obj == null)) {
            flowRange = (FlowRange) obj;
        } else if (feature == Calibration.class && (obj instanceof Calibration || obj == null)) {
            calibration = (Calibration) obj;
        } else if (feature == NormalPower.class && (obj instanceof NormalPower || obj == null)) {
            normalPower = (NormalPower) obj;
        } else if (feature == BaseStation.class && (obj instanceof BaseStation || obj == null)) {
            baseStation = (BaseStation) obj;
        } else if (feature == Insolation.class && (obj instanceof Insolation || obj == null)) {
            insolation = (Insolation) obj;
        }
    }

    /**
     * Returns the JSON key for a Feature, or null when it is not persisted. MotorPower has a field
     * and a get branch but no key, so neither adapter writes or reads it.
     */
    public String key(Class<? extends Feature> feature) {
        if (feature == BasicInfoProcess.class) {
            return null;
        }

        // Changing any of these strings breaks reading of JSON written with the old key.
        if (feature == DoseInfo.class) {
            return "doseInfo";
        }
        if (feature == VectraInfo.class) {
            return "vectraInfo";
        }
        if (feature == CoffeeInfo.class) {
            return DeviceTypes.decode("");
        }
        if (feature == LunarInfo.class) {
            return "lunarInfo";
        }
        if (feature == AcclimationInfo.class) {
            return "acclimationInfo";
        }
        if (feature == Scenes.class) {
            return "scenes";
        }
        if (feature == InsolationSchedule.class) {
            return "insolationSchedule";
        }
        if (feature == Schedule.class) {
            return "schedule";
        }
        if (feature == BoostedBattery.class) {
            return "boostedBattery";
        }
        if (feature == MaxPower.class) {
            return "maxPower";
        }
        if (feature == PIN.class) {
            return "pin";
        }
        if (feature == Visuals.class) {
            return "visuals";
        }
        if (feature == BatterySpeed.class) {
            return "batterySpeed";
        }
        if (feature == AdvancedFeatures.class) {
            return "advancedFeatures";
        }
        if (feature == FlowRange.class) {
            return "flowRange";
        }
        if (feature == Calibration.class) {
            return "calibration";
        }
        if (feature == NormalPower.class) {
            return "normalPower";
        }
        if (feature == BaseStation.class) {
            return "baseStation";
        }
        if (feature == Insolation.class) {
            return "insolation";
        }

        return null;
    }

    //---------------------------------------------------------------------------------------------
    public boolean updateBasicInfo = true;
    /**
     * errorStateLoaded and errorStateLastLoaded are persisted only when TankList.IS_INTERNAL is
     * true.
     */
    public boolean errorStateLoaded = false;
    public long errorStateLastLoaded = 0L;

    // Serial to substitute for the reported one, see checkForAutomaticSerialFix().
    public String alternateSerial = null;
    /**
     * Persisted alongside alternateSerial, and also only when TankList.IS_INTERNAL is true.
     */
    public boolean alternateSerialErrorDismissed = false;

    //----------------------------------------------------------------------------------------------
    public TDevice(Peripheral obj) throws InvalidClassException {
        // Builds from a Peripheral; the superclass may throw InvalidClassException, which passes
        // through unchanged.
        super(obj);
    }

    /**
     * Used by the deserializer, which then sets the remaining fields one by one.
     */
    public TDevice(String serialNumber, DeviceTypes.Model model, short panId, int epoch, Peripheral.Flags flags, int deviceSpecificData, int tableVersion) {
        super(serialNumber, model, panId, epoch, flags, deviceSpecificData, tableVersion);
    }

    /**
     * Shorthand with zero pan ID, epoch, device data and table version, and default flags.
     */
    public TDevice(String serialNumber, DeviceTypes.Model model) {
        super(serialNumber, model, (short) 0x0000, 0, new Peripheral.Flags(), 0, 0);
    }

    /**
     * Both byte-array constructors leave parsing to CommDevice, and its InvalidClassException
     * propagates.
     */
    public TDevice(byte[] array, int offset) throws InvalidClassException {
        super(array, offset);
    }

    public TDevice(byte[] array, byte[] macAddress) throws InvalidClassException {
        super(array, macAddress);
    }

    @Override
    public String toString() {
        // An empty name falls back to the model name with the serial in upper case, for example
        // "Model (AB12)" for serial "ab12".
        if (this.name.isEmpty()) {
            return this.model.getName() + " (" + this.serialNumber.toUpperCase() + ")";
        } else {
            return this.name;
        }
    }

    /**
     * Random per instance, from 0 to 100000, and not written by the serializer, so a device read
     * back from JSON gets a new value.
     */
    public long id = Math.round(Math.random() * 100000);

    //----------------------------------------------------------------------------------------------
    public boolean isCowboy = false;
    /**
     * One nullable field per Feature, reached generically through get and set; a null field means
     * the feature has no value.
     */
    public Schedule schedule = null;
    public LunarInfo lunar = null;
    public AcclimationInfo acclimation = null;
    public DoseInfo doseInfo = null;
    public VectraInfo vectraInfo = null;
    public CoffeeInfo coffeeInfo = null;
    public MotorPower motorPower = null;
    public Scenes scenes = null;
    public BoostedBattery boostedBattery = null;
    public MaxPower maxPower = null;
    public PIN pin = null;
    public Visuals visuals = null;
    public BatterySpeed batterySpeed = null;
    public AdvancedFeatures advancedFeatures = null;
    public FlowRange flowRange = null;
    public Calibration calibration = null;
    public NormalPower normalPower = null;
    public BaseStation baseStation = null;
    public Insolation insolation = null;
    public InsolationSchedule insolationSchedule = null;

    /**
     * Boxed so that no value can be told apart from a zero mask; the serializer writes it as a
     * JSON null in that case.
     */
    public Long groupMask = null;

    /**
     * Does nothing unless an alternate serial is set and the device belongs to a Tank. It then
     * moves every widget reference and every tank device that uses the current serial, this device
     * included, over to the alternate serial.
     */
    public void checkForAutomaticSerialFix() {
        if (this.alternateSerial != null && this.group instanceof Tank) {
            Tank tank = (Tank) this.group;

            // Skipped when the serials already match or when isValidSerial rejects the alternate,
            // so an unusable value never replaces a serial.
            if (!this.serialNumber.equals(this.alternateSerial) && isValidSerial(this.alternateSerial)) {
                // Only the first matching slot in each widget's serial list is replaced, because
                // indexOf finds the first occurrence.
                for (WidgetItem widget : tank.widgets) {
                    if (widget.serials != null && widget.serials.contains(this.serialNumber)) {
                        int index = widget.serials.indexOf(this.serialNumber);
                        widget.serials.set(index, this.alternateSerial);
                    }
                }

                // Renames by value, so any other device in the tank that shares the old serial is
                // renamed as well.
                for (TDevice device : tank.devices) {
                    if (device.serialNumber.equals(this.serialNumber)) {
                        device.serialNumber = this.alternateSerial;
                    }
                }
            }
        }
    }

    /**
     * Builds a compact record of this device under short keys, with tank ID and name from the Tank
     * argument; pid is the tank pan ID read as unsigned.
     */
    public JSONObject json(String userID, Tank tank) {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", userID);
            object.put("pid", NumberUtilities.getUnsignedShort(tank.getPanId()));
            object.put("tn", tank.getName());
            object.put("sn", this.serialNumber);
            object.put("dn", this.name);
            object.put("ipv6", this.address == null ? "" : this.address.prettyPrint());
            object.put("es", this.errorState.name());

            // The version string comes from the OS firmware entry, or failing that from the
            // QCA4020Firmware entry formatted the same way; "v" is left out when neither is
            // present.
            byte[] osVersion = this.firmwareVersion.get(DeviceTypes.FirmwareType.OS);
            byte[] qcaFirmware = this.firmwareVersion.get(DeviceTypes.FirmwareType.QCA4020Firmware);
            if (osVersion != null) {
                object.put("v", DeviceTypes.FirmwareType.OS.format(osVersion));
            } else if (qcaFirmware != null) {
                object.put("v", DeviceTypes.FirmwareType.OS.format(qcaFirmware));
            }

            // "sc" is always present: an empty object when there is no schedule, otherwise the
            // primitive name and a list of points with time, flags and pretty-printed primitive
            // data.
            JSONObject schedule = new JSONObject();
            if (this.schedule != null) {
                schedule.put("pr", this.schedule.primitiveType.name());
                JSONArray points = new JSONArray();
                for (Point point : this.schedule.points) {
                    JSONObject obj = new JSONObject();
                    obj.put("t", point.time);
                    obj.put("f", point.flags);
                    obj.put("d", ByteUtilities.prettyPrint(ByteUtilities.declassify(point.primitiveData)));
                    points.put(obj);
                }
                schedule.put("pts", points);
            }
            object.put("sc", schedule);

            return object;
        } catch (JSONException ignore) {
        }
        // Reached only when a put throws JSONException, so the caller gets an empty object instead
        // of a partly filled one.
        return new JSONObject();
    }
}
