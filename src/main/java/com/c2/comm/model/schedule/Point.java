/*
 * Models one timed step of a schedule: a minute-of-day start, a flags byte and the raw bytes of a
 * light or pump primitive, chained to its neighbours through prev and next. A point ends where the
 * next one starts, so durations come from the linked list and wrap past midnight when the next
 * start is not later. createPoint and getData convert to and from the device byte form of time,
 * flags and primitive bytes, and the nested Gson classes do the same for JSON. Equality uses a
 * random UUID, while ordering uses only the time.
 */
package com.c2.comm.model.schedule;

import androidx.annotation.Nullable;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.ByteUtilities;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public class Point implements Comparator<Point>, Comparable<Point>
{
    /**
     * This is random per instance and PointSerializer does not write it, so a deserialized point
     * gets a new identity.
     */
    private UUID mUUID = UUID.randomUUID();

    public int time = 0;

    public static byte FLAG_ACTIVE = (byte)0x01;
    // Sunrise and sunset points carry FLAG_SUN with their own flag: 6 and 10 with FLAG_ACTIVE left out.
    public static byte FLAG_SUN = (byte)0x02;
    public static byte FLAG_SUNRISE = (byte)0x04;
    public static byte FLAG_SUNSET = (byte)0x08;
    /**
     * Points start active, and createPoint only accepts bytes whose flags include FLAG_ACTIVE.
     */
    public byte flags = FLAG_ACTIVE;

    // Config Data
    public M.PrimitiveType primitiveType;
    /**
     * For light points this is the very list a LightPrimitive wraps.
     */
    public List<Byte> primitiveData = new List<>();

    // UI
    boolean mSelected = false;
    transient float mPercent = 1.0f;
    transient int mPrevTime = 0;
    transient Object mPath = null;
    public transient float x = 0f;
    public transient float y = 0f;

    // Set while a schedule is checked against other devices
    public transient TDevice parentDevice = null;
    public transient M.PumpParameterEntry problemParam = null;

    // Linked List
    public transient Point prev;
    /**
     * A lone point whose next is itself is the terminal point that canDelete refuses to remove.
     */
    public transient Point next;

    public Point(int time, LightPrimitive lightPrimitive)
    {
        primitiveType = M.PrimitiveType.VisualV1;
        this.time = time;
        setLightPrimitive(lightPrimitive);
    }

    public Point(int time, PumpPrimitive pumpPrimitive)
    {
        primitiveType = pumpPrimitive.primitiveType();
        // The time wraps into one day, so 1500 becomes 60; the other constructors and setters
        // store the value as given.
        this.time = time % 1440;

        setPumpPrimitive(pumpPrimitive);
    }

    public Point(M.PrimitiveType primitiveType)
    {
        this.primitiveType = primitiveType;
    }

    public Point(M.PrimitiveType primitiveType, int time, byte[] data)
    {
        this.primitiveType = primitiveType;

        this.time = time;

        for(byte dataByte: data)
        {
            primitiveData.add(dataByte);
        }
    }

    public LightPrimitive getLightPrimitive()
    {
        // The returned primitive wraps primitiveData itself, so its add and set calls change this
        // point.
        return new LightPrimitive(primitiveData);
    }

    public void setLightPrimitive(LightPrimitive lightPrimitive)
    {
        primitiveData = lightPrimitive.getData();
    }

    public PumpPrimitive getPumpPrimitive()
    {
        return new PumpPrimitive(primitiveType, primitiveData);
    }

    public void setPumpPrimitive(PumpPrimitive pumpPrimitive)
    {
        primitiveData = pumpPrimitive.getData();
    }

    public int getStart()
    {
        return time;
    }

    public void setStart(int startTime)
    {
        time = startTime;
    }

    public int getEnd()
    {
        // Without a next point the end is 0, which makes isSplit true for any non-negative start
        // and runs the duration to midnight.
        int duration = 0;

        if(next != null)
        {
            duration = next.getStart();
        }

        return duration;
    }

    public boolean isSplit()
    {
        // A single self-linked point has start equal to end, so it counts as split and lasts the
        // whole 1440 minutes.
        return getStart() >= getEnd();
    }

    public int getDuration()
    {
        if(isSplit())
        {
            // The split primitive adds the two phases together
            // For Example: 23:50 -> 0:10 is a duration of 20
            return (1440 - getStart()) + getEnd();
        }
        else
        {
            return getEnd() - getStart();
        }
    }

    @Nullable
    public static Point createPoint(M.PrimitiveType primitiveType, byte[] data)
    {
        Point result = null;

        if(data.length >= 3)
        {
            // Bytes 0 and 1 hold the time, byte 2 the flags and the rest the primitive, mirroring
            // the layout getData writes.
            int time = ByteUtilities.getShort(Arrays.copyOfRange(data, 0, 2));

            // Inactive points are skipped
            if((data[2] & Point.FLAG_ACTIVE) == Point.FLAG_ACTIVE)
            {
                // A type not listed below leaves result null.
                switch(primitiveType)
                {
                    case PumpV1:
                    case AlpacaV1:
                    case TurtleV1:
                    {
                        Integer pumpDatSize = primitiveType.size();
                        // The primitive bytes must match the type's fixed size exactly, and a type
                        // with no size never parses.
                        if(pumpDatSize != null && data.length == 3 + pumpDatSize)
                        {
                            result = new Point(primitiveType, time, Arrays.copyOfRange(data, 3, data.length));
                        }
                    }
                    break;

                    case VisualV1:
                    {
                        // For example, two visuals need 3 + 1 + 6 = 10 bytes; a bare 3-byte header
                        // reads as zero visuals and is still rejected because the count byte is
                        // missing.
                        int visualCount = (data.length > 3) ? data[3] : 0;

                        // Header (3), count byte, then 3 bytes per visual
                        if(data.length == 3 + 1 + visualCount * 3)
                        {
                            result = new Point(M.PrimitiveType.VisualV1, time, Arrays.copyOfRange(data, 3, data.length));
                        }
                    }
                    break;
                }

                // The flags byte comes back as getData wrote it (sunrise, sunset)
                if(result != null)
                {
                    result.flags = data[2];
                }
            }
        }

        return result;
    }

    public byte[] getData()
    {
        // For example, time 480 with flags 0x01 starts 0xE0, 0x01, 0x01, followed by the primitive
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(3 + primitiveData.size());
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putShort((short) getStart());
        byteBuffer.put(flags);

        for(byte pumpByte : primitiveData)
        {
            byteBuffer.put(pumpByte);
        }

        return byteBuffer.array();
    }

    public boolean canDelete()
    {
        // This is true when next is this same point, compared by UUID.
        if(equals(next))
        {
            // Cannot Delete Terminal Point
            return false;
        }

        // Each flag is tested on its own, so either one protects the point.
        if(primitiveType == M.PrimitiveType.VisualV1 && (has(FLAG_SUNSET) || has(FLAG_SUNRISE)))
        {
            // Cannot Delete Sunrise and Sunset
            return false;
        }

        return true;
    }

    public boolean has(byte flags)
    {
        // This is true only when every bit of the mask is set, so a zero mask always matches and a
        // combined mask needs all of its bits.
        return (this.flags & flags) == flags;
    }

    public boolean hasAny(byte[] flags)
    {
        // This is true as soon as any single flag matches, and false for an empty array.
        for(byte flag : flags)
        {
            if(has(flag))
            {
                return true;
            }
        }

        return false;
    }

    public void set(byte flags)
    {
        // Add New Flags
        this.flags = (byte)(flags | this.flags);
    }

    public UUID getUUID()
    {
        return mUUID;
    }

    public int getTime()
    {
        return time;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public float getPercent()
    {
        return mPercent;
    }

    public void setPercent(float percent)
    {
        mPercent = percent;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    public Object getPath()
    {
        return mPath;
    }

    public void setPath(Object path)
    {
        this.mPath = path;
    }

    public int getPrevTime()
    {
        return mPrevTime;
    }

    public void setPrevTime(int prevTime)
    {
        this.mPrevTime = prevTime;
    }

    public byte getFlags()
    {
        return flags;
    }

    public void setFlags(byte flags)
    {
        this.flags = flags;
    }

    public M.PrimitiveType getPrimitiveType()
    {
        return primitiveType;
    }

    public List<Byte> getPrimitiveData()
    {
        return primitiveData;
    }

    public void setPrimitiveData(List<Byte> primitiveData)
    {
        this.primitiveData = primitiveData;
    }

    @Override
    public boolean equals(Object other)
    {
        // Only the UUID counts, so two points with the same time and data stay distinct.
        return other != null
            && other instanceof Point
            && ((Point) other).getUUID().equals(getUUID());
    }

    // Comparator
    @Override
    public int compare(Point pointA, Point pointB)
    {
        // A null on either side is treated as equal rather than throwing.
        if(pointA == null || pointB == null)
        {
            return 0;
        }

        return Integer.compare(pointA.getTime(), pointB.getTime());
    }

    // Comparable
    @Override
    public int compareTo(Point other)
    {
        // Points with the same time compare as equal even when equals says they differ.
        return Integer.compare(getTime(), other.getTime());
    }

    private static final String KEY_TYPE = "type";
    private static final String KEY_TIME = "time";
    private static final String KEY_FLAGS = "flags";
    private static final String KEY_DATA = "data";

    public static class PointSerializer implements JsonSerializer<Point>
    {
        @Override
        public JsonElement serialize(Point point, Type typeOfT, JsonSerializationContext context)
        {
            JsonObject jsonPoint = new JsonObject();

            jsonPoint.addProperty(KEY_TYPE, point.getPrimitiveType().getValue());
            jsonPoint.addProperty(KEY_TIME, point.getTime());
            jsonPoint.addProperty(KEY_FLAGS, point.getFlags());
            // The type token keeps the generic byte-list type, which Gson needs to serialize the
            // elements.
            jsonPoint.add(KEY_DATA, context.serialize(point.getPrimitiveData(), new TypeToken<List<Byte>>(){}.getType()));

            return jsonPoint;
        }
    }

    public static class PointDeserializer implements JsonDeserializer<Point>
    {
        @Override
        public Point deserialize(JsonElement jsonArray, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            Point point = null;

            if(jsonArray.isJsonObject())
            {
                JsonObject jsonPoint = (JsonObject) jsonArray;
                if(jsonPoint.has(KEY_TYPE) && jsonPoint.has(KEY_TIME) && jsonPoint.has(KEY_FLAGS) && jsonPoint.has(KEY_DATA))
                {
                    // An unknown type code leaves point null.
                    M.PrimitiveType primitiveType = M.PrimitiveType.getPrimitiveType(jsonPoint.get(KEY_TYPE).getAsByte());

                    if(primitiveType != null)
                    {
                        point = new Point(primitiveType);

                        point.setTime(jsonPoint.get(KEY_TIME).getAsInt());
                        point.setFlags(jsonPoint.get(KEY_FLAGS).getAsByte());

                        // The deserialized list replaces primitiveData wholesale.
                        List<Byte> data = context.deserialize(jsonPoint.get(KEY_DATA), new TypeToken<List<Byte>>(){}.getType());
                        point.setPrimitiveData(data);
                    }
                }
            }

            if(point == null)
            {
                // Failure is only printed, and callers receive null instead of an exception.
                System.out.println("Failed to Parse Point");
            }

            return point;
        }
    }
}
