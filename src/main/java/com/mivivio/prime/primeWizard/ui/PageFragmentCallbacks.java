package com.mivivio.prime.primeWizard.ui;

import com.mivivio.prime.primeWizard.model.Page;

/**
 * Gives wizard page fragments access to their {@link Page} by key.
 */
public interface PageFragmentCallbacks {
    /**
     * Returns the wizard page registered under the given key.
     */
    Page onGetPage(String key);
}
