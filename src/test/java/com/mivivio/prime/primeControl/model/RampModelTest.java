/*
 * Checks the ramp model's rules on a two-channel day built in memory. It covers point edits at the
 * current time with a bounded undo history, and easy setup that rebuilds each channel from
 * sunrise, sunset and ramp length and refuses spans that are too short. It also covers the .aip
 * file written by save and read by RampParser, which accepts a file only when its header checksum
 * matches its colours. The points helper flattens one channel into "time:intensity" pairs so whole
 * schedules compare as strings.
 */
package com.mivivio.prime.primeControl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.c2.comm.utilities.List;
import com.mivivio.comm.Prime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The schedule rules: edits and their undo, easy setup, and the .aip preset file with its checksum. */
@RunWith(RobolectricTestRunner.class)
public class RampModelTest {

    /** A ramp of royal and blue: off at 8:00, up by 10:00, down from 18:00, off at 20:00. */
    private static RampModel day() {
        List<ColorModel> colors = new List<>();
        for (Prime.Color color : new Prime.Color[] { Prime.Color.ROYAL, Prime.Color.BLUE }) {
            ColorModel model = new ColorModel();
            model.setColorName(color);
            model.addPoint(480, 0);
            // Blue peaks at 800 so that its values differ from royal's, and the checksum test
            // later edits one of those 800s.
            model.addPoint(600, color == Prime.Color.ROYAL ? 1000 : 800);
            model.addPoint(1080, color == Prime.Color.ROYAL ? 1000 : 800);
            model.addPoint(1200, 0);
            colors.add(model);
        }
        RampModel ramp = new RampModel();
        ramp.setColors(colors);
        return ramp;
    }

    /**
     * Collects every point of the matching channel in order, and gives an empty string for an
     * absent colour.
     */
    private static String points(RampModel ramp, Prime.Color color) {
        StringBuilder text = new StringBuilder();
        for (ColorModel model : ramp.getColors())
            if (model.getColorName() == color)
                for (PointModel point : model.getPoints())
                    text.append(text.length() == 0 ? "" : " ").append(point.getTime()).append(':').append(point.getIntensity());
        return text.toString();
    }

    @Test
    public void editsAtTheCurrentTimeAreUndoneOneByOne() {
        RampModel ramp = day();
        ramp.setCurrentTime(720);
        // The backup is taken before modifying, so undo can return to the state without the 720
        // point.
        ramp.backUpCurrentSettings();
        ramp.modifyPoint(Prime.Color.ROYAL, 400);
        assertEquals("480:0 600:1000 720:400 1080:1000 1200:0", points(ramp, Prime.Color.ROYAL));
        ramp.setCurrentTime(1080);
        // deletePoint removes the 1080 point from both channels and records its own undo step. The
        // first revert brings back 1080 while keeping 720:400, which shows that step was recorded.
        ramp.deletePoint();
        assertEquals("480:0 600:800 1200:0", points(ramp, Prime.Color.BLUE));
        ramp.revertToPreviousSetting();
        assertEquals("480:0 600:1000 720:400 1080:1000 1200:0", points(ramp, Prime.Color.ROYAL));
        ramp.revertToPreviousSetting();
        assertEquals("480:0 600:1000 1080:1000 1200:0", points(ramp, Prime.Color.ROYAL));
        // Nothing is left to undo.
        ramp.revertToPreviousSetting();
        assertEquals("480:0 600:1000 1080:1000 1200:0", points(ramp, Prime.Color.ROYAL));
    }

    @Test
    public void undoKeepsTheLastTenEdits() {
        RampModel ramp = day();
        // Twelve edits at 10 to 120 minutes are made, each backed up first, and each adds a royal
        // point whose intensity equals its index.
        for (int i = 1; i <= 12; i++) {
            ramp.setCurrentTime(i * 10);
            ramp.backUpCurrentSettings();
            ramp.modifyPoint(Prime.Color.ROYAL, i);
        }
        // Only ten of the twelve reverts take effect, so the points at 10 and 20 from the first
        // two edits remain.
        for (int i = 0; i < 12; i++)
            ramp.revertToPreviousSetting();
        // The two oldest edits can't be undone any more.
        assertEquals("10:1 20:2 480:0 600:1000 1080:1000 1200:0", points(ramp, Prime.Color.ROYAL));
    }

    @Test
    public void easySetupRefusesTimesThatLeaveNoRoomForTheRamp() {
        RampModel ramp = day();
        for (ColorModel color : ramp.getColors())
            color.setEasySetupMax(600);
        // With sunrise at 480 and a 60 minute ramp, the light is off until 480 and reaches 600 at
        // 540. It holds 600 until sunset at 1020 and is back to 0 at 1080, with a 0:0 point
        // opening the day.
        assertTrue(ramp.updateEasySetup(480, 1020, 60));
        assertEquals("0:0 480:0 540:600 1020:600 1080:0", points(ramp, Prime.Color.ROYAL));

        // Equal sunrise and sunset, null times, and 40 minute spans with a 60 minute ramp are all
        // refused.
        assertFalse(ramp.updateEasySetup(600, 600, 60));
        assertFalse(ramp.updateEasySetup(null, null, 0));
        // Sunset 40 minutes after sunrise, then sunrise 40 minutes after sunset across midnight.
        assertFalse(ramp.updateEasySetup(480, 520, 60));
        assertFalse(ramp.updateEasySetup(20, 1420, 60));
        // The refused calls leave the last accepted schedule and its sunrise in place.
        assertEquals("0:0 480:0 540:600 1020:600 1080:0", points(ramp, Prime.Color.ROYAL));
        assertEquals(480, ramp.getSunrise());

        // A day running across midnight is allowed, and needs no extra point at 00:00.
        assertTrue(ramp.updateEasySetup(1380, 300, 60));
        // Sunrise 1380 plus 60 reaches 600 at 1440, which wraps to 0:600, so no separate 0:0 point
        // is added. The light then holds until sunset at 300 and falls to 0 at 360.
        assertEquals("0:600 300:600 360:0 1380:0", points(ramp, Prime.Color.ROYAL));
    }

    @Test
    public void anAipFileReadsBackTheRampItWasSavedFrom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The saved file is parsed back, and its name and both channels are compared with a fresh
        // day.
        File file = new File(day().save("Reef Day", context).getPath());
        RampModel read = RampParser.parse(file);
        assertEquals("Reef Day", read.getRampName());
        assertEquals(points(day(), Prime.Color.ROYAL), points(read, Prime.Color.ROYAL));
        assertEquals(points(day(), Prime.Color.BLUE), points(read, Prime.Color.BLUE));

        // A second save under the same name doesn't overwrite the first.
        assertEquals("Reef Day-1.aip", new File(day().save("Reef Day", context).getPath()).getName());
    }

    @Test
    public void anAipFileIsTakenOnlyWhenItsChecksumMatchesItsColours() throws Exception {
        File file = new File(day().save("Reef Day", RuntimeEnvironment.getApplication()).getPath());
        // The saved XML is edited as text to test which changes the checksum notices.
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Spacing doesn't count; a changed intensity does.
        assertTrue(RampParser.parse("spaced", xml.replace("<point>", "\n  <point>").getBytes()) != null);
        // Changing a blue 800 to 900 alters the colours but not the stored checksum, so parsing
        // yields null.
        assertNull(RampParser.parse("changed", xml.replace("<intensity>800</intensity>", "<intensity>900</intensity>").getBytes()));
    }

    @Test
    public void aVersion1FileHoldsIntensitiesInTenths() {
        String colors = "<colors><royal><point><intensity>55</intensity><time>600</time></point></royal></colors>";
        // The checksum is computed over the colours fragment exactly as it appears in the file.
        String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><ramp><header><version>1</version><checksum>"
                + RampModel.checksum(colors) + "</checksum></header>" + colors + "</ramp>";
        // Version 1 stores intensities in tenths, so 55 reads back as 550.
        assertEquals("600:550", points(RampParser.parse("old", xml.getBytes()), Prime.Color.ROYAL));
        // The same content labelled version 3 is rejected.
        assertNull(RampParser.parse("new", xml.replace("<version>1</version>", "<version>3</version>").getBytes()));
    }
}
