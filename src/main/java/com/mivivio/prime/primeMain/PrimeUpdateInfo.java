/*
 * Models one entry in an update progress list. Each of the three constructors first resets all
 * fields to the same defaults and then fills some of them. The first reads a device status entry
 * from JSON, the second describes a parent Device and checks it against an Update set, and the
 * third copies from a ChildDevice. getTotalProgress combines a download percentage with a
 * percentage parsed from the device's progress text. UpdateStatus maps the reported status strings
 * to states. Only the ChildDevice constructor sets the firmware string, and only the Device
 * constructor sets mParent to true, which changes how progress is computed.
 */
package com.mivivio.prime.primeMain;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.ChildDevice;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class PrimeUpdateInfo {

    private String mId;
    private String mProgress;
    private String mRate;
    private int mRetries;
    private String mSn;
    private Device.type mType;

    private Device.subtype mSubtype;
    private String mFirmware;

    private boolean mUpdated;
    private UpdateStatus mStatus;
    private boolean mParent;
    /**
     * Percentage from 0 to 100, supplied by the caller and combined with the device's own progress
     * in getTotalProgress.
     */
    private int mDownloadProgress;    // The download percentage of the update.
    /**
     * Defaults to true; when true, a non-parent entry blends in its own reported progress.
     */
    private boolean mHoldSupported;

    PrimeUpdateInfo(JSONObject jsonObject, int downloadProgress) {
        mId = "";
        mProgress = "";
        mRate = "";
        mRetries = 0;
        mSn = "";
        mUpdated = false;
        mStatus = UpdateStatus.NONE;
        mParent = false;
        mFirmware = "";
        mType = Device.type.PRIME;
        mDownloadProgress = 0;
        mSubtype = Device.subtype.PRIME;
        mHoldSupported = true;

        // Overrides the zero default; the reset line above has no effect on the result.
        mDownloadProgress = downloadProgress;

        try {
            if (jsonObject.has("id")) {
                mId = jsonObject.getString("id");
                // The serial number and device type are both derived from the id through
                // DeviceList helpers, so they are filled only when "id" is present.
                mSn = DeviceList.getSnFromSsid(mId);
                mType = DeviceList.getDeviceTypeFromString(mId);
            }

            if (jsonObject.has("updated")) {
                mUpdated = jsonObject.getBoolean("updated");
            }

            if (jsonObject.has("progress")) {
                mProgress = jsonObject.getString("progress");
            }

            if (jsonObject.has("rate")) {
                mRate = jsonObject.getString("rate");
            }

            if (jsonObject.has("retries")) {
                mRetries = jsonObject.getInt("retries");
            }

            if (jsonObject.has("error")) {
                // The status is read from the "error" key. An empty string maps to NONE and any
                // unrecognised text maps to ERROR.
                mStatus = UpdateStatus.create(jsonObject.getString("error"));
            }

            if (jsonObject.has("img")) {
                mSubtype = DeviceList.getDeviceSubtypeFromString(jsonObject.getString("img"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    PrimeUpdateInfo(Device device, Update updates, int downloadProgress) {
        mParent = true;
        mId = "";
        mProgress = "";
        mRate = "";
        mRetries = 0;
        mSn = "";
        mUpdated = false;
        mStatus = UpdateStatus.NONE;
        mFirmware = "";
        mType = Device.type.PRIME;
        mDownloadProgress = 0;
        mSubtype = Device.subtype.PRIME;
        mHoldSupported = true;

        mDownloadProgress = downloadProgress;
        // The id is built as the type prefix, a hyphen and the serial number.
        mId = device.getType().getPrefix() + "-" + device.getSn();
        mType = device.getType();
        mSn = device.getSn();
        mSubtype = device.getSubType();

        // Marked as updated only once the download has reached exactly 100 and the Update set
        // lists this id with this subtype.
        if (mDownloadProgress == 100 && updates.contains(mId, mSubtype)) {
            mUpdated = true;
        }
    }

    PrimeUpdateInfo(ChildDevice device) {
        mParent = false;
        mId = "";
        mProgress = "";
        mRate = "";
        mRetries = 0;
        mSn = "";
        mUpdated = false;
        mStatus = UpdateStatus.NONE;
        mFirmware = "";
        mType = Device.type.PRIME;
        mDownloadProgress = 0;
        mSubtype = Device.subtype.PRIME;
        mHoldSupported = true;

        // For child devices the display name serves as the id.
        mId = device.getName();
        mType = device.getDeviceType();
        mSn = device.getSerialNumber();
        mSubtype = device.getProduct_sub_type();
        mFirmware = device.getFirmware();
    }

    public String getFirmware() {
        return mFirmware;
    }

    public String getId()
    {
        return mId;
    }

    public String getSn() {
        return mSn;
    }

    String getSpeed()
    {
        return mRate;
    }

    public UpdateStatus getStatus()
    {
        return mStatus;
    }

    public Device.subtype getSubtype() {
        return mSubtype;
    }

    public Device.type getType() {
        return mType;
    }

    boolean isUpdated()
    {
        return mUpdated;
    }

    public boolean isUpdating() {
        // NONE, DOWNLOADING and ERROR count as still updating; INSTALLED, FAILED, PENDING,
        // NO_UPDATE and INCOMPATIBLE do not.
        return (mStatus == UpdateStatus.NONE || mStatus == UpdateStatus.DOWNLOADING || mStatus == UpdateStatus.ERROR);
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    public void setHoldSupported(boolean supported) {
        mHoldSupported = supported;
    }

    void setSpeed(String rate)
    {
        mRate = rate;
    }

    public void setStatus(UpdateStatus status)
    {
        mStatus = status;
    }

    void setUpdated(boolean state)
    {
        mUpdated = state;
    }

    private int getDeviceProgress() {
        // The text is split on single spaces, the second token is taken and "%" is removed, so a
        // second token of "40%" gives 40. With fewer than two tokens the result is 0. A second
        // token that is not an integer after stripping makes parseInt throw NumberFormatException.
        String[] values = mProgress.split(Pattern.quote(" "));
        if (values.length > 1) {
            return Integer.parseInt(values[1].replace("%",""));
        }

        return 0;
    }

    public int getTotalProgress() {
        // Parent entries, and entries whose hold is not supported, report the download percentage
        // unchanged.
        int progress = mDownloadProgress;

        // It's a device not a parent that has hold supported.
        if (!mParent && mHoldSupported) {
            // Average the download progress and the device progress.
            progress += getDeviceProgress();

            // Divide the share evenly
            progress /= 2;

            // On retries, show only the device progress.
            if (mRetries > 0) {
                // With retries, the download share is dropped entirely. For example, device
                // progress 30 gives 30 whatever the download reached.
                progress = getDeviceProgress();
            }

            // Check if the device is reporting progress.
            else if (getDeviceProgress() > 0) {
                // Use halfway and add the device progress.
                progress = 100;
                // Once the device reports progress, the download half counts as complete. For
                // example, download 60 and device 40 first gives 50 and then (100+40)/2 = 70.
                // Integer division truncates, so device 41 also gives 70.
                progress += getDeviceProgress();
                progress /= 2;
            }
        }

        return progress;
    }

    public enum UpdateStatus {
        INSTALLED,
        FAILED,
        PENDING,
        NO_UPDATE,
        INCOMPATIBLE,
        NONE,
        ERROR,
        DOWNLOADING;

        /**
         * Matching is exact and case-sensitive, so "Installed" maps to ERROR.
         */
        static UpdateStatus create( String name ) {
            switch (name) {
                case "installed": return INSTALLED;
                case "failed": return FAILED;
                case "pending": return PENDING;
                case "no update": return NO_UPDATE;
                case "incompatible": return INCOMPATIBLE;
                case "downloading": return DOWNLOADING;
                case "": return NONE;
                default: return ERROR;
            }
        }
    }
}
