/*
 * Builds a PUT to /api/network/connect whose JSON body starts with ssid and passphrase and can be
 * extended afterwards with an encryption value and a list of prime SSIDs. The constructor hands
 * jsonObject to setRequestJson, and the other methods add keys to that same object instance.
 */
package com.mivivio.comm.DeviceRequests;

import com.mivivio.comm.PrimeRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetNetworkRequest extends PrimeRequest {
	
	private static final String TAG = "SET_NETWORKS_REQUEST";

	private JSONObject jsonObject;
	private JSONArray primeArray;
	
	public SetNetworkRequest(String host, String ssid, String passphrase) {
		super(host, "/api/network/connect", Method.PUT);
		jsonObject = new JSONObject();
		primeArray = new JSONArray();
		try {
			jsonObject.put("ssid", ssid);
			jsonObject.put("passphrase", passphrase);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRequestJson(jsonObject);
	}
	
	/**
	 * Puts primeArray under "primes"; without this call that key is never added, however many
	 * addPrime calls were made.
	 */
	public void slavesAvailable() {
		try {
			jsonObject.put("primes", primeArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends one SSID to primeArray; calling it twice with the same SSID adds two entries.
	 */
	public void addPrime(String ssid) {
		primeArray.put(ssid);
	}
	
	public void setEncryption(String encryption) {
		try {
			jsonObject.put("encryption", encryption);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
