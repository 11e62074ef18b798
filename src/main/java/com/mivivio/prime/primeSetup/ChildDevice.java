/*
 * Holds the status of one device during setup. It is built from a name with a signal strength, a
 * name with a parent flag, or a JSON status object. Child JSON is read strictly in a fixed order.
 * Parent JSON reads only the keys that are present and never reads name or the configured,
 * connected and hosting flags. Those three flags decide isChild and isValid, while selected is set
 * by the caller.
 */
package com.mivivio.prime.primeSetup;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildDevice {

	/**
	 * Defaults remain for any field a constructor or parser does not set.
	 */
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

	public ChildDevice(String name, int dBm) {
		this.name = name;
		this.dBm = dBm;
	}

	public ChildDevice(String name, boolean parent) {
		this.name = name;
		this.parent = parent;
	}

	/**
	 * The parent flag picks the parsing rule and is stored, so isParent matches how the object was
	 * filled.
	 */
	public ChildDevice(JSONObject response, boolean parent) {
		if (parent) {
			this.parent = true;
			configureParent(response);
		} else {
			this.parent = false;
			configure(response);
		}
	}

	/**
	 * Keys are read in order, and the first missing one throws and ends parsing. For example,
	 * without "hosting", configured and connected are set but firmware and the fields after it
	 * keep their defaults. Only "img" is optional.
	 */
	private void configure(JSONObject response) {
		try {
			configured = response.getBoolean("configured");
			connected = response.getBoolean("connected");
			hosting = response.getBoolean("hosting");
			firmware = response.getString("firmware");
			ip = response.getString("ip");
			last_connection = response.getString("last_connection");
			last_disconnection = response.getString("last_disconnection");
			dBm = response.getInt("dBm");
			link_quality = response.getString("link_quality");
			network = response.getString("network");
			name = response.getString("name");
			product = response.getString("product");
			product_color = response.getString("product_color");
			product_hw_rev = response.getInt("product_hw_rev");
			if (response.has("img")) {
				product_sub_type = DeviceList.getDeviceSubtypeFromString(response.getString("img"));
			}
			product_type = response.getString("product_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each key is optional, so a partial reply only overwrites the fields it contains; name stays
	 * as given or empty.
	 */
	public void configureParent(JSONObject response) {
		try {
			if (response.has("firmware"))
				firmware = response.getString("firmware");
			if (response.has("network"))
				network = response.getString("network");
			if (response.has("product_color"))
				product_color = response.getString("product_color");
			if (response.has("ip"))
				ip = response.getString("ip");
			if (response.has("dBm"))
				dBm = response.getInt("dBm");
			if (response.has("link_quality"))
				link_quality = response.getString("link_quality");
			if (response.has("product"))
				product = response.getString("product");
			if (response.has("product_hw_rev"))
				product_hw_rev = response.getInt("product_hw_rev");
			if (response.has("img")) {
				product_sub_type = DeviceList.getDeviceSubtypeFromString(response.getString("img"));
			}
			if (response.has("product_type"))
				product_type = response.getString("product_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serial number and type are derived from the name by DeviceList, so they depend on the name
	 * being set.
	 */
	public String getSerialNumber() {
		return DeviceList.getSnFromSsid(name);
	}

	public Device.type getDeviceType() {
		return DeviceList.getDeviceTypeFromString(name);
	}

	public String getFirmware() {
		return firmware;
	}

	public String getIp() {
		return ip;
	}

	public String getName() {
		return name;
	}

	public String getNetwork() {
		return network;
	}

	public String getProductColor() {
		return product_color;
	}

	public Device.subtype getProduct_sub_type() {
		return product_sub_type;
	}

	public int getdBm() {
		return dBm;
	}

	/**
	 * A device that is only hosting is valid but not a child; configured or connected makes it
	 * both.
	 */
	public boolean isChild() {
		return configured || connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isParent() {
		return parent;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isValid() {
		return configured || hosting || connected;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * UI selection state; no parser sets it.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
