/*
 * A simple holder that pairs a location string with an integer; only the string can change after
 * construction.
 */
package com.mivivio.prime.launcher;

@SuppressWarnings("WeakerAccess")
public class Location {
    private int mWoeid;
    private String mLocation;

    Location(String location, int woeid) {
        mLocation = location;
        mWoeid = woeid;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    int getWoeid() {
        return mWoeid;
    }

    /**
     * Returns just the location text, so the object prints as that text.
     */
    @Override
    public String toString() {
        return mLocation;
    }
}
