/*
 * Holds one light's serial number, model, communication value and LED color names, plus old and
 * new version strings, and tells whether the two versions differ.
 */
package com.mivivio.prime.directorMain.model;

public class LightDevice {
	private int mSn;
	private String mOldVersion = "";
	private String mNewVersion = "";
	private int mModel = 0xFF;
	private int mCommunication;
	private String[] mLedColors;
	
	// Constructors
	public LightDevice(int sn) {
		this.mSn = sn;
	}
	
	// Methods
	public boolean needsUpdate(){
		// True when the old and new versions differ; a null old version counts as differing unless
		// the new one is also null. Both start as empty strings, so a device with neither set
		// needs no update.
		boolean needsUpdate = false;
		if(mOldVersion == null ? mNewVersion != null : !mOldVersion.equals(mNewVersion)){
			needsUpdate = true;
		}
		return needsUpdate;
	}

	// Getters and Setters
	public int getCommunication() {
		return mCommunication;
	}

	public String[] getLedColors() {
		return mLedColors;
	}

	public int getModel() {
		return mModel;
	}

	public String getNewVersion() {
		return mNewVersion;
	}

	public String getOldVersion() {
		return mOldVersion;
	}

	public int getSn() {
		return mSn;
	}

	public void setCommunication(int communication) {
		this.mCommunication = communication;
	}

	public void setLedColors(String[] ledColors) {
		this.mLedColors = ledColors;
	}

	public void setModel(int model) {
		this.mModel = model;
	}

	public void setNewVersion(String newVersion) {
		this.mNewVersion = newVersion;
	}

	public void setOldVersion(String oldVersion) {
		this.mOldVersion = oldVersion;
	}

	public void setSn(int sn) {
		this.mSn = sn;
	}
}
