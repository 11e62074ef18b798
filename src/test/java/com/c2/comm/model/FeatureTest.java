/*
 * Tests how single Feature subclasses parse a device's answer built with Answers, which maps
 * attributes and their slots to bytes for the light TDevice. parse returns false when an attribute
 * it needs is missing. Edits are tracked against the baseline set by markClean. checkSupport and
 * crcAttributes read the device's attribute list, BasicInfoProcess writes straight into the
 * device, and keepClean tells which features are read-only.
 */
package com.c2.comm.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.c2.comm.M;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.ByteUtilities;

import org.javatuples.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/**
 * Features read from a device's answer to a Get of their attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    /**
     * JUnit creates a new test instance for each test, so changes made through supports() do not
     * leak between tests.
     */
    private final TDevice light = new TDevice("0a2114P01ab00", M.Model.PrimeSixteenHD);

    /**
     * Adds each attribute, with a one-element index array, to the device's attribute list, which
     * checkSupport and crcAttributes read.
     */
    private void supports(M.C2Attribute... attributes) {
        for (M.C2Attribute attribute : attributes) {
            light.attributes.add(new Pair<>(attribute.getValue(), new short[]{0}));
        }
    }

    @Test
    public void acclimationIsReadAndAnEditMakesItDirty() {
        // The start time is in Unix seconds, and the dates below are built from it in
        // milliseconds.
        int start = 1_700_000_000;
        AcclimationInfo info = new AcclimationInfo();
        assertTrue(info.parse(new Answers()
                .with(M.C2Attribute.AcclimationEnabled, new byte[]{1})
                .with(M.C2Attribute.AcclimationPeriod, new byte[]{10})
                .with(M.C2Attribute.AcclimationStartIntensity, ByteUtilities.getBytes((short) 400))
                .with(M.C2Attribute.AcclimationStartTime, ByteUtilities.getBytes(start))
                .answer(light), light));
        // markClean takes the parsed values as the baseline that dirty compares against.
        info.markClean();

        assertTrue(info.enabled);
        assertEquals(10, info.period);
        assertEquals(400, info.startIntensity);
        // Halfway through the ten days the ramp is halfway from 40% to 100%.
        Date fiveDays = new Date((start + 5 * 86400L) * 1000);
        // Levels are in tenths of a percent, so halfway between 400 and 1000 is (400 + 1000) / 2 =
        // 700.
        assertEquals(700, info.currentIntensity(fiveDays));
        assertEquals(5, info.daysRemaining(fiveDays));
        // A minute before the start counts as future, and exactly ten days after it counts as
        // complete.
        assertTrue(info.isFuture(new Date((start - 60L) * 1000)));
        assertTrue(info.isComplete(new Date((start + 10 * 86400L) * 1000)));

        assertFalse(info.dirty());
        // dirty compares values, not whether a field was written, so restoring period 10 makes the
        // feature clean again.
        info.period = 20;
        assertTrue(info.dirty());
        info.period = 10;
        assertFalse(info.dirty());
    }

    @Test
    public void aFeatureMissingFromTheAnswerIsNotRead() {
        // Only one of the acclimation attributes is answered, so parse fails. An empty answer
        // makes Visuals fail too.
        assertFalse(new AcclimationInfo().parse(new Answers()
                .with(M.C2Attribute.AcclimationEnabled, new byte[]{1})
                .answer(light), light));
        assertFalse(new Visuals().parse(new Answers().answer(light), light));
    }

    @Test
    public void scenesAreReadFromTheirSlotsWithTheRunningOneActive() {
        // The primitive type is set before parse, and the parsed demo scene is checked to carry
        // it.
        light.primitive = M.PrimitiveType.VisualV1;
        // This is one scene slot. It holds an id byte at 0 and a timeout at 2..3, little-endian
        // 0x0258 = 600. The name takes 16 bytes from 4. At 20 comes a byte of 1, then the Blue id
        // and its level, little-endian 0x03E8 = 1000.
        byte[] feed = new byte[20 + 4];
        feed[0] = 1;                              // id FeedMode
        feed[2] = 0x58; feed[3] = 0x02;           // 600 s
        System.arraycopy("Feed".getBytes(), 0, feed, 4, 4);
        feed[20] = 1; feed[21] = M.VisualID.Blue.getValue(); feed[22] = (byte) 0xE8; feed[23] = 0x03;

        Scenes scenes = new Scenes();
        // Slot 0 of ConfiguredScenes is empty and yields no scene. The one scene found keeps its
        // slot number 1 as its index.
        assertTrue(scenes.parse(new Answers()
                .with(M.C2Attribute.ConfiguredScenes, new byte[0], feed)
                .with(M.C2Attribute.CurrentScene, new byte[]{1, 0, 0, 0})
                .answer(light), light));

        assertEquals(1, scenes.scenes.size());
        Scene scene = scenes.scenes.get(0);
        assertEquals(1, scene.index);
        assertEquals(M.SceneID.FeedMode.getValue(), scene.id);
        assertEquals(600, scene.timeout);
        assertEquals("Feed", scene.getName());
        assertEquals(1000, scene.getLightPrimitive().get(M.VisualID.Blue));
        // getData returns exactly the bytes that were parsed.
        assertArrayEquals(feed, scene.getData());
        assertEquals(M.PrimitiveType.VisualV1, scenes.demoScene.primitiveType);
    }

    @Test
    public void advancedFeaturesReadWhatTheDeviceHolds() {
        // Two advanced attributes are enough for AdvancedFeatures to count as supported, and
        // crcAttributes lists just those two, in that order. LunarInfo needs attributes the light
        // lacks.
        supports(M.C2Attribute.LocalControlEnabled, M.C2Attribute.AutoDimTimeout);
        assertTrue(Feature.checkSupport(AdvancedFeatures.class, light));
        assertFalse(Feature.checkSupport(LunarInfo.class, light));
        assertEquals(Arrays.asList(M.C2Attribute.LocalControlEnabled, M.C2Attribute.AutoDimTimeout), AdvancedFeatures.crcAttributes(light));

        AdvancedFeatures features = new AdvancedFeatures();
        assertTrue(features.parse(new Answers()
                .with(M.C2Attribute.LocalControlEnabled, new byte[]{0})
                .with(M.C2Attribute.AutoDimTimeout, ByteUtilities.getBytes((short) 300))
                .answer(light), light));

        assertFalse(features.localControlEnabled);
        assertEquals(Short.valueOf((short) 300), features.autoDimTimeout);
        // A setting the device does not hold stays null, and writes has one entry per setting the
        // device holds.
        assertNull(features.maxFanSpeed);
        assertEquals(2, features.writes().size());
    }

    @Test
    public void basicInfoIsWrittenIntoTheDevice() {
        // BasicInfoProcess.parse is static and stores into the device. The 32 zero-padded name
        // bytes come back as the bare name, and the two FirmwareVersion slots fill OS and
        // KW41Firmware in that order.
        BasicInfoProcess.parse(light, new Answers()
                .with(M.C2Attribute.AttributeTableVersion, new byte[]{4})
                .with(M.C2Attribute.FirmwareVersion, new byte[]{1, 16, 0}, new byte[]{2, 0, 1})
                .with(M.C2Attribute.Name, Arrays.copyOf("Reef light".getBytes(), 32))
                .answer(light));

        assertEquals("Reef light", light.name);
        assertEquals(4, light.attributeTableVersion);
        assertArrayEquals(new byte[]{1, 16, 0}, light.firmwareVersion.get(M.FirmwareType.OS));
        assertArrayEquals(new byte[]{2, 0, 1}, light.firmwareVersion.get(M.FirmwareType.KW41Firmware));
    }

    @Test
    public void readOnlyFeaturesAreKeptClean() {
        // keepClean accepts either a class or its name. Read-only features are kept clean and
        // editable ones are not.
        assertTrue(Feature.keepClean(Visuals.class));
        assertTrue(Feature.keepClean(BasicInfoProcess.class.getName()));
        assertFalse(Feature.keepClean(AcclimationInfo.class));
        assertFalse(Feature.keepClean(Schedule.class));
        // BasicInfoProcess only writes into the device, so the device holds no instance of it.
        assertSame(null, light.get(BasicInfoProcess.class));
    }
}
