/*
 * Edits and evaluates a daily pump schedule whose points form a ring linked through prev and next,
 * with times taken modulo 1440 minutes. Editing methods change a start or an end only after
 * isTimeValid accepts it, and isTimeValid rejects zero-length points and overlaps. These methods
 * search in steps of INTERVAL_SM or of a caller-given interval and call sort after each change.
 * Lookup methods find the point covering a minute, interpolate speed across transition points,
 * resolve slave points to their master's primitive and flag parameters outside the device's
 * ranges. The static intensity and rate methods turn a point into a speed and a flow.
 */
package com.c2.comm.model.schedule;

import androidx.annotation.Nullable;
import android.util.Pair;

import com.c2.comm.model.TDevice;
import com.c2.comm.M;
import com.c2.comm.utilities.List;

import java.util.Hashtable;

public class BlockSchedule extends Schedule {

    public BlockSchedule(byte[][] bytes) {
        super(M.PrimitiveType.PumpV1, bytes);
    }

    public BlockSchedule(M.PrimitiveType primitiveType, byte[][] bytes) {
        super(primitiveType, bytes);
    }

    public BlockSchedule(BlockSchedule schedule) {
        super(schedule);
    }

    @Override
    public void delete(@Nullable Point point) {
        // A schedule with one point is left unchanged, as is a call whose point is not in the
        // list.
        if(points.size() > 1) {
            for(int i = 0; i < points.size(); i++) {
                if(points.get(i).equals(point)) {
                    // Joining the neighbours keeps the ring closed.
                    points.get(i).prev.next = points.get(i).next;
                    points.get(i).next.prev = points.get(i).prev;
                    // The gap is split between the neighbours: the next point starts at the
                    // midpoint of the removed one. Example: a point starting at 600 and lasting
                    // 120 minutes gives the next point a start of 660, rounded to INTERVAL_SM.
                    int newStart = points.get(i).getStart() + (points.get(i).getDuration() / 2);
                    newStart = (int)(Math.round(newStart/INTERVAL_SM)*INTERVAL_SM) % 1440;
                    points.get(i).next.setStart(newStart);
                    points.remove(i);
                    // A single remaining point starts at midnight.
                    if(points.size() == 1) {
                        points.get(0).setStart(0);
                    }
                    sort();
                    return;
                }
            }
        }
    }

    public short getIntensityForTime(int fromStart) {
        Point point = null;
        // Every point is checked and the last match wins. A split point matches from its start
        // onward or before its end.
        for(Point p : points) {
            if(fromStart >= p.getStart() && fromStart < p.getEnd() && !p.isSplit()
                    || fromStart >= p.getStart() && p.isSplit()
                    || fromStart < p.getEnd() && p.isSplit()) {
                point = p;
            }
        }
        if(point != null) {
            Object o = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
            if (o != null && o instanceof Short) {
                return (Short) o;
            } else if(point.getPumpPrimitive().getMode() == M.PumpMode.Transition) {
                Object a = point.prev.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                Object b = point.next.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
                if (point.prev != point
                        && point.next != point
                        && a != null
                        && a instanceof Short
                        && b != null
                        && b instanceof Short) {

                    // Example: start 1400, duration 80 and speeds 200 and 600 give a slope of 5
                    // per minute. Minute 20 becomes 1460, which is 60 minutes in, giving 500.
                    double start = point.getStart();
                    double first  = ((Short)a);
                    double last    = ((Short)b);
                    double slope = (last - first) / ((double)point.getStart() + (double)point.getDuration() - start);
                    fromStart = fromStart >= start ? fromStart : fromStart+1440;
                    return  (short) (first + (slope * (fromStart - start)));
                }
            }
        }
        // Also 0 when no point matches or a transition's neighbours give no Short speed.
        return 0;
    }

    @Nullable
    public Point getPointForTime(int fromStart) {
        if(points.size() > 0) {
            for (Point point : points) {
                if (fromStart >= point.getStart() && fromStart < point.getEnd() && !point.isSplit()
                        || fromStart >= point.getStart() && point.isSplit()
                        || fromStart < point.getEnd() && point.isSplit()) {
                    return point;
                }
            }
            // When no point covers the minute the first point is returned, so null comes back only
            // for an empty schedule.
            return points.get(0);
        }
        return null;
    }

    public Pair<Integer, Integer> getValidStartRange(Point point) {
        int min = point.getStart();
        int max = point.getStart();
        // A lone point may start or end anywhere in the day.
        if(points.size() == 1) {
            return new Pair<>(0, 1440);
        } else {
            // Steps back one INTERVAL_SM at a time, wrapping below 0 to the end of the day, while
            // the start stays valid; the second loop steps forward the same way. Because of the
            // wrapping, min can be numerically larger than max.
            while (isTimeValid(point, ((min + 1440) - (int)INTERVAL_SM) % 1440, point.getEnd())) {
                min = ((min + 1440) - (int)INTERVAL_SM) % 1440;
            }
            while (isTimeValid(point, (max + (int)INTERVAL_SM)%1440, point.getEnd())) {
                max = (max + (int)INTERVAL_SM)%1440;
            }
        }
        return new Pair<>(min, max);
    }

    public Pair<Integer, Integer> getValidEndRange(Point point) {
        int min = point.getEnd();
        int max = point.getEnd();
        if(points.size() == 1) {
            return new Pair<>(0, 1440);
        } else {
            // Same walk as getValidStartRange, but moving the end while the start stays fixed.
            while (isTimeValid(point, point.getStart(), ((min + 1440) - (int) INTERVAL_SM) % 1440)) {
                min = ((min + 1440) - (int) INTERVAL_SM) % 1440;
            }
            while (isTimeValid(point, point.getStart(), (max + (int) INTERVAL_SM) % 1440)) {
                max = (max + (int) INTERVAL_SM) % 1440;
            }
        }
        return new Pair<>(min, max);
    }

    public void updateStart(Point point, int hope, float interval) {
        // The request is clamped to 0..1440, rounded to the interval and wrapped, so 1440 becomes
        // 0.
        hope = Math.min(hope, 1440);
        int min = 0;
        hope = ((int)(Math.round(Math.max(0,hope)/interval)*interval)) % 1440;
        boolean goUp = true;
        // Search outward from the requested time, alternating later and earlier candidates
        while(!isTimeValid(point, ((goUp) ? hope + min : hope + 1440 - min) % 1440, point.getEnd())
                && min < 1440) {
            // Candidates run hope, hope − interval, hope + interval, hope − 2·interval and so on.
            // With interval 15 and hope 100 they are 100, 85, 115, 70, 130.
            if(goUp) {
                min += (int) interval;
            }
            goUp = !goUp;
        }
        // The search stops once the offset reaches 1440. The last candidate is checked again, and
        // the start changes only if it is valid; otherwise the point stays as it was.
        if(isTimeValid(point, ((goUp) ? hope + min : hope + 1440 - min) % 1440, point.getEnd())) {
            point.setStart(((goUp) ? hope + min : hope + 1440 - min) % 1440);
            sort();
        }
    }

    public void updateEnd(Point point, int hope, float interval) {
        hope = Math.min(hope, 1440);
        int min = 0;
        hope = ((int)(Math.round(Math.max(0,hope)/interval)*interval)) % 1440;
        boolean goUp = true;
        // Same outward search as updateStart, but the candidates are for the end and the start
        // stays fixed.
        while(!isTimeValid(point, point.getStart(), ((goUp) ? hope + min : hope + 1440 - min) % 1440)
                && min < 1440) {
            if(goUp) {
                min += (int) interval;
            }
            goUp = !goUp;
        }

        if(isTimeValid(point, point.getStart(), ((goUp) ? hope + min : hope + 1440 - min) % 1440)) {
            // A point's end is moved by changing the next point's start, which is why isTimeValid
            // lets the next point's start follow the new end.
            point.next.setStart(((goUp) ? hope + min : hope + 1440 - min) % 1440);
            sort();
        }
    }

    @Nullable
    public Integer getInsertIndex(@Nullable Point point, int startTimeMinutes) {
        // Picks the point whose start is nearest the requested minute by plain difference, without
        // wrapping past midnight. On a tie, the earlier point in list order wins.
        Point p = points.get(0);
        int closest = 1440;
        for(Point sp : points) {
            if(Math.abs(startTimeMinutes - sp.getStart()) < closest) {
                closest = Math.abs(startTimeMinutes - sp.getStart());
                p = sp;
            }
        }
        Point next = null;
        if(point != null) next = point.next;
        // The spot is usable only when the gap before the nearest point, or the nearest point
        // itself, is longer than INTERVAL_SM, and that point is neither the given point nor the
        // one after it. Otherwise null is returned.
        if ((p.prev.getDuration() > (int) INTERVAL_SM || p.getDuration() > (int) INTERVAL_SM)
                && !p.equals(point)
                && !p.equals(next)) {
            return points.indexOf(p);
        }
        return null;
    }

    public Point insertNew(M.PumpMode mode, int insertIndex) {
        Point insert = points.get(insertIndex);
        // The new point takes up to 30 minutes from each side, and 10 less than that side's
        // length. Example: a point at 600 that follows a 120-minute gap and lasts 20 minutes gives
        // t = 30 and u = 10, so the new point starts at 570 and the old one moves to 610.
        int t = Math.min(insert.prev.getDuration() - 10, 30);
        int u = Math.min(insert.getDuration() - 10, 30);
        int start = 1440 + insert.getStart() - t;
        int end   = insert.getStart() + u;

        // Adding 1440 before the modulo keeps a start that falls before midnight positive.
        start %= 1440;
        end   %= 1440;

        insert.setStart(end);
        Point f = new Point(start, new PumpPrimitive(primitiveType, mode));
        add(f);
        return f;
    }

    public void move(Point point, int toIndex) {
        // Durations are recorded first because relinking points and changing their starts changes
        // the durations derived from them.
        Hashtable<Point, Integer> durations = new Hashtable<>();
        for(Point p : points) {
            durations.put(p, p.getDuration());
        }
        // The point is unlinked and spliced in before the point now at toIndex, and it takes over
        // that point's start.
        point.prev.next = point.next;
        point.next.prev = point.prev;
        Point nxt = points.get(toIndex);
        point.prev = nxt.prev;
        point.next = nxt;
        point.prev.next = point;
        point.next.prev = point;
        nxt = point.next;
        point.setStart(nxt.getStart());
        // Walks the ring once from the moved point's successor. Each point gets its predecessor's
        // new start plus the predecessor's recorded duration, so every point keeps its length
        // while the order changes.
        while(!nxt.equals(point)) {
            int offset = durations.get(nxt.prev);
            nxt.setStart((nxt.prev.getStart() + offset) % 1440);
            nxt = nxt.next;
        }
        sort();
    }

    /**
     * Tests whether the point can run from min to max. Its previous neighbour is treated as ending
     * at min and its next neighbour as starting at max, so only the other points can conflict. A
     * zero-length range is never valid.
     */
    private boolean isTimeValid(Point point, int min, int max) {
        if(min == max) return false;
        boolean valid = true;
        for(Point p : points) {
            int pStart = p.getStart();
            int pEnd = p.getEnd();
            if(p.equals(point.prev)) pEnd = min;
            if(p.equals(point.next)) pStart= max;
            // An interval whose start is not before its end wraps past midnight. A proposed range
            // with min > max also wraps, and it always conflicts with any other wrapping point.
            boolean spansMidNight = pStart >= pEnd;
            if(!p.equals(point)) {
                // Any other point with zero length makes the range invalid
                if( pStart == pEnd
                        || (spansMidNight && min < max && (checkBoundOverlap(0, pEnd, min, max)
                                                        || checkBoundOverlap(pStart, 1440, min, max)))
                        || (!spansMidNight && min < max && checkBoundOverlap(pStart, pEnd, min, max))
                        || (spansMidNight && min > max)
                        || (!spansMidNight && min > max
                            && (checkBoundOverlap(pStart, pEnd, min, 1440) || (checkBoundOverlap(pStart, pEnd, 0, max))))) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    private boolean checkBoundOverlap(int a, int b, int c, int d) {
        // True when the ranges (a,b) and (c,d) share any interior, or start or end at the same
        // minute while both are non-empty. Ranges that only touch end to start, like (0,60) and
        // (60,120), do not overlap, while (0,60) and (30,90) do.
        return (a > c && a < d)
                || (b > c && b < d)
                || (c > a && c < b)
                || (d > a && d < b)
                || (b == d && a != b && c != d)
                || (a == c && a != b && c != d);
    }

    public List<Point> badSchedulePoints(TDevice device) {
        List<Point> bad = new List<>();
        // A slave-mode point is bad when its primitive finds no master for this device.
        for(Point point : getPoints()) {
            if(point.getPumpPrimitive().getMode().isSlaveMode()
                    && point.getPumpPrimitive().master(device) == null) {
                bad.add(point);
            }
        }
        return bad;
    }

    /**
     * A copy in which each slave point carries the primitive its master runs at that time, with
     * the master as parentDevice. Slave points without a master, or whose master has no block
     * schedule, are kept as they are.
     */
    public BlockSchedule collapsedSchedule(TDevice device) {
        BlockSchedule out = new BlockSchedule(this);
        // Each point of the copy is resolved against the master at that point's start minute.
        // getPointForTime falls back to the master's first point when nothing covers that minute.
        for (Point point : out.points) {
            PumpPrimitive primitive = point.getPumpPrimitive();
            if (primitive.getMode().isSlaveMode()) {
                TDevice master = primitive.master(device);
                if (master != null && master.schedule instanceof BlockSchedule) {
                    Point masterPoint = ((BlockSchedule) master.schedule).getPointForTime(point.getStart());
                    if (masterPoint != null) {
                        point.setPrimitiveData(new List<>(masterPoint.getPrimitiveData()));
                        point.parentDevice = master;
                    }
                }
            }
        }
        return out;
    }

    /**
     * Points with a parameter outside the range the device can run, each with problemParam set.
     */
    public List<Point> checkForInvalidPoints(TDevice device) {
        List<Point> invalid = new List<>();
        for (Point point : points) {
            PumpPrimitive primitive = point.getPumpPrimitive();
            // Cleared first so marks from an earlier check do not remain. When several parameters
            // are out of range, the last one in params order is kept.
            point.problemParam = null;
            for (M.PumpParameterEntry entry : primitive.params()) {
                M.PumpSliderSettings settings = entry.sliderSettings(device.primitive, primitive.getMode(), device.model);
                Object value = primitive.get(entry);
                // Parameters without slider settings, or with non-numeric values, are not checked.
                if (settings != null && value instanceof Number
                        && (((Number) value).doubleValue() < settings.min.doubleValue() || ((Number) value).doubleValue() > settings.max.doubleValue())) {
                    point.problemParam = entry;
                }
            }
            if (point.problemParam != null) {
                invalid.add(point);
            }
        }
        return invalid;
    }

    /**
     * The point running at the minute, with a slave point resolved to its master's primitive.
     */
    @Nullable
    public Point getCalculatedCurrentPoint(int minute, TDevice device) {
        // Builds a full collapsed copy on each call.
        return collapsedSchedule(device).getPointForTime(minute);
    }

    /**
     * Speed at the minute in tenths of a percent: the point's MaxSpeed, or for a transition the
     * speed interpolated between its neighbours. Null when the point gives none.
     */
    @Nullable
    public static Double intensity(TDevice device, int minute, Point point) {
        Object speed = point.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
        if (speed instanceof Short) {
            return (double) (Short) speed;
        }
        // Transition interpolation uses the device's own schedule, and it gives 0.0 when that
        // schedule cannot interpolate.
        if (point.getPumpPrimitive().getMode() == M.PumpMode.Transition && device.schedule instanceof BlockSchedule) {
            return (double) ((BlockSchedule) device.schedule).getIntensityForTime(minute);
        }
        return null;
    }

    /**
     * Flow at the minute in gallons (litres when metric) per hour, from the device's maximum
     * flow. Null without a flow range or a speed.
     */
    @Nullable
    public static Double rate(TDevice device, int minute, Point point, boolean metric) {
        Double intensity = intensity(device, minute, point);
        if (intensity == null || device.flowRange == null || device.flowRange.maxGph == null) {
            return null;
        }
        // Intensity is in tenths of a percent, so it is divided by 1000, and metric multiplies by
        // 3.78541 litres per gallon. Example: maxGph 2000 at intensity 500 gives 1000 per hour, or
        // 3785.41 when metric.
        return device.flowRange.maxGph * (intensity / 1000.0) * (metric ? 3.78541 : 1.0);
    }
}
