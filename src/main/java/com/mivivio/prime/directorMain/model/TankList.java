/*
 * Holds the app's tanks, their groups and lights, and a list of lights not yet placed in any
 * group. All of it lives in one shared instance that callers get through getInstance and can
 * round-trip through a Bundle as Gson JSON under "TANK_LIST". Selection is kept as flags on the
 * tanks and groups themselves. setSelectedGroup, getGroupSelection, ungroupLight, groupLight and
 * getAdapters act on the tank flagged as selected. Lights are found by serial number by scanning
 * the ungrouped list and every group of every tank, and ungroupLight and groupLight move the same
 * LightDevice object between lists instead of building a new one.
 */
package com.mivivio.prime.directorMain.model;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TankList {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static TankList instance;


    private List<Tank> mTankList = new ArrayList<>();
    /**
     * Lights found but not assigned to a group; addUngroupedDevice only adds serials not already
     * here or in any group.
     */
    private List<LightDevice> mUngroupedDevices = new ArrayList<>();


    /**
     * Protected so instances come from getInstance, or from Gson when restoring.
     */
    protected TankList() {}

    /**
     * The bundle is read only on the first call, while no instance exists; later calls ignore it
     * and return the existing instance. If the bundle holds a "TANK_LIST" string written by
     * saveTankList, the list is rebuilt from that JSON; otherwise an empty list is created.
     */
    public static TankList getInstance(Bundle bundle) {
        if (instance == null) {

            if (bundle != null && bundle.getString("TANK_LIST") != null)
                instance = new Gson().fromJson(
                        bundle.getString("TANK_LIST"), TankList.class);
            else
                instance = new TankList();
        }
        return instance;
    }

    public static TankList getInstance() {
        return getInstance(null);
    }

    public void saveTankList(Bundle bundle) {

        // Serializes the whole object, ungrouped devices and selection flags included, under the
        // key getInstance reads back.
        bundle.putString("TANK_LIST", new Gson().toJson(this));
    }

    public void addTank(int groups, String name) {
        mTankList.add(new Tank(groups, name));
    }

    /**
     * Removes at most the first tank with that id; break stops the loop right after the removal.
     */
    public void deleteTank(int id) {
        for (Tank tank : mTankList) {
            if (tank.getId() == id) {
                mTankList.remove(tank);
                break;
            }
        }
    }

    public Tank getTankById(int id) {
        for (Tank tank : mTankList) if (tank.getId() == id) return tank;
        return null;
    }

    public Tank getTankByIndex(int index) {
        // Indexes at or beyond the end give null instead of an element.
        return mTankList.size() > index ? mTankList.get(index) : null;
    }

    public void clearTankList() {
        mTankList.clear();
    }

    /**
     * Keeps exactly one tank selected; an index outside the list leaves none selected.
     */
    public void setSelectedTank(int index) {

        for (int i = 0; i < mTankList.size(); i++) {
            if (i == index) // Set selected
                mTankList.get(i).setSelected(true);
            else            // Unselect everything else
                mTankList.get(i).setSelected(false);
        }
    }

    /**
     * Same single-selection rule as setSelectedTank, but matching by group id and only within the
     * selected tank.
     */
    public void setSelectedGroup(int id) {
        for (Group group : getSelectedTank().getGroupList()) {
            if (group.getId() == id) group.setSelected(true);
            else group.setSelected(false);
        }
    }

    public Tank getSelectedTank() {
        for (Tank tank : mTankList) if (tank.isSelected()) return tank;
        return null;
    }

    public Group getGroupSelection() {

        // Return the selected group of the selected tank - only 1 can be selected per set
        List<Group> groups = getSelectedTank().getGroupList();
        Group group = null;
        // Example: with three groups and none selected, the loop reaches i = 2 without a hit, so
        // group 0 is marked selected and returned. With no groups the loop never runs and null is
        // returned.
        for(int i = 0; i < groups.size(); i++) {
            if (groups.get(i).isSelected()) {
                group = groups.get(i);
                break;
            }

            // Nothing selected: fall back to the first group
            if (i == groups.size()-1 && groups.size() > 0) {
                // The fallback changes state, so group 0 stays selected after this getter returns.
                groups.get(0).setSelected(true);
                group = groups.get(0);
            }
        }
        return group;
    }

    /**
     * Searches the ungrouped list, then every group of every tank, for the serial. A new
     * LightDevice is added only if neither holds it, so discovering the same light again adds
     * nothing.
     */
    public void addUngroupedDevice(int sn) {

        boolean added = false;
        for (LightDevice d : mUngroupedDevices) {
            if (sn == d.getSn()) {
                added = true;
                break;
            }
        }

        // TODO: do we want to just overwrite already added lights?
        for (Tank tank : mTankList) {
            for (Group group : tank.getGroupList()) {
                for (LightDevice light : group.getLightList()) {
                    if (light.getSn() == sn) {
                        added = true;
                        // This break leaves only the light loop; the group and tank loops keep
                        // scanning, which does not change the result since added is already true.
                        break;
                    }
                }
            }
        }

        if (!added) mUngroupedDevices.add(new LightDevice(sn));
    }

    public void clearUngroupedDevices() {
        mUngroupedDevices.clear();
    }

    public void clearFirmwareInfo() {
        for (LightDevice light : mUngroupedDevices) {
            // Only ungrouped lights are cleared; lights in groups keep their version strings.
            light.setOldVersion("");
            light.setNewVersion("");
        }
    }

    // TODO Refactor - reuse well as more needs. Very sloppy
    public void updateLightFirmwareInfo(int sn, String oldV, String newV) {

        for (LightDevice light : mUngroupedDevices) {
            if (sn == light.getSn()) {
                light.setOldVersion(oldV);
                light.setNewVersion(newV);
                break;
            }
        }

        // A serial matched in both lists is updated in both; the inner break exits only the light
        // loop, so every group of every tank is still visited.
        for (Tank tank : mTankList) {
            for (Group group : tank.getGroupList()) {
                for (LightDevice light : group.getLightList()) {
                    if (light.getSn() == sn) {
                        light.setOldVersion(oldV);
                        light.setNewVersion(newV);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Looks only in the selected tank's groups. The same LightDevice object moves to the ungrouped
     * list, and a group left with no lights is dropped from the tank.
     */
    public void ungroupLight(int sn) {

        List<Group> groups = getSelectedTank().getGroupList();
        for (Group group : groups) {
            List<LightDevice> lights = group.getLightList();
            for (LightDevice light : lights) {
                if (light.getSn() == sn) {
                    mUngroupedDevices.add(light); // Add the light to the ungrouped list
                    // The method returns right after these removals, so neither for-each loop
                    // steps on after its list has changed.
                    lights.remove(light);           // Remove the light from the grouped list
                    if (lights.size() == 0) groups.remove(group);
                    // TODO update commEvents for group and tank
                    return;
                }
            }
        }
    }

    public void groupLight(int sn) {

        // FIXME: Group selection will only take 1st group for now - change to selector group later
        Group group = getSelectedTank().getGroupList().get(0);
        // The light always joins the first group of the selected tank, whichever group is
        // selected; break ends the loop right after removing from the list being iterated.
        for (LightDevice light : mUngroupedDevices) {
            if (light.getSn() == sn) {
                group.getLightList().add(light);
                mUngroupedDevices.remove(light);
                // TODO update commEvents for group and tank
                break;
            }
        }
    }

    /**
     * Forgets a light entirely: it is dropped from the ungrouped list, then from the first group
     * in any tank that holds it, and the method stops after that group.
     */
    public void undiscoverLight(int sn) {

        for (LightDevice light : mUngroupedDevices) {
            if (sn == light.getSn()) {
                mUngroupedDevices.remove(light);
                break;
            }
        }

        for (Tank tank : mTankList ) {
            for (Group group : tank.getGroupList()) {
                for (LightDevice light : group.getLightList()) {
                    if (light.getSn() == sn) {
                        group.getLightList().remove(light);                 // Remove light

                        boolean used = false;
                        // Positions equal to the serial are zeroed, and used records whether any
                        // other non-zero position remains. Example: positions {5, 0, 7} with sn 5
                        // become {0, 0, 7}, used is true and the group stays; {5, 0, 0} becomes
                        // all zero and the group is removed.
                        int[] lightIds = group.getPositionArray();          // Update position list
                        for ( int i = 0; i < lightIds.length; i++) {
                            if (lightIds[i] == sn) lightIds[i] = 0;
                            else if (lightIds[i] != 0) used = true;
                        }
                        if (!used) tank.getGroupList().remove(group);       // Group is now obsolete

                        return;
                    }
                }
            }
        }
    }

    // TODO Refactor - reuse well as more needs. Very sloppy
    public void updateLightStatisticsInfo(int sn, int commStatus) {

        for (LightDevice light : mUngroupedDevices) {
            if (sn == light.getSn()) {
                light.setCommunication(commStatus);
                break;
            }
        }

        // Same search pattern as updateLightFirmwareInfo: every match in either list gets the
        // status.
        for (Tank tank : mTankList) {
            for (Group group : tank.getGroupList()) {
                for (LightDevice light : group.getLightList()) {
                    if (light.getSn() == sn) {
                        light.setCommunication(commStatus);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A grouped match overrides an ungrouped one because the group scan runs second, and since the
     * break exits only the innermost loop, the last match in tank and group order wins. Returns
     * null when the serial is nowhere.
     */
    public LightDevice getLight(int sn) {

        LightDevice light = null;

        for (LightDevice l : mUngroupedDevices) {
            if (sn == l.getSn()) {
                light = l;
                break;
            }
        }

        for (Tank tank : mTankList ) {
            for (Group group : tank.getGroupList()) {
                for (LightDevice l : group.getLightList()) {
                    if (l.getSn() == sn) {
                        light = l;
                        break;
                    }
                }
            }
        }

        return light;
    }

    public int getLightGroupNumber(int sn) {

        // -1 means the serial is in no group of any tank, including when it is only in the
        // ungrouped list.
        int groupNumber = -1;

        for (LightDevice light : mUngroupedDevices) { if (sn == light.getSn()) break; }

        for (Tank tank : mTankList ) {
            for (Group group : tank.getGroupList()) {
                for (LightDevice light : group.getLightList()) {
                    if (light.getSn() == sn) {
                        groupNumber = group.getNumber();
                        break;
                    }
                }
            }
        }

        return groupNumber;
    }

    /**
     * Collects lights whose serial has 3 in bits 24 to 27, from the ungrouped list and the
     * selected tank's groups. Shift binds tighter than &, so for sn 0x13000042 the test reads 0x13
     * & 0xF = 3 and the light is included.
     */
    public List<LightDevice> getAdapters() {

        List<LightDevice> adapters = new ArrayList<>();

        for (LightDevice light : mUngroupedDevices) if ((light.getSn() >> 24 & 0xF) == 3) adapters.add(light);

        for (Group group : getSelectedTank().getGroupList()) {
            for (LightDevice light : group.getLightList()) {
                if ((light.getSn() >> 24 & 0xF) == 3) adapters.add(light);
            }
        }
        return adapters;
    }

    /**
     * Starts the suffix at the tank count and bumps it on each clash, rescanning until a full pass
     * finds no tank with that name or the suffix reaches 50; at that cap the last candidate is
     * returned as is. Example: defName "Tank" with tanks Tank2 and Tank3 gives Tank2, which
     * clashes, then Tank3, which clashes, then Tank4, which the next pass finds free.
     */
    public String getUniqueTankName(String defName) {

        int postfix = mTankList.size();
        String name = defName + postfix;
        boolean isUnique = false;

        while(!isUnique && postfix < 50) {

            isUnique = true;
            for (Tank tank : mTankList) {
                if (tank.getTankName().equals(name)) {
                    name = defName + (++postfix);
                    isUnique = false;
                }
            }
        }
        return name;
    }

    /**
     * Returns the list held by this instance, so changes made through it change the model.
     */
    public List<Tank> getTankList() {return mTankList;}

    public List<LightDevice> getUngroupedDevices() {return mUngroupedDevices;}
}
