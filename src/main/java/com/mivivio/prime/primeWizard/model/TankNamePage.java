/*
 * Models the tank-name page: the name is read from "_" for the review line, and the page is
 * complete only once that name is non-empty.
 */
package com.mivivio.prime.primeWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivivio.prime.primeWizard.ui.TankNameFragment;

import java.util.ArrayList;

/**
 * Page workflow page for tank name.
 */
public class TankNamePage extends Page {
    public TankNamePage(ModelCallbacks callbacks, int title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return TankNameFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {
        // A missing name shows as an empty string in the review, while isCompleted reports false.
        dest.add(new ReviewItem(getTitle(), mData.getString("_",""), getKey(), true));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString("_"));
    }
}
