/*
 * Exercises BlockSchedule's editing operations on three pump blocks: inserting, deleting, moving,
 * dragging a start or an end, and finding Sync blocks with no master. Blocks are kept sorted by
 * start, and each one runs until the next begins, with the last wrapping to midnight. Durations
 * therefore follow from starts alone.
 */
package com.c2.comm.model.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Pair;

import com.c2.comm.M;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The edits of the flow editor on a pump's block schedule: blocks at 0, 600 and 1200.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockScheduleTest {
    private BlockSchedule schedule;
    private Point constant, pulse, random;

    private static Point block(int start, M.PumpMode mode) {
        return new Point(start, new PumpPrimitive(M.PrimitiveType.PumpV1, mode));
    }

    @Before
    public void setUp() {
        schedule = new BlockSchedule(new byte[0][]);
        constant = block(0, M.PumpMode.ConstantSpeed);
        pulse = block(600, M.PumpMode.Pulse);
        random = block(1200, M.PumpMode.Random);
        // The blocks are added out of order, and the order 0, 600, 1200 asserted later shows that
        // add sorts them by start.
        schedule.add(random);
        schedule.add(constant);
        schedule.add(pulse);
    }

    private void assertStarts(int... starts) {
        assertEquals(starts.length, schedule.points.size());
        for (int i = 0; i < starts.length; i++) {
            assertEquals(starts[i], schedule.points.get(i).getStart());
        }
    }

    @Test
    public void insertingTakesTimeFromBothNeighboursAndDeletingGivesItBack() {
        // Inserting at pulse's index takes 30 minutes from each neighbour. Constant now ends at
        // 570, the new feed block runs 570 to 630, and pulse starts at 630.
        Point feed = schedule.insertNew(M.PumpMode.Feed, schedule.points.indexOf(pulse));

        assertStarts(0, 570, 630, 1200);
        assertSame(feed, schedule.points.get(1));
        assertEquals(M.PumpMode.Feed, feed.getPumpPrimitive().getMode());
        // The new block is linked to pulse, the block that follows it.
        assertSame(pulse, feed.next);

        schedule.delete(feed);

        // The next block starts at the middle of the deleted one.
        assertStarts(0, 600, 1200);
        assertSame(pulse, schedule.points.get(1));
    }

    @Test
    public void theLastBlockCannotBeDeletedAndALoneBlockStartsAtMidnight() {
        schedule.delete(pulse);
        schedule.delete(random);
        assertStarts(0);
        // A lone block covers the whole day of 1440 minutes.
        assertEquals(1440, schedule.points.get(0).getDuration());

        // Deleting the last remaining block is ignored.
        schedule.delete(constant);
        assertEquals(1, schedule.points.size());
    }

    @Test
    public void movingABlockKeepsEveryBlockLength() {
        // Random keeps its 240 minutes from 1200 to 1440, and the others keep 600. Constant runs 0
        // to 600, random 600 to 840, and pulse 840 to 1440.
        schedule.move(random, 1);

        assertStarts(0, 600, 840);
        assertSame(random, schedule.points.get(1));
        assertEquals(600, constant.getDuration());
        assertEquals(240, random.getDuration());
        assertEquals(600, pulse.getDuration());
    }

    @Test
    public void aStartMayMoveUntilANeighbourWouldVanish() {
        // Pulse may start anywhere from 5 to 1195. That leaves constant at least 5 minutes after
        // its start at 0, and pulse at least 5 minutes before random at 1200.
        Pair<Integer, Integer> range = schedule.getValidStartRange(pulse);
        assertEquals(5, (int) range.first);
        assertEquals(1195, (int) range.second);

        // Past the end of the block the nearest allowed time on the grid is taken.
        schedule.updateStart(pulse, 1300, 15);
        assertEquals(1185, pulse.getStart());

        // Moving constant's end to 300 moves the start of the following block, pulse, with it.
        schedule.updateEnd(constant, 300, 15);
        assertEquals(300, pulse.getStart());
    }

    @Test
    public void slaveBlocksWithoutAMasterAreBad() {
        // A Sync block at 900 with no master ahead of it is reported as the only bad point.
        Point sync = block(900, M.PumpMode.Sync);
        schedule.add(sync);

        assertEquals(1, schedule.badSchedulePoints(new com.c2.comm.model.TDevice("0a2114P01ab00", M.Model.Nero5)).size());
        assertSame(sync, schedule.badSchedulePoints(new com.c2.comm.model.TDevice("0a2114P01ab00", M.Model.Nero5)).get(0));
    }
}
