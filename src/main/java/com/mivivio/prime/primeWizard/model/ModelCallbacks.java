package com.mivivio.prime.primeWizard.model;

/**
 * A callback interface that allows communication from model objects (e.g. {@code Page}) to a
 * {@code Fragment} or {@code Activity}.
 */
public interface ModelCallbacks {
    /**
     * Carries the page whose data changed, while tree changes carry no page.
     */
    void onPageDataChanged(Page page);
    void onPageTreeChanged();
}
