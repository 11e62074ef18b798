/*
 * Holds one device's status, as read from a JSON object, with a default for every field. A JSON
 * constructor sends the object to one of two readers. `configure` expects every key except "img".
 * `configureParent` reads only the keys that are present and never sets `name` or the configured,
 * connected and hosting flags. The other constructors set just a name plus either a parent flag or
 * a signal value. The serial number and device type are derived from `name` on each call, and
 * `selected` is the only flag changed after construction.
 */
package com.mivivio.prime.primeWizard.ui;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildDevice {

    private boolean configured = false;
    private boolean connected = false;
    private boolean hosting = false;
    private String firmware = "0.0.0";
    private String ip = "";
    private String last_connection = "";
    private String last_disconnection = "";
    private int dBm = 0;
    private String link_quality = "";
    private String network = "";
    private String name = "";
    private String product = "Prime";
    private String product_color = "unknown";
    private int product_hw_rev = 0;
    private Device.subtype product_sub_type = Device.subtype.PRIME;
    private String product_type = "";
    private boolean selected = false;
    private boolean parent = false;

    /**
     * The `parent` argument picks the reader, so a parent object missing keys keeps its defaults,
     * while a child object missing keys stops part way through.
     */
    public ChildDevice(JSONObject jChild, boolean parent) {
        if (parent) {
            this.parent = true;
            configureParent(jChild);
        } else {
            this.parent = false;
            configure(jChild);
        }
    }

    /**
     * Keys are read in order, and the first missing or mistyped key throws a JSONException, which
     * is caught and printed. Fields read before it keep the new values and later fields keep their
     * defaults. For example, if "dBm" is absent, firmware, ip and the two timestamps are set, but
     * dBm stays 0 and name, product and product_type stay at their initial values.
     */
    private void configure(JSONObject jChild) {
        try {
            configured = jChild.getBoolean("configured");
            connected = jChild.getBoolean("connected");
            hosting = jChild.getBoolean("hosting");
            firmware = jChild.getString("firmware");
            ip = jChild.getString("ip");
            last_connection = jChild.getString("last_connection");
            last_disconnection = jChild.getString("last_disconnection");
            dBm = jChild.getInt("dBm");
            link_quality = jChild.getString("link_quality");
            network = jChild.getString("network");
            name = jChild.getString("name");
            product = jChild.getString("product");
            product_color = jChild.getString("product_color");
            product_hw_rev = jChild.getInt("product_hw_rev");
            // "img" is the one optional key here; when it is absent the subtype stays PRIME, and
            // "product_type" is still read after it.
            if (jChild.has("img") ) {
                this.product_sub_type = DeviceList.getDeviceSubtypeFromString(jChild.getString("img"));
            }
            product_type = jChild.getString("product_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key is guarded by `has`, so only a present key of the wrong type can throw, and that
     * abandons the remaining keys. Because no flag is set here, a parent built this way reports
     * `isValid()` and `isChild()` as false and has an empty name.
     */
    public void configureParent(JSONObject parent) {
        try {
            if (parent.has("firmware")) {
                firmware = parent.getString("firmware");
            }
            if (parent.has("network")) {
                network = parent.getString("network");
            }
            if (parent.has("product_color")) {
                product_color = parent.getString("product_color");
            }
            if (parent.has("ip")) {
                ip = parent.getString("ip");
            }
            if (parent.has("dBm")) {
                dBm = parent.getInt("dBm");
            }
            if (parent.has("link_quality")) {
                link_quality = parent.getString("link_quality");
            }

            if (parent.has("product")) {
                product = parent.getString("product");
            }
            if (parent.has("product_hw_rev")) {
                product_hw_rev = parent.getInt("product_hw_rev");
            }
            if (parent.has("img") ) {
                this.product_sub_type = DeviceList.getDeviceSubtypeFromString(parent.getString("img"));
            }
            if (parent.has("product_type")) {
                product_type = parent.getString("product_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name doubles as the SSID, from which `getSerialNumber` and `getDeviceType` derive their
     * values.
     */
    public ChildDevice(String DEVICE_SSID, boolean parent) {
        this.name = DEVICE_SSID;
        this.parent = parent;
    }

    /**
     * All status flags stay false and `parent` stays false.
     */
    public ChildDevice(String name, int dBm) {
        this.name = name;
        this.dBm = dBm;
    }

    public int getdBm() {
        return dBm;
    }

    /**
     * The result is computed from `name` on each call; for a parent built from JSON, that name is
     * the empty string.
     */
    public String getSerialNumber() {
        return DeviceList.getSnFromSsid(this.name);
    }

    public Device.type getDeviceType() {
        return DeviceList.getDeviceTypeFromString(this.name);
    }

    public String getProductColor() {
        return product_color;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Unlike `isValid`, hosting alone does not count here, so a device that is only hosting is
     * valid but not a child.
     */
    public boolean isChild() {
        return configured || connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return configured || hosting || connected;
    }

    public String getNetwork() {
        return network;
    }

    public boolean isParent() {
        return parent;
    }

    public String getIp() {
        return ip;
    }

    public String getFirmware() {
        return firmware;
    }

    public Device.subtype getProduct_sub_type() {
        return product_sub_type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
