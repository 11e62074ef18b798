/*
 * Checks PointSchedule's level interpolation across the day, selection and insertion at
 * currentTime, backup and undo, repair of sunrise and sunset flags, and the cases of one point and
 * no points. Points are kept sorted by time. Between two points each channel's level changes
 * linearly, wrapping from the last point to the first across midnight.
 */
package com.c2.comm.model.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.c2.comm.M;

import org.javatuples.Pair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

/**
 * A lighting schedule with Blue off at 600 and at 1200 (1000 in tenths of a percent) at 720.
 */
@RunWith(RobolectricTestRunner.class)
public class PointScheduleTest {
    private PointSchedule schedule;
    private Point dawn, noon;

    /**
     * Builds a point whose light primitive sets only Blue.
     */
    private static Point point(int time, short blue) {
        LightPrimitive light = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        light.add(M.VisualID.Blue, blue);
        return new Point(time, light);
    }

    @Before
    public void setUp() {
        schedule = new PointSchedule(new byte[0][]);
        dawn = point(600, (short) 0);
        noon = point(720, (short) 1200);
        schedule.add(noon);
        schedule.add(dawn);
    }

    private short blueAt(int time) {
        return schedule.getIntensitiesAtTime(time).getValue0().get(M.VisualID.Blue);
    }

    @Test
    public void levelsAreInterpolatedBetweenPointsAndAcrossMidnight() {
        // 660 is halfway from 600 (level 0) to 720 (level 1200), which gives 600.
        assertEquals(600, blueAt(660));
        assertEquals(0, blueAt(600));
        assertEquals(1200, blueAt(720));
        // From 720 (1200) over midnight to 600 of the next day (0): 0:00 lies 720 of 1320 minutes in.
        assertEquals(545, blueAt(0));
        // 900 is 180 of the 1320 minutes after 720, so 1200 − 1200 × 180 / 1320 ≈ 1036.
        assertEquals(1036, blueAt(900));

        // The Boolean says whether the time falls exactly on a point: true at 600, false a minute
        // later.
        Pair<LightPrimitive, Boolean> atPoint = schedule.getIntensitiesAtTime(600);
        assertTrue(atPoint.getValue1());
        assertFalse(schedule.getIntensitiesAtTime(601).getValue1());
    }

    @Test
    public void aPointIsSelectedNearTheCurrentTimeAndNewLevelsGoOnTheGrid() {
        // 603 lies close to dawn at 600, so dawn is selected. 652 is far from both points and
        // selects nothing.
        schedule.currentTime = 603;
        assertSame(dawn, schedule.getSelected());

        schedule.currentTime = 652;
        assertNull(schedule.getSelected());
        LightPrimitive levels = point(0, (short) 300).getLightPrimitive();
        // The new point is placed on the grid at 650 and sits second in time order. The last
        // argument acts as a point limit: with two points a third is accepted, with three the next
        // is refused.
        assertTrue(schedule.setIntensitiesAtCurrentTime(levels, 3));
        assertEquals(650, schedule.points.get(1).getTime());

        // A full schedule takes no new point.
        schedule.currentTime = 1000;
        assertFalse(schedule.setIntensitiesAtCurrentTime(levels, 3));
        assertEquals(3, schedule.points.size());
    }

    @Test
    public void undoRestoresThePointsOfTheBackup() {
        // Changes made after the backup are thrown away by revertToPreviousSetting, which restores
        // both original points and their levels.
        schedule.backUpCurrentSettings();
        schedule.points.clear();
        schedule.add(point(100, (short) 5));

        schedule.revertToPreviousSetting();

        assertEquals(2, schedule.points.size());
        assertEquals(600, schedule.points.get(0).getTime());
        assertEquals(1200, schedule.points.get(1).getLightPrimitive().get(M.VisualID.Blue));
    }

    @Test
    public void fixFlagsLeavesOneSunriseAndOneSunset() {
        Point late = point(1000, (short) 0);
        schedule.add(late);
        // Dawn and noon get the same flag byte, so two points claim the same role.
        dawn.set((byte) 6);
        noon.set((byte) 6);

        // fixFlags leaves sunrise on dawn, moves sunset to late, the last point, and clears
        // sunrise from noon.
        schedule.fixFlags();

        assertSame(dawn, schedule.getSunrisePoint());
        assertSame(late, schedule.getSunsetPoint());
        assertFalse(noon.has(Point.FLAG_SUNRISE));
        // A point that holds sunrise cannot be deleted, while an unflagged one can.
        assertFalse(dawn.canDelete());
        assertTrue(noon.canDelete());
    }

    @Test
    public void aLonePointGivesItsLevelsAllDay() {
        // With one point there is nothing to interpolate toward, so its level holds at every time.
        schedule.points.clear();
        schedule.add(noon);
        assertEquals(1200, blueAt(300));
        assertEquals(1200, blueAt(720));
    }

    @Test
    public void anEmptyScheduleSelectsNothing() {
        // Stepping the selection on an empty schedule must leave it null and must not throw.
        schedule.points.clear();
        schedule.selectNext();
        schedule.selectPrev();
        assertNull(schedule.getSelected());
    }
}
