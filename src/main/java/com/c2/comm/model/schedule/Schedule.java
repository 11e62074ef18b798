/*
 * Models a device's schedule as a list of points kept sorted and linked into a ring for selection.
 * It tracks whether the points differ from the device's copy by comparing a CRC-16 of their
 * concatenated data with the last confirmed checksum. Reading runs setup, then parse, which builds
 * a BlockSchedule or PointSchedule and stores it for result. Saving runs save, which records the
 * checksum and last slot of what it sends, then markClean, which adopts them as the new baseline.
 * The nested Gson serializer and deserializer persist type, intensity, checksum, last slot and
 * points.
 */
package com.c2.comm.model.schedule;

import androidx.annotation.Nullable;

import com.c2.comm.model.TDevice;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;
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
import java.util.Collections;
import java.util.Hashtable;

public class Schedule extends Feature
{
    /**
     * Mutable statics shared by every instance; the INTERVAL_LG() and INTERVAL_SM() methods below
     * return their current values.
     */
    public static float INTERVAL_LG = 15f;
    public static float INTERVAL_SM = 5f;
    public static int MAX_POINTS = 30;

    public int currentTime = 1200;
    int mIntensity = 900;
    /**
     * Highest device slot known to hold a point; save writes at least this many plus one slots,
     * filling the ones past the current points with empty arrays.
     */
    int mLastIndexUsed = 0;
    /**
     * Checksum the device is known to hold; isDirty compares the live CRC against it.
     */
    short mLastCrc = 0;

    public M.PrimitiveType primitiveType = M.PrimitiveType.Undefined;
    public List<Point> points = new List<>();

    // Kept between a save's request and its confirmation, and from a read to its result
    private transient Short mPendingCrc = null;
    private transient int mPendingIndex = 0;
    /**
     * Set by parse, even to null on failure, and handed out by result.
     */
    private transient Schedule mRead = null;
    private transient List<Point> mBackup = null;

    public Schedule()
    {
    }

    /**
     * Rebuilds each point from its type and data through Point.createPoint, dropping any it
     * returns null for, then relinks the ring. Baseline checksum and slot are copied, so the copy
     * is dirty exactly when the source was.
     */
    public Schedule(Schedule schedule)
    {
        primitiveType = schedule.getPrimitiveType();
        for (Point point : schedule.getPoints())
        {
            Point newPoint = Point.createPoint(point.getPrimitiveType(), point.getData());
            if (newPoint != null)
            {
                points.add(newPoint);
            }
        }
        sort();
        currentTime = schedule.getCurrentTime();
        mIntensity = schedule.getIntensity();
        mLastIndexUsed = schedule.getLastIndexUsed();
        mLastCrc = schedule.getLastCrc();
    }

    /**
     * Records the data index of each block that yields a point. For example, if data has four
     * entries and only entries 0 and 2 give points, mLastIndexUsed ends as 2. Each add re-sorts
     * the whole list.
     */
    public Schedule(M.PrimitiveType primitiveType, byte[][] data)
    {
        this.primitiveType = primitiveType;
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
        this.primitiveType = primitiveType;
    }

    public boolean isDirty()
    {
        // Recomputes the CRC over all points on every call.
        return mLastCrc != crc();
    }

    @Override
    public boolean dirty()
    {
        return isDirty();
    }

    /**
     * Keeps a copy of the points, which revertToPreviousSetting restores once.
     */
    public void backUpCurrentSettings()
    {
        mBackup = new List<>();
        for (Point point : points)
        {
            // The copy is built from the time and the data from byte 3 on (nothing when data has
            // three bytes or fewer); flags are copied separately. Calling again replaces any
            // earlier backup.
            Point copy = new Point(point.getPrimitiveType(), point.getTime(), point.getData().length > 3
                    ? java.util.Arrays.copyOfRange(point.getData(), 3, point.getData().length) : new byte[0]);
            copy.setFlags(point.getFlags());
            mBackup.add(copy);
        }
    }

    public void revertToPreviousSetting()
    {
        // Clearing mBackup makes the restore happen only once; setPoints takes the backup list
        // itself and relinks it.
        if (mBackup != null)
        {
            setPoints(mBackup);
            mBackup = null;
        }
    }

    public float INTERVAL_LG()
    {
        return INTERVAL_LG;
    }

    public float INTERVAL_SM()
    {
        return INTERVAL_SM;
    }

    /**
     * Copies the schedule into the device, keeping the checksum of what the device holds, so the
     * device's schedule shows as dirty until it is saved.
     */
    public static void apply(TDevice device, Schedule schedule)
    {
        // Picks the copy constructor matching the runtime class, so a BlockSchedule or
        // PointSchedule stays that type on the device.
        Schedule copy = schedule instanceof BlockSchedule ? new BlockSchedule((BlockSchedule) schedule)
                : schedule instanceof PointSchedule ? new PointSchedule((PointSchedule) schedule)
                : new Schedule(schedule);
        if (device.schedule != null)
        {
            copy.mLastCrc = device.schedule.getLastCrc();
            // The device's old last slot and current time carry over too, so the next save still
            // writes every slot the device had.
            copy.mLastIndexUsed = device.schedule.getLastIndexUsed();
            copy.currentTime = device.schedule.getCurrentTime();
        }
        device.schedule = copy;
    }

    public void add(Point point)
    {
        points.add(point);
        sort();
    }

    /**
     * Sorts the points, then links them into a ring so selectNext and selectPrev wrap around. A
     * single point ends up as its own next and prev. Any change to points that skips this leaves
     * the links stale.
     */
    public void sort()
    {
        Collections.sort(points);
        for (int i = 0; i < points.size(); i++)
        {
            // Inner links first; the first point's prev and the last point's next are set after
            // the loop. With sorted A, B, C this gives A.prev = C and C.next = A.
            if (i < points.size() - 1)
            {
                points.get(i).next = points.get(i + 1);
            }
            if (i > 0)
            {
                points.get(i).prev = points.get(i - 1);
            }

        }
        // Skipped for an empty list, which has nothing to link.
        if (points.size() > 0)
        {
            points.get(0).prev = points.get(points.size() - 1);
            points.get(points.size() - 1).next = points.get(0);
        }
    }

    @Nullable
    public Point getSelected()
    {
        // Returns the first selected point in sorted order, even if several are selected.
        for (Point point : points)
        {
            if (point.isSelected())
            {
                return point;
            }
        }
        return null;
    }

    public void selectNext()
    {
        Point selectedPoint = getSelected();
        // With nothing selected, selectNext and selectPrev do nothing; with one point, that point
        // reselects itself through its own ring link.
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

    public void setSelected(@Nullable Point p)
    {
        for (Point point : points)
        {
            // Selection is by equals, so every point equal to p is selected; null deselects all.
            point.setSelected(point.equals(p));
        }
    }

    public void delete(@Nullable Point p)
    {
        if (p != null)
        {
            // Removes only the first point equal to p, then relinks the ring.
            for (int i = 0; i < points.size(); i++)
            {
                Point point = points.get(i);
                if (point.equals(p))
                {
                    points.remove(i);
                    sort();
                    return;
                }
            }
        }
    }

    /**
     * CRC-16 of the given points (this schedule's when null), of the first count of them (all when
     * count is negative).
     */
    public short crc(@Nullable List<Point> of, short count)
    {
        List<Point> all = of != null ? of : points;
        Schedule counted = new Schedule(primitiveType);
        // Counted points are taken in the order of the given list, not re-sorted. With five
        // points, count 3 covers the first three, count 10 all five, and -1 all five. The
        // temporary schedule lets crc() run over that subset.
        counted.points = new List<>(all.subList(0, count < 0 ? all.size() : Math.min(count, all.size())));
        return counted.crc();
    }

    /**
     * CRC-16 over the concatenated data of the points in their current sorted order, so reordering
     * changes the result. No points gives a zero-length buffer.
     */
    public short crc()
    {
        // Sums all data lengths first so the buffer is sized exactly before the bytes are copied
        // in.
        int bufferSize = 0;
        for (Point point : points)
        {
            bufferSize += point.getData().length;
        }
        ByteBuffer buf = ByteBuffer.allocate(bufferSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (Point point : points)
        {
            buf.put(point.getData());
        }
        return Crc.crc16(buf.array());
    }

    @Override
    protected List<M.C2Attribute> attributes()
    {
        // The same three attributes that setup requests.
        return new List<M.C2Attribute>() {{
            add(M.C2Attribute.Schedule1Checksum);
            add(M.C2Attribute.Schedule1);
            add(M.C2Attribute.PrimitiveType);
        }};
    }

    /**
     * Loads checksum, schedule blocks and primitive type in one request.
     */
    @Override
    protected void setup(GetC2AttrFsciRequest fsci, TDevice device)
    {
        fsci.addAttribute(M.C2Attribute.Schedule1Checksum);
        fsci.addAttribute(M.C2Attribute.Schedule1, (byte) 0, (byte) 0xFF);
        fsci.addAttribute(M.C2Attribute.PrimitiveType);
    }

    /**
     * Builds the schedule from the answer. False unless all three came back and the type is a
     * pump or visual type.
     */
    @Override
    protected boolean parse(GetC2AttrFsciResponse fsciResponse, TDevice device)
    {
        Schedule schedule = null;
        M.PrimitiveType primitiveType = null;
        Short crc = null;
        java.util.List<byte[]> scheduleBlocks = fsciResponse.getAttributeValue(M.C2Attribute.Schedule1);
        java.util.List<byte[]> crcValue = fsciResponse.getAttributeValue(M.C2Attribute.Schedule1Checksum);
        java.util.List<byte[]> typeValue = fsciResponse.getAttributeValue(M.C2Attribute.PrimitiveType);
        // The checksum comes from the first value only; an absent or empty value leaves crc null,
        // so parse returns false.
        if (crcValue != null && crcValue.size() > 0)
        {
            crc = ByteUtilities.getShort(crcValue.get(0));
        }
        if (typeValue != null && typeValue.size() > 0)
        {
            // The type code is the first byte of the first value.
            primitiveType = M.PrimitiveType.getPrimitiveType(typeValue.get(0)[0]);
        }

        if ((primitiveType != null) && (scheduleBlocks != null) && (crc != null))
        {
            boolean empty = true;
            // Any type not listed leaves schedule null, so parse returns false and result then
            // gives null.
            switch (primitiveType)
            {
                case PumpV1:
                case AlpacaV1:
                case TurtleV1:
                    schedule = new BlockSchedule(primitiveType, scheduleBlocks.toArray(new byte[0][]));
                    empty = schedule.getPoints().size() == 0;
                    if (empty)
                    {
                        // A schedule with no points gets a single default pump point.
                        schedule.add(new Point(0, new PumpPrimitive(primitiveType, M.PumpMode.ConstantSpeed)));
                    }
                    break;
                case VisualV1:
                    schedule = new PointSchedule(scheduleBlocks.toArray(new byte[0][]));
                    empty = schedule.getPoints().size() == 0;
                    if (empty)
                    {
                        // A visual schedule with no points gets a single default light point with
                        // no channel values.
                        schedule.add(new Point(0, new LightPrimitive(new Hashtable<M.VisualID, Short>())));
                    }
                    break;
            }

            // When points were read, the device's checksum is the baseline, so the schedule shows
            // dirty only if the rebuilt points' CRC differs from it.
            if (schedule != null)
            {
                // The default point of an empty schedule stands for what the device plays
                schedule.setLastCrc(empty ? schedule.crc() : crc);
            }
        }
        mRead = schedule;
        return schedule != null;
    }

    @Override
    protected Feature result()
    {
        return mRead;
    }

    /**
     * Writes every point to Schedule1. The sent state becomes the new baseline once the device
     * confirms (markClean).
     */
    @Override
    protected void save(SetC2AttrFsciRequest fsci, TDevice device)
    {
        // Captured before sending so the confirmation records what was actually sent, even if the
        // points are edited while the request is pending.
        mPendingIndex = Math.max(points.size() - 1, 0);
        mPendingCrc = crc();
        // Slot count is the larger of the point count and mLastIndexUsed + 1. With 2 points and
        // mLastIndexUsed 4 this gives 5 slots, slots 2 to 4 empty. mPendingIndex is the last
        // point's slot, or 0 with no points.
        byte[][] data = new byte[Math.max(points.size(), mLastIndexUsed + 1)][];
        for (int i = 0; i < data.length; i++)
        {
            if (i < points.size())
            {
                Point point = points.get(i);
                data[i] = point.getData();
            }
            else
            {
                data[i] = new byte[0];
            }
        }
        fsci.addAttribute(M.C2Attribute.Schedule1, (short) 0, data);
    }

    @Override
    protected void markClean()
    {
        // Acts only while a save is pending; clearing mPendingCrc makes a repeated call do
        // nothing. A second save before confirmation overwrites the pending values.
        if (mPendingCrc != null)
        {
            mLastIndexUsed = mPendingIndex;
            mLastCrc = mPendingCrc;
            mPendingCrc = null;
        }
    }

    public M.PrimitiveType getPrimitiveType()
    {
        return primitiveType;
    }

    public int getCurrentTime()
    {
        return currentTime;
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

    public List<Point> getPoints()
    {
        return points;
    }

    public void setLastCrc(short crc)
    {
        mLastCrc = crc;
    }

    public void setLastIndexUsed(int index)
    {
        mLastIndexUsed = index;
    }

    public void setPoints(List<Point> points)
    {
        // Adopts the given list as is and relinks it into a ring.
        this.points = points;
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

    public static class ScheduleDeserializer implements JsonDeserializer<Schedule>
    {

        @Override
        public Schedule deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
        {
            Schedule schedule = null;
            if (element.isJsonObject())
            {
                JsonObject root = (JsonObject) element;
                // All five keys are required; if any is missing, or the element is not an object,
                // this prints a message and returns null.
                if (root.has(KEY_INTENSITY) && root.has(KEY_LAST_CRC) && root.has(KEY_LAST_INDEX_USED) && root.has(KEY_TYPE) && root.has(KEY_POINTS))
                {
                    // The type is stored as its byte code, as written by ScheduleSerializer.
                    M.PrimitiveType primitiveType = M.PrimitiveType.getPrimitiveType(root.get(KEY_TYPE).getAsByte());
                    if (primitiveType != null)
                    {
                        // Chooses the subclass as parse does, starting with no points. Unlike
                        // parse, an unlisted type still gets a plain Schedule instead of failing.
                        switch (primitiveType)
                        {
                            case PumpV1:
                            case AlpacaV1:
                            case TurtleV1:
                                schedule = new BlockSchedule(primitiveType, new byte[0][]);
                                break;
                            case VisualV1:
                                schedule = new PointSchedule(new byte[0][]);
                                break;
                            default:
                                schedule = new Schedule(primitiveType);
                                break;
                        }
                        schedule.setIntensity(root.get(KEY_INTENSITY).getAsInt());
                        // Restoring the stored checksum keeps the saved dirty state: points edited
                        // but not saved still differ from it.
                        schedule.setLastCrc(root.get(KEY_LAST_CRC).getAsShort());
                        schedule.setLastIndexUsed(root.get(KEY_LAST_INDEX_USED).getAsInt());

                        JsonArray pointsJson = root.getAsJsonArray(KEY_POINTS);
                        List<Point> points = new List<>();
                        for (JsonElement pointJson : pointsJson)
                        {
                            // Each point is decoded through the context with Point.class; null
                            // results are skipped.
                            Point point = context.deserialize(pointJson, Point.class);
                            if (point != null)
                            {
                                points.add(point);
                            }
                        }
                        // Sorting and ring links are rebuilt here; they are not stored in the
                        // JSON.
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
     * currentTime is not written, so a deserialized schedule starts from the field default.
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
            // Written as the type's value, which the deserializer turns back into a type with
            // getPrimitiveType.
            root.addProperty(KEY_TYPE, schedule.getPrimitiveType().getValue());

            JsonArray pointsJson = new JsonArray();

            List<Point> points = schedule.getPoints();
            for (Point point : points)
            {
                // Each point is encoded through the context as Point.class, matching how the
                // deserializer reads it.
                pointsJson.add(context.serialize(point, Point.class));
            }
            root.add(KEY_POINTS, pointsJson);
            return root;
        }
    }
}
