/*
 * Lets a page tree be searched by key and flattened into the current ordered page list.
 */
package com.mivivio.prime.primeWizard.model;

import java.util.ArrayList;

/**
 *  Interface for page trees
 */

public interface PageTreeNode {
    Page findByKey(String key);
    void flattenCurrentPageSequence(ArrayList<Page> dest);
}
