package com.c2.comm.utilities;

/**
 * Colour ints from 0xRRGGBB values.
 */
public class UIColor {

    /** 0xRRGGBB as an opaque ARGB colour. */
    public static int create(int rgb) {
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /** The colour with its alpha replaced, alpha from 0 (clear) to 1 (opaque). */
    public static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (color & 0xFFFFFF);
    }
}
