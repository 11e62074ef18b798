/*
 * Holds one expandable group's state: its collapsed flag, a toggle hook, its child items and an
 * index pair.
 */
package com.mivivio.prime.utilities.ExpandableListHeaderView;

import com.c2.comm.utilities.List;

import org.javatuples.Pair;

public abstract class ExpandableItem<S, T> {

    public boolean collapsed = true;
    public boolean canToggle() {return true;}

    public List<T> items = new List<>();

    public Pair<Integer, Integer> indexPath;

}
