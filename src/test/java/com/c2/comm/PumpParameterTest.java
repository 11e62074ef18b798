/*
 * Checks every pump mode's parameters: each default value encodes to its declared size and parses
 * back to the same value, and the mode byte plus all its parameters fits in each pump primitive
 * type. The second test pins the byte encodings and how wrong input is refused.
 */
package com.c2.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The byte layout pump primitives are written in: each mode's parameters after the mode byte.
 */
@RunWith(RobolectricTestRunner.class)
public class PumpParameterTest {

    @Test
    public void everyModeFitsThePumpPrimitiveAndEachValueRoundTrips() {
        for (M.PumpMode mode : M.PumpMode.values()) {
            // Starts at 1 to count the mode byte.
            int length = 1;
            for (M.PumpParameterEntry entry : mode.parameters()) {
                length += entry.size();
                byte[] data = entry.data(entry.defaultValue());
                assertEquals(entry.size(), data.length);
                Object back = entry.parse(data);
                // Array values are compared by content, since their equals compares identity.
                if (back instanceof byte[]) {
                    assertArrayEquals((byte[]) entry.defaultValue(), (byte[]) back);
                } else {
                    assertEquals(entry.defaultValue(), back);
                }
            }
            for (M.PrimitiveType type : new M.PrimitiveType[]{M.PrimitiveType.PumpV1, M.PrimitiveType.AlpacaV1, M.PrimitiveType.TurtleV1}) {
                assertTrue(mode + " in " + type, length <= type.size());
            }
        }
        // VisualV1 has no size, so it isn't among the types checked above.
        assertNull(M.PrimitiveType.VisualV1.size());
    }

    @Test
    public void valuesAreLittleEndianAndWrongSizesAreRefused() {
        // 455 is 0x01C7, giving C7 01; 1000 is 0x3E8, giving four bytes E8 03 00 00.
        assertArrayEquals(new byte[]{(byte) 0xC7, 0x01}, M.PumpParameterEntry.MaxSpeed.data((short) 455));
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03, 0, 0}, M.PumpParameterEntry.OnTime.data(1000));
        // A byte array of the wrong length, or a value of the wrong type, encodes to an empty
        // array.
        assertEquals(0, M.PumpParameterEntry.Master.data(new byte[7]).length);
        assertEquals(0, M.PumpParameterEntry.MaxSpeed.data("fast").length);
        // Two bytes are too few for the 4-byte OnTime, so parse returns null.
        assertNull(M.PumpParameterEntry.OnTime.parse(new byte[]{1, 2}));
        assertEquals(M.RampType.Sinusoidal, M.PumpParameterEntry.RampType.parse(new byte[]{2}));
        assertEquals(M.PumpMode.ConstantSpeed, M.PumpMode.getPumpMode((short) 0x55));
        // For Pulse, the OnTime slider minimum is higher on TurtleV1 than on PumpV1.
        assertTrue(M.PumpParameterEntry.OnTime.sliderSettings(M.PrimitiveType.TurtleV1, M.PumpMode.Pulse, M.Model.TurtleSmall).min
                > M.PumpParameterEntry.OnTime.sliderSettings(M.PrimitiveType.PumpV1, M.PumpMode.Pulse, M.Model.Nero5).min);
    }
}
