/*
 * Pairs a TimeZone with a display name that is computed once from the given context and returned
 * by toString.
 */
package com.mivivio.prime.mobius.settings.time;

import android.content.Context;

import com.mivivio.prime.primeSettings.TimeZone;

public class TimeZoneClassWrapper {
    private TimeZone mTimeZone;
    private String mName;

    public TimeZoneClassWrapper(Context context, TimeZone timeZone) {
        mTimeZone = timeZone;
        mName = timeZone.toString(context);
    }

    public com.mivivio.prime.primeSettings.TimeZone getTimeZone() {
        return mTimeZone;
    }
    @Override
    public String toString() { return mName; }
}
