/*
 * Holds one schedule point, a time and an intensity, ordered by ascending time both as a
 * Comparable, which Collections.sort uses in ColorModel, and as a Comparator. setTime returns this
 * so it chains into setIntensity.
 */
package com.mivivio.prime.primeControl.model;

import java.util.Comparator;

public class PointModel implements Comparator<PointModel>, Comparable<PointModel> {

	private int mIntensity;
	private int mTime;

	@Override
	public int compare(PointModel p1, PointModel p2) {
		if(p1.getTime() > p2.getTime()){
			return 1;
		}else if(p1.getTime() < p2.getTime()){
			return -1;
		}else{
			return 0;
		}
	}

	@Override
	public int compareTo(PointModel pointModel) {
		if(getTime() > pointModel.getTime()){
			return 1;
		}else if(getTime() < pointModel.getTime()){
			return -1;
		}else{
			return 0;
		}
	}

	public int getIntensity() {
		return mIntensity;
	}

	public int getTime() {
		return mTime;
	}
	
	public void setIntensity(int intensity){
		mIntensity = intensity;
	}
	
	public PointModel setTime(int time){
		mTime = time;
		return this;
	}
}
