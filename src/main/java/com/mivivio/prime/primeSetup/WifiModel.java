/*
 * Holds the details of one scanned wireless network: SSID, MAC, signal, encryption text and
 * display flags. It works out a security class from the raw encryption text and also formats a
 * bare MAC with colons. Most other methods are plain accessors.
 */
package com.mivivio.prime.primeSetup;

import com.mivivio.prime.launcher.model.Device;

public class WifiModel {
    private boolean mHosting;
    /**
     * Only mColor starts as ""; the other strings start null unless set by the constructor or a
     * setter, so mIpAddress is null until setIpAddress is called.
     */
    private String mSsid, mIpAddress, mMac, mEncryption, mColor = "";
    private Device.type mDeviceType = Device.type.PRIME;
    private boolean mConnected, mChecked;
    private int mSignal;

    public WifiModel(String ssid, String mac, int signal, String encryption) {
        mSsid = ssid;
        mMac = mac;
        mChecked = false;
        mSignal = signal;
        mEncryption = encryption;
        mConnected = false;
    }

    public boolean isSecure() {
        // Open if the text contains "none", is exactly [""] or is empty; anything else counts as
        // secure.
        return !mEncryption.contains("none") && !mEncryption.equals("[\"\"]") && !mEncryption.isEmpty();
    }

    /**
     * "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff", and any characters after the twelfth stay in the
     * last group. Input shorter than 10 characters throws inside the try, and the string comes
     * back unchanged.
     */
    public static String formatMac(String mac) {
        try {
            mac = mac.substring(0, 2) + ":" +
                    mac.substring(2, 4) + ":" +
                    mac.substring(4, 6) + ":" +
                    mac.substring(6, 8) + ":" +
                    mac.substring(8, 10) + ":" +
                    mac.substring(10);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return mac;
    }

    public security getSecurityType() {
        if (!isSecure()) {
            return security.NONE;
        } else if (mEncryption.contains("psk")) {
            return security.WPA;
        } else if (mEncryption.contains("wep")) {
            return security.WEP;
        } else {
            return security.UNKNOWN;
        }
    }

    public String getColor() {
        return mColor;
    }

    public Device.type getDeviceType() {
        return mDeviceType;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getMac() {
        return mMac;
    }

    public int getSignal() {
        return mSignal;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isHosting() {
        return mHosting;
    }

    public void setChecked(boolean isChecked) {
        mChecked = isChecked;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public void setConnected(boolean isConnected) {
        mConnected = isConnected;
    }

    public void setDeviceType(Device.type type) {
        mDeviceType = type;
    }

    public void setHosting(boolean isHosting) {
        mHosting = isHosting;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public void setSignal(int signal) {
        mSignal = signal;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public enum security {
        WPA,
        WEP,
        NONE,
        UNKNOWN;

        /**
         * The match is exact and case-sensitive against the constant names, for example "WPA";
         * anything else, including "wpa", gives NONE.
         */
        public static security getSecurityType(String encryption) {
            for (security p : security.values()) {
                if (p.toString().equals(encryption)) {
                    return p;
                }
            }
            return security.NONE;
        }
    }
}
