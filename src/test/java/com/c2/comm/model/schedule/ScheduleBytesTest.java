/*
 * Round-trips schedules through the bytes of the Schedule1 attribute. save fills a
 * SetC2AttrFsciRequest, and Answers.written takes back the bytes of each slot. read feeds slots,
 * the reported checksum and the primitive type into Schedule.parse, which gives a BlockSchedule
 * for PumpV1 and a PointSchedule for VisualV1. dirty compares the schedule's own crc with the
 * checksum the device reported, and emptied slots are written until markClean.
 */
package com.c2.comm.model.schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.c2.comm.M;
import com.c2.comm.model.Answers;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;

/**
 * A schedule written to Schedule1 and read back from the device's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleBytesTest {
    private final TDevice device = new TDevice("0a2114P01ab00", M.Model.Nero5);

    /**
     * A pump block with only MaxSpeed set, so the speed can be found again after the round trip.
     */
    private static Point block(int start, M.PumpMode mode, short speed) {
        PumpPrimitive primitive = new PumpPrimitive(M.PrimitiveType.PumpV1, mode);
        primitive.set(M.PumpParameterEntry.MaxSpeed, speed);
        return new Point(start, primitive);
    }

    private static Map<Integer, byte[]> save(Schedule schedule, TDevice device) {
        // The request gets a no-op callback because it is only filled here, never sent.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, r -> {});
        schedule.save(request, device);
        return Answers.written(request, M.C2Attribute.Schedule1);
    }

    /**
     * The crc given here stands for the checksum the device would report, and it decides dirty
     * after parsing. parse must succeed before result is cast to Schedule.
     */
    private static Schedule read(TDevice device, M.PrimitiveType type, short crc, byte[][] slots) {
        Schedule reader = new Schedule();
        boolean parsed = reader.parse(new Answers()
                .with(M.C2Attribute.Schedule1Checksum, ByteUtilities.getBytes(crc))
                .with(M.C2Attribute.Schedule1, slots)
                .with(M.C2Attribute.PrimitiveType, new byte[]{type.getValue()})
                .answer(device), device);
        assertTrue(parsed);
        return (Schedule) reader.result();
    }

    @Test
    public void aPumpScheduleKeepsItsBlocksAndChecksumThroughTheDevice() {
        BlockSchedule schedule = new BlockSchedule(new byte[0][]);
        schedule.add(block(0, M.PumpMode.ConstantSpeed, (short) 400));
        schedule.add(block(480, M.PumpMode.Pulse, (short) 900));
        schedule.add(block(1260, M.PumpMode.Feed, (short) 100));
        // The crc is taken before the save so it can be handed back as the device's stored
        // checksum.
        short crc = schedule.crc();

        Map<Integer, byte[]> slots = save(schedule, device);
        // Each point gets its own slot in order, so slot 1 holds the block at 480.
        assertEquals(3, slots.size());
        // time 480 LE, active flag, then the mode byte and its parameters: 3 + 26 bytes
        assertEquals(29, slots.get(1).length);
        assertArrayEquals(new byte[]{(byte) 0xE0, 0x01, 0x01, M.PumpMode.Pulse.getValue()}, java.util.Arrays.copyOf(slots.get(1), 4));

        // Answers.slots turns the slot map back into the array form that read expects.
        Schedule read = read(device, M.PrimitiveType.PumpV1, crc, Answers.slots(slots));
        assertTrue(read instanceof BlockSchedule);
        assertEquals(3, read.points.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(schedule.points.get(i).getData(), read.points.get(i).getData());
        }
        // The same points give the same crc. It equals the reported checksum, so the read schedule
        // is clean.
        assertEquals(crc, read.crc());
        assertFalse(read.dirty());
        assertEquals((short) 900, read.points.get(1).getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed));
    }

    @Test
    public void aSaveClearsTheSlotsOfDeletedBlocksAndMarksTheScheduleClean() {
        // Three blocks are read straight from their own bytes.
        Schedule read = read(device, M.PrimitiveType.PumpV1, (short) 0, new byte[][]{
                block(0, M.PumpMode.ConstantSpeed, (short) 400).getData(),
                block(600, M.PumpMode.Random, (short) 700).getData(),
                block(1200, M.PumpMode.Feed, (short) 100).getData()});
        // The device's checksum differs from the points' own.
        assertTrue(read.dirty());

        ((BlockSchedule) read).delete(read.points.get(2));
        // Two points remain, yet three slots are written, the third one empty so the deleted block
        // is cleared. Saving alone does not make the schedule clean.
        Map<Integer, byte[]> slots = save(read, device);
        assertEquals(3, slots.size());
        assertEquals(0, slots.get(2).length);
        assertTrue(read.dirty());

        // markClean takes the current points as matching the device.
        read.markClean();
        assertFalse(read.dirty());
        // The emptied slot has been written, so later saves leave it out.
        assertEquals(2, save(read, device).size());
    }

    @Test
    public void aLightingScheduleKeepsItsLevelsAndFlags() {
        // A sunrise at 420 with Blue and UV, and an evening point at 1140 with both channels too.
        PointSchedule schedule = new PointSchedule(new byte[0][]);
        LightPrimitive morning = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        morning.add(M.VisualID.Blue, (short) 800);
        morning.add(M.VisualID.UV, (short) 300);
        Point sunrise = new Point(420, morning);
        sunrise.set((byte) 6);
        schedule.add(sunrise);
        LightPrimitive evening = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        evening.add(M.VisualID.Blue, (short) 0);
        evening.add(M.VisualID.UV, (short) 50);
        schedule.add(new Point(1140, evening));

        Map<Integer, byte[]> slots = save(schedule, device);
        // 3 header bytes, the count, 3 bytes per visual
        assertEquals(3 + 1 + 2 * 3, slots.get(0).length);

        // The schedule's own crc is passed as the reported checksum. VisualV1 makes parse build a
        // PointSchedule, and the sunrise flag survives.
        Schedule read = read(device, M.PrimitiveType.VisualV1, schedule.crc(), Answers.slots(slots));
        assertTrue(read instanceof PointSchedule);
        assertEquals(2, read.points.size());
        assertNotNull(((PointSchedule) read).getSunrisePoint());
        assertEquals(420, ((PointSchedule) read).getSunrisePoint().getTime());
        assertEquals(800, read.points.get(0).getLightPrimitive().get(M.VisualID.Blue));
        assertEquals(50, read.points.get(1).getLightPrimitive().get(M.VisualID.UV));
        assertFalse(read.dirty());
    }

    @Test
    public void anEmptyOrInactiveSlotIsNoPointAndAnEmptyPumpScheduleGetsOneBlock() {
        byte[] inactive = block(300, M.PumpMode.Pulse, (short) 500).getData();
        // Byte 2 is the active flag of the slot layout asserted above, and clearing it means the
        // slot counts as no point.
        inactive[2] = 0;

        // Reported checksum -1, with one inactive slot and one empty slot.
        Schedule read = read(device, M.PrimitiveType.PumpV1, (short) -1, new byte[][]{inactive, new byte[0]});

        assertEquals(1, read.points.size());
        assertEquals(0, read.points.get(0).getStart());
        // With no real points, the pump schedule gets a single ConstantSpeed block at 0.
        assertEquals(M.PumpMode.ConstantSpeed, read.points.get(0).getPumpPrimitive().getMode());
        // The default block stands for what the empty device plays: nothing to save.
        assertFalse(read.dirty());
    }

    @Test
    public void theChecksumCoversPointsOfEveryLength() {
        LightPrimitive one = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        one.add(M.VisualID.Blue, (short) 800);
        LightPrimitive two = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        two.add(M.VisualID.Blue, (short) 100);
        two.add(M.VisualID.UV, (short) 50);
        PointSchedule schedule = new PointSchedule(new byte[0][]);
        schedule.add(new Point(420, one));
        schedule.add(new Point(1140, two));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(schedule.points.get(0).getData(), 0, schedule.points.get(0).getData().length);
        all.write(schedule.points.get(1).getData(), 0, schedule.points.get(1).getData().length);

        // The crc is CRC-16 over every point's bytes joined in order. Points with one visual and
        // with two are covered exactly as they stand, with no padding.
        assertEquals(Crc.crc16(all.toByteArray()), schedule.crc());
    }
}
