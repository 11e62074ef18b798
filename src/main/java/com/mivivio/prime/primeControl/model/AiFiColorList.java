/*
 * Holds one shared map from Prime.Color to a double intensity, ordered by each color's position,
 * and carries it across an Android Bundle as a Gson JSON string under "AIFI_COLOR_LIST".
 * getInstance builds the shared object once, either from a saved Bundle or empty, and
 * saveColorList writes it back with the matching serializer. Callers fill it with addColor and
 * read or change it through getColorValue, setIntensity or the live map.
 */
package com.mivivio.prime.primeControl.model;

import android.os.Bundle;

import com.mivivio.comm.Prime;
import com.mivivio.prime.utilities.SortedMapDeserializer;
import com.mivivio.prime.utilities.SortedMapSerializer;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

public class AiFiColorList {
	
	/**
	 * Once this is set, later getInstance calls ignore whatever Bundle they are given.
	 */
	private static AiFiColorList instance;
	
	private SortedMap<Prime.Color,Double> mColorHash;
	
	public AiFiColorList(){
		// Colors with equal positions compare as 0, so the TreeMap treats them as one key and a
		// put for one replaces the other.
		mColorHash = new TreeMap<>(new Comparator<Prime.Color>() {
			@Override
			public int compare(Prime.Color lhs, Prime.Color rhs) {
				if(lhs.getPosition() < rhs.getPosition()){
					return -1;
				}else if(lhs.getPosition() > rhs.getPosition()){
					return 1;
				}else{
					return 0;
				}
			}
		});
	}

	public static AiFiColorList getInstance(Bundle savedState){
		if(instance==null){
			if(savedState!=null && savedState.getString("AIFI_COLOR_LIST")!=null){
				// The deserializer is registered for SortedMap<Prime.Color, Double>, the declared
				// type of mColorHash, so Gson rebuilds that field through it.
				instance = new GsonBuilder()
				.registerTypeAdapter(
						new TypeToken<SortedMap<Prime.Color, Double>>() {
						}.getType(),
						new SortedMapDeserializer()
				).create().fromJson(savedState.getString("AIFI_COLOR_LIST"), AiFiColorList.class);
			}else{
				instance = new AiFiColorList();
			}
		}
		return instance;
	}
	
	public static AiFiColorList getInstance(){
		return getInstance(null);
	}
	
	public void saveColorList(Bundle out){
		out.putString("AIFI_COLOR_LIST",
		              new GsonBuilder()
				              .registerTypeAdapter(
						              new TypeToken<SortedMap<Prime.Color, Double>>() {
						              }.getType(),
						              new SortedMapSerializer()
				              ).create()
				              .toJson(this)
		);
	}
	
	public void empty(){
		mColorHash.clear();
	}
	
	public void addColor(Prime.Color color, double intensity){
		mColorHash.put(color, intensity);
	}
	
	/**
	 * A color that is absent reads as 0 instead of failing on a null unboxing.
	 */
	public double getColorValue(Prime.Color color){
		double ret = 0;
		if(mColorHash.containsKey(color)){
			ret = mColorHash.get(color);
		}
		return ret;
	}
	
	public boolean containsColor(Prime.Color color){
		return mColorHash.containsKey(color);
	}
	
	/**
	 * Only colors already present are updated; unlike addColor, an unknown color is ignored.
	 */
	public void setIntensity(Prime.Color colorName, double intensity){
		if(mColorHash.containsKey(colorName)){
			mColorHash.put(colorName,intensity);
		}
	}

	/**
	 * Returns the live map, so a caller's changes alter this list directly.
	 */
	public SortedMap<Prime.Color, Double> getColorHash() {
		return mColorHash;
	}
}
