/*
 * Saves a tank with a pump and a light through TankList, then forces TankList to load again from
 * storage. It checks that devices, schedules, lunar settings and tank fields survive the round
 * trip, then deletes the tank. TankList keeps a static cached instance in _list, and reload clears
 * it so list() has to build a new one from what was saved.
 */
package com.c2.comm.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.c2.comm.M;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class TankListTest {

    /**
     * Sets the private static _list to null by reflection, so the next TankList.list reads stored
     * data instead of returning the cached object. Renaming that field makes getDeclaredField
     * throw.
     */
    private static TankList reload(Context context) throws Exception {
        Field loaded = TankList.class.getDeclaredField("_list");
        loaded.setAccessible(true);
        loaded.set(null, null);
        return TankList.list(context);
    }

    @Test
    public void aSavedTankListReadsBackWithItsDevicesAndSchedules() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        TDevice pump = new TDevice("012114P01ab00", M.Model.Nero5);
        pump.name = "Left pump";
        pump.primitive = M.PrimitiveType.PumpV1;
        pump.panId = 0x1234;
        // Listing Schedule1 with four indices marks it as supported, and that support is checked
        // again after reload.
        pump.attributes.add(new Pair<>(M.C2Attribute.Schedule1.getValue(), new short[]{0, 1, 2, 3}));
        BlockSchedule blocks = new BlockSchedule(new byte[0][]);
        blocks.add(new Point(0, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.ConstantSpeed)));
        blocks.add(new Point(720, new PumpPrimitive(M.PrimitiveType.PumpV1, M.PumpMode.Pulse)));
        // Setting the last crc to the schedule's own crc makes it clean, and the reloaded copy is
        // expected to stay clean.
        blocks.setLastCrc(blocks.crc());
        pump.schedule = blocks;

        TDevice light = new TDevice("0a2114P01ac00", M.Model.PrimeSixteenHD);
        light.primitive = M.PrimitiveType.VisualV1;
        PointSchedule points = new PointSchedule(new byte[0][]);
        LightPrimitive level = new LightPrimitive(new Hashtable<M.VisualID, Short>());
        level.add(M.VisualID.RoyalBlue, (short) 650);
        Point sunrise = new Point(450, level);
        // The flags set here let getSunrisePoint find this point after reload.
        sunrise.set((byte) 6);
        points.add(sunrise);
        light.schedule = points;
        light.lunar = new LunarInfo();
        light.lunar.enabled = true;

        // The tank carries an 8-byte ml prefix and the PAN id. selectTank stores which tank is
        // selected, so getSelectedTank can return it after reload.
        Tank tank = new Tank("Reef", new List<TDevice>() {{ add(pump); add(light); }}, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, (short) 0x1234);
        tank.group = 3;
        TankList saved = TankList.list(context);
        saved.addTank(context, tank);
        saved.selectTank(context, tank);

        TankList read = reload(context);

        // A different object shows the data came from storage, yet equals still holds between the
        // saved and the read tank.
        assertNotSame(saved, read);
        Tank t = read.getSelectedTank();
        assertEquals(tank, t);
        assertEquals("Reef", t.getName());
        assertEquals(0x1234, t.getPanId());
        assertEquals(3, t.group);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, t.getMlPrefix());
        assertEquals(2, t.devices.size());
        assertEquals(2, read.allDevices().size());

        TDevice p = t.devices.find(d -> d.serialNumber.equals("012114P01ab00"));
        assertEquals("Left pump", p.name);
        // The reloaded device's group is the reloaded tank itself, so the back reference is
        // rebuilt on load.
        assertSame(t, p.group);
        assertEquals(M.PrimitiveType.PumpV1, p.primitive);
        assertTrue(p.isSupported(M.C2Attribute.Schedule1));
        assertTrue(p.schedule instanceof BlockSchedule);
        assertEquals(2, p.schedule.points.size());
        assertEquals(720, p.schedule.points.get(1).getStart());
        assertEquals(M.PumpMode.Pulse, p.schedule.points.get(1).getPumpPrimitive().getMode());
        assertFalse(p.schedule.dirty());

        TDevice l = t.devices.find(d -> d.model == M.Model.PrimeSixteenHD);
        assertTrue(l.schedule instanceof PointSchedule);
        Point s = ((PointSchedule) l.schedule).getSunrisePoint();
        assertEquals(450, s.getTime());
        assertEquals(650, s.getLightPrimitive().get(M.VisualID.RoyalBlue));
        assertTrue(l.lunar.enabled);

        // Reloading after deleteTank gives an empty list, so the deletion is persisted as well.
        read.deleteTank(context, t);
        assertEquals(0, reload(context).count());
    }
}
