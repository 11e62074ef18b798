/*
 * Pairs a TimeZone with its name, resolved once at construction with the given context, so
 * adapters that display toString() show that name.
 */
package com.mivivio.prime.pump.settings.time;

import android.content.Context;

import com.mivivio.prime.primeSettings.TimeZone;

public class TimeZoneClassWrapper {
    private String mName;
    private TimeZone mTimeZone;

    public TimeZoneClassWrapper(Context context, TimeZone timeZone) {
        mTimeZone = timeZone;
        mName = timeZone.toString(context);
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    @Override
    public String toString() {
        return mName;
    }
}
