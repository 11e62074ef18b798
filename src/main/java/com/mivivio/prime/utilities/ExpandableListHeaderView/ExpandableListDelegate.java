/*
 * Supplies the sections and views that ExpandableList renders: each inner list is a section of
 * groups framed by a header and footer, with sub-rows per child; onItemSelected decides whether a
 * group click is consumed.
 */
package com.mivivio.prime.utilities.ExpandableListHeaderView;

import android.view.View;
import android.view.ViewGroup;

import com.c2.comm.utilities.List;

public interface ExpandableListDelegate<S, T> {

    List<List<ExpandableItem<S, T>>> sections();

    View getHeader(ViewGroup parent, View convertView, List<ExpandableItem<S, T>> section);

    View getFooter(ViewGroup parent, View convertView, List<ExpandableItem<S, T>> section);

    View getMainRow(ViewGroup parent, View convertView, ExpandableItem<S, T> section);

    View getSubRow(ViewGroup parent, View convertView, ExpandableItem<S, T> section, int sectionIndex);

    boolean onItemSelected(ExpandableItem<S, T> section);
}
