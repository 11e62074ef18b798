/*
 * Maps Kelvin temperatures from 5000 to 20000 in steps of 500 to per-color percentage rows, and
 * finds the row that best matches an intensity map. getIntensitiesForTemperature looks up one row.
 * getClosestKelvinValue scales every row by the map's largest value and picks the row with the
 * smallest summed difference. getPercent converts that same largest value into a 0–100 figure.
 * createColorMap builds each row from seven numbers shared among sixteen colors.
 */
package com.mivivio.prime.primeControl.model;

import android.util.SparseArray;

import com.mivivio.comm.Prime;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class DataTemperature {
	/**
	 * SparseArray keeps its int keys in ascending order, so keyAt and valueAt walk the table from
	 * 5000 upward.
	 */
	private SparseArray<HashMap<Prime.Color,Integer>> mMap;

	public DataTemperature(){
		mMap = new SparseArray<>();
		mMap.put(5000, createColorMap(18,18,18,38,100,100,92));
		mMap.put(5500, createColorMap(30,30,30,50,100,100,94));
		mMap.put(6000, createColorMap(43,43,43,63,100,100,96));
		mMap.put(6500, createColorMap(55,55,55,75,100,100,98));
		mMap.put(7000, createColorMap(68,68,68,88,100,100,100));
		mMap.put(7500, createColorMap(71,71,71,90,100,100,100));
		mMap.put(8000, createColorMap(75,75,75,92,100,100,100));
		mMap.put(8500, createColorMap(78,78,78,94,100,100,100));
		mMap.put(9000, createColorMap(82,82,82,96,100,100,100));
		mMap.put(9500, createColorMap(85,85,85,98,100,100,87));
		mMap.put(10000, createColorMap(88,88,88,100,100,100,73));
		mMap.put(10500, createColorMap(91,91,91,100,100,100,59));
		mMap.put(11000, createColorMap(94,94,94,100,100,100,45));
		mMap.put(11500, createColorMap(97,97,97,100,100,100,43));
		mMap.put(12000, createColorMap(100,100,100,100,100,100,40));
		mMap.put(12500, createColorMap(100,100,100,87,87,87,38));
		mMap.put(13000, createColorMap(100,100,100,73,73,73,35));
		mMap.put(13500, createColorMap(100,100,100,59,59,59,33));
		mMap.put(14000, createColorMap(100,100,100,45,45,45,30));
		mMap.put(14500, createColorMap(100,100,100,43,43,43,28));
		mMap.put(15000, createColorMap(100,100,100,40,40,40,25));
		mMap.put(15500, createColorMap(100,100,100,38,38,38,24));
		mMap.put(16000, createColorMap(100,100,100,35,35,35,22));
		mMap.put(16500, createColorMap(100,100,100,33,33,33,20));
		mMap.put(17000, createColorMap(100,100,100,30,30,30,17));
		mMap.put(17500, createColorMap(100,100,100,28,28,28,15));
		mMap.put(18000, createColorMap(100,100,100,25,25,25,12));
		mMap.put(18500, createColorMap(100,100,100,24,24,24,11));
		mMap.put(19000, createColorMap(100,100,100,22,22,22,9));
		mMap.put(19500, createColorMap(100,100,100,20,20,20,7));
		mMap.put(20000, createColorMap(100,100,100,17,17,17,4));
	}

	public HashMap<Prime.Color,Integer> getIntensitiesForTemperature(int temperature){
		// A temperature that is not an exact key, such as 5250, falls back to the 5000 row rather
		// than the nearest one.
		if(mMap.get(temperature)!=null){
			return mMap.get(temperature);
		}else{
			return mMap.get(5000);
		}
	}

	/**
	 * The largest value is divided by 10 and capped at 100, so 750 gives 75 and 1200 gives 100. An
	 * empty map, or one with no positive value, gives 0.
	 */
	public double getPercent(SortedMap<Prime.Color,Double> map){
		double percent = 0;
		for(Map.Entry<Prime.Color,Double> color:map.entrySet()){
			if(percent<color.getValue()){
				percent = color.getValue();
			}
		}
		return Math.min(percent/10,100);
	}

	public int getClosestKelvinValue(SortedMap<Prime.Color,Double> map){
		double percent = 0;
		for(Map.Entry<Prime.Color,Double> color:map.entrySet()){
			if(color.getValue()>percent){
				percent = color.getValue();
			}
		}
		int ret = 5000;
		double totalDifference = 1000000;

		// Capping at 1000 makes the peak used here agree with the value that getPercent maps to
		// 100.
		percent = Math.min(1000,percent);

		// Each row is scaled by peak/100. With a peak of 500, a row value of 100 expects 500 and a
		// value of 18 expects 90. Absolute differences are summed. Because the comparison is
		// strict, a tie keeps the lower Kelvin row.
		for(int i = 0; i < mMap.size(); i++){
			double difference = 0;
			for(Map.Entry<Prime.Color,Integer> color:mMap.valueAt(i).entrySet()){
				if(map.containsKey(color.getKey())){
					// A color that is in the row but missing from the input adds nothing to the
					// difference.
					difference += Math.abs(map.get(color.getKey()) - ((double)color.getValue()*percent/100));
				}
			}
			if(difference < totalDifference){
				totalDifference = difference;
				ret = mMap.keyAt(i);
			}
		}
		return ret;
	}

	/**
	 * The seven inputs fan out to sixteen colors. uvPct sets UV and UV_PLUS. violetPct sets ROYAL,
	 * VIOLET and DEEP_BLUE. blueOnePct sets BLUE and BLUE_BALANCE. blueTwoPct sets COOL_WHITE and
	 * NEUTRAL_WHITE. greenPct sets only GREEN. redOnePct sets DEEP_RED, RED, RED_BALANCE and
	 * FAR_RED. redTwoPct sets WARM_WHITE and AMBER.
	 */
	public HashMap<Prime.Color, Integer> createColorMap(int uvPct, int violetPct, int blueOnePct, int blueTwoPct, int greenPct, int redOnePct, int redTwoPct){
		HashMap<Prime.Color, Integer> ret = new HashMap<>();
		ret.put(Prime.Color.UV, uvPct);
		ret.put(Prime.Color.UV_PLUS, uvPct);
		ret.put(Prime.Color.ROYAL, violetPct);
		ret.put(Prime.Color.BLUE, blueOnePct);
		ret.put(Prime.Color.BLUE_BALANCE, blueOnePct);
		ret.put(Prime.Color.COOL_WHITE, blueTwoPct);
		ret.put(Prime.Color.GREEN, greenPct);
		ret.put(Prime.Color.DEEP_RED, redOnePct);
		ret.put(Prime.Color.WARM_WHITE, redTwoPct);
		ret.put(Prime.Color.RED, redOnePct);
		ret.put(Prime.Color.RED_BALANCE, redOnePct);
		ret.put(Prime.Color.FAR_RED, redOnePct);
		ret.put(Prime.Color.VIOLET, violetPct);
		ret.put(Prime.Color.DEEP_BLUE, violetPct);
		ret.put(Prime.Color.NEUTRAL_WHITE, blueTwoPct);
		ret.put(Prime.Color.AMBER, redTwoPct);
		return ret;
	}
}
