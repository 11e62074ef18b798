/*
 * Carries the values gathered during setup between screens and across activity restarts. Each
 * field is written to and read from Intent extras or a Bundle under a fixed string key, and the
 * two transports use the same keys. The finishing activity loads from its intent on first
 * creation, reloads from the saved Bundle after a restart, and saves back to that Bundle.
 */
package com.mivivio.prime.primeSetup;

import android.content.Intent;
import android.os.Bundle;

public class AifiSetupModel {
    public String deviceSsid = "";
    public String ipAddress = "";
    public String firmware = "";
    public String tankName = "";
    /**
     * Newline-separated child identifiers; the finishing activity splits on a newline and treats
     * only an empty string as having no children.
     */
    public String children = "";
    /**
     * The finishing activity sends network credentials, and counts three save steps instead of
     * two, only when this is not null.
     */
    public String network = "";
    public String password = "";
    public WifiModel.security security = WifiModel.security.NONE;
    public boolean alreadyConnected = false;
    public boolean setEncryption = false;

    private static String KEY_DEVICE_SSID = "DEVICE_SSID";
    private static String KEY_IP_ADDRESS = "IP_ADDRESS";
    private static String KEY_FIRMWARE = "FIRMWARE";
    private static String KEY_TANK_NAME = "TANK_NAME";
    private static String KEY_CHILDREN = "CHILDREN";
    private static String KEY_NETWORK = "NETWORK";
    private static String KEY_PASSWORD = "PASSWORD";
    private static String KEY_SECURITY = "SECURITY";
    private static String KEY_ALREADY_CONNECTED = "ALREADY_CONNECTED";
    private static String KEY_SET_ENCRYPTION = "SET_ENCRYPTION";

    /**
     * getStringExtra gives null for an absent extra, so any string missing from the intent becomes
     * null here instead of the empty default; missing booleans fall back to false.
     */
    public static AifiSetupModel load(Intent intent) {
        AifiSetupModel model = new AifiSetupModel();
        model.deviceSsid = intent.getStringExtra(KEY_DEVICE_SSID);
        model.ipAddress = intent.getStringExtra(KEY_IP_ADDRESS);
        model.firmware = intent.getStringExtra(KEY_FIRMWARE);
        model.tankName = intent.getStringExtra(KEY_TANK_NAME);
        model.children = intent.getStringExtra(KEY_CHILDREN);
        model.network = intent.getStringExtra(KEY_NETWORK);
        model.password = intent.getStringExtra(KEY_PASSWORD);
        model.security = WifiModel.security.getSecurityType(intent.getStringExtra(KEY_SECURITY));
        model.alreadyConnected = intent.getBooleanExtra(KEY_ALREADY_CONNECTED, false);
        model.setEncryption = intent.getBooleanExtra(KEY_SET_ENCRYPTION, false);
        return model;
    }

    /**
     * Missing strings default to empty here, except network, which defaults to null so that an
     * absent network still reads as none.
     */
    public static AifiSetupModel load(Bundle bundle) {
        AifiSetupModel model = new AifiSetupModel();
        model.deviceSsid = bundle.getString(KEY_DEVICE_SSID, "");
        model.ipAddress = bundle.getString(KEY_IP_ADDRESS, "");
        model.firmware = bundle.getString(KEY_FIRMWARE, "");
        model.tankName = bundle.getString(KEY_TANK_NAME, "");
        model.children = bundle.getString(KEY_CHILDREN, "");
        model.network = bundle.getString(KEY_NETWORK, null);
        model.password = bundle.getString(KEY_PASSWORD, "");
        model.security = WifiModel.security.getSecurityType(bundle.getString(KEY_SECURITY, ""));
        model.alreadyConnected = bundle.getBoolean(KEY_ALREADY_CONNECTED, false);
        model.setEncryption = bundle.getBoolean(KEY_SET_ENCRYPTION, false);
        return model;
    }

    public void save(Intent intent) {
        intent.putExtra(KEY_DEVICE_SSID, deviceSsid);
        intent.putExtra(KEY_IP_ADDRESS, ipAddress);
        intent.putExtra(KEY_FIRMWARE, firmware);
        intent.putExtra(KEY_TANK_NAME, tankName);
        intent.putExtra(KEY_CHILDREN, children);
        intent.putExtra(KEY_NETWORK, network);
        intent.putExtra(KEY_PASSWORD, password);
        // security is stored as its toString text, and both load methods pass that text to
        // getSecurityType to rebuild the value.
        intent.putExtra(KEY_SECURITY, security.toString());
        intent.putExtra(KEY_ALREADY_CONNECTED, alreadyConnected);
        intent.putExtra(KEY_SET_ENCRYPTION, setEncryption);
    }

    public void save(Bundle bundle) {
        bundle.putString(KEY_DEVICE_SSID, deviceSsid);
        bundle.putString(KEY_IP_ADDRESS, ipAddress);
        bundle.putString(KEY_FIRMWARE, firmware);
        bundle.putString(KEY_TANK_NAME, tankName);
        bundle.putString(KEY_CHILDREN, children);
        bundle.putString(KEY_NETWORK, network);
        bundle.putString(KEY_PASSWORD, password);
        bundle.putString(KEY_SECURITY, security.toString());
        bundle.putBoolean(KEY_ALREADY_CONNECTED, alreadyConnected);
        bundle.putBoolean(KEY_SET_ENCRYPTION, setEncryption);
    }
}
