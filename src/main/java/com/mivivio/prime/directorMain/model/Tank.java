/*
 * Models a tank: a named, numbered container of light groups plus flags for cloud, weather, lunar
 * and lightning effects. Light counts and acclimation state are derived by walking the group list,
 * and groups are looked up by id or by their 0 to 9 number. saveTankImage writes a scaled bitmap
 * into app-private storage under a name built from the device serial and the tank id.
 */
package com.mivivio.prime.directorMain.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.mivivio.comm.ImageUpload;
import com.mivivio.prime.launcher.model.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Tank {
	private int mId;
	private String mTankName = "";
	private List<Group> mGroupList = new ArrayList<Group>();
	private boolean mCloudsEnabled;
	private int mWeatherEnabled;
	private boolean mLunarEnabled;
	private boolean mLightningEnabled;
	private boolean mEffectsLoaded = false;
	private List<LightDevice> mUngroupedDevices = new ArrayList<LightDevice>();
	private boolean mSelected;
	
	// Constructor
	public Tank (int id, String name) {
		this.mId = id;
		this.mTankName = name;
	}
	
	// Methods
	public void addGroup (Group group) {
		mGroupList.add(group);
	}
	
	public void addGroup (int id, int number, List<LightDevice> lightList) {
		mGroupList.add(new Group(id, number, lightList));
	}
	
	/**
	 * Sums only lights held by groups; mUngroupedDevices is not counted.
	 */
	public int getLightCount () {
		int count = 0;
		for (Group group : mGroupList) {
			count += group.getLightCount();
		}
		return count;
	}
	
	/**
	 * True as soon as any group has acclimation on; false for a tank with no groups.
	 */
	public boolean isAcclimationEnabled () {
		boolean enabled = false;
		for (Group group : mGroupList) {
			if(group.isAcclimationEnabled()){
				enabled = true;
				break;
			}
		}
		return enabled;
	}
	
	/**
	 * First match wins; null when no group has the id.
	 */
	public Group getGroupById(int id){
		for (Group group : mGroupList) {
			if(group.getId() == id){
				return group;
			}
		}
		return null;
	}

	public void clearGroupList() {
		mGroupList.clear();
	}
	
	public Group getGroupByNumber(int number){
		for (Group group : mGroupList) {
			if(group.getNumber() == number){
				return group;
			}
		}
		return null;
	}

	/**
	 * Only the first group with the number is changed; if no group matches, nothing changes.
	 */
	public void updateGroupIdByNumber(int number, int id) {
		for (Group group : mGroupList) {
			if(group.getNumber() == number){
				group.setId(id);
				break;
			}
		}
	}
	
	public void saveTankImage(Context context, Device device, Bitmap tank) {
		// Any null argument makes the call do nothing, with no error reported.
		if(context != null && device != null && tank != null){
			// The name combines the device serial and the tank id, so each tank of each device
			// keeps its own file and a new save overwrites the old one.
			File cFilePath = new File(context.getFilesDir(), "image_director-"+device.getSn()+"-"+String.valueOf(mId)+".jpg");
			// Scaled through ImageUpload.scaleBitmap with 600 by 600 as the size arguments before
			// encoding.
			Bitmap scaledBmp = ImageUpload.scaleBitmap(tank, 600, 600);
			
			try { // compress scaled image and save to file
				FileOutputStream out = new FileOutputStream(cFilePath);
				scaledBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Getters and Setters
	public List<Group> getGroupList() {
		return mGroupList;
	}

	public int getId() {
		return mId;
	}

	public String getTankName() {
		return mTankName;
	}

	public int getWeatherEnabled() {
		return mWeatherEnabled;
	}

	public boolean isCloudsEnabled() {
		return mCloudsEnabled;
	}

	public boolean isEffectsLoaded() {
		return mEffectsLoaded;
	}

	public boolean isLightningEnabled() {
		return mLightningEnabled;
	}

	public boolean isLunarEnabled() {
		return mLunarEnabled;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setCloudsEnabled(boolean cloudsEnabled) {
		this.mCloudsEnabled = cloudsEnabled;
	}

	public void setEffectsLoaded(boolean effectsLoaded) {
		this.mEffectsLoaded = effectsLoaded;
	}

	public void setLightningEnabled(boolean lightningEnabled) {
		this.mLightningEnabled = lightningEnabled;
	}

	public void setLunarEnabled(boolean lunarEnabled) {
		this.mLunarEnabled = lunarEnabled;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}

	public void setTankName(String tankName) {
		this.mTankName = tankName;
	}

	public void setWeatherEnabled(int weatherEnabled) {
		this.mWeatherEnabled = weatherEnabled;
	}
}
