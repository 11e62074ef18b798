package com.mivivio.prime.pump.model.schedule;

import android.content.Context;
import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.javatuples.Triplet;

public class Schedule
{
    public static float INTERVAL_LG = 15f;
    public static float INTERVAL_SM = 5f;
    public static int MAX_POINTS = 30;

    int mCurrentTime = 1200;
    int mIntensity = 900;
    int mLastIndexUsed = 0;
    short mLastCrc = 0;

    M.PrimitiveType mPrimitiveType = M.PrimitiveType.Undefined;
    ArrayList<Point> mPoints = new ArrayList<>();

    /**
     * Points are rebuilt from their data with Point.createPoint, and any that return null are
     * dropped.
     */
    public Schedule(Schedule schedule)
    {
        mPrimitiveType = schedule.getPrimitiveType();
        for (Point point : schedule.getPoints())
        {
            Point newPoint = Point.createPoint(point.getPrimitiveType(), point.getData());
            if (newPoint != null)
            {
                mPoints.add(newPoint);
            }
        }
        sort();
        mCurrentTime = schedule.getCurrentTime();
        mIntensity = schedule.getIntensity();
        mLastIndexUsed = schedule.getLastIndexUsed();
        mLastCrc = schedule.getLastCrc();
    }

    /**
     * Slots that do not parse are skipped. mLastIndexUsed ends at the last slot that produced a
     * point, not at data.length - 1.
     */
    public Schedule(M.PrimitiveType primitiveType, byte[][] data)
    {
        mPrimitiveType = primitiveType;
        for (int i = 0; i < data.length; i++)
        {
            Point point = Point.createPoint(primitiveType, data[i]);
            if (point != null)
            {
                mLastIndexUsed = i;
                add(point);
            }
        }
    }

    public Schedule(M.PrimitiveType primitiveType)
    {
        mPrimitiveType = primitiveType;
    }

    /**
     * True when the points no longer match the checksum last loaded from or saved to the device.
     */
    public boolean isDirty()
    {
        return mLastCrc != crc();
    }

    public void add(Point point)
    {
        mPoints.add(point);
        sort();
    }

    /**
     * Sorts the points, then links them into a ring so selectNext and selectPrev wrap around. A
     * single point ends up as its own next and prev. Any change to mPoints that skips this leaves
     * the links stale.
     */
    void sort()
    {
        Collections.sort(mPoints);
        for (int i = 0; i < mPoints.size(); i++)
        {
            if (i < mPoints.size() - 1)
            {
                mPoints.get(i).next = mPoints.get(i + 1);
            }
            if (i > 0)
            {
                mPoints.get(i).prev = mPoints.get(i - 1);
            }

        }
        if (mPoints.size() > 0)
        {
            // Close the ring: the first point's prev is the last point, and the last point's next
            // is the first.
            mPoints.get(0).prev = mPoints.get(mPoints.size() - 1);
            mPoints.get(mPoints.size() - 1).next = mPoints.get(0);
        }
    }

    @Nullable
    public Point getSelected()
    {
        for (Point point : mPoints)
        {
            if (point.isSelected())
            {
                return point;
            }
        }
        return null;
    }

    /**
     * Moves along the ring, so moving past the last point returns to the first. Does nothing when
     * no point is selected.
     */
    public void selectNext()
    {
        Point selectedPoint = getSelected();
        if (selectedPoint != null)
        {
            setSelected(selectedPoint.next);
        }
    }

    public void selectPrev()
    {
        Point selectedPoint = getSelected();
        if (selectedPoint != null)
        {
            setSelected(selectedPoint.prev);
        }
    }

    /**
     * Marks only the point equal to p as selected. Passing null clears every selection.
     */
    public void setSelected(@Nullable Point p)
    {
        for (Point point : mPoints)
        {
            point.setSelected(point.equals(p));
        }
    }

    /**
     * Removes only the first point equal to p. Does nothing for null.
     */
    public void delete(@Nullable Point p)
    {
        if (p != null)
        {
            for (int i = 0; i < mPoints.size(); i++)
            {
                Point point = mPoints.get(i);
                if (point.equals(p))
                {
                    mPoints.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * CRC-16 over the concatenated data of the points in their current sorted order, so reordering
     * changes the result. The buffer size assumes every point's data is as long as the first
     * one's. No points gives a zero-length buffer.
     */
    public short crc()
    {
        int bufferSize = 0;
        if (mPoints.size() > 0)
        {
            bufferSize = mPoints.get(0).getData().length * mPoints.size();
        }
        ByteBuffer buf = ByteBuffer.allocate(bufferSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (Point point : mPoints)
        {
            buf.put(point.getData());
        }
        return Crc.crc16(buf.array());
    }

    public interface ScheduleCallback
    {
        void callback(Response response, @Nullable Schedule schedule);
    }

    /**
     * If a schedule is already held, only the device checksum is fetched and stored as mLastCrc,
     * so isDirty then compares local edits against the device. Otherwise the full schedule is
     * loaded through get.
     */
    public static void update(final Context context, final TDevice device, final Schedule.ScheduleCallback callback)
    {
        if (device.getSchedule() != null)
        {
            GetC2AttrFsciRequest fsci = new GetC2AttrFsciRequest(device, new ResponseListener()
            {
                @Override
                public void handleResponse(Response response)
                {
                    GetC2AttrFsciResponse fsciResponse = new GetC2AttrFsciResponse(response);
                    if (fsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR)
                    {
                        ArrayList<byte[]> values = fsciResponse.getAttributeValue(M.C2Attribute.Schedule1Checksum);
                        // The schedule is checked again because it can change before the response
                        // arrives.
                        if ((values != null) && (values.size() > 0) && (device.getSchedule() != null))
                        {
                            short crc = ByteUtilities.getShort(values.get(0));
                            device.getSchedule().setLastCrc(crc);
                            device.setScheduleLoaded(true);
                            TankList.list(context).save(context);
                            callback.callback(response, device.getSchedule());
                        }
                        else
                        {
                            device.setScheduleLoaded(false);
                            callback.callback(response, null);
                        }
                    }
                    else
                    {
                        device.setScheduleLoaded(false);
                        callback.callback(response, null);
                    }
                }
            });
            fsci.addAttribute(M.C2Attribute.Schedule1Checksum);
            Comm.sendRequest(context, fsci);
        }
        else
        {
            get(context, device, callback);
        }
    }

    /**
     * Loads checksum, schedule blocks and primitive type in one request. The callback always runs,
     * with null unless all three came back and the type is PumpV1 or VisualV1.
     */
    public static void get(final Context context, final TDevice device, final Schedule.ScheduleCallback callback)
    {
        GetC2AttrFsciRequest fsci = new GetC2AttrFsciRequest(device, new ResponseListener()
        {
            @Override
            public void handleResponse(Response response)
            {
                Schedule schedule = null;
                GetC2AttrFsciResponse fsciResponse = new GetC2AttrFsciResponse(response);
                // Cleared first so any failure path leaves the schedule marked as not loaded.
                device.setScheduleLoaded(false);
                if (fsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR)
                {
                    M.PrimitiveType primitiveType = null;
                    Short crc = null;
                    ArrayList<byte[]> scheduleBlocks = null;
                    ArrayList<Triplet<M.C2Attribute, Short, ArrayList<byte[]>>> values = fsciResponse.getAttributeValues();
                    for (Triplet<M.C2Attribute, Short, ArrayList<byte[]>> triplet : values)
                    {
                        switch (triplet.getValue0())
                        {
                            case Schedule1Checksum:
                                crc = ByteUtilities.getShort(triplet.getValue2().get(0));
                                break;
                            case Schedule1:
                                scheduleBlocks = triplet.getValue2();
                                break;
                            case PrimitiveType:
                                primitiveType = M.PrimitiveType.getPrimitiveType(triplet.getValue2().get(0)[0]);
                                break;
                        }
                    }

                    // All three attributes are needed. A reply missing any of them yields no
                    // schedule.
                    if ((primitiveType != null) && (scheduleBlocks != null) && (crc != null))
                    {
                        switch (primitiveType)
                        {
                            case PumpV1:
                                schedule = new BlockSchedule(ByteUtilities.collapse(scheduleBlocks));
                                // An empty device schedule gets one default point at time 0, so
                                // the schedule is never empty.
                                if (schedule.getPoints().size() == 0)
                                {
                                    schedule.add(new Point(0, new PumpPrimitive(M.PumpMode.ConstantSpeed)));
                                }
                                break;
                            case VisualV1:
                                schedule = new PointSchedule(ByteUtilities.collapse(scheduleBlocks));
                                if (schedule.getPoints().size() == 0)
                                {
                                    schedule.add(new Point(0, new LightPrimitive(new Hashtable<M.VisualID, Short>())));
                                }
                                break;
                        }

                        if (schedule != null)
                        {
                            schedule.setLastCrc(crc);
                            device.setSchedule(schedule);
                            device.setScheduleLoaded(true);
                            TankList.list(context).save(context);
                        }
                    }
                }
                callback.callback(response, schedule);
            }
        });
        fsci.addAttribute(M.C2Attribute.Schedule1Checksum);
        fsci.addAttribute(M.C2Attribute.Schedule1, (byte) 0, (byte) 0xFF);
        fsci.addAttribute(M.C2Attribute.PrimitiveType);
        Comm.sendRequest(context, fsci);
    }

    /**
     * Writes every point to Schedule1 and, only on NO_ERROR, records the sent state as the new
     * baseline.
     */
    public void save(final Context context, final TDevice device, final ResponseListener listener)
    {
        // Captured before sending so the callback records what was actually sent, even if the
        // points are edited while the request is pending.
        final int newLastIndex = Math.max(mPoints.size() - 1, 0);
        final short savedCrc = crc();
        SetC2AttrFsciRequest fsci = new SetC2AttrFsciRequest(device, new ResponseListener()
        {
            @Override
            public void handleResponse(Response response)
            {
                FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);
                if (fsciConfirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR)
                {
                    mLastIndexUsed = newLastIndex;
                    mLastCrc = savedCrc;
                    device.setSchedule(Schedule.this);
                    TankList.list(context).save(context);
                }
                listener.handleResponse(response);
            }
        });
        // Sized to also cover slots filled by an earlier save. For example, if five points were
        // saved (mLastIndexUsed 4) and three remain, five slots are sent and the last two are
        // empty.
        byte[][] data = new byte[Math.max(mPoints.size(), mLastIndexUsed + 1)][];
        for (int i = 0; i < data.length; i++)
        {
            if (i < mPoints.size())
            {
                Point point = mPoints.get(i);
                data[i] = point.getData();
            }
            else
            {
                data[i] = new byte[0];
            }
        }
        fsci.addAttribute(M.C2Attribute.Schedule1, (byte) 0, data);
        Comm.sendRequest(context, fsci);
    }

    public M.PrimitiveType getPrimitiveType()
    {
        return mPrimitiveType;
    }

    public int getCurrentTime()
    {
        return mCurrentTime;
    }

    public int getIntensity()
    {
        return mIntensity;
    }

    public int getLastIndexUsed()
    {
        return mLastIndexUsed;
    }

    public short getLastCrc()
    {
        return mLastCrc;
    }

    /**
     * This is the live list, not a copy. Adding to it directly bypasses sort().
     */
    public ArrayList<Point> getPoints()
    {
        return mPoints;
    }

    public void setLastCrc(short crc)
    {
        mLastCrc = crc;
    }

    public void setLastIndexUsed(int index)
    {
        mLastIndexUsed = index;
    }

    /**
     * The given list is kept as is and sorted in place.
     */
    public void setPoints(ArrayList<Point> points)
    {
        mPoints = points;
        sort();
    }

    public void setIntensity(int intensity)
    {
        mIntensity = intensity;
    }

    //JSON

    private static final String KEY_TYPE = "type";
    private static final String KEY_INTENSITY = "intensity";
    private static final String KEY_LAST_CRC = "lastCrc";
    private static final String KEY_LAST_INDEX_USED = "lastIndexUsed";
    private static final String KEY_POINTS = "points";

    /**
     * Returns null unless the element is an object holding all five keys and a known type. Point
     * entries that deserialize to null are skipped.
     */
    public static class ScheduleDeserializer implements JsonDeserializer<Schedule>
    {

        @Override
        public Schedule deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            Schedule schedule = null;
            if (element.isJsonObject())
            {
                JsonObject root = (JsonObject) element;
                if (root.has(KEY_INTENSITY) && root.has(KEY_LAST_CRC) && root.has(KEY_LAST_INDEX_USED) && root.has(KEY_TYPE) && root.has(KEY_POINTS))
                {
                    M.PrimitiveType primitiveType = M.PrimitiveType.getPrimitiveType(root.get(KEY_TYPE).getAsByte());
                    if (primitiveType != null)
                    {
                        switch (primitiveType)
                        {
                            // Typed subclasses start from no blocks. Their points come from
                            // KEY_POINTS below.
                            case PumpV1:
                                schedule = new BlockSchedule(new byte[0][]);
                                break;
                            case VisualV1:
                                schedule = new PointSchedule(new byte[0][]);
                                break;
                            // Any other known type falls back to a plain Schedule.
                            default:
                                schedule = new Schedule(primitiveType);
                                break;
                        }
                        schedule.setIntensity(root.get(KEY_INTENSITY).getAsInt());
                        schedule.setLastCrc(root.get(KEY_LAST_CRC).getAsShort());
                        schedule.setLastIndexUsed(root.get(KEY_LAST_INDEX_USED).getAsInt());

                        JsonArray pointsJson = root.getAsJsonArray(KEY_POINTS);
                        ArrayList<Point> points = new ArrayList<>();
                        for (JsonElement pointJson : pointsJson)
                        {
                            Point point = context.deserialize(pointJson, Point.class);
                            if (point != null)
                            {
                                points.add(point);
                            }
                        }
                        schedule.setPoints(points);
                        return schedule;
                    }
                }
            }
            System.out.println("Failed to Parse Schedule");
            return null;
        }
    }

    /**
     * mCurrentTime is not written, so a deserialized schedule starts from the field default.
     */
    public static class ScheduleSerializer implements JsonSerializer<Schedule>
    {

        @Override
        public JsonElement serialize(Schedule schedule, Type type, JsonSerializationContext context)
        {
            JsonObject root = new JsonObject();
            root.addProperty(KEY_INTENSITY, schedule.getIntensity());
            root.addProperty(KEY_LAST_CRC, schedule.getLastCrc());
            root.addProperty(KEY_LAST_INDEX_USED, schedule.getLastIndexUsed());
            root.addProperty(KEY_TYPE, schedule.getPrimitiveType().getValue());

            JsonArray pointsJson = new JsonArray();

            ArrayList<Point> points = schedule.getPoints();
            for (Point point : points)
            {
                pointsJson.add(context.serialize(point, Point.class));
            }
            root.add(KEY_POINTS, pointsJson);
            return root;
        }
    }
}
