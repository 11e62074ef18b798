/*
 * Models one lighting group of a tank: the lights in it, its presets, its acclimation settings and
 * its place in a grid layout. The group number, 0 to 9, picks the view id, color and name resource
 * the UI shows for it. Acclimation data arrives as a JSON reply through setAcclimation and goes
 * back out through getAcclimationJson, with months kept zero-based in between. A light's grid
 * position is found by looking up its serial number in the position array, so setPositionArray and
 * setCols must be called before either position lookup.
 */
package com.mivivio.prime.directorMain.model;

import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.primeControl.model.AiFiColorList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {
	
	/**
	 * Values stored per color in the acclimation color list; getAcclimationJson writes out only
	 * colors whose value equals ACCLIMATION_ENABLED.
	 */
	public static final double ACCLIMATION_DISABLED = 0.0;
	public static final double ACCLIMATION_ENABLED = 1.0;
	
	/**
	 * Ten view ids indexed by mNumber, in the same order as getColor and getName, so a number
	 * outside 0 to 9 makes getViewId throw ArrayIndexOutOfBoundsException.
	 */
	private int[] mIds = {R.id.group_blue, R.id.group_pink, R.id.group_yellow,
			R.id.group_green, R.id.group_orange, R.id.group_lime, R.id.group_purple,
			R.id.group_slate, R.id.group_gray, R.id.group_black};
	
	private int mId;
	private int mNumber;
	private List<LightDevice> mLightList = new ArrayList<LightDevice>();
	private boolean mSelected = false;
	private boolean mAcclimationEnabled = false;
	private boolean mAcclimationLoaded = false;
	private int mAcclimationReduction = 0;
	private int mAcclimationStartDay = 0;
	/**
	 * Start and end months are zero-based here (January is 0); the JSON parser subtracts one and
	 * the serializer adds it back.
	 */
	private int mAcclimationStartMonth = 0;
	private int mAcclimationStartYear = 0;
	private int mAcclimationEndDay = 0;
	private int mAcclimationEndMonth = 0;
	private int mAcclimationEndYear = 0;
	private AiFiColorList mAcclimationColors = new AiFiColorList();
	private List<Preset> mPresetList = new ArrayList<Preset>();
	private int mX = 0;
	private int mY = 0;
	private int mCols = 0;
	private int mRows = 0;
	/**
	 * Light serial numbers laid out row by row, mCols per row; null until setPositionArray is
	 * called.
	 */
	private int[] mPositionArray;
	
	// Constructor
	public Group (int id, int number, List<LightDevice> lightList) {
		// The given list is kept by reference, not copied, so addLight also appends to the
		// caller's list.
		this.mId = id;
		this.mNumber = number;
		this.mLightList = lightList;
	}
	
	public void addLight(int sn) {
		mLightList.add(new LightDevice(sn));
	}

	public int getLightCount () {
		return mLightList.size();
	}
	
	public void clearPresets() {
		mPresetList.clear();
	}
	
	public void addPreset(String name, int id, boolean selected) {
		mPresetList.add(new Preset(name, id, selected));
	}
	
	/**
	 * Returns the first preset flagged selected, or null when none is, including when the list is
	 * empty.
	 */
	public Preset getSelectedPreset() {
		for (Preset preset : mPresetList) {
			if(preset.isSelected()){
				return preset;
			}
		}
		return null;
	}
	
	public int getViewId () {
		return mIds[mNumber];
	}
	
	public void setAcclimation(JSONObject json) {
		try {
			// Everything lives under the reply's response object; a missing key throws
			// JSONException, leaving fields read before it updated and later ones unchanged.
			json = json.getJSONObject("response");
			
			// State
			mAcclimationEnabled = json.getBoolean("state");
			
			// Reduction
			mAcclimationReduction = json.getInt("reduction");
			
			// Start Date
			JSONObject startJson = json.getJSONObject("start");
			mAcclimationStartYear = startJson.getInt("year");
			// Incoming months are one-based, so 3 (March) is stored as 2.
			mAcclimationStartMonth = startJson.getInt("month")-1;
			mAcclimationStartDay = startJson.getInt("date");
			
			// End Date
			JSONObject endJson = json.getJSONObject("end");
			mAcclimationEndYear = endJson.getInt("year");
			mAcclimationEndMonth = endJson.getInt("month")-1;
			mAcclimationEndDay = endJson.getInt("date");
			
			// Colors
			JSONArray colorsJson = json.getJSONArray("colors");
			for (int i = 0; i < colorsJson.length(); i++) {
				JSONObject colorJson = colorsJson.getJSONObject(i);
				String colorName = colorJson.getString("color");
				boolean colorEnabled = colorJson.getBoolean("enable");
				
				// Loop through all Prime colors,
				// compare strings and save the matching one
				for (Prime.Color color : Prime.Color.values()) {
					// A name matches when it equals a constant's toString() in lowercase; names
					// with no match are skipped without error.
					if (color.toString().toLowerCase().equals(colorName)) {
						double enabled = colorEnabled ? ACCLIMATION_ENABLED : ACCLIMATION_DISABLED;
						mAcclimationColors.addColor(color, enabled);
						break;
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Set in finally, so the group counts as loaded even when parsing failed partway.
			mAcclimationLoaded = true;
		}
	}
	
	public JSONObject getAcclimationJson() {
		// Builds the same shape setAcclimation reads, but without the outer response wrapper.
		JSONObject json = new JSONObject();
		try {
			// State
			json.put("state", mAcclimationEnabled);
			
			// Reduction
			json.put("reduction", mAcclimationReduction);
			
			// Start Date
			JSONObject startJson = new JSONObject();
			startJson.put("year", mAcclimationStartYear);
			// Stored months are zero-based, so one is added back: a stored 11 goes out as 12.
			startJson.put("month", mAcclimationStartMonth+1);
			startJson.put("date", mAcclimationStartDay);
			json.put("start", startJson);
			
			// End Date
			JSONObject endJson = new JSONObject();
			endJson.put("year", mAcclimationEndYear);
			endJson.put("month", mAcclimationEndMonth+1);
			endJson.put("date", mAcclimationEndDay);
			json.put("end", endJson);
			
			// Colors
			JSONArray colorsJson = new JSONArray();
			for (Map.Entry<Prime.Color, Double> entry : mAcclimationColors.getColorHash().entrySet()) {
				// Disabled colors are left out entirely rather than sent with enable false.
				if(entry.getValue() == ACCLIMATION_ENABLED){
					JSONObject colorJson = new JSONObject();
					colorJson.put("color", entry.getKey().toString().toLowerCase());
					colorJson.put("enable", true);
					colorsJson.put(colorJson);
				}
			}
			json.put("colors", colorsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Returns mX plus the column of sn in the row-major position array. count is wrapped by mCols
	 * before each check, so with mCols 3 and array {5, 8, 2, 9}, serial 9 at index 3 wraps to
	 * column 0. An mCols of 0 throws ArithmeticException, and a serial not in the array yields one
	 * past the last element's column.
	 */
	public int getLightXPosition(int sn) {
		int count = 0;
		for (int serialNumber : mPositionArray) {
			count = count % mCols;
			if(sn == serialNumber){
				break;
			}
			count++;
		}
		return mX + count;
	}
	
	/**
	 * Returns mY plus the row of sn: rowCount grows each time the number of passed entries reaches
	 * a multiple of mCols. With mCols 3 and array {5, 8, 2, 9}, three entries pass before serial
	 * 9, so it sits in row 1.
	 */
	public int getLightYPosition(int sn) {
		int rowCount = 0;
		int count = 0;
		for (int serialNumber : mPositionArray) {
			if(sn == serialNumber){
				break;
			}
			count++;
			if(count%mCols == 0){
				rowCount++;
			}
		}
		return mY + rowCount;
	}
	
	// Getters and Setters
	public AiFiColorList getAcclimationColors() {
		return mAcclimationColors;
	}

	public int getAcclimationEndDay() {
		return mAcclimationEndDay;
	}

	public int getAcclimationEndMonth() {
		return mAcclimationEndMonth;
	}

	public int getAcclimationEndYear() {
		return mAcclimationEndYear;
	}

	public int getAcclimationReduction() {
		return mAcclimationReduction;
	}

	public int getAcclimationStartDay() {
		return mAcclimationStartDay;
	}

	public int getAcclimationStartMonth() {
		return mAcclimationStartMonth;
	}

	public int getAcclimationStartYear() {
		return mAcclimationStartYear;
	}

	public int getColor() {
		switch (mNumber) {
		// Unknown numbers fall through to case 0 and get the blue color, unlike getName, which
		// returns the unknown string.
		default:
		case 0:
			return R.color.blue_group;
		case 1:
			return R.color.pink_group;
		case 2:
			return R.color.yellow_group;
		case 3:
			return R.color.green_group;
		case 4:
			return R.color.orange_group;
		case 5:
			return R.color.lime_group;
		case 6:
			return R.color.purple_group;
		case 7:
			return R.color.slate_group;
		case 8:
			return R.color.gray_group;
		case 9:
			return R.color.black_group;
		}
	}

	public int getCols() {
		return mCols;
	}

	public int getId() {
		return mId;
	}

	public List<LightDevice> getLightList() {
		return mLightList;
	}

	public int getName() {
		switch (mNumber) {
		case 0:
			return R.string.blue_group;
		case 1:
			return R.string.pink_group;
		case 2:
			return R.string.yellow_group;
		case 3:
			return R.string.green_group;
		case 4:
			return R.string.orange_group;
		case 5:
			return R.string.lime_group;
		case 6:
			return R.string.purple_group;
		case 7:
			return R.string.slate_group;
		case 8:
			return R.string.gray_group;
		case 9:
			return R.string.black_group;
		default:
			return R.string.unknown;
		}
	}

	public int getNumber() {
		return mNumber;
	}

	public int[] getPositionArray() {
		return mPositionArray;
	}

	public List<Preset> getPresets() {
		return mPresetList;
	}

	public int getRows() {
		return mRows;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public boolean isAcclimationEnabled() {
		return mAcclimationEnabled;
	}

	public boolean isAcclimationLoaded() {
		return mAcclimationLoaded;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setAcclimationEnabled(boolean acclimationEnabled) {
		this.mAcclimationEnabled = acclimationEnabled;
	}

	public void setAcclimationEndDay(int acclimationEndDay) {
		this.mAcclimationEndDay = acclimationEndDay;
	}

	public void setAcclimationEndMonth(int acclimationEndMonth) {
		this.mAcclimationEndMonth = acclimationEndMonth;
	}

	public void setAcclimationEndYear(int acclimationEndYear) {
		this.mAcclimationEndYear = acclimationEndYear;
	}

	public void setAcclimationLoaded(boolean acclimationLoaded) {
		this.mAcclimationLoaded = acclimationLoaded;
	}

	public void setAcclimationReduction(int acclimationReduction) {
		this.mAcclimationReduction = acclimationReduction;
	}

	public void setAcclimationStartDay(int acclimationStartDay) {
		this.mAcclimationStartDay = acclimationStartDay;
	}

	public void setAcclimationStartMonth(int acclimationStartMonth) {
		this.mAcclimationStartMonth = acclimationStartMonth;
	}

	public void setAcclimationStartYear(int acclimationStartYear) {
		this.mAcclimationStartYear = acclimationStartYear;
	}

	public void setCols(int cols) {
		this.mCols = cols;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setPositionArray(int[] positionArray) {
		this.mPositionArray = positionArray;
	}

	public void setRows(int rows) {
		this.mRows = rows;
	}

	public void setSelected(boolean selected) {
		this.mSelected = selected;
	}

	public void setX(int x) {
		this.mX = x;
	}

	public void setY(int y) {
		this.mY = y;
	}
}
