package com.c2.comm;

/**
 * The same device types as M (it extends M, so DeviceTypes.Model is M.Model and DeviceTypes.MYAI
 * is M.MYAI), plus the app-lifecycle notifications and the firmware image ids of the cloud.
 */
public class DeviceTypes extends M {

    /** Broadcast action sent when the app comes to the foreground. */
    public static final String DID_BECOME_ACTIVE_NOTIFICATION = "com.c2.comm.DeviceTypes.DID_BECOME_ACTIVE_NOTIFICATION";
    /** Broadcast action sent when the app has gone to the background. */
    public static final String WILL_RESIGN_ACTIVE_NOTIFICATION = "com.c2.comm.DeviceTypes.WILL_RESIGN_ACTIVE_NOTIFICATION";

    /**
     * Returns the given key unchanged. Callers pass the keys they use as they are; nothing is
     * decoded here.
     */
    public static String decode(String key) {
        return key;
    }

    /** Firmware images the cloud's firmware check knows, by the number it expects. */
    public enum ImageId {
        PumpOS(1),
        LightOS(2),
        QCA4020(3),
        XMC1402(4),
        Radio(5);

        private final int value;

        ImageId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The image that holds the given firmware of the given model. */
        public static ImageId of(FirmwareType firmware, Model model) {
            switch (firmware) {
                case QCA4020Firmware: return QCA4020;
                case XMC1402Firmware: return XMC1402;
                case KW41Firmware: return Radio;
                default: return model != null && model.categoryGuess() == DeviceCategory.Flow ? PumpOS : LightOS;
            }
        }
    }
}
