package com.c2.comm.model.schedule;

import androidx.annotation.Nullable;
import android.util.Pair;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

import java.util.Hashtable;

/**
 * Schedule of Points over one 1440-minute day, where the time just after 1439 is 0; the selection
 * is not stored but comes from currentTime.
 */
public class PointSchedule extends Schedule {

    // create a new Schedule
    public PointSchedule(byte[][] data) {
        super(M.PrimitiveType.VisualV1, data);
    }

    public PointSchedule(PointSchedule schedule) {
        super(schedule);
    }

    /**
     * The lighting schedules of the devices as one: a point at every time any of them has one,
     * carrying each device's interpolated levels there, and the sunrise and sunset flags found at
     * that time. Null when no device holds a point schedule.
     */
    @Nullable
    public static PointSchedule collapsedSchedule(java.util.List<TDevice> devices) {
        List<PointSchedule> schedules = new List<>();
        for (TDevice device : devices) {
            if (device.schedule instanceof PointSchedule) {
                schedules.add((PointSchedule) device.schedule);
            }
        }
        if (schedules.isEmpty()) {
            return null;
        }
        PointSchedule out = new PointSchedule(new byte[0][]);
        out.currentTime = schedules.get(0).currentTime;
        for (PointSchedule schedule : schedules) {
            for (Point point : schedule.points) {
                Point existing = out.points.find(p -> p.getTime() == point.getTime());
                if (existing == null) {
                    LightPrimitive light = new LightPrimitive(new Hashtable<M.VisualID, Short>());
                    for (PointSchedule other : schedules) {
                        Point at = other.points.find(p -> p.getTime() == point.getTime());
                        light.overlay(at != null ? at.getLightPrimitive() : other.getIntensitiesAtTime(point.getTime()).getValue0());
                    }
                    existing = new Point(point.getTime(), light);
                    existing.setFlags(point.getFlags());
                    out.add(existing);
                } else {
                    existing.set(point.getFlags());
                }
            }
        }
        out.setLastCrc(out.crc());
        return out;
    }

    /**
     * A time near the given one with no point within half the interval, or null when the day has
     * no room left.
     */
    @Nullable
    public Integer getTimeWithoutPoint(int time, float interval, boolean fromLive) {
        if (points.size() >= (int) (1440 / interval)) {
            return null;
        }
        return updatePoint(null, time, fromLive, interval) % 1440;
    }

    /**
     * Leaves one sunrise and one sunset point: the first flagged of each is kept, and with two or
     * more points a missing one goes to the first (sunrise) or last (sunset) point of the day.
     */
    public void fixFlags() {
        sort();
        Point sunrise = getSunrisePoint();
        Point sunset = getSunsetPoint();
        if (sunrise != null && sunrise.equals(sunset)) {
            sunset = null;
        }
        if (points.size() >= 2) {
            if (sunrise == null) {
                sunrise = points.find(p -> !p.has(Point.FLAG_SUNSET));
            }
            if (sunset == null) {
                for (int i = points.size() - 1; i >= 0; i--) {
                    if (!points.get(i).equals(sunrise)) {
                        sunset = points.get(i);
                        break;
                    }
                }
            }
        }
        for (Point p : points) {
            p.setFlags((byte) (p.getFlags() & ~(Point.FLAG_SUN | Point.FLAG_SUNRISE | Point.FLAG_SUNSET)));
        }
        if (sunrise != null) {
            sunrise.set((byte) (Point.FLAG_SUN | Point.FLAG_SUNRISE));
        }
        if (sunset != null) {
            sunset.set((byte) (Point.FLAG_SUN | Point.FLAG_SUNSET));
        }
    }

    // select the previous point
    @Override
    public void selectPrev() {
        Point p = getSelected();
        if (p != null) {
            setSelected(p.prev);
        }
        // otherwise select by time
        else {
            // With nothing selected, pick the last point strictly before the current time. An
            // empty points selects nothing.
            for (int i = points.size() - 1; i >= 0; i--) {
                if (currentTime > points.get(i).getTime()) {
                    setSelected(points.get(i));
                    return;
                }
            }
            // No point is earlier, so wrap around to the last point of the day.
            if (!points.isEmpty()) {
                setSelected(points.get(points.size() - 1));
            }
        }
    }

    // select the next point
    @Override
    public void selectNext() {
        Point p = getSelected();
        if (p != null) {
            setSelected(p.next);
        }
        // otherwise select by time
        else {
            // Pick the first point strictly after the current time, or wrap to the first point; an
            // empty points selects nothing.
            for (Point p1 : points) {
                if (currentTime < p1.getTime()) {
                    setSelected(p1);
                    return;
                }
            }
            if (!points.isEmpty()) {
                setSelected(points.get(0));
            }
        }
    }

    // select a specific point to be active
    @Override
    public void setSelected(@Nullable Point point) {
        // Null leaves the current time unchanged. Selecting only moves currentTime, and
        // getSelected finds the point again from it.
        if (point != null) {
            currentTime = point.getTime();
        }
    }

    // get the current active point.
    // if we aren't on an active point, this will be null
    @Override
    @Nullable
    public Point getSelected() {
        // A point counts as selected within INTERVAL_SM / 2 + 1 minutes, e.g. under 6 if
        // INTERVAL_SM is 10. The closest wins, and on a tie the earlier in the list is kept
        // because the test is strict.
        float loLim = (INTERVAL_SM / 2) + 1;
        Point selected = null;
        for (Point p : points) {
            if (Math.abs(p.getTime() - currentTime) < loLim) {
                loLim = Math.abs(p.getTime() - currentTime);
                selected = p;
            }
        }
        return selected;
    }

    // get a new Primitive containing a set of intensities for the currentTime
    public org.javatuples.Pair<LightPrimitive, Boolean> getIntensitiesAtCurrentTime() {
        return getIntensitiesAtTime(currentTime);
    }

    // update the current time, with snapping
    public void setCurrentTimeWithSnap(int time, float increment) {
        // Set the raw time first, because getSelected reads currentTime.
        currentTime = time;
        // if we're close enough to an active point, focus it
        Point p = getSelected();
        if (p != null) {
            currentTime = p.getTime();
        }
        // otherwise, just snap to grid
        else {
            // The division is float because increment is float: time 47, increment 15 gives 3.13,
            // rounds to 3, so the result is 45.
            currentTime = (int) (Math.round(time / increment) * increment);
        }
    }

    // for call of setIntensitiesAtTime(currentTime, intensities)
    public boolean setIntensitiesAtCurrentTime(LightPrimitive intensities) {
        return setIntensitiesAtTime(currentTime, intensities);
    }

    // as above, adding no point once the schedule holds maxPoints
    public boolean setIntensitiesAtCurrentTime(LightPrimitive intensities, int maxPoints) {
        if (getSelected() == null && points.size() >= maxPoints) {
            return false;
        }
        return setIntensitiesAtTime(currentTime, intensities);
    }

    // if a point is selected, update it
    // otherwise, insert a new point into the schedule
    public boolean setIntensitiesAtTime(int time, LightPrimitive intensities) {
        Point point = getSelected();
        if (point != null) {
            // Returns false when an existing point was changed and true when a new point was
            // inserted.
            point.setLightPrimitive(intensities);
            return false;
        }
        else {
            time = (int) (Math.round(time / INTERVAL_SM) * INTERVAL_SM) % 1440;
            final int snapped = time;
            Point existing = points.find(p -> p.getTime() == snapped);
            if (existing != null) {
                existing.setLightPrimitive(intensities);
                return false;
            }
            add(new Point(time, intensities));
            return true;
        }
    }

    // return a Light Primitive for the specified time, and whether a point stands at that time
    public org.javatuples.Pair<LightPrimitive, Boolean> getIntensitiesAtTime(int time) {
        // With fewer than two points the loop never runs; one point gives its own levels and no
        // point gives this empty primitive.
        LightPrimitive intensities = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        if (points.size() == 1) {
            for (M.VisualID iv : points.get(0).getLightPrimitive().visuals()) {
                intensities.add(iv, points.get(0).getLightPrimitive().get(iv));
            }
        }
        // Math.max keeps the bound at 0 for an empty list.
        for (int i = 0; i < Math.max(points.size() - 1, 0); i++) {
            Point a = points.get(i);
            Point b = points.get(i + 1);
            boolean between = (time >= a.getTime() && time <= b.getTime());
            // before the first point: interpolate from the last point of the previous day
            if (i == 0 && (time < a.getTime())) {
                Point last = points.get(points.size() - 1);
                b = a;
                a = new Point(last.getTime() - 1440, last.getLightPrimitive());
                between = true;
            }
            // after the last point: interpolate to the first point of the next day
            else if (i == points.size() - 2 && !between) {
                Point first = points.get(0);
                a = b;
                b = new Point(first.getTime() + 1440, first.getLightPrimitive());
                between = true;
            }
            if (between) {
                for (M.VisualID iv : a.getLightPrimitive().visuals()) {
                    short aInt = a.getLightPrimitive().get(iv);
                    float bInt = b.getLightPrimitive().get(iv);
                    // This is the line through (a.time, aInt) and (b.time, bInt). For a at 600
                    // with 0 and b at 720 with 1200, the slope is 10, and time 660 gives 600.
                    float slope = (bInt - aInt) / (b.getTime() - a.getTime());
                    intensities.add(iv, (short) Math.round(slope * time + (aInt - a.getTime() * slope)));
                }
                // The first matching pair wins. The ends are inclusive, so at a point's exact time
                // that point's value is returned.
                break;
            }
        }
        return new org.javatuples.Pair<>(intensities, points.contains(p -> p.getTime() == time));
    }

    // get a pointer to the Sunrise Point of this Schedule
    @Nullable
    public Point getSunrisePoint() {
        for (Point p : points) {
            if (p.has(Point.FLAG_SUNRISE)) {
                return p;
            }
        }
        return null;
    }

    // get a pointer to the Sunset Point of this Schedule
    @Nullable
    public Point getSunsetPoint() {
        for (Point p : points) {
            if (p.has(Point.FLAG_SUNSET)) {
                return p;
            }
        }
        return null;
    }

    // find two distinct Points that share the same time
    @Nullable
    private Pair<Point, Point> getBadPointsToMove() {
        // Compares every pair of points and returns the first two distinct ones found at the same
        // time, or null if all times differ.
        for (Point p : points) {
            for (Point p1 : points) {
                if (p.getTime() == p1.getTime() && !p.equals(p1)) {
                    return new Pair<>(p, p1);
                }
            }
        }
        return null;
    }

    // update the selected point to the specified time
    public void updateSelectedPoint(int proposedTime, float snapMinutes) {
        updateSelectedPoint(proposedTime, false, snapMinutes);
    }

    // update the selected point to the specified time
    public void updateSelectedPoint(int proposedTime, boolean fromLive, float snapMinutes) {
        // When nothing is selected, updatePoint moves no point and currentTime only goes to the
        // nearest free time.
        currentTime = updatePoint(getSelected(), proposedTime, fromLive, snapMinutes);
    }

    // update a Point to the specified time
    public int updatePoint(@Nullable Point point, int proposedTime, float snapMinutes) {
        return updatePoint(point, proposedTime, false, snapMinutes);
    }

    // update a Point to the specified time
    // if fromLive, take the current times of all Points as their previous times
    public int updatePoint(@Nullable Point point, int proposedTime, boolean fromLive, float snapMinutes) {
        // Resets the baseline times to the current layout. Without fromLive, the previous times
        // from an earlier call remain the baseline for the scaling below.
        if (fromLive) {
            for (Point p : points) {
                p.setPrevTime(p.getTime());
            }
        }
        // a sunrise or sunset point moves together with its counterpart
        Point other = null;
        if (point != null) {
            if (point.has(Point.FLAG_SUNRISE)) {
                other = getSunsetPoint();
            }
            else if (point.has(Point.FLAG_SUNSET)) {
                other = getSunrisePoint();
            }
        }
        if (point != null && other != null) {
            boolean controlled;
            // the time we would naturally be
            int calcTimeOne = (int)(Math.round(proposedTime / snapMinutes) * snapMinutes) % 1440;

            // Counts start at 1. numBefore counts the points on the arc from point to other by
            // previous time, and numAfter counts the rest.
            int numBefore = 1;
            int numAfter = 1;
            for (Point p : points) {
                if (!p.equals(point) && !p.equals(other)) {
                    controlled = TimeUtilities.timeIsBetween(p.getPrevTime(), point.getPrevTime(), other.getPrevTime());
                    if (controlled) {
                        numBefore++;
                    }
                    else {
                        numAfter++;
                    }
                }
            }

            // Each arc keeps INTERVAL_SM minutes per point. For other at 1200, numAfter 3,
            // numBefore 4 and an interval of 10, minLimit is 1230 and maxLimit is 1160.
            int minLimit = (other.getTime() + numAfter * (int) INTERVAL_SM) % 1440;
            int maxLimit = (other.getTime() + 1440 - numBefore * (int) INTERVAL_SM) % 1440;
            // A window that does not cross midnight is a plain clamp. A window that wraps forbids
            // only the gap between maxLimit and minLimit, and a time in that gap goes to the
            // nearer end.
            if (minLimit < maxLimit) {
                calcTimeOne = Math.min(Math.max(calcTimeOne, minLimit), maxLimit);
            }
            else {
                if (calcTimeOne > maxLimit && calcTimeOne < minLimit) {
                    if (Math.abs(maxLimit - calcTimeOne) > Math.abs(minLimit - calcTimeOne)) {
                        calcTimeOne = minLimit;
                    }
                    else {
                        calcTimeOne = maxLimit;
                    }
                }
            }
            point.setTime(calcTimeOne);
            // seg2 is the forward arc from other's old time to point's old time, and seg1 is the
            // rest of the day. For other at 1200 and point at 300, seg2 is 540 and seg1 is 900.
            // targ1 and targ2 are the same arcs for the new times.
            int seg2 = (point.getPrevTime() < other.getPrevTime() ? point.getPrevTime() + 1440 : point.getPrevTime())
                    - other.getPrevTime();
            int seg1 = 1440 - seg2;
            int targ2 = (point.getTime() < other.getTime() ? point.getTime() + 1440 : point.getTime())
                    - other.getTime();
            int targ1 = 1440 - targ2;

            for (Point p : points) {
                if (!p.equals(point) && !p.equals(other)) {
                    controlled = TimeUtilities.timeIsBetween(p.getPrevTime(), point.getPrevTime(), other.getPrevTime());
                    if (controlled) {
                        // Points on point's arc keep their share of that arc. Each offset from
                        // point is scaled by targ1/seg1 and truncated by integer division.
                        int adj = ((p.getPrevTime() < point.getPrevTime() ? 1440 : 0) + p.getPrevTime()) - point.getPrevTime();
                        adj = (targ1 * adj) / (seg1);
                        p.setTime((point.getTime() + adj) % 1440);
                    }
                    else {
                        // Points on the other arc are scaled by targ2/seg2, counted from other's
                        // previous time.
                        int adj = (((p.getPrevTime() < other.getPrevTime() ? 1440 : 0) + p.getPrevTime()) - other.getPrevTime());
                        adj = (targ2 * adj) / (seg2);
                        p.setTime((other.getPrevTime() + adj) % 1440);
                    }
                    // Re-snapping to the INTERVAL_SM grid can put two points on one time; the loop
                    // below spreads them apart.
                    p.setTime((int)(Math.round(p.getTime() / INTERVAL_SM) * INTERVAL_SM) % 1440);
                }
            }

            // spread Points that ended up on the same time
            Pair<Point, Point> badPoints = getBadPointsToMove();
            while (badPoints != null) {
                // Sunrise and sunset points are never shifted while spreading, so such a side
                // starts as null.
                Point before = !badPoints.first.hasAny(new byte[]{Point.FLAG_SUNRISE, Point.FLAG_SUNSET})
                        ? badPoints.first : null;
                Point after = !badPoints.second.hasAny(new byte[]{Point.FLAG_SUNRISE, Point.FLAG_SUNSET})
                        ? badPoints.second : null;
                // Walk outward one neighbour at a time until there is a gap over 10 minutes. Then
                // shift the chain 10 minutes into that gap and look again for duplicates.
                while (true) {
                    // move after
                    if (after != null
                            && (TimeUtilities.minuteDifference(after.next.getTime(), after.getTime()) > 10)) {
                        Point p = badPoints.second;
                        while (!p.equals(after.next)) {
                            p.setTime((p.getTime() + 10) % 1440);
                            p = p.next;
                        }
                        break;
                    }
                    // move before
                    if (before != null
                            && (TimeUtilities.minuteDifference(before.getTime(), before.prev.getTime()) > 10)) {
                        Point p = badPoints.first;
                        while (!p.equals(before.prev)) {
                            // Adding 1430 mod 1440 subtracts 10 and stays non-negative, so 5
                            // becomes 1435.
                            p.setTime((p.getTime() + 1430) % 1440);
                            p = p.prev;
                        }
                        break;
                    }

                    // The walk stops before a sunrise or sunset point and does not reach it.
                    if (before != null && !before.prev.hasAny(new byte[]{Point.FLAG_SUNRISE, Point.FLAG_SUNSET})) {
                        before = before.prev;
                    }
                    else {
                        before = null;
                    }
                    if (after != null && !after.next.hasAny(new byte[]{Point.FLAG_SUNRISE, Point.FLAG_SUNSET})) {
                        after = after.next;
                    }
                    else {
                        after = null;
                    }
                }
                badPoints = getBadPointsToMove();
            }
            sort();
            return calcTimeOne;
        }
        else {
            // Candidates run t, t+s, t-s, t+2s, t-2s for snap s. Times outside 0 to 1439 are
            // skipped, and a time is free when no other point lies within s/2.
            int calcTime1 = (int) (Math.round(proposedTime / snapMinutes) * snapMinutes);
            boolean found = false;
            int iter = 0;
            boolean forward = false;
            while (!found) {
                // check if our given time is free
                if (calcTime1 >= 0 && calcTime1 < 1440) {
                    found = true;
                    for (Point p : points) {
                        if (!p.equals(point) && Math.abs(p.getTime() - calcTime1) < (snapMinutes / 2.0f)) {
                            found = false;
                        }
                    }
                }
                // otherwise search alternately later and earlier, moving further each step
                if (!found) {
                    iter += (int) snapMinutes;
                    forward = !forward;
                    if (forward) {
                        calcTime1 += iter;
                    }
                    else {
                        calcTime1 -= iter;
                    }
                }
            }
            // With a null point nothing moves; only the free time is returned.
            if (point != null){
                point.setTime(calcTime1);
            }
            sort();
            return calcTime1;
        }
    }

    // return a dummy schedule.
    public static PointSchedule createSchedule() {
        PointSchedule out = new PointSchedule(new byte[0][]);
        List<M.VisualID> visualIDS = new List<>();
        int count = M.VisualID.allLed().length;
        // Seven draws with replacement, with repeats skipped, give 1 to 7 distinct LED visuals.
        for (int i = 0; i < 7; i++) {
            double random = Math.random();
            int number = (int) Math.round(random * count);
            // Rounding random * count can give count itself, which this clamps to the last index.
            number = Math.min(number, count - 1);
            M.VisualID id = M.VisualID.allLed()[number];
            if (!visualIDS.contains(id)) {
                visualIDS.add(id);
            }
        }
        for (int i = 1; i < 10; i++) {
            // Points fall at 144, 288, up to 1296 (i = 1 to 9), so none lands at midnight.
            int iterTime = (int) Math.floor(i * (1440.0 / 10.0));
            LightPrimitive liPrim = new LightPrimitive(new Hashtable<M.VisualID, Short>());
            for (M.VisualID id : visualIDS) {
                double random = (Math.random() * 0.5) + 0.5;
                // sin² is 0 at midnight and 1 at 720. For i = 5 this gives 500 to 1000.
                liPrim.add(id, (short) Math.round(
                        Math.pow(Math.sin((iterTime * Math.PI) / 1440.0), 2.0) * random * 1000.0));
            }
            // Brightness is 800 for i = 4 to 7 and 200 otherwise.
            short brightness = (short) ((i > 3 && i < 8) ? 800 : 200);
            liPrim.add(M.VisualID.Brightness, brightness);
            Point p = new Point(iterTime, liPrim);
            // Sunrise falls at 432 and sunset at 1152.
            if (i == 3) {
                p.set(Point.FLAG_SUNRISE);
            }
            else if (i == 8) {
                p.set(Point.FLAG_SUNSET);
            }
            out.add(p);
        }
        return out;
    }

}
