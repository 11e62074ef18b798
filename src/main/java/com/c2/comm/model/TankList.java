/*
 * Keeps the tanks in one lazily loaded shared instance that is read from and written to a private
 * app file as JSON. On the first call, list builds the instance from the stored file, or as an
 * empty list when nothing can be read. addTank, deleteTank, selectTank and clear change the list
 * and save at once. getGson holds a single Gson with adapters for the model types, so Tank,
 * TDevice, schedules, points, IPv6 and DateTime are each written through their own serializer when
 * the list is saved.
 */
package com.c2.comm.model;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.IPv6;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

/**
 * List of tanks, persisted to a private app file
 */
public class TankList {
    /**
     * Name of the file that save writes; list reads any app file whose name contains it.
     */
    private static       String    TANK_LIST_FILE = "TANK_LIST";
    private static final String KEY_TANKS       = "tanks";
    /**
     * Built once by getGson and shared by list and save.
     */
    private static       Gson      _gson;

    private List<Tank> mTanks;
    /**
     * Shared instance returned by list; the constructors do not set it.
     */
    private static TankList _list;

    /**
     * True while the list is written to the phone's own file, which also keeps each device's
     * network details (PAN id, epoch, flags); false for a copy that leaves the phone.
     */
    public static boolean IS_INTERNAL = true;
    // Whether the list matches the cloud account's copy, and whether the app runs without one
    public static boolean isSynced = false;
    public static boolean offlineMode = false;

    public static TankList list(Context context) {
        // Only the first call reads storage. Later calls return the same object, even when a
        // different Context is passed.
        if(_list == null) {
            try {
                Context appContext = context.getApplicationContext();
                for(String file : context.getApplicationContext().fileList()) {
                    // Every matching file is parsed in fileList order, and each one read replaces
                    // the previous result.
                    if(file.contains(TANK_LIST_FILE)) {
                        try (FileInputStream fileInputStream = appContext.openFileInput(file)) {
                            // The buffer is sized by available() and filled by one read. The text
                            // is decoded with the platform default charset, the same one save
                            // encodes with.
                            byte[] buffer = new byte[fileInputStream.available()];
                            if (fileInputStream.read(buffer) > 0) {
                                String data = new String(buffer);
                                _list = getGson().fromJson(data, TankList.class);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Also covers a parse that yields null, such as JSON without a tanks key.
            if(_list == null) {
                _list = new TankList();
            }
        }
        return _list;
    }

    public TankList() {
        mTanks = new List<>();
    }

    public TankList(List<Tank> tanks) {
        // Keeps the passed list itself, so later changes made through this object reach the
        // caller's list too.
        mTanks = tanks;
    }

    /**
     * The file the list is saved in, to attach to a report.
     */
    public static Uri uri(Context context) {
        // Same file name that save writes to, inside the app's files directory.
        return Uri.fromFile(new File(context.getApplicationContext().getFilesDir(), TANK_LIST_FILE));
    }

    /**
     * Every device of every tank.
     */
    public List<TDevice> allDevices() {
        List<TDevice> devices = new List<>();
        for(Tank tank : mTanks) {
            // Adds each tank's devices in tank order; the result is a new list, but it holds the
            // same device objects.
            devices.addAll(tank.devices);
        }
        return devices;
    }

    /**
     * Drops every tank and saves the empty list.
     */
    public void clear(Context context) {
        mTanks.clear();
        save(context);
    }

    public int count() {
        return mTanks.size();
    }

    public void addTank(Context context, Tank tank) {
        mTanks.add(tank);
        save(context);
    }

    public Tank get(int position) {
        return mTanks.get(position);
    }

    @Nullable
    public Tank getSelectedTank() {
        for(Tank tank : mTanks) {
            if(tank.isSelected())
                return tank;
        }
        return null;
    }

    public void deleteTank(Context context, Tank deleted) {
        // Matching uses Tank.equals, so a tank with the same id is removed. The list is saved even
        // when nothing was removed.
        if(this.mTanks.indexOf(deleted) != -1) {
            mTanks.remove(deleted);
        }
        save(context);
    }

    public void selectTank(Context context, @Nullable Tank selected) {
        for(Tank tank : mTanks) {
            // Tanks equal to selected, meaning those with the same id, become selected and all
            // others are cleared; null clears every tank.
            tank.setSelected(tank.equals(selected));
        }
        save(context);
    }

    public void save(Context context) {
        try {
            // MODE_PRIVATE replaces the previous contents. An IOException is printed and not
            // passed on, so the caller sees no error.
            FileOutputStream fileOutputStream = context.openFileOutput(TANK_LIST_FILE, Context.MODE_PRIVATE);
            fileOutputStream.write(getGson().toJson(this).getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<Tank> getTanks() {
        return mTanks;
    }

    public static Gson getGson() {
        // Created on first use and reused after that.
        if(_gson == null) {
            final GsonBuilder builder = new GsonBuilder();
            // Each model type gets a serializer and a deserializer registered separately: Gson
            // uses the serializer for toJson and the deserializer for fromJson.
            builder.registerTypeAdapter(TankList.class, new TankListSerializer());
            builder.registerTypeAdapter(TankList.class, new TankListDeserializer());
            builder.registerTypeAdapter(Tank.class, new Tank.TankSerializer());
            builder.registerTypeAdapter(Tank.class, new Tank.TankDeserializer());
            builder.registerTypeAdapter(TDevice.class, new TDevice.TDeviceSerializer());
            builder.registerTypeAdapter(TDevice.class, new TDevice.TDeviceDeserializer());
            builder.registerTypeAdapter(Schedule.class, new Schedule.ScheduleSerializer());
            builder.registerTypeAdapter(Schedule.class, new Schedule.ScheduleDeserializer());
            builder.registerTypeAdapter(Point.class, new Point.PointSerializer());
            builder.registerTypeAdapter(Point.class, new Point.PointDeserializer());
            builder.registerTypeAdapter(IPv6.class, new IPv6.IPv6Serializer());
            builder.registerTypeAdapter(IPv6.class, new IPv6.IPv6Deserializer());
            builder.registerTypeAdapter(DateTime.class, new DateTime.DateTimeSerializer());
            builder.registerTypeAdapter(DateTime.class, new DateTime.DateTimeDeserializer());
            _gson = builder.create();
        }
        return _gson;
    }

    private static class TankListSerializer implements JsonSerializer<TankList> {
        @Override
        public JsonElement serialize(TankList src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            JsonArray array = new JsonArray();
            for(Tank tank : src.getTanks()) {
                // Each tank goes through Tank.TankSerializer via the shared context, giving an
                // object of the form {"tanks": [...]}.
                array.add(context.serialize(tank, Tank.class));
            }
            object.add(KEY_TANKS, array);
            return object;
        }
    }

    private static class TankListDeserializer implements JsonDeserializer<TankList> {
        @Override
        public TankList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if(json.isJsonObject()) {
                JsonObject object = (JsonObject)json;
                if(object.has(KEY_TANKS)) {
                    JsonArray array = object.getAsJsonArray(KEY_TANKS);
                    List<Tank> tanks = new List<>();
                    for(JsonElement element : array) {
                        Tank tank;
                        // Tanks that the Tank deserializer rejects come back null and are left
                        // out.
                        if((tank= context.deserialize(element, Tank.class)) != null) {
                            tanks.add(tank);
                        }
                    }
                    return new TankList(tanks);
                }
            }
            // Returned for JSON that is not an object or has no tanks key; list then falls back to
            // an empty TankList.
            return null;
        }
    }

}
