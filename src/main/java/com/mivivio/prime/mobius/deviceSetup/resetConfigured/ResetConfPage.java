/*
 * Base class for the steps of the reset-configured dialog. onAttach binds the parent fragment as
 * the delegate. onResume starts runProcess the first time the page resumes while it is active.
 * Subclasses override runProcess, cancel and getIndex.
 */
package com.mivivio.prime.mobius.deviceSetup.resetConfigured;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class ResetConfPage extends Fragment {
    ResetConfiguredDialog delegate;
    public boolean active = false;
    /**
     * Stops runProcess from running again on later resumes.
     */
    private boolean isStarted = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            delegate = (ResetConfiguredDialog) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Failed to cast ResetConfiguredDialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!isStarted && active) {
            isStarted = true;
            runProcess();
        }
    }

    public void cancel() {
    }

    public void runProcess() {

    }

    public int getIndex() {
        return 0;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
