/*
 * Runs an over-the-air firmware update of one device, one image at a time. start connects through
 * Connector, and then next picks an image that has no finish state yet, reads its file and sends a
 * start frame. block sends the image in BLOCK_SIZE pieces, each only after the device has taken
 * the previous one, and a commit frame follows the last piece. verify reads the firmware version
 * back, and end records the outcome and calls next again, so the chain of response callbacks walks
 * every item until finish tells the delegate; the killed flag, checked in each callback, is what
 * stops that chain.
 */
package com.c2.comm.otap;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.TDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.Crc;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The over-the-air update of one device: connects, then sends each image in OtapRequest frames,
 * one after the other, and reads the firmware version back once the device has installed it.
 * The delegate hears each state, the progress and the end.
 */
public class Otap {
    /**
     * Set by start; state reports, progress reports and the context used for sending all go
     * through it when it is non-null.
     */
    public OtapDelegate delegate;
    /**
     * Filled by createOtapProcess; each entry carries its own state, progress and finish state,
     * which the query methods read.
     */
    public final List<OtapUpdate> items = new List<>();
    public final List<Pair<M.FirmwareType, URL>> changeLogs = new List<>();
    public int retries = 0;
    public boolean isPaused = false;

    private final Context context;
    private final TDevice device;
    private boolean started = false;
    private boolean finished = false;
    private boolean killed = false;

    private Otap(Context context, TDevice device) {
        this.context = context;
        this.device = device;
    }

    /** A process for the images given (as CommDevice.latestFirmwarePaths lists them); not started. */
    public static Otap createOtapProcess(Context context, TDevice device, List<FirmwareDownloader.Firmware> firmwares) {
        Otap otap = new Otap(context, device);
        for (FirmwareDownloader.Firmware firmware : firmwares) {
            otap.items.add(new OtapUpdate(firmware.firmware, firmware.version, firmware.path));
            // Images without a change log, or whose link does not parse as a URL, are left out of
            // changeLogs but are still updated.
            if (firmware.changeLog != null) {
                try {
                    otap.changeLogs.add(new Pair<>(firmware.firmware, new URL(firmware.changeLog)));
                } catch (MalformedURLException e) {
                    // No change log to show for this image.
                }
            }
        }
        return otap;
    }

    public void start(OtapDelegate delegate) {
        this.delegate = delegate;
        started = true;
        // The callback gets null when the connection failed; every later step also runs from a
        // response callback, so checking killed here and in each of them stops the process.
        Connector.create(device, connected -> {
            if (killed) {
                return;
            }
            if (connected == null) {
                // Without a link no image can be sent, so each item ends as CONNECTION_FAILED; the
                // states are set directly, so the delegate hears no otapState for them, only
                // otapFinished.
                for (OtapUpdate item : items) {
                    item.finishState = OtapUpdate.FinishState.CONNECTION_FAILED;
                    item.state = OtapUpdate.State.Finished;
                }
                finish();
            } else {
                next();
            }
        });
    }

    /** Stops the process; no more frames are sent and the delegate hears nothing more. */
    public void kill() {
        // Only sets the flag: a frame already sent still gets its answer, but the callbacks return
        // on it, so finish is never reached and busy and installing turn false at once.
        killed = true;
    }

    /** Started and not yet finished. */
    public boolean busy() {
        return started && !finished && !killed;
    }

    /** The device is installing an image it has taken. */
    public boolean installing() {
        return !killed && items.contains(item -> item.state == OtapUpdate.State.Installing);
    }

    public boolean started() {
        return started;
    }

    public boolean failed() {
        // True once finished if any item ended with anything but the SUCCESS constant, including a
        // device status or a failed connection.
        return finished && items.contains(item -> item.finishState != OtapUpdate.FinishState.SUCCESS);
    }

    public boolean succeeded() {
        // The isEmpty check keeps a process with no images from counting as succeeded.
        return finished && !items.isEmpty() && !failed();
    }

    /** Progress 0..1 of the item, or of all items when update is null. */
    public double getProgress(OtapUpdate update) {
        if (update != null) {
            return update.progress;
        }
        // The overall figure is the plain mean of the items' progress, e.g. two images at 1.0 and
        // 0.5 give 0.75; with no items it is 0 rather than a division by zero.
        double sum = 0;
        for (OtapUpdate item : items) {
            sum += item.progress;
        }
        return items.isEmpty() ? 0 : sum / items.size();
    }

    //----------------------------------------------------------------------------------------------
    private void next() {
        // Items that have ended keep their finish state, so each call takes up one that is still
        // waiting; if none is left, the whole process is done.
        OtapUpdate item = items.find(i -> i.finishState == null);
        if (item == null) {
            finish();
            return;
        }
        byte[] image;
        try {
            // A missing or unreadable file ends only this item, and end then moves on to the next
            // one.
            image = Files.readAllBytes(new File(item.path).toPath());
        } catch (IOException | RuntimeException e) {
            end(item, OtapUpdate.FinishState.FILE_MISSING);
            return;
        }
        byte[] version = versionBytes(item.version);
        // Start payload: firmware type, version length, version bytes, image size in 4 bytes,
        // CRC16 in 2 bytes. For "2.2.0" the version takes 3 bytes, so the array is 11 bytes long,
        // the size goes to offsets 5 to 8 and the CRC to 9 and 10.
        byte[] start = new byte[2 + version.length + 6];
        start[0] = item.firmware.getValue();
        start[1] = (byte) version.length;
        System.arraycopy(version, 0, start, 2, version.length);
        System.arraycopy(ByteUtilities.getBytes(image.length), 0, start, 2 + version.length, 4);
        System.arraycopy(ByteUtilities.getBytes(Crc.crc16(image)), 0, start, 6 + version.length, 2);
        state(item, OtapUpdate.State.Transferring);
        // The first block is sent only once the device has accepted the start frame.
        send(item, OtapRequest.OP_OTAP_START, start, () -> block(item, image, 0));
    }

    private void block(OtapUpdate item, byte[] image, int offset) {
        // Once the offset reaches the end, the device has taken every byte, and the commit frame
        // asks it to install; an empty image goes straight to the commit.
        if (offset >= image.length) {
            state(item, OtapUpdate.State.Installing);
            send(item, OtapRequest.OP_OTAP_COMMIT, new byte[0], () -> verify(item));
            return;
        }
        // A 300-byte image goes out as blocks at offsets 0, 128 and 256 holding 128, 128 and 44
        // bytes, each prefixed with its offset in 4 bytes.
        int end = Math.min(image.length, offset + OtapRequest.BLOCK_SIZE);
        byte[] body = new byte[4 + end - offset];
        System.arraycopy(ByteUtilities.getBytes(offset), 0, body, 0, 4);
        System.arraycopy(image, offset, body, 4, end - offset);
        send(item, OtapRequest.OP_OTAP_BLOCK, body, () -> {
            // Progress counts only bytes the device accepted: in the example it is about 0.43
            // (128/300) after the first block and 1.0 after the last.
            item.progress = (double) end / image.length;
            if (delegate != null) {
                delegate.otapProgress(device, item.firmware, item.progress);
            }
            block(item, image, end);
        });
    }

    /** Reads the version the device runs now: the image counts as installed when it is the one sent. */
    private void verify(OtapUpdate item) {
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
            if (killed) {
                return;
            }
            // The request asks for one element, at the index of the firmware type, so the first
            // value is the version of that image.
            java.util.List<byte[]> values = new GetC2AttrFsciResponse(response).getAttributeValue(M.C2Attribute.FirmwareVersion);
            if (values != null && !values.isEmpty()) {
                // The reported version is stored on the device whether or not it matches the one
                // sent.
                device.firmwareVersion.put(item.firmware, values.get(0));
            }
            // The image counts as installed only when the bytes equal the sent version, e.g.
            // "2.2.0" must come back as {2, 2, 0}; getting no value at all also ends the item as
            // VERSION_NOT_INSTALLED.
            boolean installed = values != null && !values.isEmpty() && Arrays.equals(values.get(0), versionBytes(item.version));
            end(item, installed ? OtapUpdate.FinishState.SUCCESS : OtapUpdate.FinishState.VERSION_NOT_INSTALLED);
        });
        request.addAttribute(M.C2Attribute.FirmwareVersion, (short) item.firmware.getValue(), (short) 1);
        Comm.sendRequest(context(), request);
    }

    /** Sends one frame; on a taken frame runs then, else ends the item with the failure. */
    private void send(OtapUpdate item, byte opCode, byte[] body, Runnable then) {
        Comm.sendRequest(context(), new OtapRequest(device, opCode, body, response -> {
            if (killed) {
                return;
            }
            FsciConfirmResponse confirm = new FsciConfirmResponse(response);
            // Any status other than NO_ERROR ends the item, and end moves on to the next image
            // instead of retrying.
            if (confirm.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                then.run();
            } else if (confirm.getData() != null && confirm.getData().length > 0 && response.getOpGroup() == com.c2.comm.FsciHelper.OP_GROUP_C2) {
                // A status byte on the device's op group is mapped to OtapStatus, with unknown
                // values becoming Failed. It is kept in the field for the chip that takes the
                // image: qcaOtapStatus for QCA4020Firmware, kwOtapStatus otherwise.
                OtapUpdate.OtapStatus status = OtapUpdate.OtapStatus.getOtapStatus(confirm.getData()[0]);
                boolean qca = item.firmware == M.FirmwareType.QCA4020Firmware;
                end(item, new OtapUpdate.FinishState(status.name(), qca ? null : status, qca ? status : null));
            } else {
                // Otherwise the link or parse failure is recorded under the response code's name.
                end(item, new OtapUpdate.FinishState(confirm.getResponseCode().name(), null, null));
            }
        }));
    }

    private void end(OtapUpdate item, OtapUpdate.FinishState finishState) {
        item.finishState = finishState;
        // Only a success forces progress to 1; a failed item keeps the fraction it reached.
        if (finishState == OtapUpdate.FinishState.SUCCESS) {
            item.progress = 1;
        }
        state(item, OtapUpdate.State.Finished);
        // Calling next here is what chains the items: the end of one image starts the next.
        next();
    }

    private void state(OtapUpdate item, OtapUpdate.State state) {
        item.state = state;
        if (delegate != null) {
            delegate.otapState(device, item.firmware, state);
        }
    }

    private void finish() {
        finished = true;
        if (delegate != null) {
            // The delegate gets SUCCESS only when no item failed; otherwise it gets the finish
            // state of an item that did.
            OtapUpdate failure = items.find(item -> item.finishState != OtapUpdate.FinishState.SUCCESS);
            delegate.otapFinished(device, failure == null ? OtapUpdate.FinishState.SUCCESS : failure.finishState);
        }
    }

    /** The delegate's context while it has one, else the one the process was made with. */
    private Context context() {
        // Sends frames with the delegate's current context, falling back to the one the process
        // was created with when the delegate returns null.
        Context delegateContext = delegate == null ? null : delegate.context();
        return delegateContext != null ? delegateContext : context;
    }

    /** "2.2.0" as {2, 2, 0}, as the device reports its versions. */
    private static byte[] versionBytes(String version) {
        // Each dot-separated part becomes one byte, cast from its parsed int.
        String[] parts = version.split("\\.");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return bytes;
    }
}
