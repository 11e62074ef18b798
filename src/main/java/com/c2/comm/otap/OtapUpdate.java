package com.c2.comm.otap;

import com.c2.comm.M;

/**
 * One image of an Otap process: the firmware it replaces, the file and version it carries, and
 * how far its transfer got.
 */
public class OtapUpdate {
    public enum State {
        Waiting, Transferring, Installing, Finished
    }

    /** A status the device answers an OTAP frame with. */
    public enum OtapStatus {
        Success(0x00), NotStarted(0x30), BadOffset(0x31), CrcMismatch(0x32), UnknownImage(0x33), Failed(0xFF);

        private final byte value;

        OtapStatus(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        public static OtapStatus getOtapStatus(byte value) {
            for (OtapStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return Failed;
        }
    }

    /**
     * How an image's transfer ended: SUCCESS, a status the device answered (kwOtapStatus for the
     * images the Bluetooth/Thread chip takes, qcaOtapStatus for the Wi-Fi chip's), or a failure
     * of the link (the response code's name).
     */
    public static class FinishState {
        public static final FinishState SUCCESS = new FinishState("SUCCESS", null, null);
        public static final FinishState CONNECTION_FAILED = new FinishState("CONNECTION_FAILED", null, null);
        public static final FinishState FILE_MISSING = new FinishState("FILE_MISSING", null, null);
        public static final FinishState VERSION_NOT_INSTALLED = new FinishState("VERSION_NOT_INSTALLED", null, null);

        private final String name;
        public final OtapStatus kwOtapStatus;
        public final OtapStatus qcaOtapStatus;

        FinishState(String name, OtapStatus kwOtapStatus, OtapStatus qcaOtapStatus) {
            this.name = name;
            this.kwOtapStatus = kwOtapStatus;
            this.qcaOtapStatus = qcaOtapStatus;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public final M.FirmwareType firmware;
    final String version;
    final String path;
    State state = State.Waiting;
    public FinishState finishState = null;
    double progress = 0;

    OtapUpdate(M.FirmwareType firmware, String version, String path) {
        this.firmware = firmware;
        this.version = version;
        this.path = path;
    }
}
