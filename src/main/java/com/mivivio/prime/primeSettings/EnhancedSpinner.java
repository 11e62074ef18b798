/*
 * Spinner that remembers whether it was ever clicked open: performClick sets a flag before the
 * normal popup handling, and hasBeenOpened reports it; nothing here resets it.
 */
package com.mivivio.prime.primeSettings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class EnhancedSpinner extends AppCompatSpinner {

    private boolean mOpenInitiated = false;

    public EnhancedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        return super.performClick();
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

}
