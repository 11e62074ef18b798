/*
 * Models a tank as a named group of devices, with a PAN id, a prefix byte array, a random integer
 * id, a selection flag and an optional date/time, and stores it as JSON through the two nested
 * Gson adapters. The constructor and updateDevices point each device's group field back at the
 * tank, so a new device list must go through the constructor or be followed by updateDevices.
 * Static helpers pack a group and a subgroup into a long bitmap. They also choose which light a
 * new light shares a subgroup with, capped at MAX_SUBGROUPS distinct models. Equality rests on the
 * id alone.
 */
package com.c2.comm.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import com.c2.comm.utilities.List;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;

/**
 * User created representation of a fish tank containing any number of devices
 */
public class Tank implements CommGroup {
    /**
     * JSON keys shared by the serializer and the deserializer. The deserializer requires name,
     * panid, devices, selected, id and mlprefix, while group, widgets and datetime may be absent.
     */
    private static final String KEY_NAME      = "name";
    private static final String KEY_PAN_ID    = "panid";
    private static final String KEY_SELECTED  = "selected";
    private static final String KEY_ID        = "id";
    private static final String KEY_DATE_TIME = "datetime";
    private static final String KEY_MLPREFIX  = "mlprefix";
    private static final String KEY_DEVICES   = "devices";
    private static final String KEY_GROUP     = "group";
    private static final String KEY_WIDGETS   = "widgets";

    // Lights of one model share a subgroup; a tank has room for this many
    public static final int MAX_SUBGROUPS = 7;

    private boolean               mSelected;
    private byte[]                mMlPrefix;
    private int                   mId;
    private short                 mPanId;
    /**
     * Public and replaceable; after assigning a new list, call updateDevices so each device's
     * group refers to this tank.
     */
    public List<TDevice>          devices;
    /**
     * Tank group number, which createGroupBitmap places in the low byte of a device's group
     * bitmap. It defaults to 0 and stays 0 when the JSON has no group key.
     */
    public byte                   group = 0;
    /**
     * Starts empty, so a tank loaded from JSON without a widgets key still has a list.
     */
    public List<WidgetItem>       widgets = new List<>();
    private String                mName;
    @Nullable
    private DateTime              mDateTime;

    public Tank(String name, List<TDevice> devices, byte[] mlprefix, short panId) {
        mSelected = false;
        // Random non-negative id, which is what equals compares. The deserializer replaces it with
        // the stored id through setId.
        mId       = (int)(Math.random()*Integer.MAX_VALUE);
        this.mName    = name;
        this.devices   = devices;
        // Runs before the prefix and PAN id are set, since it only touches the devices.
        updateDevices();
        mMlPrefix  = mlprefix;
        mPanId        = panId;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Tank) {
            Tank tank = (Tank)o;
            // Two tanks with different names or devices but the same id are equal; TankList
            // matches tanks through this in selectTank and deleteTank.
            return this.mId == tank.getId();
        } else {
            return false;
        }
    }

    public void updateDevices() {
        for(TDevice device : devices) {
            device.group = this;
        }
    }

    public void selectDevice(TDevice device) {
        for(TDevice tDevice : devices) {
            // Only devices equal to the argument end up selected, so passing null or a device not
            // in the tank clears every selection.
            tDevice.selected = tDevice.equals(device);
        }
    }

    @Nullable
    public TDevice getSelectedDevice() {
        // Returns the first flagged device in list order, so if several are flagged only the first
        // is reported.
        for(TDevice device : devices) {
            if(device.selected)
                return device;
        }
        return null;
    }

    public short getPanId() {
        return mPanId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Nullable
    public DateTime getDateTime() {
        return mDateTime;
    }

    public void setDateTime(@Nullable DateTime mDateTime) {
        this.mDateTime = mDateTime;
    }

    public byte[] getMlPrefix() {
        return mMlPrefix;
    }

    public void setMlPrefix(byte[] mlPrefix) {
        mMlPrefix = mlPrefix;
    }

    public List<TDevice> getDevices() {
        return devices;
    }

    /**
     * The picture the dashboard stores for this tank, or null when there is none.
     */
    @Nullable
    public Bitmap getImage(Context context) {
        // The file name uses the PAN id as a signed int: panId 4660 gives image_pump-4660.jpg, and
        // panId -2 gives image_pump--2.jpg.
        File file = new File(context.getFilesDir(), "image_pump-" + (int) mPanId + ".jpg");
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * Returns a new list, so changes to it do not reach devices. The device objects are still
     * shared.
     */
    @Override
    public List<CommDevice> getCommDevices() {
        return new List<>(devices);
    }

    /**
     * The group bitmap a device of this tank holds: the tank's group in the low byte, the
     * subgroup in the next.
     */
    public static long createGroupBitmap(byte group) {
        // Masking with 0xFF stops sign extension, so group (byte) 0x85 gives 133, not -123.
        return group & 0xFF;
    }

    public static long createGroupBitmap(byte group, byte subGroup) {
        // Example: group 0x85 and subGroup 3 give 0x0385 = 901.
        return createGroupBitmap(group) | ((subGroup & 0xFFL) << 8);
    }

    /**
     * The casts undo createGroupBitmap: from 901, parseGroupBitmap gives (byte) 0x85 = -123 and
     * parseSubGroupBitmap gives 3. Bits above the second byte are ignored.
     */
    public static byte parseGroupBitmap(long bitmap) {
        return (byte) (bitmap & 0xFF);
    }

    public static byte parseSubGroupBitmap(long bitmap) {
        return (byte) ((bitmap >> 8) & 0xFF);
    }

    /**
     * The light whose subgroup a new light joins: one of the same model among the selected and
     * the tank's devices, else the light itself while the tank has a free subgroup, else null.
     */
    @Nullable
    public static TDevice getSubGroupForLight(TDevice device, java.util.List<TDevice> selected, java.util.List<TDevice> tankDevices) {
        // Tank devices come first, then selected devices not already present, so a device in both
        // lists counts once.
        List<TDevice> lights = new List<>(tankDevices);
        for (TDevice d : selected) {
            if (!lights.contains(d)) {
                lights.add(d);
            }
        }
        // Only lighting devices other than the new light itself count toward a shared subgroup or
        // the model limit.
        lights = lights.filter(d -> !d.equals(device) && d.model.categoryGuess() == com.c2.comm.M.DeviceCategory.Lighting);
        TDevice same = lights.find(d -> d.model == device.model);
        if (same != null) {
            return same;
        }
        // Each distinct model uses one subgroup. With models A and B present and a new model C, 2
        // < 7, so the new light is returned to start its own subgroup; seven distinct models
        // already present give null.
        return lights.map(d -> d.model).removeDuplicates().size() < MAX_SUBGROUPS ? device : null;
    }


    public static boolean isValidPanId(short panId) {
        // Rejects 0 and -1 (0xFFFF as a short); every other value is accepted.
        return (panId != 0 && panId != -1);
    }

    public static class TankDeserializer implements JsonDeserializer<Tank> {
        @Override
        public Tank deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Input that is not an object, or that lacks any of the six required keys, falls
            // through to the log line and null, and TankList's deserializer then drops it.
            if(json.isJsonObject()) {
                JsonObject object = ((JsonObject)json);
                if(object.has(KEY_NAME) && object.has(KEY_PAN_ID) && object.has(KEY_DEVICES)
                        && object.has(KEY_SELECTED) && object.has(KEY_ID) && object.has(KEY_MLPREFIX)) {
                    JsonArray deviceArray = object.getAsJsonArray(KEY_DEVICES);
                    List<TDevice> devices = new List<>();
                    for(JsonElement element : deviceArray) {
                        TDevice device;
                        // Devices that deserialize to null are skipped, so the tank may hold fewer
                        // devices than the array did.
                        if((device = context.deserialize(element, TDevice.class)) != null) {
                            devices.add(device);
                        }
                    }

                    byte[] mlPrefix  = context.deserialize(object.get(KEY_MLPREFIX),
                                                           new TypeToken<byte[]>() {}.getType());
                    // The constructor links each device to the tank, and the id and selection it
                    // sets are then replaced by the stored values.
                    Tank tank = new Tank(object.get(KEY_NAME).getAsString(),
                                         devices, mlPrefix, object.get(KEY_PAN_ID).getAsShort());
                    tank.setSelected(object.get(KEY_SELECTED).getAsBoolean());
                    tank.setId(object.get(KEY_ID).getAsInt());
                    if(object.has(KEY_GROUP))
                        tank.group = object.get(KEY_GROUP).getAsByte();
                    if(object.has(KEY_WIDGETS))
                        tank.widgets = context.deserialize(object.get(KEY_WIDGETS), new TypeToken<List<WidgetItem>>() {}.getType());
                    DateTime dateTime;
                    // With no datetime key, object.get returns null and Gson deserializes that to
                    // null, which leaves the date/time unset.
                    if((dateTime = context.deserialize(object.get(KEY_DATE_TIME), DateTime.class)) != null) {
                        tank.setDateTime(dateTime);
                    }
                    return tank;
                }
            }
            System.out.println("Failed to Parse Tank");
            return null;
        }
    }

    public static class TankSerializer implements JsonSerializer<Tank> {
        @Override
        public JsonElement serialize(Tank src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty(KEY_NAME, src.getName());
            object.addProperty(KEY_PAN_ID, src.getPanId());
            object.addProperty(KEY_SELECTED, src.isSelected());
            object.addProperty(KEY_ID, src.getId());
            // The prefix goes through Gson's default byte[] handling, and the deserializer reads
            // it back with the same type token.
            object.add(KEY_MLPREFIX, context.serialize(src.getMlPrefix(), new TypeToken<byte[]>() {}.getType()));
            JsonArray array = new JsonArray();
            for(TDevice device : src.getDevices()) {
                array.add(context.serialize(device, TDevice.class));
            }
            object.add(KEY_DEVICES, array);
            // Group and widgets are always written, even though the deserializer accepts them as
            // missing.
            object.addProperty(KEY_GROUP, src.group);
            object.add(KEY_WIDGETS, context.serialize(src.widgets, new TypeToken<List<WidgetItem>>() {}.getType()));
            // datetime is left out when null, which matches the deserializer's optional read.
            if(src.getDateTime() != null)
                object.add(KEY_DATE_TIME, context.serialize(src.getDateTime(), DateTime.class));
            return object;
        }
    }

}
