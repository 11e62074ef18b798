/*
 * Holds the mutable state of one network or device entry in a list: SSID, MAC, signal, security,
 * whether it is selected, connected or hosting, its IP address, colour and device type. A new
 * entry starts unchecked and disconnected, with PRIME as its device type and an empty colour. Its
 * security type and IP address stay null until they are set. The static formatMac helper inserts
 * colons into a MAC string that has no separators.
 */
package com.mivivio.prime.primeWizard.ui;

import com.mivivio.prime.launcher.model.Device;

public class WifiModel {
    private String mSsid;
    private String mMac;
    private boolean mChecked;
    private int mSignal;
    private boolean mSecure;
    private boolean mConnected;
    private security mSecurityType;
    private String mIpAddress;
    private Device.type mDeviceType = Device.type.PRIME;
    private boolean mHosting;
    /**
     * Starts as an empty string rather than null, so getColor never returns null unless null is
     * set.
     */
    private String mColor = "";

    public WifiModel(String ssid, String mac, int signal, boolean secure) {
        mSsid = ssid;
        mMac = mac;
        mChecked = false;
        mSignal = signal;
        mSecure = secure;
        mConnected = false;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getMac() {
        return mMac;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public int getSignal() {
        return mSignal;
    }

    public void setSignal(int signal) {
        this.mSignal = signal;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void setSecure(boolean secure) {
        this.mSecure = secure;
    }

    public void setConnected(boolean connected) {
        this.mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * The string is split into 2-character groups and everything from index 10 on forms the last
     * group, so "0123456789AB" becomes "01:23:45:67:89:AB". An input shorter than 10 characters
     * throws inside substring, and the exception is logged. In that case the input is returned
     * unchanged.
     */
    public static String formatMac(String mac) {
        try {
            String m = mac.substring(0, 2) + ":" + mac.substring(2, 4) + ":" +
                    mac.substring(4, 6) + ":" + mac.substring(6, 8) + ":" +
                    mac.substring(8, 10) + ":" + mac.substring(10);
            mac = m;
        } catch (StringIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return mac;
    }

    public security getSecurityType() {
        return mSecurityType;
    }

    public void setSecurityType(security securityType) {
        mSecurityType = securityType;
    }

    public boolean isHosting() {
        return mHosting;
    }

    public void setHosting(boolean hosting) {
        mHosting = hosting;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public Device.type getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(Device.type deviceType) {
        mDeviceType = deviceType;
    }

    public enum security {
        WPA,
        WEP,
        NONE,
        UNKNOWN
    }
}
