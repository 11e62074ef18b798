/*
 * Robolectric tests of the TankList model singleton and its tanks, groups and lights, without any
 * screen or Director. Before each test the private static instance field is cleared by reflection,
 * so every getInstance starts a new list, and forget() does the same mid-test. The tests cover
 * saving to and restoring from a Bundle, selection and deletion by index and by id, unique tank
 * names, undiscovering a light, and reading and writing acclimation JSON.
 */
package com.mivivio.prime.directorMain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TankListTest {

    @Before
    public void clearTankList() throws Exception {
        // The singleton offers no reset of its own, so its static field is set to null through
        // reflection; a null target is allowed for a static field.
        Field instance = TankList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void forget() throws Exception {
        // Clears the singleton again mid-test, as the @Before method does.
        new TankListTest().clearTankList();
    }

    @Test
    public void savedListComesBackWithGroupsAndPresetsOnlyWhenNoneIsLoaded() throws Exception {
        // No list is loaded and the bundle is null, so a new empty list is made.
        TankList tankList = TankList.getInstance(null);
        tankList.addTank(3, "Reef");
        tankList.addTank(7, "Frag");
        // Selection goes by index: 1 is the second tank added, id 7.
        tankList.setSelectedTank(1);
        tankList.getTankById(7).addGroup(11, 2, new ArrayList<>(Arrays.asList(new LightDevice(16777217))));
        tankList.getTankById(7).getGroupById(11).addPreset("Night", 4, true);
        Bundle bundle = new Bundle();
        // The saved bundle keeps tanks, selection, groups, lights and presets.
        tankList.saveTankList(bundle);

        // While a list is loaded, a bundle is ignored.
        tankList.clearTankList();
        // The same object comes back and the bundle is ignored, so the emptied list stays empty.
        assertSame(tankList, TankList.getInstance(bundle));
        assertEquals(0, TankList.getInstance().getTankList().size());

        forget();
        // With no list loaded, the bundle is read back.
        TankList restored = TankList.getInstance(bundle);
        assertEquals(2, restored.getTankList().size());
        // The selection survives as the tank with id 7, along with its selected group and preset.
        assertEquals(7, restored.getSelectedTank().getId());
        Group group = restored.getGroupSelection();
        assertEquals(11, group.getId());
        assertEquals(16777217, group.getLightList().get(0).getSn());
        assertEquals("Night", group.getSelectedPreset().getName());
        assertEquals(4, group.getSelectedPreset().getId());
    }

    @Test
    public void selectionAndDeletionGoByIndexAndById() {
        TankList tankList = TankList.getInstance();
        tankList.addTank(3, "Reef");
        tankList.addTank(7, "Frag");
        tankList.addTank(9, "Frag");

        // Index 2 selects the tank with id 9.
        tankList.setSelectedTank(2);
        tankList.deleteTank(7);
        // Deleting id 7 shifts the later tank down to index 1, and index 2 is now past the end.
        assertEquals(9, tankList.getTankByIndex(1).getId());
        assertNull(tankList.getTankByIndex(2));
        // The selection follows the tank, not the index, so it is still id 9.
        assertEquals(9, tankList.getSelectedTank().getId());

        // An index past the end leaves no tank selected.
        tankList.setSelectedTank(5);
        assertNull(tankList.getSelectedTank());
    }

    @Test
    public void newTankNamesCountOnFromTheTankCountPastTakenNames() {
        TankList tankList = TankList.getInstance();
        // The counting starts at the number of tanks, 0 here, giving "My Tank 0".
        assertEquals("My Tank 0", tankList.getUniqueTankName("My Tank "));
        tankList.addTank(3, "My Tank 2");
        tankList.addTank(7, "Frag");
        // Two tanks give "My Tank 2", which is taken, so the count moves on to "My Tank 3".
        assertEquals("My Tank 3", tankList.getUniqueTankName("My Tank "));
    }

    @Test
    public void undiscoveredLightLeavesItsGroupWhichGoesOnceNoSlotIsUsed() {
        TankList tankList = TankList.getInstance();
        tankList.addTank(3, "Reef");
        Tank tank = tankList.getTankById(3);
        tank.addGroup(11, 0, new ArrayList<>(Arrays.asList(new LightDevice(5), new LightDevice(7))));
        // The group's slots hold serials 5 and 7 in that order.
        tank.getGroupById(11).setPositionArray(new int[] { 5, 7 });

        tankList.undiscoverLight(5);
        // The light's slot becomes 0 while the array keeps its length.
        assertTrue(Arrays.equals(new int[] { 0, 7 }, tank.getGroupById(11).getPositionArray()));
        assertEquals(1, tank.getGroupById(11).getLightCount());

        tankList.undiscoverLight(7);
        // With no light left in any slot the group is removed from the tank.
        assertNull(tank.getGroupById(11));
    }

    @Test
    public void acclimationDatesAreReadOneBasedAndWrittenBackTheSame() throws Exception {
        Group group = new Group(11, 0, new ArrayList<>());
        // Months arrive 1-based and the payload is wrapped in "response".
        group.setAcclimation(new JSONObject("{\"response\":{\"state\":true,\"reduction\":40,"
                + "\"start\":{\"year\":2026,\"month\":3,\"date\":9},\"end\":{\"year\":2026,\"month\":4,\"date\":1},"
                + "\"colors\":[{\"color\":\"royal\",\"enable\":true},{\"color\":\"red\",\"enable\":false},"
                + "{\"color\":\"sunset\",\"enable\":true}]}}"));
        assertTrue(group.isAcclimationLoaded());
        // Months are kept 0-based, as Calendar counts them.
        assertEquals(2, group.getAcclimationStartMonth());

        JSONObject json = group.getAcclimationJson();
        // Written back 1-based again: stored month 2 becomes 3, and the date 9 is unchanged.
        assertEquals(3, json.getJSONObject("start").getInt("month"));
        assertEquals(9, json.getJSONObject("start").getInt("date"));
        assertEquals(4, json.getJSONObject("end").getInt("month"));
        // Only enabled colors are sent; unknown names were never taken.
        JSONArray colors = json.getJSONArray("colors");
        assertEquals(1, colors.length());
        assertEquals("royal", colors.getJSONObject(0).getString("color"));
        // The output has no "response" wrapper; start, end and colors sit at its top level.
        assertFalse(json.has("response"));
    }
}
