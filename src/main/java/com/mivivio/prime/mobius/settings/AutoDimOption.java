/*
 * Pairs a display name with a short value; toString returns the name, so anything rendering it via
 * toString, such as an ArrayAdapter, shows the name.
 */
package com.mivivio.prime.mobius.settings;

public class AutoDimOption {
    private String mName;
    private short mValue;

    public AutoDimOption(String name, short value) {
        mName = name;
        mValue = value;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return mName;
    }

    public short getValue() {
        return mValue;
    }
}
