package com.mivivio.prime.directorMain.model;

/**
 * A saved lighting schedule of a group, as the director lists it under "preset". Plain fields, so
 * the TankList can be written out with Gson.
 */
public class Preset {
	private String mName;
	private int mId;
	private boolean mSelected;
	
	// Constructor
	public Preset(String name, int id, boolean selected) {
		this.mName = name;
		this.mId = id;
		this.mSelected = selected;
	}

	// Getters
	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public boolean isSelected() {
		return mSelected;
	}
}
