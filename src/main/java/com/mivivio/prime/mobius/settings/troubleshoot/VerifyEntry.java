/*
 * Tracks verification of one device: which feature classes it supports, which have been read, and
 * whether each read succeeded. The entry keeps only the serial number, and device() finds the
 * matching device in the selected tank on each call. Feature classes are stored as class names and
 * turned back into classes by getClassItems(). progress, busy, success and failed all compare the
 * loaded results with the supported items, which VerifySettingsFragment fills in as requests
 * finish.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import com.c2.comm.Comm;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

public class VerifyEntry {

    /**
     * Stays null until the attribute request has been answered; then it holds true or false for
     * that request's result.
     */
    Boolean attrsLoaded = null;
    List<Pair<String, Boolean>> loaded = new List<>();
    List<String> resave = new List<>();
    boolean collapsed = true;

    public String serial;
    public List<String> items;

    VerifyEntry(TDevice device) {
        this.serial = device.serialNumber;
        this.items = Feature.all()
                .filter(cls -> Feature.checkSupport(cls, device))
                .map(cls -> cls.getName());

    }

    public TDevice device() {
        return TankList.list(Comm.context()).getSelectedTank().devices.find(dev -> dev.serialNumber.equals(serial));
    }

    public double progress() {
        double count = loaded.size();
        double max = items.size();
        // For example, 3 results out of 4 items gives 0.75. With no items, the double division
        // gives NaN.
        return count / max;
    }

    public boolean failed() {
        return loaded.contains(last -> !last.getValue1()) ||
                getClassItems().contains(cls ->
                        device().get(cls) != null &&
                        device().get(cls).dirty()
                );
    }

    public boolean success() {
        return loaded.size() == items.size() && !failed();
    }

    boolean busy() {
        return loaded.size() < items.size();
    }

    Class<? extends Feature> unloadedFeature() {
        return getClassItems().find(cls -> !loaded.contains(last -> last.getValue0().equals(cls.getName())));
    }

    List<Class<? extends Feature>> getClassItems() {
        return items.map(item -> {
            try {
                return (Class<? extends Feature>) Class.forName(item);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A name that can't be resolved maps to BasicInfoProcess, so the result has the
                // same length and order as items.
                return BasicInfoProcess.class;
            }
        });
    }

    public boolean isLoaded(Class<? extends Feature> feature) {
        Pair<String, Boolean> pair = loaded.find(last -> last.getValue0().equals(feature.getName()));
        return pair != null && pair.getValue1() != null && pair.getValue1();
    }
}
