package com.mivivio.prime.pump.model.schedule;

import android.support.annotation.Nullable;

import com.c2.comm.M;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/**
 * One schedule point. Time is in minutes of the day (0 to 1439), and points form a linked ring
 * through prev and next. Two points are equal only when their UUIDs match.
 */
public class Point implements Comparator<Point>, Comparable<Point>
{
    /**
     * Each instance, including a deserialized one, gets a new random UUID. Matching time and data
     * never makes two points equal.
     */
    private UUID mUUID = UUID.randomUUID();

    private int mTime = 0;

    public static byte FLAG_ACTIVE = (byte)0x01;
    public static byte FLAG_SUNRISE = (byte)0x02;
    public static byte FLAG_SUNSET = (byte)0x04;
    private byte mFlags = FLAG_ACTIVE;

    // Config Data
    private M.PrimitiveType mPrimitiveType;
    private ArrayList<Byte> mPrimitiveData = new ArrayList<>();

    // UI
    boolean mSelected = false;
    transient float mPercent = 1.0f;
    transient int mPrevTime = 0;
    transient Object mPath = null;

    // Linked List
    public transient Point prev;
    public transient Point next;

    public Point(int time, LightPrimitive lightPrimitive)
    {
        mPrimitiveType = M.PrimitiveType.VisualV1;
        mTime = time;
        // Shares the primitive's byte list instead of copying it.
        setLightPrimitive(lightPrimitive);
    }

    public Point(int time, PumpPrimitive pumpPrimitive)
    {
        mPrimitiveType = M.PrimitiveType.PumpV1;
        // Pump times wrap to the day: 1450 becomes 10. The light constructor stores the time
        // unchanged.
        mTime = time % 1440;

        setPumpPrimitive(pumpPrimitive);
    }

    public Point(M.PrimitiveType primitiveType)
    {
        mPrimitiveType = primitiveType;
    }

    public Point(M.PrimitiveType primitiveType, int time, byte[] data)
    {
        mPrimitiveType = primitiveType;

        mTime = time;

        for(byte dataByte: data)
        {
            mPrimitiveData.add(dataByte);
        }
    }

    public LightPrimitive getLightPrimitive()
    {
        // The returned primitive wraps this point's own list, so its add() and set() change this
        // point. If the list is empty, the primitive adds a count byte of 0 to it.
        return new LightPrimitive(mPrimitiveData);
    }

    public void setLightPrimitive(LightPrimitive lightPrimitive)
    {
        mPrimitiveData = lightPrimitive.getData();
    }

    public PumpPrimitive getPumpPrimitive()
    {
        return new PumpPrimitive(mPrimitiveData);
    }

    public void setPumpPrimitive(PumpPrimitive pumpPrimitive)
    {
        mPrimitiveData = pumpPrimitive.getData();
    }

    public int getStart()
    {
        return mTime;
    }

    public void setStart(int startTime)
    {
        mTime = startTime;
    }

    /**
     * The end is the next point's start, or 0 when there is no next point.
     */
    public int getEnd()
    {
        int duration = 0;

        if(next != null)
        {
            duration = next.getStart();
        }

        return duration;
    }

    /**
     * True when the span crosses midnight. A lone point linked to itself also counts as split:
     * start equals end, so its duration is 1440.
     */
    public boolean isSplit()
    {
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
            // The header read here is what getData writes: the time as two bytes, then the flags
            // byte, then the primitive bytes.
            int time = ByteUtilities.getShort(Arrays.copyOfRange(data, 0, 2));

            // Inactive points are skipped
            if((data[2] & Point.FLAG_ACTIVE) == Point.FLAG_ACTIVE)
            {
                switch(primitiveType)
                {
                    case PumpV1:
                    {
                        Integer pumpDatSize = primitiveType.size();
                        // The pump payload must be exactly the type's fixed size. A null size
                        // rejects the data.
                        if(pumpDatSize != null && data.length == 3 + pumpDatSize)
                        {
                            result = new Point(M.PrimitiveType.PumpV1, time, Arrays.copyOfRange(data, 3, data.length));
                        }
                    }
                    break;

                    case VisualV1:
                    {
                        int visualCount = data[3];

                        if(data.length == 3 + visualCount * 3)
                        {
                            result = new Point(M.PrimitiveType.VisualV1, time, Arrays.copyOfRange(data, 3, data.length));
                        }
                    }
                    break;
                }
            }
        }

        return result;
    }

    public byte[] getData()
    {
        // Writes the time as a little-endian short, then the flags, then the primitive bytes. For
        // example, 90 minutes gives 0x5A 0x00.
        ByteBuffer byteBuffer = ByteBuffer.allocate(3 + mPrimitiveData.size());
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putShort((short) getStart());
        byteBuffer.put(mFlags);

        for(byte pumpByte : mPrimitiveData)
        {
            byteBuffer.put(pumpByte);
        }

        return byteBuffer.array();
    }

    public boolean canDelete()
    {
        // A point that is its own next is the only point in the ring.
        if(equals(next))
        {
            // Cannot Delete Terminal Point
            return false;
        }

        // Only visual points protect their sunrise and sunset points. Pump points carrying those
        // flags can still be deleted.
        if(mPrimitiveType == M.PrimitiveType.VisualV1 && (has(FLAG_SUNSET) || has(FLAG_SUNRISE)))
        {
            // Cannot Delete Sunrise and Sunset
            return false;
        }

        return true;
    }

    public boolean has(byte flags)
    {
        // Every requested bit must be set, so has(0) is always true. hasAny needs only one of the
        // given flags.
        return (mFlags & flags) == flags;
    }

    public boolean hasAny(byte[] flags)
    {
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
        mFlags = (byte)(flags | this.mFlags);
    }

    public UUID getUUID()
    {
        return mUUID;
    }

    public int getTime()
    {
        return mTime;
    }

    public void setTime(int time)
    {
        mTime = time;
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
        return mFlags;
    }

    public void setFlags(byte flags)
    {
        this.mFlags = flags;
    }

    public M.PrimitiveType getPrimitiveType()
    {
        return mPrimitiveType;
    }

    public ArrayList<Byte> getPrimitiveData()
    {
        return mPrimitiveData;
    }

    public void setPrimitiveData(ArrayList<Byte> primitiveData)
    {
        this.mPrimitiveData = primitiveData;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null
            && other instanceof Point
            && ((Point) other).getUUID().equals(getUUID());
    }

    // Comparator
    @Override
    public int compare(Point pointA, Point pointB)
    {
        if(pointA == null || pointB == null)
        {
            return 0;
        }

        // Orders by time only. Flags, data and UUID play no part.
        return (pointA.getTime() < pointB.getTime()) ? -1 : 1;
    }

    // Comparable
    @Override
    public int compareTo(Point other)
    {
        return (getTime() < other.getTime()) ? -1 : 1;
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
            jsonPoint.add(KEY_DATA, context.serialize(point.getPrimitiveData(), new TypeToken<ArrayList<Byte>>(){}.getType()));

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
                // All four keys are required. Otherwise null is returned and a message is printed.
                // Links and the UUID are not restored.
                if(jsonPoint.has(KEY_TYPE) && jsonPoint.has(KEY_TIME) && jsonPoint.has(KEY_FLAGS) && jsonPoint.has(KEY_DATA))
                {
                    // A type byte that maps to no known type yields null.
                    M.PrimitiveType primitiveType = M.PrimitiveType.getPrimitiveType(jsonPoint.get(KEY_TYPE).getAsByte());

                    if(primitiveType != null)
                    {
                        point = new Point(primitiveType);

                        point.setTime(jsonPoint.get(KEY_TIME).getAsInt());
                        point.setFlags(jsonPoint.get(KEY_FLAGS).getAsByte());

                        ArrayList<Byte> data = context.deserialize(jsonPoint.get(KEY_DATA), new TypeToken<ArrayList<Byte>>(){}.getType());
                        point.setPrimitiveData(data);
                    }
                }
            }

            if(point == null)
            {
                System.out.println("Failed to Parse Point");
            }

            return point;
        }
    }
}
