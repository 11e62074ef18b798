/*
 * Closing wizard page that shows a FinalDirectorFragment for its key. isCompleted always returns
 * true and getReviewItems adds nothing, so this page puts no entry on the review list.
 */
package com.mivivio.prime.directorWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mivivio.prime.directorWizard.ui.FinalDirectorFragment;
import com.mivivio.prime.primeWizard.model.ModelCallbacks;
import com.mivivio.prime.primeWizard.model.Page;
import com.mivivio.prime.primeWizard.model.ReviewItem;

import java.util.ArrayList;

public class FinalDirectorPage extends Page {
    public FinalDirectorPage(ModelCallbacks callbacks, int index) {
        super(callbacks,index);
    }

    @Override
    public Fragment createFragment() {
        return FinalDirectorFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {

    }

    @Override
    public boolean isCompleted() {
        return true;
    }
}
