/*
 * Expandable list view that flattens the delegate's sections into one sequence of groups, where
 * each section takes a header slot, then one group per item, then a footer slot. For sizes 2 and 1
 * that gives 0 header, 1–2 items, 3 footer, 4 header, 5 item, 6 footer, so there are 7 groups. The
 * adapter recomputes this layout by walking delegate.sections() on every call. Header and footer
 * slots have no group and get their views from getHeader and getFooter, while item groups use
 * getMainRow and their children use getSubRow. createAdapter must run before group events arrive,
 * because the listeners dereference adapter once a delegate is set.
 */
package com.mivivio.prime.utilities.ExpandableListHeaderView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;

import org.javatuples.Pair;

public class ExpandableList<S, T> extends ExpandableListView {

    /**
     * When true, onMeasure ignores the parent's height limit so the list measures tall enough for
     * every row instead of scrolling within a bounded height.
     */
    public boolean isFullSize = false;

    public ExpandableListAdapter adapter;

    public ExpandableListDelegate<S, T> delegate;

    public ExpandableList(Context context) {
        super(context);

        setBackgroundColor(UIColor.create(0xF5F5F5));

        // Removes the default expand arrow so the delegate's row views draw any indicator
        // themselves.
        setGroupIndicator(null);

        setOnGroupExpandListener(groupPosition -> {
            if (delegate != null) {
                ExpandableItem<S, T> group = adapter.getGroup(groupPosition);
                // An item whose canToggle is false keeps collapsed true even though the view
                // expanded; collapsing below sets it without this check.
                if (group != null && group.canToggle()) {
                    group.collapsed = false;
                }
            }
        });

        setOnGroupCollapseListener(groupPosition -> {
            if (delegate != null) {
                ExpandableItem<S, T> group = adapter.getGroup(groupPosition);
                if (group != null) {
                    group.collapsed = true;
                }
            }
        });

        // Returning true from onItemSelected consumes the click so the group is not toggled. A
        // header or footer click passes null to the delegate.
        setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (delegate != null) {
                return delegate.onItemSelected(adapter.getGroup(groupPosition));
            }
            return false;
        });
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFullSize) {
            // Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a
            // MeasureSpec, so AT_MOST with it lets the list take its full content height.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setFullSize(boolean value) {
        this.isFullSize = value;
    }

    public void createAdapter() {
        adapter = new ExpandableListAdapter();
        setAdapter(adapter);
    }

    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private static final int GROUP_TYPE_HEADER = 0;
        private static final int GROUP_TYPE_CELL = 1;
        private static final int GROUP_TYPE_FOOTER = 2;

        ExpandableListAdapter() {
            super();
        }

        @Override
        public int getGroupCount() {
            int result = 0;
            if (delegate != null) {
                for (final List<ExpandableItem<S, T>> section : delegate.sections()) {
                    // Each section adds its item count plus 2, so sections of sizes 2 and 1 give 4
                    // + 3 = 7 groups.
                    result += section.size() + 2;//Add header and footer
                }
            }
            return result;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ExpandableItem<S, T> group = getGroup(groupPosition);
            if (group == null) {
                return 0;
            }

            return group.items.size();
        }

        @Override
        public ExpandableItem<S, T> getGroup(int groupPosition) {
            if (delegate != null) {
                int currentIndex = 0;
                for (final List<ExpandableItem<S, T>> section : delegate.sections()) {
                    // With sections of sizes 2 and 1, position 4 hits this check in the second
                    // pass because currentIndex is 4 there.
                    if (groupPosition == currentIndex) {
                        //It is the header, not a cell
                        return null;
                    }

                    if (groupPosition == currentIndex + section.size() + 1) {
                        //It is the footer, not a cell
                        return null;
                    }
                    // Item rows sit at currentIndex+1 through currentIndex+size, so in the first
                    // section of size 2, position 2 maps to section index 1.
                    if (groupPosition > currentIndex && groupPosition < currentIndex + section.size() + 1) {
                        //It is one of the rows, so subtract out the header
                        return section.get(groupPosition - currentIndex - 1);
                    }

                    currentIndex += section.size() + 2;//Add the header and footer
                }
            }
            // Also reached for positions past the last footer and whenever there is no delegate.
            return null;
        }

        @Override
        public int getGroupType(int groupPosition) {
            if (delegate != null) {
                // A non-cell at the start of a section is a header; any other non-cell is a footer.
                // Values must stay below getGroupTypeCount, which is 3.
                if (getGroup(groupPosition) != null) {
                    return GROUP_TYPE_CELL;
                } else if (!isHeader(groupPosition)) {
                    return GROUP_TYPE_FOOTER;
                }
                return GROUP_TYPE_HEADER;
            }
            // Without a delegate every position is reported as a cell.
            return GROUP_TYPE_CELL;
        }

        @Override
        public int getGroupTypeCount() {
            return 3;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which shift whenever sections change, so they cannot be
            // reported as stable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View cachedView, ViewGroup parent) {

            // The recycled view is handed to the delegate for reuse; the group types keep header,
            // cell and footer views from being recycled into each other's slots.
            View result = cachedView;

            ExpandableItem<S, T> group = getGroup(groupPosition);

            if (delegate != null) {
                if (group != null) {
                    return delegate.getMainRow(parent, result, group);
                }
                //Its a header of a section
                else if (isHeader(groupPosition)) {
                    result = delegate.getHeader(parent, result, getSectionContainingIndex(groupPosition));
                }
                //Its a footer of a section
                else {
                    result = delegate.getFooter(parent, result, getSectionContainingIndex(groupPosition));
                }
            }

            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public T getChild(int groupPosition, int childPosition) {
            // Callers must pass an item position, because header and footer positions have no
            // group to read children from.
            return getGroup(groupPosition).items.get(childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View cachedView,
                                 ViewGroup parent) {

            // Falls back to an empty View when there is no delegate or the position is not an
            // item.
            return delegate != null && getGroup(groupPosition) != null ? delegate.getSubRow(parent, cachedView, getGroup(groupPosition), childPosition) : new View(ExpandableList.this.getContext());
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return getGroup(groupPosition) != null;
        }

        /**
         * Returns one (flat group position, child index) pair per child of parent, or null if no
         * section contains it. With a first section of size 2, an item at index 0 of the second
         * section gives group position 4 + 0 + 1 = 5. The lookup goes through indexOf.
         */
        public List<Pair<Integer, Integer>> getChildPositions(ExpandableItem<S, T> parent) {
            if (delegate != null) {
                int currentIndex = 0;
                for (final List<ExpandableItem<S, T>> section : delegate.sections()) {
                    int indexOfRow = section.indexOf(parent);
                    if (indexOfRow != -1) {
                        List<Pair<Integer, Integer>> result = new List<>();
                        for (int i = 0; parent.items.size() > i; i++) {
                            result.add(new Pair<>(currentIndex + indexOfRow + 1, i));
                        }
                        return result;
                    }

                    currentIndex += section.size() + 2; //+2 for header and footer
                }

            }
            return null;
        }

        /**
         * Dereferences delegate without a check, so callers test delegate for null first.
         */
        private boolean isHeader(int groupPosition) {
            int currentIndex = 0;
            for (final List<ExpandableItem<S, T>> section : delegate.sections()) {
                if (groupPosition == currentIndex) {
                    return true;
                }
                currentIndex += section.size() + 2; //+2 for header and footer
            }
            return false;
        }

        List<ExpandableItem<S, T>> getSectionContainingIndex(int groupPosition) {
            if (delegate != null) {
                int currentIndex = 0;
                for (final List<ExpandableItem<S, T>> section : delegate.sections()) {
                    // The range covers the header, the items and the footer. For a first section
                    // of size 2, positions 0 to 3 all return it.
                    if (groupPosition >= currentIndex && groupPosition < currentIndex + section.size() + 2) {
                        return section;
                    }

                    currentIndex += section.size() + 2; //+2 for header and footer
                }

            }
            // Reached only for positions past the last section or when there is no delegate.
            return null;
        }
    }
}
