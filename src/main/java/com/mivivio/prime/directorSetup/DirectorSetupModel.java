/*
 * Holds the Director setup values that are passed between screens, and copies them to and from
 * Intent extras or a saved-instance Bundle under fixed keys. Each save writes all seven fields,
 * and the matching load builds a new instance from them. Security is stored by its toString name
 * and parsed back with getSecurityType.
 */
package com.mivivio.prime.directorSetup;

import android.content.Intent;
import android.os.Bundle;

import com.mivivio.prime.primeSetup.WifiModel;

public class DirectorSetupModel {
  private static String KEY_DEVICE_SSID = "DEVICE_SSID";
  private static String KEY_IP_ADDRESS = "IP_ADDRESS";
  private static String KEY_TANK_NAME = "TANK_NAME";
  private static String KEY_NETWORK = "NETWORK";
  private static String KEY_MAC = "MAC";
  private static String KEY_PASSWORD = "PASSWORD";
  private static String KEY_SECURITY = "SECURITY";

  /**
   * Fields start as empty strings, but loading can set them to null. The Intent load gives null
   * for any missing extra, and the Bundle load defaults network and mac to null.
   */
  public String deviceSsid = "";
  public String ipAddress = "";
  public String tankName = "";
  public String network = "";
  public String mac = "";
  public String password = "";
  public WifiModel.security security = WifiModel.security.NONE;

  public static DirectorSetupModel load(Intent intent) {
    DirectorSetupModel model = new DirectorSetupModel();

    model.deviceSsid = intent.getStringExtra(KEY_DEVICE_SSID);
    model.ipAddress = intent.getStringExtra(KEY_IP_ADDRESS);
    model.tankName = intent.getStringExtra(KEY_TANK_NAME);
    model.network = intent.getStringExtra(KEY_NETWORK);
    model.mac = intent.getStringExtra(KEY_MAC);
    model.password = intent.getStringExtra(KEY_PASSWORD);
    // getSecurityType receives null when the security extra is absent.
    model.security = WifiModel.security.getSecurityType(intent.getStringExtra(KEY_SECURITY));

    return model;
  }

  public void save(Intent intent) {
    intent.putExtra(KEY_DEVICE_SSID, deviceSsid);
    intent.putExtra(KEY_IP_ADDRESS, ipAddress);
    intent.putExtra(KEY_TANK_NAME, tankName);
    intent.putExtra(KEY_NETWORK, network);
    intent.putExtra(KEY_MAC, mac);
    intent.putExtra(KEY_PASSWORD, password);
    // security must be non-null, because its toString is called.
    intent.putExtra(KEY_SECURITY, security.toString());
  }

  public static DirectorSetupModel load(Bundle bundle) {
    DirectorSetupModel model = new DirectorSetupModel();

    model.deviceSsid = bundle.getString(KEY_DEVICE_SSID, "");
    model.ipAddress = bundle.getString(KEY_IP_ADDRESS, "");
    model.tankName = bundle.getString(KEY_TANK_NAME, "");
    // Unlike the other string fields, network and mac fall back to null rather than an empty
    // string.
    model.network = bundle.getString(KEY_NETWORK, null);
    model.mac = bundle.getString(KEY_MAC, null);
    model.password = bundle.getString(KEY_PASSWORD, "");
    model.security = WifiModel.security.getSecurityType(bundle.getString(KEY_SECURITY, ""));

    return model;
  }

  public void save(Bundle bundle) {
    bundle.putString(KEY_DEVICE_SSID, deviceSsid);
    bundle.putString(KEY_IP_ADDRESS, ipAddress);
    bundle.putString(KEY_TANK_NAME, tankName);
    bundle.putString(KEY_NETWORK, network);
    bundle.putString(KEY_MAC, mac);
    bundle.putString(KEY_PASSWORD, password);
    bundle.putString(KEY_SECURITY, security.toString());
  }
}
