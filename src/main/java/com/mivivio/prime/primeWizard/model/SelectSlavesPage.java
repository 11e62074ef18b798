/*
 * Models the page for choosing slaves: it creates the matching fragment for its key and reports
 * the string stored under "_" for review.
 */
package com.mivivio.prime.primeWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mivivio.prime.R;
import com.mivivio.prime.primeWizard.ui.SelectSlavesFragment;

import java.util.ArrayList;

public class SelectSlavesPage extends Page {
    public SelectSlavesPage(ModelCallbacks callbacks, int title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return SelectSlavesFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {
        // When nothing is stored under "_", the review shows the localized none text.
        dest.add(new ReviewItem(getTitle(), mData.getString("_",context.getString(R.string.none)), getKey(), true));
    }
}
