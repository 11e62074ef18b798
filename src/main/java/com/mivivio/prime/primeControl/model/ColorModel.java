/*
 * Keeps one color channel's schedule as a list of time and intensity points and derives the
 * intensity at any time by linear interpolation between neighbouring points. After the last point
 * it interpolates back toward the first point's intensity at time 1440. Points enter through
 * addPoint, modifyPoint or resetPoints. sort and uniquePoints restore the time order and the
 * one-point-per-time rule that getIntensityAtTime relies on. Models are ordered by their color's
 * position. The class also holds easy-setup bounds, which default to 0 and 600.
 */
package com.mivivio.prime.primeControl.model;

import com.mivivio.comm.Prime;
import com.c2.comm.utilities.List;

import java.util.Collections;
import java.util.Comparator;

public class ColorModel implements Comparator<ColorModel>, Comparable<ColorModel> {

	private Prime.Color					mColor;
	private List<PointModel>			mPoints;
	private int							mEasySetupMin;
	private int							mEasySetupMax;

	public ColorModel(){
		mPoints = new List<>();
		mEasySetupMin = 0;
		mEasySetupMax = 600;
	}
	
	/**
	 * Appends without sorting, so call sort afterwards unless this time is later than every
	 * existing point.
	 */
	public void addPoint(int time, int intensity){
		final PointModel p = new PointModel();
		p.setTime(time).setIntensity(intensity);
		mPoints.add(p);
	}
	
	public void addPoint(PointModel point){
		mPoints.add(point);
		Collections.sort(mPoints);
	}

	/**
	 * An existing point at this time only gets a new intensity. Otherwise the new point goes
	 * before the first later point, or at the end. With no points the loop body never runs and
	 * nothing is added.
	 */
	public void modifyPoint(int intensity, int time){
		PointModel point;
		if((point = pointExists(time))==null){
			final PointModel p = new PointModel();
			p.setTime(time).setIntensity(intensity);
			for(int i = 0; i < mPoints.size(); i++){
				if(mPoints.get(i).getTime() > time){
					mPoints.add(i,p);
					break;
				}else if(mPoints.size() - 1 == i){		// no later point: append at the end
					mPoints.add(i+1,p);
					break;
				}
			}
		}else{
			point.setIntensity(intensity);
		}
	}

	public void sort(){
		Collections.sort(mPoints);
	}

	public PointModel pointExists(int target){
		// A lookup for 1440 is done as a lookup for time 0.
		if(target == 1440){
			target = 0;
		}
		for(int i = 0; i < mPoints.size(); i++){
			if(mPoints.get(i).getTime() == target){
				return mPoints.get(i);
			}
		}
		return null;
	}

	/**
	 * Removes only the first point with exactly this time; unlike pointExists, 1440 is not mapped
	 * to 0.
	 */
	public void deletePoint(int time){
		for(int i = 0; i < mPoints.size(); i++){
			if(mPoints.get(i).getTime() == time){
				mPoints.remove(i);
				return;
			}
		}
	}
	
	/**
	 * Leaves exactly one point at time 0 with intensity 0, so getIntensityAtTime still has a first
	 * point to read.
	 */
	public void resetPoints(){
		mPoints.clear();
		PointModel p = new PointModel();
		p.setTime(0).setIntensity(0);
		mPoints.add(p);
	}

	/**
	 * Needs at least one point in ascending time order; with a single point the loop does not run
	 * and that point's intensity is returned. Example with points (0,0) and (600,100) at time 300:
	 * slope = 100/600, result = round(0.1667*300 + 0) = 50.
	 */
	public int getIntensityAtTime(int time){
		int ret = mPoints.get(0).getIntensity();									// Return at least the first point's intensity.
		for(int i = 0; i < mPoints.size()-1; i++){									// If time is after this point, interpolate (and return)...
			if(mPoints.get(i).getTime()<=time && mPoints.get(i+1).getTime()>time){
				double slope = (double)
						(mPoints.get(i+1).getIntensity()-mPoints.get(i).getIntensity())
								/
						(mPoints.get(i+1).getTime()-mPoints.get(i).getTime());
				ret = (int)Math.round((slope * time +
	                                   (mPoints.get(i).getIntensity() - (slope * mPoints.get(i).getTime()))));
				break;
			}
			else if(i == mPoints.size()-2){											// else if not found (time after last point)...
				// Same points at time 900: slope = (0-100)/(1440-600) ≈ -0.119, result =
				// round(-0.119*900 + (100 + 600*0.119)) = round(64.29) = 64.
				double slope = (double)								// wraps around towards the first point at 1440
						(mPoints.get(0).getIntensity() - mPoints.get(i+1).getIntensity())
						/
						(1440 - mPoints.get(i+1).getTime());
				ret = (int) Math.round(
						(slope * time + (mPoints.get(i+1).getIntensity() - mPoints.get(i+1).getTime() * slope)));
				break;																// interpolate (and return)
			}
		}
		// Negative interpolation results are clamped to 0.
		return Math.max(0, ret);
	}

	@Override
	public int compare(ColorModel model1, ColorModel model2) {
		// A null color on either side compares as equal; otherwise equal positions give 1, never
		// 0.
		if(model1.getColorName()==null || model2.getColorName()==null){
			return 0;
		}else{
			if(model1.getColorName().getPosition() < model2.getColorName().getPosition()){
				return -1;
			}else{
				return 1;
			}
		}
	}

	@Override
	public int compareTo(ColorModel colorModel) {
		if(getColorName()==null || colorModel.getColorName()==null){
			return 0;
		}else{
			if(getColorName().getPosition() < colorModel.getColorName().getPosition()){
				return -1;
			}else{
				return 1;
			}
		}
	}
	
	/**
	 * Ensures that there are no points sharing the same time.
	 * Of points with equal times, the first one in the list is kept.
	 */
	public void uniquePoints(){
		List<PointModel> newPoints = new List<>();
		List<Integer> times = new List<>();
		boolean isUnique;
		for(PointModel pM : mPoints){
			isUnique = true;
			for(Integer time : times){
				if(time.equals(pM.getTime())){
					isUnique = false;
				}
			}
			if(isUnique){
				newPoints.add(pM);
				times.add(pM.getTime());
			}
		}
		// This swaps in a new list object, so a list obtained earlier from getPoints no longer
		// tracks this model.
		mPoints = newPoints;
	}

	
	public Prime.Color getColorName() {
		return mColor;
	}
	
	public int getEasySetupMax() {
		return mEasySetupMax;
	}

	public int getEasySetupMin() {
		return mEasySetupMin;
	}

	/**
	 * Returns the live list, so outside changes affect interpolation directly.
	 */
	public List<PointModel> getPoints() {
		return mPoints;
	}

	public void setColorName(Prime.Color colorName) {
		mColor = colorName;
	}

	public void setEasySetupMax(int easySetupMax) {
		mEasySetupMax = easySetupMax;
	}

	public void setEasySetupMin(int easySetupMin) {
		mEasySetupMin = easySetupMin;
	}
}
