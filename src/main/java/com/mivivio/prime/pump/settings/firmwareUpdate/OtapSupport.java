/*
 * Runs an over-the-air firmware update for one `CommDevice` by reading an image from the app's
 * assets and answering the device's OTAP commands. `initFirmwareUpdate` must run first: it loads
 * the file and parses its header into `availableFirmwareImage`. `startFirmwareUpdate` then
 * registers a broadcast receiver and sends the start request. From there the device drives the
 * exchange, and each reply goes through `processOtapClientResponse`, which answers through
 * `sendOtapCommandToClient`. Shared state is guarded by `synchronized` methods because two timers
 * and the receiver all call in: a fixed-rate upload timer pushes chunks, and a 10 second timeout
 * timer ends a stalled transfer.
 */
package com.mivivio.prime.pump.settings.firmwareUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;

import com.mivivio.prime.utilities.IndexTuple;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.PeripheralConnection;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.otap.OtapRequest;
import com.c2.comm.requests.otap.StartOtapRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class OtapSupport {

    /**
     * Status codes the device reports in error notifications and transfer-complete messages, kept
     * as their integer wire values.
     */
    public enum OtapStatus {
        success(0),
        imageDataNotExpected(1),
        unexpectedTransferMethod(2),
        unexpectedCmdOnDataChannel(3),
        unexpectedL2capChannelOrPsm(4),
        unexpectedOtapPeer(5),
        unexpectedCommand(6),
        unknownCommand(7),
        invalidCommandLength(8),
        invalidCommandParameter(9),
        failedImageIntegrityCheck(10),
        unexpectedSequenceNumber(11),
        imageSizeTooLarge(12),
        unexpectedDataLength(13),
        unknownFileIdentifier(14),
        unknownHeaderVersion(15),
        unexpectedHeaderLength(16),
        unexpectedHeaderFieldControl(17),
        unknownCompanyId(18),
        unexpectedImageId(19),
        unexpectedImageVersion(20),
        unexpectedImageFileSize(21),
        invalidSubElementLength(22),
        imageStorageError(23),
        invalidImageCrc(24),
        invalidImageFileSize(25),
        invalidL2capPsm(26),
        noL2capPsmConnection(27),
        etmInvalidImage(28),
        none(255); // Default if not found

        private final int status;

        private OtapStatus(int status) {
            this.status = status;
        }

        public int val() {
            return status;
        }

        /**
         * Linear search over all constants by wire value. For example, 11 gives
         * `unexpectedSequenceNumber`, and any value without a constant, such as 99, falls back to
         * `none`.
         */
        public static OtapStatus getOtapStatus(int status) {
            OtapStatus values[] = OtapStatus.values();
            for(int i = 0; i < values.length; ++i) {
                if(values[i].val() == status)
                    return values[i];
            }
            return none;
        }
    }

    /**
     * Command identifiers carried in the first byte of every OTAP message in both directions.
     */
    public enum OtapCommand {
        none(0),
        newImageNotification(1),
        newImageInfoRequest(2),
        newImageInfoResponse(3),
        imageBlockRequest(4),
        imageChunk(5),
        imageTransferComplete(6),
        errorNotification(7),
        stopImageTransfer(8),
        ;

        private final int command;

        private OtapCommand(int command) {
            this.command = command;
        }

        public int val() {
            return command;
        }

        /**
         * Same lookup as `getOtapStatus`. Callers pass a raw `byte`, which Java sign-extends, so a
         * first byte of 0x85 arrives as -123 and maps to `none`.
         */
        public static OtapCommand getOtapCommand(int packetNumber) {
            OtapCommand values[] = OtapCommand.values();
            for(int i = 0; i < values.length; ++i) {
                if(values[i].val() == packetNumber)
                    return values[i];
            }
            return none;
        }
    }

    private static final String TAG = "OTAP";

    /**
     * Field widths in bytes of the image file header, in the order `parseHeaderInformation` reads
     * them.
     */
    private static final int fileIdLen = 4;
    private static final int headerVersionLen = 2;
    private static final int headerLen = 2;
    private static final int headerFieldControlLen = 2;
    private static final int companyIdLen = 2;
    private static final int headerStringLen = 32;
    private static final int totalImageFileSizeLen = 4;
    private static final int noImageAvailable = 0xFFFF;

    /**
     * Error statuses that do not stop the transfer. When one arrives, the paused upload resumes
     * instead of recording an `ErrorCondition`.
     */
    private static final List<OtapStatus> allowableErrors = new ArrayList<>();
    static {
        allowableErrors.add(OtapStatus.unexpectedSequenceNumber);
    }

    private Context context;
    private String fileName;
    /**
     * Whole firmware image read from the asset. Chunks are copied out of it by byte offset.
     */
    private byte[] fileData;
    /**
     * Read cursor used while parsing the header. It is reset to 0 when an info response is sent,
     * and later set to each chunk's start.
     */
    private int fileOffset;
    /**
     * Running count of bytes sent in chunks. It is the numerator of the progress percentage and
     * resets to 0 with each info response.
     */
    private int bytesUploaded;
    /**
     * `availableFirmwareImage` is parsed from the file header. `clientFirmwareImage` is parsed
     * from the device's info request, and the two are compared to decide the image id sent back.
     */
    private FirmwareImage availableFirmwareImage;
    private FirmwareImage clientFirmwareImage;
    /**
     * When true, the info response carries the real image id and a flag byte of 1, even if the
     * device already has the same or newer firmware.
     */
    private boolean forceUpdate = false;
    private CommDevice deviceToUpdate;
    /**
     * Set when the device reports transfer complete, so the disconnect that follows is treated as
     * the end of the update rather than an interruption.
     */
    private boolean waitingForDeviceToReconnect = false;
    private boolean reconnectAfterUpdate = true;

    /**
     * Byte layout of an image block request as start offset and length. Byte 0 is the command,
     * bytes 1-2 the image id, 3-6 the start position, 7-10 the block size, 11-12 the chunk size,
     * 13 the transfer method and 14-15 the L2CAP value, so a valid request is at least 16 bytes.
     */
    private final IndexTuple imageIdIndex = new IndexTuple(1, 2);
    private final IndexTuple startPositionIndex = new IndexTuple(3, 4);
    private final IndexTuple blockSizeIndex = new IndexTuple(7, 4);
    private final IndexTuple chunkSizeIndex = new IndexTuple(11, 2);
    private final IndexTuple transferMethodIndex = new IndexTuple(13, 1);
    private final IndexTuple l2CapChannelOrPsmIndex = new IndexTuple(14, 2);

    /**
     * Error notification layout: byte 1 is the command the error refers to, byte 2 its status.
     */
    private final IndexTuple errorCommandIdIndex = new IndexTuple(1, 1);
    private final IndexTuple errorStatusIndex = new IndexTuple(2, 1);

    /**
     * Transfer-complete layout: bytes 1-2 are the image id, byte 3 the status.
     */
    private final IndexTuple imageTransferCompleteImageIdIndex = new IndexTuple(1, 2);
    private final IndexTuple imageTransferCompleteStatusIndex = new IndexTuple(3, 1);

    private final IndexTuple stopImageTransferImageIdIndex = new IndexTuple(1, 2);

    /**
     * Values from the latest block request. All multi-byte values are decoded little-endian.
     */
    private int startPosition;
    private int blockSize;
    private int chunkSize;
    private int totalChunkNumber;
    private int transferMethod;
    private short l2CapChannelOrPsm;

    /**
     * Index of the next chunk within the current block. It restarts at 0 for each block request
     * and is sent as a single byte.
     */
    private int chunkNumber;

    /**
     * Handles a disconnect of the device being updated; other serial numbers are ignored. After a
     * transfer-complete message it ends the update, either by scheduling a reconnect or by going
     * idle. A disconnect during the transfer only pauses it.
     */
    public void deviceDisconnected(String serialNumber) {
        if(waitingForDeviceToReconnect && deviceToUpdate != null && deviceToUpdate.getSerialNumber().equalsIgnoreCase(serialNumber)) {
            System.out.println("Handle Disconnect: " + serialNumber);
            if(delegate != null)
                delegate.deviceDisconnectedToUpdate(deviceToUpdate);

            // Both branches unregister the command receiver. The reconnect branch keeps
            // `deviceToUpdate` for the later `reconnect` call.
            if(reconnectAfterUpdate) {
                setState(State.RECONNECTING);
                // `unregisterReceiver` throws if the receiver is not registered. The exception is
                // caught so a repeated unregister does not abort the disconnect handling.
                try {
                    context.unregisterReceiver(mOtapCommandReceiver);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                // Waits 15 seconds before trying to reconnect. The one-shot timer cancels itself
                // so its thread ends after the single run.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        reconnect();
                    }
                }, 15000);
            } else {
                setState(State.IDLE);
                try {
                    context.unregisterReceiver(mOtapCommandReceiver);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } else if(deviceToUpdate != null && deviceToUpdate.getSerialNumber().equalsIgnoreCase(serialNumber)) {
            // A drop before transfer complete pauses the upload, which stops the timeout. Any
            // command sent while paused is held in `commandToSendOnResume` until
            // `resumeFirmwareUpdate`.
            pauseFirmwareUpdate();
        }
    }

    /**
     * Asks the comm layer for a connection to the updated device with a 30 second limit. It
     * reports the result to the delegate in either case, then unregisters the receiver again.
     */
    private void reconnect() {
        //Attempt Manual Reconnection
        Comm.getConnectionType(context, deviceToUpdate, 30000, new ConnectionTypeListener() {
            @Override
            public void connected(M.Connection connection) {
                // Any result other than `NONE` counts as reconnected and clears the wait flag.
                // `NONE` reports failure and leaves the flag set.
                if(connection != M.Connection.NONE) {
                    waitingForDeviceToReconnect = false;

                    if(delegate != null)
                        delegate.deviceReconnectedAfterUpdate(deviceToUpdate);
                } else {
                    if(delegate != null)
                        delegate.deviceFailedToReconnectAfterUpdate(deviceToUpdate);
                }

                // The receiver was usually already unregistered in `deviceDisconnected`, so the
                // resulting exception is expected and only printed.
                try {
                    context.unregisterReceiver(mOtapCommandReceiver);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        });
    }

    /**
     * Incremented on every error notification, whether or not the error is allowable.
     */
    private int errorCount = 0;

    private final int firstErrorThreshhold = 10;
    private final int secondErrorThreshhold = 20;
    private final int thirdErrorThreshold = 30;

    /**
     * Candidate periods in milliseconds between upload-timer ticks. Each tick sends one chunk.
     */
    private final int safeUploadRate = 40;
    private final int fastUploadRate = 100;

    private final float firstRateMultiplier = 1.5f;
    private final float secondRateMultiplier = 3f;
    private final float thirdRateMultiplier = 4.5f;

    /**
     * Read only when the upload timer is created, so changing it affects the next block's timer,
     * not a running one.
     */
    private int uploadRate = safeUploadRate;

    /**
     * Non-null only while a block is being streamed. `sendOtapCommandToClient` creates it on the
     * first chunk, and it is cancelled when the block's last chunk is sent, on pause, or on an
     * out-of-range chunk.
     */
    @Nullable private Timer uploadTimer = null;
    /**
     * One-shot 10 second watchdog, replaced on every command sent. If it fires, the transfer is
     * paused and reported as unsuccessful.
     */
    @Nullable private Timer timeoutTimer = new Timer();

    private boolean isPaused = false;

    /**
     * Command that was due while paused. `resumeFirmwareUpdate` sends it and clears it.
     */
    @Nullable private Integer commandToSendOnResume = null;

    enum State {
        IDLE,
        UPDATING,
        RECONNECTING
    }

    private State state = State.IDLE;

    /**
     * `deviceToUpdate` is dereferenced for the log line, so it must be set before any state
     * change; `startFirmwareUpdate` assigns it first. Entering any state other than `UPDATING`
     * also cancels the watchdog.
     */
    private synchronized void setState(State state) {
        System.out.println(deviceToUpdate.getSerialNumber() + " " + state);
        this.state = state;

        // `purge` drops the cancelled task, and nulling the field keeps later cancel calls from
        // touching a dead timer.
        if(this.state != State.UPDATING && timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }
    }

    /**
     * First step of an update. It loads the named asset and parses its header, which fills
     * `availableFirmwareImage`. The header fields go to the delegate as a list of strings together
     * with the image size.
     */
    public void initFirmwareUpdate(Context context, String firmwareFileName) {
        this.context = context;
        log(TAG, "Initializing firmware update with:");
        log(TAG, String.format(Locale.getDefault(), " - Name: %s", firmwareFileName));
        fileName = firmwareFileName;

        log(TAG, "Opening firmware file...");
        // If the asset cannot be read, nothing is parsed, and `availableFirmwareImage` stays unset
        // for the later steps that use it.
        if(!openFirmwareFile())
            return;
        log(TAG, "Successfully opened firmware file");

        // First get server firmware information and send it to the delegate.
        List<String> fileHeaderInfo = parseHeaderInformation();

        // The delegate receives the 13 strings in the order `parseHeaderInformation` builds them.
        if(fileHeaderInfo != null && delegate != null) {
            delegate.parsedOtapFileHeader(fileHeaderInfo, availableFirmwareImage.getFileSizeInt());
        }
        log(TAG, "Finished initializing the process");
    }

    /**
     * Sets the chunk period to 100 ms. It takes effect only for upload timers created afterwards.
     */
    public void useFastUploadRate() {
        uploadRate = fastUploadRate;
    }

    /**
     * Starts the device-driven exchange. The receiver is registered on the device's OTAP
     * notification name before the start request is sent, so no command the device replies with is
     * missed.
     */
    public void startFirmwareUpdate(Context context, CommDevice deviceToUpdate, boolean force, boolean reconnect) {
        this.context = context;

        //Register Receiver
        context.registerReceiver(
                mOtapCommandReceiver,
                new IntentFilter(PeripheralConnection.getOtapCommandNotificationName(deviceToUpdate.getSerialNumber())));

        // Each start clears a previous pause, but a `commandToSendOnResume` left from earlier
        // stays queued.
        forceUpdate = force;
        this.deviceToUpdate = deviceToUpdate;
        this.reconnectAfterUpdate = reconnect;
        isPaused = false;

        // Entering `UPDATING` keeps the watchdog alive. `setState` cancels it only for other
        // states.
        this.setState(State.UPDATING);

        // The start request is the last step. Everything after it reacts to commands arriving in
        // `mOtapCommandReceiver`.
        StartOtapRequest req = new StartOtapRequest(deviceToUpdate);
        Comm.sendRequest(context, req);
    }

    /**
     * Reads the whole asset into `fileData` and returns true. Any exception is printed and gives
     * false.
     */
    private boolean openFirmwareFile() {
        boolean ret = false;

        try {
            InputStream assetStream = context.getAssets().open(fileName);
            // The buffer is sized from `available()` before the single `read` call.
            fileData = new byte[assetStream.available()];

            assetStream.read(fileData);
            assetStream.close();

            // Header parsing starts at byte 0.
            fileOffset = 0;

            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Receives OTAP commands from the device. The payload is a JSON array of bytes in a string
     * extra, decoded with Gson into `byte[]`. Intents without that extra are ignored.
     */
    private BroadcastReceiver mOtapCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("com.mivivio.comm.bluetooth.KEY_RESPONSE_DATA")) {
                Gson gson = new Gson();
                Type byteArrayType = new TypeToken<byte[]>(){}.getType();
                // A null or malformed extra would reach `processOtapClientResponse` as whatever
                // Gson returns.
                byte[] response = gson.fromJson(intent.getStringExtra("com.mivivio.comm.bluetooth.KEY_RESPONSE_DATA"), byteArrayType);
                processOtapClientResponse(response);
            }
        }
    };

    /**
     * Builds one OTAP message that starts with the command byte, sends it to the device, and
     * re-arms the 10 second watchdog. It is synchronized because the upload timer thread calls it
     * for every chunk while the receiver calls it for replies.
     */
    private synchronized void sendOtapCommandToClient(int command) {

        // Each send cancels the previous watchdog first, so the timeout always measures silence
        // since the latest command.
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        // While paused, nothing is sent. The command is remembered and the upload timer is
        // stopped. For example, a chunk tick during a pause queues `imageChunk`, and resuming
        // sends it, which also creates a fresh upload timer.
        if(isPaused) {
            commandToSendOnResume = command;

            if(uploadTimer != null) {
                uploadTimer.cancel();
                uploadTimer = null;
            }
            return;
        }

        // The first chunk of a block starts the fixed-rate timer. Later ticks find the timer
        // already present and only send.
        if(uploadTimer == null && command == OtapCommand.imageChunk.val()) {
            uploadTimer = new Timer();

            uploadTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uploadNextOtapBlock();
                }
            }, uploadRate, uploadRate);
        }

        // The new watchdog is armed before the switch, so commands that send nothing, such as the
        // default case, still time out after 10 seconds.
        timeoutTimer = new Timer();

        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeout();
            }
        }, 10000);

        List<Byte> commandData = new LinkedList<>();
        commandData.add((byte) command);
        OtapSupport.OtapCommand mCommand = OtapSupport.OtapCommand.getOtapCommand(command);
        switch (mCommand) {
            // Announces the parsed image as command, image id, version and file size bytes, and
            // asks for a response. Nothing is sent before `initFirmwareUpdate` has parsed a
            // header.
            case newImageNotification:
                if(availableFirmwareImage != null) {
                    commandData.addAll(availableFirmwareImage.getImageIdDataAsList());
                    commandData.addAll(availableFirmwareImage.getImageVersionDataAsList());
                    commandData.addAll(availableFirmwareImage.getFileSizeDataAsList());

                    log(TAG, String.format(Locale.getDefault(), "Command data %s", bytesToHexStringBig(commandData.toArray())));
                    updatePeripheralValue(commandData, true);
                }
                break;
            case newImageInfoResponse:
                if(availableFirmwareImage != null && clientFirmwareImage != null) {
                    // The image id defaults to 0xFF 0xFF, which is sent when the client's firmware
                    // is not older and no update is forced.
                    boolean isAvailableNewer = true;
                    byte[] imageId = new byte[]{(byte)0xFF, (byte)0xFF};

                    if(availableFirmwareImage.isNewerThan(clientFirmwareImage)) {
                        log(TAG, String.format(Locale.getDefault(), "Server firmware %s is NEWER than the client's %s", availableFirmwareImage.toString(), clientFirmwareImage.toString()));
                        imageId = availableFirmwareImage.getImageIdData();
                    } else {
                        log(TAG, String.format(Locale.getDefault(), "The client's firmware %s is up to date.", clientFirmwareImage.toString()));
                        isAvailableNewer = false;
                    }

                    // Forcing overrides the comparison, so the real image id is sent and the
                    // up-to-date callback is skipped.
                    if(forceUpdate) {
                        isAvailableNewer = true;
                        imageId = availableFirmwareImage.getImageIdData();
                    }

                    if(!isAvailableNewer && delegate != null)
                        delegate.clientHasLatestFirmware(deviceToUpdate, clientFirmwareImage.toString());

                    // Payload after the command byte: 2-byte image id, version bytes, file size
                    // bytes, then a force flag of 1 or 0.
                    commandData.addAll(getBoxedArray(imageId));
                    commandData.addAll(availableFirmwareImage.getImageVersionDataAsList());
                    commandData.addAll(availableFirmwareImage.getFileSizeDataAsList());
                    commandData.add(forceUpdate ? (byte) 1 : (byte) 0);

                    // Sending an info response restarts upload bookkeeping, so progress counts
                    // from zero for the new transfer.
                    fileOffset = 0;
                    bytesUploaded = 0;

                    log(TAG, String.format(Locale.getDefault(), "Command data %s", bytesToHexStringBig(commandData.toArray())));
                    updatePeripheralValue(commandData, true);
                }
                break;
            case imageChunk:
                // The chunk index is truncated to one byte, so chunk 256 would be sent as 0.
                commandData.add((byte) chunkNumber);

                // Chunk position is block start plus index times chunk size. The last chunk is
                // clipped to the image end. For example, a start of 4096 with chunk 2 and size 244
                // gives 4584, and with a 4700-byte image, 4584 + 244 > 4700, so only 116 bytes are
                // sent.
                int startPos = startPosition + (chunkNumber * chunkSize);
                int chunkSz = (startPos + chunkSize) > availableFirmwareImage.getFileSizeInt() ? availableFirmwareImage.getFileSizeInt() - startPos : chunkSize;

                // A chunk that falls outside `fileData` stops the upload timer and sends nothing.
                // The write to `fileOffset` happens below this check, so the rejected position is
                // never stored.
                if (fileData == null || startPos < 0 || chunkSz < 0 || startPos > fileData.length - chunkSz) {
                    log(TAG, String.format(Locale.getDefault(), "Chunk at %d with size %d is outside the image", startPos, chunkSz));
                    if (uploadTimer != null) {
                        uploadTimer.cancel();
                        uploadTimer = null;
                    }
                    break;
                }

                // Same value as `startPos`, kept as the current file position.
                fileOffset = startPosition + (chunkNumber * chunkSize);

                byte[] chunk = Arrays.copyOfRange(fileData, fileOffset, fileOffset + chunkSz);
                commandData.addAll(getBoxedArray(chunk));
                bytesUploaded += chunk.length;

                log(TAG, String.format(Locale.getDefault(), "Command data %s", bytesToHexStringBig(commandData.toArray())));

                updatePeripheralValue(commandData, false);

                // Progress is a percentage of the parsed file size. For example, 500 of 2000 bytes
                // gives 25.0.
                float prog = ((float) bytesUploaded / (float) availableFirmwareImage.getFileSizeInt()) * 100f;

                log(TAG, String.format(Locale.getDefault(), "Progress " + deviceToUpdate.getSerialNumber() + ": %f", prog));

                if(delegate != null)
                    delegate.progressUpdate(deviceToUpdate, prog);

                // Once the index reaches the block's chunk count, the timer is cancelled, and the
                // device sends its next block request.
                chunkNumber++;

                if (totalChunkNumber < 256) {
                    if (chunkNumber >= totalChunkNumber) {
                        if (uploadTimer != null) {
                            uploadTimer.cancel();
                            uploadTimer = null;
                        }
                    }
                } else if (chunkNumber >= totalChunkNumber) {
                    if(uploadTimer != null) {
                        uploadTimer.cancel();
                        uploadTimer = null;
                    }
                }


                break;
            // Sends the stored error back to the device as command byte, failing command id and
            // status. Nothing is sent without an `ErrorCondition` that reports fatal.
            case errorNotification:
                if(errorCondition != null && errorCondition.isFatalError()) {
                    commandData.add((byte)errorCondition.getCommand());
                    commandData.add((byte)errorCondition.getFatalErrorStatus());

                    log(TAG, String.format(Locale.getDefault(), "Command data %s", bytesToHexStringBig(commandData.toArray())));
                    updatePeripheralValue(commandData, false);
                }
                break;
            default:
                log(TAG, String.format(Locale.getDefault(), "Not sending OTAP command 0x%X", mCommand.val()));
                break;
        }
    }

    private OtapSupportListener delegate;

    /**
     * Dispatches one command from the device on its first byte. Block requests start streaming,
     * info requests get an info response, and transfer-complete, error and stop commands pause the
     * upload and inform the delegate as applicable.
     */
    private void processOtapClientResponse(byte[] response) {
        boolean successful = true;

        // An empty array would fail here when reading byte 0.
        OtapSupport.OtapCommand responseCommand = OtapSupport.OtapCommand.getOtapCommand(response[0]);

        log(TAG, "=============================================");
        log(TAG, String.format(Locale.getDefault(), "Received command 0x%X", responseCommand.val()));

        switch (responseCommand) {
            // The device's current firmware is recorded before the response, because building the
            // info response compares against it.
            case newImageInfoRequest:
                clientFirmwareImage = parseNewImageInfoRequest(response);
                sendOtapCommandToClient(OtapSupport.OtapCommand.newImageInfoResponse.val());
                break;
            case imageBlockRequest:
                // Requests shorter than 16 bytes are dropped before any field is decoded, so the
                // `ByteBuffer` reads cannot run past the array.
                if (response.length < l2CapChannelOrPsmIndex.getStart() + l2CapChannelOrPsmIndex.getLen()) {
                    log(TAG, "Ignoring block request with invalid length");
                    break;
                }
                parseBlockInformation(response);
                if (isValidBlockRequest()) {
                    prepareNextOtapBlock();
                } else {
                    log(TAG, "Ignoring block request outside the image");
                }
                break;
            // Pausing first stops any further chunks. Setting the wait flag makes the expected
            // disconnect finish the update instead of pausing it.
            case imageTransferComplete:
                pauseFirmwareUpdate();
                waitingForDeviceToReconnect = true;
                successful = parseTransferComplete(response);
                if(delegate != null)
                    delegate.transferComplete(deviceToUpdate, successful);

                break;
            // The upload is paused before the status is checked. An allowable status resumes right
            // away and resends the queued command. Any other status is stored as an
            // `ErrorCondition` and reported, leaving the transfer paused.
            case errorNotification:
                pauseFirmwareUpdate();

                errorCount++;
                log(TAG, String.format(Locale.getDefault(), "Error count: %d", errorCount));

                OtapTuple tuple = parseErrorNotification(response);

                if (!allowableErrors.contains(OtapStatus.getOtapStatus(tuple.getStatus()))) {
                    errorCondition = new ErrorCondition(true, tuple.getCmdId(), tuple.getStatus());
                    if(delegate != null)
                        delegate.errorNotification(deviceToUpdate, OtapCommand.getOtapCommand(tuple.getCmdId()), OtapStatus.getOtapStatus(tuple.getStatus()));
                } else {
                    resumeFirmwareUpdate();
                }

                break;
            // The image id is masked to its unsigned value before comparing. For example, a short
            // of -2 becomes 65534 (0xFFFE). A stop for a different image id is ignored.
            case stopImageTransfer:
                short imageId = parseStopImageTransfer(response);
                if((imageId & 0xFFFF) == availableFirmwareImage.getImageId()) {
                    pauseFirmwareUpdate();
                }
                break;
            default:
                log(TAG, String.format(Locale.getDefault(), "Ignoring OTAP command %d response", responseCommand.val()));
                break;
        }
    }

    /**
     * Walks the file header from byte 0 and returns its fields as display strings, building
     * `availableFirmwareImage` on the way. Offsets: 0-3 file id, 4-5 header version, 6-7 header
     * length, 8-9 field control, 10-11 company id, 12-13 image id, 14-21 revision block, 22-53
     * header string, 54-57 total image size. This leaves `fileOffset` at 58.
     */
    private List<String> parseHeaderInformation() {
        List<String> results = new ArrayList<>();

        results.add(fileName);

        byte[] fileId = Arrays.copyOfRange(fileData, fileOffset, fileOffset + fileIdLen);
        fileOffset += fileIdLen;
        results.add(bytesToHexString(fileId));

        byte[] headerVersion = Arrays.copyOfRange(fileData, fileOffset, fileOffset + headerVersionLen);
        fileOffset += headerVersionLen;
        results.add(bytesToHexString(headerVersion));

        byte[] hdrLen = Arrays.copyOfRange(fileData, fileOffset, fileOffset + headerLen);
        fileOffset += headerLen;
        results.add(bytesToHexString(hdrLen));

        byte[] headerFieldControl = Arrays.copyOfRange(fileData, fileOffset, fileOffset + headerFieldControlLen);
        fileOffset += headerFieldControlLen;
        results.add(bytesToHexString(headerFieldControl));

        byte[] companyId = Arrays.copyOfRange(fileData, fileOffset, fileOffset + companyIdLen);
        fileOffset += companyIdLen;
        results.add(bytesToHexString(companyId));

        // The image id and the 8-byte revision block are handed to `FirmwareImage` unparsed.
        byte[] imageId = Arrays.copyOfRange(fileData, fileOffset, fileOffset + 2);
        fileOffset += 2;
        byte[] asArray = Arrays.copyOfRange(fileData, fileOffset, fileOffset + 8);
        // Advances past the 8-byte revision block in steps of 3, 1, 3 and 1, matching the
        // `copyOfRange` of 8 bytes above.
        fileOffset += 3; fileOffset++; fileOffset += 3; fileOffset++;

        // Each of the 32 bytes is formatted as a character, and `trim` then strips surrounding
        // whitespace and control padding.
        String headerString = bytesToAsciiString(Arrays.copyOfRange(fileData, fileOffset, fileOffset + headerStringLen));

        headerString = headerString == null ? "" : headerString;

        headerString = headerString.trim();

        fileOffset += headerStringLen;

        byte[] totalImageFileSize = Arrays.copyOfRange(fileData, fileOffset, fileOffset + totalImageFileSizeLen);
        fileOffset += totalImageFileSizeLen;

        // Fields 7 to 13 of the returned list come from this image: id, build revision with its
        // three parts, stack revision, hardware id, end manufacturer id, the header string and the
        // size.
        availableFirmwareImage = new FirmwareImage(imageId, asArray, totalImageFileSize);

        if(availableFirmwareImage != null) {
            results.add(String.format(Locale.getDefault(),
                    "0x%04X",
                    availableFirmwareImage.getImageId()
            ));
            results.add(String.format(Locale.getDefault(),
                    "0x%06X (%d.%d.%d)",
                    availableFirmwareImage.getBuildRev(),
                    availableFirmwareImage.getBuildRevMajor(),
                    availableFirmwareImage.getBuildRevMinor(),
                    availableFirmwareImage.getBuildRevBuildNo()
            ));
            results.add(String.format(Locale.getDefault(),
                    "0x%02X",
                    availableFirmwareImage.getStackRev()
            ));
            results.add(String.format(Locale.getDefault(),
                    "0x%06X",
                    availableFirmwareImage.getHardwareId()
            ));
            results.add(String.format(Locale.getDefault(),
                    "0x%02X",
                    availableFirmwareImage.getEndManufacturerId()
            ));
            results.add(headerString);
            results.add(String.format(Locale.getDefault(),
                    "%d",
                    availableFirmwareImage.getFileSizeInt()
            ));
        }

        return results;
    }

    /**
     * Bytes 1-2 of an info request are the client's image id and bytes 3-10 its 8-byte revision.
     * No file size is given, so null is passed for it.
     */
    private FirmwareImage parseNewImageInfoRequest(byte[] commandResponse) {
        log(TAG, String.format(Locale.getDefault(), "Data Received: %s", bytesToHexStringBig(commandResponse)));
        log(TAG, "New Image Info Request Params:");

        byte[] imageId = Arrays.copyOfRange(commandResponse, 1, 3);
        byte[] imageRev = Arrays.copyOfRange(commandResponse, 3, 11);

        return new FirmwareImage(imageId, imageRev, null);
    }

    /**
     * Decodes a block request into the shared block fields using the index layout, each value
     * little-endian. The caller has already checked the 16-byte minimum length.
     */
    private void parseBlockInformation(byte[] commandResponse) {
        log(TAG, String.format(Locale.getDefault(), "Data Received: %s", bytesToHexStringBig(commandResponse)));
        log(TAG, "Block Request Params:");

        ByteBuffer imageIdBuf = ByteBuffer.allocate(imageIdIndex.getLen());
        imageIdBuf.order(ByteOrder.LITTLE_ENDIAN);
        imageIdBuf.put(commandResponse, imageIdIndex.getStart(), imageIdIndex.getLen());
        short imageId = imageIdBuf.getShort(0);
        log(TAG, String.format(Locale.getDefault(), "- Image Id: 0x%04X", imageId));


        ByteBuffer startPosBuf = ByteBuffer.allocate(startPositionIndex.getLen());
        startPosBuf.order(ByteOrder.LITTLE_ENDIAN);
        startPosBuf.put(commandResponse, startPositionIndex.getStart(), startPositionIndex.getLen());
        startPosition = startPosBuf.getInt(0);
        log(TAG, String.format(Locale.getDefault(), "- Start Position: %d", startPosition));


        ByteBuffer blockSizeBuf = ByteBuffer.allocate(blockSizeIndex.getLen());
        blockSizeBuf.order(ByteOrder.LITTLE_ENDIAN);
        blockSizeBuf.put(commandResponse, blockSizeIndex.getStart(), blockSizeIndex.getLen());
        blockSize = blockSizeBuf.getInt(0);
        log(TAG, String.format(Locale.getDefault(), "- Block Size: %d", blockSize));


        ByteBuffer chunkSizeBuf = ByteBuffer.allocate(chunkSizeIndex.getLen());
        chunkSizeBuf.order(ByteOrder.LITTLE_ENDIAN);
        chunkSizeBuf.put(commandResponse, chunkSizeIndex.getStart(), chunkSizeIndex.getLen());
        // The chunk size is read as a signed short. A wire value of 0x8000 or more becomes
        // negative and is then rejected by `isValidBlockRequest`.
        chunkSize = chunkSizeBuf.getShort(0);
        log(TAG, String.format(Locale.getDefault(), "- Chunk Size: %d", chunkSize));


        // Single bytes are masked with 0xFF so they read as 0..255 instead of negative.
        transferMethod = ((int)commandResponse[transferMethodIndex.getIndex()] & 0xFF);
        log(TAG, String.format(Locale.getDefault(), "- Transfer Method: 0x%02X", transferMethod));


        ByteBuffer l2CapChannelOrPsmBuf = ByteBuffer.allocate(l2CapChannelOrPsmIndex.getLen());
        l2CapChannelOrPsmBuf.order(ByteOrder.LITTLE_ENDIAN);
        l2CapChannelOrPsmBuf.put(commandResponse, l2CapChannelOrPsmIndex.getStart(), l2CapChannelOrPsmIndex.getLen());
        l2CapChannelOrPsm = l2CapChannelOrPsmBuf.getShort(0);
        log(TAG, String.format(Locale.getDefault(), "- L2CAP Channel or PSM: 0x%04X", l2CapChannelOrPsm));
        log(TAG, "=============================================");
    }

    /**
     * Returns true only when the status byte at index 3 equals `success` (0). The image id is
     * decoded only for the log.
     */
    private boolean parseTransferComplete(byte[] commandResponse) {
        log(TAG, String.format(Locale.getDefault(), "Data Received: %s", bytesToHexStringBig(commandResponse)));
        log(TAG, "Image Transfer Complete Params:");

        ByteBuffer imageIdBuf = ByteBuffer.allocate(imageTransferCompleteImageIdIndex.getLen());
        imageIdBuf.order(ByteOrder.LITTLE_ENDIAN);
        imageIdBuf.put(commandResponse, imageTransferCompleteImageIdIndex.getStart(), imageTransferCompleteImageIdIndex.getLen());
        short clientImageId = imageIdBuf.getShort(0);
        log(TAG, String.format(Locale.getDefault(), "- Client Image Id: 0x%04X", clientImageId));

        // Masked so statuses of 128 and above stay positive and match their `OtapStatus` values.
        int clientStatus = ((int)commandResponse[imageTransferCompleteStatusIndex.getIndex()] & 0xFF);
        log(TAG, String.format(Locale.getDefault(), "- Client Status: 0x%02X", clientStatus));
        log(TAG, "=============================================");

        return clientStatus == OtapSupport.OtapStatus.success.val();
    }

    /**
     * Pairs the failing command id from byte 1 with the status from byte 2, both unsigned.
     */
    private OtapTuple parseErrorNotification(byte[] commandResponse) {

        log(TAG, String.format(Locale.getDefault(), "Data Received: %s", bytesToHexStringBig(commandResponse)));
        log(TAG, "Error Notification Params:");

        int cmdId = ((int)commandResponse[errorCommandIdIndex.getIndex()] & 0xFF);
        log(TAG, String.format(Locale.getDefault(), "- Command Id: %d", cmdId));

        int otapStatus = ((int)commandResponse[errorStatusIndex.getIndex()] & 0xFF);
        log(TAG, String.format(Locale.getDefault(), "- Error Status: 0x%02X", otapStatus));
        log(TAG, "=============================================");

        return new OtapTuple(cmdId, otapStatus);
    }

    /**
     * Returns the image id from bytes 1-2 as a signed short. The caller masks it before comparing.
     */
    private short parseStopImageTransfer(byte[] commandResponse) {
        log(TAG, String.format(Locale.getDefault(), "Data Received: %s", bytesToHexStringBig(commandResponse)));
        log(TAG, "Stop Image Transfer Params:");

        ByteBuffer stopImageId = ByteBuffer.allocate(stopImageTransferImageIdIndex.getLen());
        stopImageId.order(ByteOrder.LITTLE_ENDIAN);
        stopImageId.put(commandResponse, stopImageTransferImageIdIndex.getStart(), stopImageTransferImageIdIndex.getLen());
        short imageId = stopImageId.getShort(0);
        log(TAG, String.format(Locale.getDefault(), "- Stop Image Id: 0x%04X", imageId));
        log(TAG, "=============================================");

        return imageId;
    }

    /**
     * Accepts a block only if the file is loaded, the chunk size is positive, the block size is
     * non-negative and the start lies within the file. A start equal to the file length is
     * allowed. Chunk bounds are checked again per chunk when sending.
     */
    private boolean isValidBlockRequest() {
        return fileData != null
                && chunkSize > 0
                && blockSize >= 0
                && startPosition >= 0
                && startPosition <= fileData.length;
    }

    /**
     * Starts a block: resets the chunk index, works out the chunk count and sends the first chunk
     * directly. That first send also creates the upload timer for the rest.
     */
    private void prepareNextOtapBlock() {
        chunkNumber = 0;
        // Rounds up so a partial final chunk is counted. For example, a block of 1000 with chunks
        // of 244 gives ceil(4.098) = 5 chunks.
        totalChunkNumber = (int)Math.ceil((double)blockSize / (double)chunkSize);
        log(TAG, String.format(Locale.getDefault(), "OTAP upload with %d chunks", totalChunkNumber));
        sendOtapCommandToClient(OtapSupport.OtapCommand.imageChunk.val());
    }

    /**
     * Upload timer tick. It sends the next chunk unless the index has passed 256. The timer itself
     * is cancelled from the send path once the block is done.
     */
    private void uploadNextOtapBlock() {
        if(chunkNumber > 256)
            return;

        log(TAG, String.format(Locale.getDefault(), "Chunk %d - %d", chunkNumber + 1, totalChunkNumber));
        sendOtapCommandToClient(OtapSupport.OtapCommand.imageChunk.val());
    }

    /**
     * Stops sending without discarding state. Later sends are queued in `commandToSendOnResume`,
     * and the watchdog is cancelled so a pause never reads as a timeout.
     */
    public synchronized void pauseFirmwareUpdate() {
        log(TAG, "--PAUSE--");
        isPaused = true;

        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Clears the pause and sends the one queued command, if any. For a chunk this restarts the
     * upload timer, because pausing left it null.
     */
    public synchronized void resumeFirmwareUpdate() {
        log(TAG, "--RESUME--");
        isPaused = false;

        if(commandToSendOnResume != null)
            sendOtapCommandToClient(commandToSendOnResume);

        commandToSendOnResume = null;
    }

    /**
     * Runs on the watchdog thread 10 seconds after the last command if nothing replaced the timer.
     * It pauses the transfer and reports it to the delegate as an unsuccessful completion.
     */
    private void timeout() {
        System.out.println("--TIMEOUT--");

        OtapSupport.this.pauseFirmwareUpdate();
        if(delegate != null)
            delegate.transferComplete(deviceToUpdate, false);
    }

    /**
     * Unboxes the message into a `byte[]` and sends it as an `OtapRequest`. `withResponse` is true
     * for image notifications and info responses, and false for chunks and error notifications.
     */
    private synchronized void updatePeripheralValue(List<Byte> data, boolean withResponse) {
        byte[] boxedArray = new byte[data.size()];
        byte[] arr;

        for(int i = 0; i < boxedArray.length; ++i)
            boxedArray[i] = data.get(i);

        arr = boxedArray;

        OtapRequest req = new OtapRequest(deviceToUpdate, arr, withResponse);
        Comm.sendRequest(context, req);
    }

    private void log(String tag, String str) {
    };

    /**
     * Formats bytes from last to first, so a little-endian field reads as a number. For example,
     * {0x34, 0x12} gives "0x1234".
     */
    private String bytesToHexString(byte[] data) {
        String hex = "0x";
        for(int i = data.length - 1; i >= 0; --i){
            hex += String.format(Locale.getDefault(),
                    "%02X",
                    data[i]);
        }
        return hex;
    }

    /**
     * Formats bytes in array order, for logging raw messages.
     */
    private String bytesToHexStringBig(byte[] data) {
        String hex = "0x";
        for(int i = 0; i < data.length; ++i){
            hex += String.format(Locale.getDefault(),
                    "%02X",
                    data[i]);
        }
        return hex;
    }

    /**
     * Overload for `List.toArray()` output. Each element must be a `Byte`, or the cast throws.
     */
    private String bytesToHexStringBig(Object[] data) {
        String hex = "0x";
        for(int i = 0; i < data.length; ++i){
            hex += String.format(Locale.getDefault(),
                    "%02X",
                    (byte)data[i]);
        }
        return hex;
    }

    /**
     * Turns each byte into one character through `%c`, without any charset decoding.
     */
    private String bytesToAsciiString(byte[] data) {
        String ascii = "";

        for(int i = 0; i < data.length; ++i) {
            ascii += String.format(Locale.getDefault(),
                    "%c",
                    data[i]);
        }

        return ascii;
    }

    /**
     * Boxes a byte array into a new list so it can be appended to a message being built.
     */
    private List<Byte> getBoxedArray(byte[] arrayToBox) {
        List<Byte> boxedArray = new ArrayList<>();

        for(int i = 0; i < arrayToBox.length; ++i) {
            boxedArray.add(arrayToBox[i]);
        }

        return boxedArray;
    }

    /**
     * Reports the reconnect choice passed to the latest `startFirmwareUpdate` (true before the
     * first start).
     */
    public boolean reconnectAfterUpdate() {
        return reconnectAfterUpdate;
    }

    /**
     * The listener may stay null, and every callback in this class is guarded by a null check.
     */
    public void setDelegate(OtapSupportListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Set only for error statuses outside `allowableErrors`. It is read only when an
     * `errorNotification` command is being sent.
     */
    private ErrorCondition errorCondition;
}
