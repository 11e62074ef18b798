/*
 * Holds a minute count whose toString shows a time of day after wrapping at 1440, so 1500 shows as
 * minute 60.
 */
package com.mivivio.prime.pump.control;

import com.c2.comm.utilities.TimeUtilities;

public class TimeSpinnerEntry
{
	private int mTime = 0;

	public TimeSpinnerEntry(int time)
	{
		mTime = time;
	}

	public int getTime()
	{
		return mTime;
	}

	@Override
	public String toString()
	{
		// wrap to minutes within a day
		return TimeUtilities.convertMinuteToTime(getTime() % 1440, true);
	}
}
