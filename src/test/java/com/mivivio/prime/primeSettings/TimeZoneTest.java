/*
 * Checks that every zone in both time zone lists has a display name, and shows one named zone and
 * one unknown zone.
 */
package com.mivivio.prime.primeSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneTest {

    @Test
    public void everyZoneOfBothListsHasAName() {
        Context context = RuntimeEnvironment.getApplication();
        for (TimeZone[] zones : new TimeZone[][]{TimeZone.getPrimeTimeZones(), TimeZone.getDirectorTimeZones()}) {
            for (TimeZone zone : zones) {
                // The Olson string is the failure message, so a failure names the zone without a
                // name.
                assertNotEquals(zone.getOlsonString(), "Unknown", zone.toString(context));
            }
        }
        // In POSIX TZ form "JST-9" means nine hours ahead of UTC, hence "(UTC+09:00) Tokyo".
        assertEquals("(UTC+09:00) Tokyo", new TimeZone("Asia/Tokyo", "JST-9").toString(context));
        assertEquals("Unknown", new TimeZone("Mars/Olympus", "").toString(context));
    }
}
