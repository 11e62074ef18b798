/*
 * Checks how CommDevice decodes a scanned advertisement record and serial numbers, that it refuses
 * damaged input, and how it compares firmware versions. Each record is built from the EUI that
 * euiFromSerial derives from a serial, so the serial read back from the record can be compared
 * with the one the test began with.
 */
package com.c2.comm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.c2.comm.M;
import com.c2.comm.bluetooth.Peripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InvalidClassException;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CommDeviceTest {

    /**
     * Builds a RECORD_LENGTH record with the 8-byte EUI first and single fields at fixed offsets.
     * Multibyte values are little-endian, so 0x34,0x12 reads as 0x1234 and 0x10,0x27 as 10000.
     * Every other byte stays zero.
     */
    private static byte[] record(byte[] eui) {
        byte[] record = new byte[CommDevice.RECORD_LENGTH];
        System.arraycopy(eui, 0, record, 0, 8);
        record[8] = 0x02;                                   // manual discovery
        record[9] = 0x34; record[10] = 0x12;                // PAN id 0x1234
        record[11] = 0x10; record[12] = 0x27;               // epoch 10000
        record[15] = 0x04;                                  // device-specific data 4
        record[19] = 0x05;                                  // attribute table version
        return record;
    }

    @Test
    public void aScannedAdvertisementGivesTheDevice() throws Exception {
        byte[] eui = CommDevice.euiFromSerial("0e2352R1000a5");
        // The serial goes into the record through euiFromSerial and comes back out through the
        // Peripheral constructor.
        CommDevice device = new CommDevice(new Peripheral("AA:BB:CC:DD:EE:FF", record(eui), -60));

        // The comparison is made in lower case, so only the characters are checked, not their
        // case.
        assertEquals("0e2352r1000a5", device.serialNumber.toLowerCase());
        assertEquals(M.Model.Saddle, device.model);
        assertTrue(device.flags.manualDiscovery);
        assertFalse(device.flags.legacy);
        assertEquals((short) 0x1234, device.panId);
        assertEquals(10000, device.epoch);
        assertEquals(4, device.deviceSpecificData);
        // The device-specific byte is also the input of the saddle count conversion, which the
        // test pins at 4 to 24.
        assertEquals(24, M.Model.convertSaddleCount((byte) device.deviceSpecificData));
        assertEquals(5, device.attributeTableVersion);
        assertEquals("AA:BB:CC:DD:EE:FF", device.macAddress);
        assertEquals(-60, device.rssi);
        // The serial is split into production type, unique id and specific data, and the specific
        // data comes back upper-case.
        assertEquals(M.ProductionType.Refurbished, CommDevice.parseSerialProductionType(device.serialNumber));
        assertEquals("1000", CommDevice.parseSerialUniqueID(device.serialNumber));
        assertEquals("A5", CommDevice.parseSerialSpecificData(device.serialNumber));
        Calendar made = Calendar.getInstance();
        // parseSerialDate gives a Date, and only its year and month are checked.
        made.setTime(CommDevice.parseSerialDate(device.serialNumber));
        assertEquals(2023, made.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, made.get(Calendar.MONTH));
    }

    @Test
    public void damagedOrShortRecordsAndBadSerialsAreRefused() {
        byte[] eui = CommDevice.euiFromSerial("0e2352R1000a5");
        byte[] damaged = record(eui);
        // Flipping one bit inside the EUI must make the constructor refuse the record, and so must
        // a record one byte short. Both are expected to throw InvalidClassException.
        damaged[4] ^= 0x01;
        for (byte[] bad : new byte[][]{damaged, Arrays.copyOf(record(eui), CommDevice.RECORD_LENGTH - 1)}) {
            try {
                new CommDevice(bad, 0);
                fail("accepted " + Arrays.toString(bad));
            } catch (InvalidClassException expected) {
            }
        }
        // Each of these three serials differs from the good one in a single field, and each must
        // be rejected.
        assertFalse(CommDevice.isValidSerial("0e2354R1000a5"));
        assertFalse(CommDevice.isValidSerial("0e2300R1000a5"));
        assertFalse(CommDevice.isValidSerial("0e2352X1000a5"));
        // A serial one character short gives no EUI and no date, and an unknown model prefix gives
        // Model.Unknown rather than failing.
        assertNull(CommDevice.euiFromSerial("0e2352R1000a"));
        assertEquals(M.Model.Unknown, CommDevice.parseSerialModel("zz2352R1000a5"));
        assertNull(CommDevice.parseSerialDate("0e2352R1000a"));
    }

    @Test
    public void firmwareVersionsCompareByEachPart() {
        // Codes compare part by part, not as text: 16 beats 9 in the third part, and 2.0 beats
        // 1.99.99. The byte form and the dotted form of one version give the same code, and text
        // that is not a version gives -1.
        assertTrue(CommDevice.getFirmwareCode("1.2.16") > CommDevice.getFirmwareCode("1.2.9"));
        assertTrue(CommDevice.getFirmwareCode("2.0") > CommDevice.getFirmwareCode("1.99.99"));
        assertEquals(CommDevice.getFirmwareCode(new byte[]{1, 2, 16}), CommDevice.getFirmwareCode("1.2.16"));
        assertEquals(-1, CommDevice.getFirmwareCode("beta"));

        // With no firmware recorded, the light can support HMI but does not yet. Recording OS
        // version 2.0.0 is enough to make supportsHmi true.
        CommDevice light = new CommDevice("0a2114P01ab00", M.Model.PrimeSixteenHD, (short) 0, 0, null, 0, 0);
        assertTrue(light.canSupportHmi());
        assertFalse(light.supportsHmi());
        light.firmwareVersion.put(M.FirmwareType.OS, new byte[]{2, 0, 0});
        assertTrue(light.supportsHmi());
    }
}
