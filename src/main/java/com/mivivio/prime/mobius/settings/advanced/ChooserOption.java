package com.mivivio.prime.mobius.settings.advanced;

/**
 * One choice of a chooser: the name shown and the value it stands for. toString returns the name,
 * so list adapters show the name.
 */
public class ChooserOption {
    public final String name;
    public final Object value;

    public ChooserOption(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
