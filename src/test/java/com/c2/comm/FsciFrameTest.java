/*
 * Checks FSCI framing from both sides: request frames are built by the request classes and read
 * back through Response.create so their payload bytes can be compared, while answer frames are
 * built by hand with answer() and decoded by the response wrappers. Response.create checks the
 * sync byte, the length and the CRC, and returns null when a frame fails; the wrappers then turn
 * the payload into attribute values, element tables or status codes. Payloads are given as int
 * arrays so byte values above 0x7F can be written without casts.
 */
package com.c2.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.utilities.Crc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The FSCI frames requests are sent in and answers come back in, read through Response.create and
 * the response classes as the transport hands them on.
 */
@RunWith(RobolectricTestRunner.class)
public class FsciFrameTest {
    private static final CommDevice DEVICE = new CommDevice("0a2114P01ab00", M.Model.PrimeSixteenHD, (short) 0x1234, 0, new Peripheral.Flags(), 0, 0);

    /** A frame as a device writes it: header, payload and the CRC16 of everything but the sync byte. */
    private static byte[] answer(int opCode, short messageId, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sync byte; a frame starting with any other value is rejected.
        out.write(0x02);
        // Op group, read back as getOpGroup.
        out.write(0xC2);
        // The answers here use the request's opcode with 0x80 set, e.g. 0x81 for a Get sent as
        // 0x01.
        out.write(opCode);
        // The message id goes low byte first: id 7 gives 07 00.
        out.write(messageId & 0xFF);
        out.write((messageId >> 8) & 0xFF);
        out.write(0);
        out.write(0);
        // The payload length goes low byte first, which completes a 9-byte header; answer(0x82, 7,
        // 0) is therefore 9 + 1 + 2 = 12 bytes.
        out.write(payload.length & 0xFF);
        out.write(payload.length >> 8);
        for (int b : payload) {
            out.write(b);
        }
        byte[] body = out.toByteArray();
        // The CRC starts at offset 1, leaving out the sync byte.
        short crc = Crc.crc16(body, 1, body.length - 1);
        // The CRC is appended low byte first.
        out.write(crc & 0xFF);
        out.write((crc >> 8) & 0xFF);
        return out.toByteArray();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void searchingANetworkReadsTheDeviceListInOrderAndBuildsItsDevices() throws Exception {
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(DEVICE, response -> { });
        request.addAttribute(M.C2Attribute.MLPrefix);
        // A count of -1 is sent as FF FF, asking for elements from index 0 onward.
        request.addAttribute(M.C2Attribute.NetworkedThreadDevices, (short) 0, (short) -1);

        Response sent = Response.create(DEVICE, request.getFrame());
        assertNotNull(sent);
        assertEquals((byte) 0xC2, sent.getOpGroup());
        assertEquals(0x01, sent.getOpCode());
        assertEquals(request.getMessageId(), sent.getMessageId());
        // The payload is the group byte (0 when none is set), the attribute count 2, and then for
        // each attribute its id, first index and element count, all little-endian: 0x0203 with 0,
        // 1 and 0x0205 with 0, 0xFFFF.
        assertArrayEquals(bytes(0, 2, 0x03, 0x02, 0, 0, 1, 0, 0x05, 0x02, 0, 0, 0xFF, 0xFF), sent.getData());

        byte[] first = CommDevice.euiFromSerial("0b2203P000102");
        byte[] second = CommDevice.euiFromSerial("012110E0abc00");
        byte[] third = CommDevice.euiFromSerial("0e2352R100005");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // In an answer the first byte is a status and each attribute gets its own status byte
        // after its id; then come the first index, the element count, and each element as its
        // length followed by its bytes.
        payload.write(bytes(0, 2,
                0x03, 0x02, 0, 0, 0, 1, 0, 8, 0), 0, 11);
        payload.write(bytes(0xFD, 0, 0, 0, 0, 0, 0, 1), 0, 8);
        payload.write(bytes(0x05, 0x02, 0, 0, 0, 3, 0), 0, 7);
        for (byte[] eui : new byte[][]{first, second, third}) {
            payload.write(bytes(8, 0), 0, 2);
            payload.write(eui, 0, 8);
        }
        // Converts to unsigned ints, because answer() takes int values.
        int[] p = new int[payload.size()];
        byte[] raw = payload.toByteArray();
        for (int i = 0; i < raw.length; i++) p[i] = raw[i] & 0xFF;

        GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(Response.create(DEVICE, answer(0x81, request.getMessageId(), p)));
        assertEquals(Response.ResponseCode.NO_ERROR, response.getResponseCode());
        // The three EUIs come back in the order they were sent.
        List<byte[]> devices = response.getAttributeValue(M.C2Attribute.NetworkedThreadDevices);
        assertEquals(3, devices.size());
        assertArrayEquals(first, devices.get(0));
        assertArrayEquals(second, devices.get(1));
        assertArrayEquals(third, devices.get(2));

        byte[] prefix = response.getAttributeValue(M.C2Attribute.MLPrefix).get(0);
        // A device built from the ML prefix and one EUI recovers that device's serial, its model
        // and its address.
        CommDevice found = new CommDevice(prefix, devices.get(1));
        assertEquals("012110E0abc00", found.serialNumber);
        assertEquals(M.Model.Nero5, found.model);
        assertEquals("fd00::1:115:a45:abc:ed", found.address.prettyPrint());
    }

    @Test
    public void aSetRequestCarriesItsGroupAndElementsAndTheConfirmStatusBecomesTheCode() {
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(DEVICE, response -> { });
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
        request.addAttribute(M.C2Attribute.Name, (short) 2, new byte[][]{"ab".getBytes(StandardCharsets.UTF_8), {}});
        request.setGroup((byte) 3);

        Response sent = Response.create(DEVICE, request.getFrame());
        assertEquals(0x02, sent.getOpCode());
        // A Set frame has no status bytes: group 3, count 2, then Reset at index 0 with one 1-byte
        // element holding Factory's value, then Name from index 2 with two elements, "ab" and an
        // empty one that has length 0.
        assertArrayEquals(bytes(3, 2,
                0x09, 0x00, 0, 0, 1, 0, 1, 0, 2,
                0x02, 0x00, 2, 0, 2, 0, 2, 0, 'a', 'b', 0, 0), sent.getData());

        short id = request.getMessageId();
        // The confirm's single status byte becomes the code: 0, 7, 20 and 21 map as shown, and an
        // empty payload gives PARSE_ERROR.
        assertEquals(Response.ResponseCode.NO_ERROR, new FsciConfirmResponse(Response.create(DEVICE, answer(0x82, id, 0))).getResponseCode());
        assertEquals(Response.ResponseCode.THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE, new FsciConfirmResponse(Response.create(DEVICE, answer(0x82, id, 7))).getResponseCode());
        assertEquals(Response.ResponseCode.THR_GET_ATTR_INVALID_SIZE, new FsciConfirmResponse(Response.create(DEVICE, answer(0x82, id, 20))).getResponseCode());
        assertEquals(Response.ResponseCode.THR_GET_ATTR_FAILED, new FsciConfirmResponse(Response.create(DEVICE, answer(0x82, id, 21))).getResponseCode());
        assertEquals(Response.ResponseCode.PARSE_ERROR, new FsciConfirmResponse(Response.create(DEVICE, answer(0x82, id))).getResponseCode());

        // A failure the transport reports (no answer frame) keeps its own code.
        Response timedOut = new Response(DEVICE);
        timedOut.setResponseCode(Response.ResponseCode.REQUEST_TIMED_OUT);
        assertEquals(Response.ResponseCode.REQUEST_TIMED_OUT, new FsciConfirmResponse(timedOut).getResponseCode());
        assertEquals(Response.ResponseCode.REQUEST_TIMED_OUT, new GetC2AttrFsciResponse(timedOut).getResponseCode());
    }

    @Test
    public void framesThatAreDamagedCutShortOrTooLongAreRejected() {
        byte[] good = answer(0x82, (short) 7, 0);
        assertNotNull(Response.create(DEVICE, good));
        // The CRC16 is CRC-16/CCITT-FALSE: its check value for "123456789" is 0x29B1.
        assertEquals((short) 0x29B1, Crc.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] badCrc = good.clone();
        // Byte 9 is the payload byte, so the stored CRC no longer matches.
        badCrc[9] ^= 0x01;
        assertNull(Response.create(DEVICE, badCrc));
        // The length must match exactly: one byte short or one byte extra are both rejected.
        assertNull(Response.create(DEVICE, Arrays.copyOf(good, good.length - 1)));
        assertNull(Response.create(DEVICE, Arrays.copyOf(good, good.length + 1)));
        // Ten bytes is the header and payload without the CRC.
        assertNull(Response.create(DEVICE, Arrays.copyOf(good, 10)));
        byte[] badSync = good.clone();
        badSync[0] = 0x03;
        assertNull(Response.create(DEVICE, badSync));
        assertNull(Response.create(DEVICE, null));
    }

    @Test
    public void valueAnswersSkipFailedAttributesAndRejectBrokenPayloads() {
        short id = 9;
        // Signal: elements 4 and 5 from index 4; PINCode refused with status 7; 0x7F00 unknown to the app.
        GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(Response.create(DEVICE, answer(0x81, id,
                0, 3,
                0x0D, 0x00, 0, 4, 0, 2, 0, 1, 0, 0xAA, 2, 0, 0xBB, 0xCC,
                0x0A, 0x00, 7, 0, 0, 0, 0,
                0x00, 0x7F, 0, 0, 0, 1, 0, 0, 0)));
        // Errors on single attributes don't fail the whole answer.
        assertEquals(Response.ResponseCode.NO_ERROR, response.getResponseCode());
        // PINCode's status 7 drops it from the values.
        assertNull(response.getAttributeValue(M.C2Attribute.PINCode));
        // Only Signal is decoded: the refused attribute and the id the app doesn't know are both
        // left out.
        assertEquals(1, response.getAttributeValues().size());
        assertEquals(M.C2Attribute.Signal, response.getAttributeValues().get(0).getValue0());
        // The second value is the first index, 4, written little-endian.
        assertArrayEquals(bytes(4, 0), response.getAttributeValues().get(0).getValue1());
        assertArrayEquals(bytes(0xBB, 0xCC), response.getAttributeValue(M.C2Attribute.Signal).get(1));
        // The raw list keeps the unknown id 0x7F00 but not the refused PINCode.
        assertEquals((short) 0x7F00, (short) response.getAttributeRawValues().get(1).getValue0());
        assertEquals(4, (int) response.getAttributeRawValues().get(0).getValue1());

        // Status 18 in the first byte gives BUSY for the whole answer.
        GetC2AttrFsciResponse busy = new GetC2AttrFsciResponse(Response.create(DEVICE, answer(0x81, id, 18, 0)));
        assertEquals(Response.ResponseCode.THR_GET_ATTR_BUSY, busy.getResponseCode());

        // The element claims 5 bytes but only 1 follows.
        GetC2AttrFsciResponse cut = new GetC2AttrFsciResponse(Response.create(DEVICE, answer(0x81, id,
                0, 1, 0x0D, 0x00, 0, 0, 0, 1, 0, 5, 0, 0xAA)));
        assertEquals(Response.ResponseCode.PARSE_ERROR, cut.getResponseCode());
        // A broken payload keeps no partial values.
        assertEquals(0, cut.getAttributeRawValues().size());
    }

    @Test
    public void theAttributeTableTellsWhichAttributesAndIndexesADeviceHolds() {
        GetC2AttrsElementsFsciRequest request = new GetC2AttrsElementsFsciRequest(DEVICE, response -> { });
        // The attribute-table request carries a single zero byte.
        assertArrayEquals(bytes(0), Response.create(DEVICE, request.getFrame()).getData());

        // Each entry holds the attribute id, the number of indexes and then the indexes, all two
        // bytes little-endian: 0x0300 with 0, 1, 2 and 0x000F with 1.
        GetC2AttrsElementsFsciResponse response = new GetC2AttrsElementsFsciResponse(Response.create(DEVICE, answer(0x83, request.getMessageId(),
                0, 2, 0,
                0x00, 0x03, 3, 0, 0, 0, 1, 0, 2, 0,
                0x0F, 0x00, 1, 0, 1, 0)));
        assertEquals(Response.ResponseCode.NO_ERROR, response.getResponseCode());

        CommDevice device = new CommDevice("0a2114P01ab00", M.Model.PrimeSixteenHD, (short) 0, 0, null, 0, 0);
        device.attributes = response.getRawElements();
        assertEquals(2, device.attributes.size());
        assertEquals(true, device.isSupported(M.C2Attribute.Schedule1));
        assertEquals(false, device.isSupported(M.C2Attribute.PINCode));
        assertArrayEquals(new short[]{0, 1, 2}, device.supportedIndexes(M.C2Attribute.Schedule1));
        assertArrayEquals(new short[]{1}, device.supportedIndexes(M.C2Attribute.PhysicalValues));
        assertNull(device.supportedIndexes(M.C2Attribute.PINCode));

        // The entry announces 3 indexes but only one follows, so the whole table is refused.
        GetC2AttrsElementsFsciResponse cut = new GetC2AttrsElementsFsciResponse(Response.create(DEVICE, answer(0x83, request.getMessageId(),
                0, 1, 0, 0x00, 0x03, 3, 0, 0, 0)));
        assertEquals(Response.ResponseCode.PARSE_ERROR, cut.getResponseCode());
    }
}
