package com.c2development.uitableview;

/**
 * Place of a row in a UITableView: its section and row, and for a child row (shown under an
 * expanded row) the child's index; childIndex is -1 for a row that is not a child.
 */
public class IndexPath {
    public int section;
    public int row;
    public int childIndex;

    public IndexPath(int section, int row) {
        this(section, row, -1);
    }

    public IndexPath(int section, int row, int childIndex) {
        this.section = section;
        this.row = row;
        this.childIndex = childIndex;
    }

    public boolean isChild() {
        return childIndex >= 0;
    }

    boolean samePlace(IndexPath other) {
        return section == other.section && row == other.row && childIndex == other.childIndex;
    }
}
