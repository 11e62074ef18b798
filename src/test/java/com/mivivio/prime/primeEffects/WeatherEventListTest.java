/*
 * Tests the storm timing rules of WeatherEventList, with times given as minutes of the day. setUp
 * empties the singleton by reflection so that every test starts from a fresh list holding the same
 * two storms. The tests then test spans with checkTimeValidity, look storms up with getEventAtTime
 * and add one with addEvent.
 */
package com.mivivio.prime.primeEffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

/** Storms may not overlap: the rule the storm editor checks every drag and draw against. */
public class WeatherEventListTest {
    private WeatherEventList mList;

    @Before
    public void setUp() throws Exception {
        // The static "instance" field is set back to null so that getInstance builds a new list;
        // without this, storms and a selection made in an earlier test would carry over.
        Field instance = WeatherEventList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        mList = WeatherEventList.getInstance();
        // A storm from 10:00 to 12:00 and one across midnight, 23:00 to 01:00.
        mList.setStorms(new JSONObject("{\"enable\":true,\"storms\":["
                + "{\"id\":4,\"start\":600,\"end\":720,\"intensity\":50,\"probability\":50},"
                + "{\"id\":9,\"start\":1380,\"end\":60,\"intensity\":50,\"probability\":50}]}"));
    }

    @Test
    public void aStormMayTouchButNotOverlapAnother() {
        // 720-800 starts where storm 4 ends and 480-600 ends where it starts, so shared ends pass;
        // spans that cross into or enclose 600-720 fail.
        assertTrue(mList.checkTimeValidity(720, 800));
        assertTrue(mList.checkTimeValidity(480, 600));
        assertFalse(mList.checkTimeValidity(700, 800));
        assertFalse(mList.checkTimeValidity(500, 900));
        assertFalse(mList.checkTimeValidity(600, 660));
        // A span whose start equals its end is refused even where no storm lies.
        assertFalse(mList.checkTimeValidity(300, 300));
    }

    @Test
    public void midnightIsCoveredByTheStormAcrossIt() {
        // 30-120 runs into storm 9's tail, which lasts to 60, and 1300-1400 runs past its start at
        // 1380.
        assertFalse(mList.checkTimeValidity(30, 120));
        assertFalse(mList.checkTimeValidity(1300, 1400));
        assertTrue(mList.checkTimeValidity(60, 120));
        // A second storm across midnight always meets the first.
        assertFalse(mList.checkTimeValidity(1420, 20));
        // Minute 10 lies in the part of storm 9 after midnight, so the lookup wraps as well.
        assertEquals(9, mList.getEventAtTime(10).getId());
    }

    @Test
    public void theSelectedStormIsNotCheckedAgainstItself() {
        // Selecting storm 4 leaves it out of the check, so 620-760 passes although it overlaps
        // 600-720; 620-1400 still fails because it reaches storm 9 at 1380.
        mList.getEventAtTime(650).setSelected(true);
        assertTrue(mList.checkTimeValidity(620, 760));
        assertFalse(mList.checkTimeValidity(620, 1400));
        // A new storm takes the lowest free id.
        mList.addEvent(false, 0, 200, 300, 50, 50);
        // With ids 4 and 9 in use, the storm added at 200-300 is found at minute 250 with id 1.
        assertEquals(1, mList.getEventAtTime(250).getId());
    }
}
