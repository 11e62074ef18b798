/*
 * Models a wizard page where several fixed choices can be picked. It reuses the single-choice page
 * but creates a multi-choice fragment bound to this page's key. It reads the picked strings as a
 * list stored under "_", both to build its review line and to decide completion.
 */
package com.mivivio.prime.primeWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.mivivio.prime.primeWizard.ui.MultipleChoiceFragment;

import java.util.ArrayList;

/**
 * A page offering the user a number of choices, several of which may be selected.
 */
public class MultipleFixedChoicePage extends SingleFixedChoicePage {
    public MultipleFixedChoicePage(ModelCallbacks callbacks, int title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return MultipleChoiceFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {
        // Adds ", " only between entries, so ["A", "B"] gives "A, B". A null or empty list gives
        // an empty string, and the review item is still added.
        StringBuilder sb = new StringBuilder();
        ArrayList<String> selections = mData.getStringArrayList("_");
        if (selections != null && selections.size() > 0) {
            for (String selection : selections) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(selection);
            }
        }

        dest.add(new ReviewItem(getTitle(), sb.toString(), getKey(), true));
    }

    @Override
    public boolean isCompleted() {
        // The page is complete once at least one selection is stored.
        ArrayList<String> selections = mData.getStringArrayList("_");
        return selections != null && selections.size() > 0;
    }
}
