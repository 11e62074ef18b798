/*
 * Models one saved device: product type, subtype, serial, name, how it is reached, last known IP,
 * firmware, file name, demo status and a selection flag. The nested type enum maps each product to
 * a cloud path prefix and an abbreviation string resource, and maps announcement product codes
 * back to a product. getHost combines connection and type to build the address to use: the Wi-Fi
 * gateway for DIRECT, the stored IP for LOCAL and a cloud path for CLOUD.
 */
package com.mivivio.prime.launcher.model;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.utilities.NetworkUtilities;

public class Device {
    public enum type {
        PRIME,
        DIRECTOR,
        HYDRA26,
        HYDRA52,
        RSMAX26,
        PRIMEHD,
        PRIMEFW,
        RSMAX13,
        PRIME_REFUGIUM,
        ;

        /**
         * Path segment that getHost puts between the cloud location and the serial; both HYDRA
         * types give an empty segment, so their path reads location + "//" + serial.
         */
        public String getPrefix() {
            String prefix;
            switch (this) {
                case HYDRA26: prefix = ""; break;
                case HYDRA52: prefix = ""; break;
                case PRIME: prefix = "prime"; break;
                case DIRECTOR: prefix = "director"; break;
                case RSMAX26: prefix = "RSMAX26"; break;
                case PRIMEHD: prefix = "PrimeHD"; break;
                case PRIMEFW: prefix = "PrimeFW"; break;
                case RSMAX13: prefix = "RSMAX13"; break;
                case PRIME_REFUGIUM: prefix = "PrimeFuge"; break;
                default: prefix = "unknown";
            }
            return prefix;
        }

        /**
         * Returns a string resource id, not text; unmatched values fall back to the ellipsis
         * resource.
         */
        public int getAbbreviation() {
            int abv;
            switch (this) {
                case HYDRA26: abv = R.string.hydra26_abbreviation; break;
                case HYDRA52: abv = R.string.hydra52_abbreviation; break;
                case PRIME: abv = R.string.prime_abbreviation; break;
                case DIRECTOR: abv = R.string.director_abbreviation; break;
                case RSMAX26: abv = R.string.rsmax26_abbreviation; break;
                case PRIMEHD: abv = R.string.primehd_abbreviation; break;
                case PRIMEFW: abv = R.string.primefw_abbreviation; break;
                case RSMAX13: abv = R.string.rsmax13_abbreviation; break;
                case PRIME_REFUGIUM: abv = R.string.prime_refugium_abbreviation; break;
                default: abv = R.string.ellipsis;
            }
            return abv;
        }

        /**
         * Compares deviceString with each type's localized display name in declaration order, and
         * the first match wins; the literal "Prime Fresh Water" is accepted in any locale, and
         * anything else yields the ellipsis resource.
         */
        public static int getAbbreviation(Context c, String deviceString) {
            for (type e : values())
                if (c.getString(DeviceList.getStringResourceForDevice(e)).equals(deviceString)) return e.getAbbreviation();
            if (deviceString.equals("Prime Fresh Water")) return PRIMEFW.getAbbreviation();
            return R.string.ellipsis;
        }

        /**
         * Same lookup as getAbbreviation(Context, String), but an unrecognised string falls back
         * to PRIME.
         */
        public static type getType(Context c, String deviceString) {
            for (type e : values())
                if (c.getString(DeviceList.getStringResourceForDevice(e)).equals(deviceString)) return e;
            if (deviceString.equals("Prime Fresh Water")) return PRIMEFW;
            return PRIME;
        }

        /**
         * Maps the code from bytes 10-11 of an announcement, e.g. 0x08 gives PRIMEHD; DIRECTOR has
         * no code, and unlisted values such as 0x03 or 0x06 give null.
         */
        public static type getProductByUdpCode(int code) {
            switch (code) {
                case 0x02: return PRIME;
                case 0x04: return HYDRA26;
                case 0x05: return HYDRA52;
                case 0x07: return PRIMEFW;
                case 0x08: return PRIMEHD;
                case 0x09: return RSMAX26;
                case 0x0a: return RSMAX13;
                case 0x0b: return PRIME_REFUGIUM;
            }
            return null;
        }

        public boolean isRedSea() {
            return (this == type.RSMAX13) || (this == type.RSMAX26);
        }
    }

    public enum subtype {
        NONE,
        PRIME,
        C2D7688;

        /**
         * Only PRIME has a text form; NONE and C2D7688 both give the empty string.
         */
        @Override
        public String toString() {
            switch (this) {
                case C2D7688: return "";
                case PRIME: return "prime";
                default: return "";
            }
        }
    }

    public enum connection {
        DIRECT,
        LOCAL,
        CLOUD,
    }

    /**
     * Starts empty and is set by UdpService from announcements; mFirmware and mDemo also start
     * empty rather than null.
     */
    private String mIp = "";
    private String mSn;
    private String mName;
    private type mType;
    private subtype mSubType = subtype.NONE;
    private connection mConnection;
    private String mFirmware = "";
    private String mFilename;
    private String mDemo = "";
    private boolean mSelected = false;

    /**
     * Leaves the demo status empty; the other constructor differs only in setting it.
     */
    public Device(type type, String name, connection connection, String sn, subtype subtype, String filename) {
        mType = type;
        mConnection = connection;
        mName = name;
        mSn = sn;
        mSubType = subtype;
        mFilename = filename;
    }

    public Device(type type, String name, connection connection, String sn, subtype subtype, String demoStatus, String filename) {
        mType = type;
        mConnection = connection;
        mName = name;
        mSn = sn;
        mSubType = subtype;
        mFilename = filename;
        mDemo = demoStatus;
    }

    public String getIp() {
        // DIRECT connections always report an empty IP, even if one was stored.
        return (mConnection == connection.DIRECT) ? "" : mIp;
    }

    public String getHost(Context c) {
        // Example: a CLOUD PRIMEHD with serial "ab12" gives Prime.CLOUD_LOCATION +
        // "/PrimeHD/AB12"; a DIRECT device gets the DHCP gateway converted by
        // NetworkUtilities.intToIp, and a null connection gives "".
        return (mConnection == connection.DIRECT) ?
                NetworkUtilities.intToIp(((WifiManager) c.getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE)).getDhcpInfo().gateway) :
                (mConnection == connection.LOCAL) ? getIp() :
                        (mConnection == connection.CLOUD) ? Prime.CLOUD_LOCATION +
                                "/" + mType.getPrefix() + "/" + mSn.toUpperCase() : "";
    }

    public boolean needsUpdateFromFirmwareFile() {
        // Delegates to DeviceList with the stored firmware string, which stays empty until
        // setFirmware, and the subtype.
        return DeviceList.needsUpdateFromFile(getFirmware(), getSubType());
    }

    public connection getConnection() {
        return mConnection;
    }

    public String getDemo() {
        return mDemo;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getFirmware() {
        return mFirmware;
    }

    public String getName() {
        return mName;
    }

    public String getSn() {
        return mSn;
    }

    public Device.subtype getSubType() {
        return mSubType;
    }

    public type getType() {
        return mType;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setConnection(connection connection) {
        mConnection = connection;
    }

    public void setDemo(String demo) {
        mDemo = demo;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setFirmware(String firmware) {
        mFirmware = firmware;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setSn(String sn) {
        mSn = sn;
    }

    public void setSubType(Device.subtype subType) {
        mSubType = subType;
    }

    public void setType(type type) {
        mType = type;
    }
}
