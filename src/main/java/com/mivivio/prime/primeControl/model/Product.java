/*
 * Builds a product description from a JSON object: a type, a maximum power, per-color power for an
 * "hd" profile and a "normal" profile, and each color's hd power as a percentage of its normal
 * power. Every instance gets a random UUID, so ids differ even between products with identical
 * content, and isEqual compares content instead.
 */
package com.mivivio.prime.primeControl.model;

import com.mivivio.comm.Prime;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	
	private String mType;
	private UUID mId;
	private HashMap<Prime.Color,Double> mNormalPower;
	private HashMap<Prime.Color,Double> mHdPower;
	private double mMaxPower;
	private HashMap<Prime.Color,Double> mMaxPercentage;
	
	
	public Product(JSONObject jsonObject){
		mType = "";
		mId = UUID.randomUUID();
		mHdPower = new HashMap<>();
		mNormalPower = new HashMap<>();
		mMaxPercentage = new HashMap<>();
		// Fields are read in order, and a JSONException stops at that step while keeping what was
		// already read. For example, a missing "normal" object leaves the hd map filled and the
		// normal and percentage maps empty.
		try{
			mMaxPower = jsonObject.getDouble("max_power");
			mType = jsonObject.getString("type");
			JSONObject powerProfile = jsonObject.getJSONObject("hd");
			Iterator<String> keys = powerProfile.keys();
			while(keys.hasNext()){
				String key = keys.next();
				mHdPower.put(Prime.Color.init(key),powerProfile.getDouble(key));
			}
			JSONObject normalProfile = jsonObject.getJSONObject("normal");
			keys = normalProfile.keys();
			while(keys.hasNext()){
				String key = keys.next();
				mNormalPower.put(Prime.Color.init(key),normalProfile.getDouble(key));
			}
			// Example: normal 50 and hd 75 give 150. Colors whose normal power is not positive, or
			// that have no hd entry, get no percentage, which also avoids dividing by zero.
			for(Map.Entry<Prime.Color,Double> entry : mNormalPower.entrySet()){
				Double hdValue = mHdPower.get(entry.getKey());
				if(entry.getValue()>0 && hdValue!=null){
					mMaxPercentage.put(entry.getKey(),(100*hdValue/entry.getValue()));
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The check runs one way: each color in this product's hd and normal maps must exist in the
	 * other product with an equal value, but extra colors in the other product are not examined.
	 * Ids and percentages are not compared.
	 */
	public boolean isEqual(Product product){
		if(mType.equals(product.getType()) 
		&& mMaxPower == product.getMaxPower()){
			for(Map.Entry<Prime.Color,Double> entry : mHdPower.entrySet()){
				if(!product.getHdPower().containsKey(entry.getKey())
				|| !product.getHdPower().get(entry.getKey()).equals(entry.getValue())){
					return false;
				}
			}
			for(Map.Entry<Prime.Color,Double> entry : mNormalPower.entrySet()){
				if(!product.getNormalPower().containsKey(entry.getKey())
				|| !product.getNormalPower().get(entry.getKey()).equals(entry.getValue())){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public HashMap<Prime.Color, Double> getHdPower() {
		return mHdPower;
	}

	public UUID getId() {
		return mId;
	}

	public HashMap<Prime.Color, Double> getMaxPercentage() {
		return mMaxPercentage;
	}

	public double getMaxPower() {
		return mMaxPower;
	}

	public HashMap<Prime.Color, Double> getNormalPower() {
		return mNormalPower;
	}

	public String getType() {
		return mType;
	}

	public void setMaxPower(double maxPower) {
		mMaxPower = maxPower;
	}

	public void setType(String type) {
		mType = type;
	}
}
