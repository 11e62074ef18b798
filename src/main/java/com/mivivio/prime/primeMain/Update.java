/*
 * Describes one firmware update: the image subtype it targets, the version to move to, an optional
 * change log, and the devices it covers. It either covers every device of its subtype, when built
 * from a version and subtype, or only the listed SSIDs, when parsed from JSON or filled with
 * addDevice. contains is the match test that UpdateList runs over its entries.
 */
package com.mivivio.prime.primeMain;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    /**
     * PRIME is used whenever no image is supplied.
     */
    private Device.subtype  mImage = Device.subtype.PRIME;
    private String          mNextVersion = "";
    private String          mChangeLog = "";
    private boolean         mUpdateForAllSameType = false;
    /**
     * SSIDs covered when the update is not type-wide.
     */
    private ArrayList<String> mDevices = new ArrayList<>();

    public Update() {
        mUpdateForAllSameType = false;
    }

    public Update(String newVersion, Device.subtype primeType) {
        mNextVersion = newVersion;
        mImage = primeType;
        mUpdateForAllSameType = true;
    }

    /**
     * Every key is optional and keeps its default when missing. A JSONException partway through
     * leaves the fields already read in place and skips the rest.
     */
    public Update(JSONObject jsonObject) {
        mUpdateForAllSameType = false;
        try {
            if (jsonObject.has("image")) {
                mImage = DeviceList.getDeviceSubtypeFromString(jsonObject.getString("image"));
            }

            if (jsonObject.has("next_version")) {
                mNextVersion = jsonObject.getString("next_version");
            }

            if (jsonObject.has("change_log")) {
                mChangeLog = jsonObject.getString("change_log");
            }

            if (jsonObject.has("devices")) {
                JSONArray devices = jsonObject.getJSONArray("devices");
                for (int j = 0; j < devices.length(); j++) {
                    JSONObject device = devices.getJSONObject(j);
                    // Device entries without an "ssid" are skipped without error.
                    if (device.has("ssid")) {
                        mDevices.add(device.getString("ssid"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean contains(String ssid, Device.subtype image) {
        // The image must match in both cases. For example, with per-device SSIDs ["A"] and image
        // PRIME, contains("A", PRIME) is true but contains("B", PRIME) is false; a type-wide
        // update ignores the ssid.
        if ((mUpdateForAllSameType && image == mImage) || (mDevices.contains(ssid) && image == mImage)) {
            return true;
        }
        return false;
    }

    /**
     * This does not change mUpdateForAllSameType, so a type-wide update stays type-wide.
     */
    public void addDevice(String ssid) {
        mDevices.add(ssid);
    }

    public String getChangeLog() {
        return mChangeLog;
    }

    public Device.subtype getImage() {
        return mImage;
    }

    public String getNextVersion() {
        return mNextVersion;
    }
}
