/*
 * Wizard page that asks for the director's name. It creates a DirectorNameFragment under its key.
 * It counts as completed once the "_" entry in its data bundle is non-empty. It adds that value,
 * or "NONE" when the entry is absent, as its one review item.
 */
package com.mivivio.prime.directorWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivivio.prime.directorWizard.ui.DirectorNameFragment;
import com.mivivio.prime.primeWizard.model.ModelCallbacks;
import com.mivivio.prime.primeWizard.model.Page;
import com.mivivio.prime.primeWizard.model.ReviewItem;

import java.util.ArrayList;

public class DirectorNamePage extends Page {
    public DirectorNamePage(ModelCallbacks callbacks, int index) {
        super(callbacks,index);
    }

    @Override
    public Fragment createFragment() {
        return DirectorNameFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {
        dest.add(new ReviewItem(getTitle(), mData.getString("_", "NONE"), getKey(),true));
    }

    @Override
    public boolean isCompleted() {
        return !TextUtils.isEmpty(mData.getString("_"));
    }
}
