/*
 * Holds one row of the review list: a title number, the text to display, the key of the page it
 * came from, a showing flag and a weight. Every field can be changed through its setter after
 * construction.
 */
package com.mivivio.prime.primeWizard.model;

/**
 * A single review item in the review list.
 */
public class ReviewItem {

    /**
     * Weight filled in by the four-argument constructor, so items built that way all start with
     * weight 0.
     */
    private static final int DEFAULT_WEIGHT = 0;
    private String mDisplayValue;
    private String mPageKey;
    private int mTitle;
    private boolean mShowing;
    private int mWeight;

    /**
     * Delegates to the full constructor, supplying the default weight.
     */
    public ReviewItem(int mTitle, String mDisplayValue, String mPageKey, boolean mShowing) {
        this(mTitle, mDisplayValue, mPageKey, mShowing, DEFAULT_WEIGHT);
    }

    /**
     * Full constructor; the weight can also be changed later through setWeight.
     */
    public ReviewItem(int mTitle, String mDisplayValue, String mPageKey, boolean mShowing,
                      int mWeight) {
        this.mTitle = mTitle;
        this.mDisplayValue = mDisplayValue;
        this.mPageKey = mPageKey;
        this.mWeight = mWeight;
        this.mShowing = mShowing;
    }

    public String getDisplayValue() {
        return mDisplayValue;
    }

    public void setDisplayValue(String mDisplayValue) {
        this.mDisplayValue = mDisplayValue;
    }

    public String getPageKey() {
        return mPageKey;
    }

    public void setPageKey(String mPageKey) {
        this.mPageKey = mPageKey;
    }

    public int getTitle() {
        return mTitle;
    }

    public void setTitle(int mTitle) {
        this.mTitle = mTitle;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int mWeight) {
        this.mWeight = mWeight;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void setShowing(boolean mShowing) {
        this.mShowing = mShowing;
    }
}
