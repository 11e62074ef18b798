/*
 * Holds a minute count and a 24-hour flag for a spinner entry, and shows it as a clock time
 * through toString.
 */
package com.mivivio.prime.mobius.flow;

import com.c2.comm.utilities.TimeUtilities;

public class TimeSpinnerEntry {

    private int mTime;
    private boolean mIs24Hour;

    public TimeSpinnerEntry(int time, boolean is24Hour) {
        mTime = time;
        mIs24Hour = is24Hour;
    }

    @Override
    public String toString() {
        // Wrap to minutes within a single day
        return TimeUtilities.convertMinuteToTime(getTime() % 1440, true,
                                                 mIs24Hour);
    }

    public int getTime() {return mTime;}

}
