package com.mivivio.prime.primeMain;

import com.mivivio.prime.launcher.model.DeviceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/** Class that holds change log information.
 *
 */
public class ChangeLogInfo implements Comparable<ChangeLogInfo> {
    /**
     * Ordered newest firmware first by compareTo.
     */
    private String mVersion = "";
    private ArrayList<String> mChanges = new ArrayList<>();

    public ChangeLogInfo(String version) {
        mVersion = version;
    }

    public void addChange(String change) {
        mChanges.add(change);
    }

    /**
     * Add the changes to this instance.
     * @param changes The changes to add.
     */
    public void addChanges(ArrayList<String> changes) {
        mChanges.addAll(changes);
        removeDuplicates();
    }

    /**
     * Make sure that there are no duplicates.
     */
    private void removeDuplicates() {
        // HashSet removes duplicates but keeps no order, so the order of changes after addChanges
        // is unspecified.
        HashSet<String> hs = new HashSet<>();
        hs.addAll(mChanges);
        mChanges.clear();
        mChanges.addAll(hs);
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(ChangeLogInfo changeLogInfo) {
        // Reversed subtraction: higher firmware codes sort first, so the newest version is listed
        // first.
        return DeviceList.getFirmwareCode(changeLogInfo.getVersion())
                - DeviceList.getFirmwareCode(mVersion);
    }

    /**
     * Merge all the list of changes together.
     * @param list The list of changes to merge.
     * @return The merged list of changes.
     */
    static ArrayList<ChangeLogInfo> merge(ArrayList<ArrayList<ChangeLogInfo>> list) {
        // Entries are matched by firmware code, not by version text. The first entry seen for a
        // code is kept and modified in place with the changes of the others.
        ArrayList<ChangeLogInfo> newList = new ArrayList<>();
        for (ArrayList<ChangeLogInfo> change : list) {
            for (ChangeLogInfo changeLogInfo : change) {
                boolean found = false;
                for (ChangeLogInfo changeLogInfo1 : newList) {
                    if (DeviceList.getFirmwareCode(changeLogInfo1.getVersion())
                            == DeviceList.getFirmwareCode(changeLogInfo.getVersion())) {
                        changeLogInfo1.addChanges(changeLogInfo.getChanges());
                        found = true;
                    }
                }
                if (!found) {
                    newList.add(changeLogInfo);
                }
            }
        }
        // Sorted newest first through compareTo.
        Collections.sort(newList);
        return newList;
    }

    public ArrayList<String> getChanges() { return mChanges; }
    public String getVersion() { return mVersion; }
}
