/*
 * Holds the per-device state for the firmware update screen: the device, its Otap, and flags for
 * loading, connecting, collapsing and setting the time. It also keeps the firmware types the
 * device reports, sorted by enum ordinal, and derives update need and priority from the Otap.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.otap.Otap;
import com.c2.comm.utilities.List;

import java.util.Collections;

public class UpdateEntry {
    public final TDevice device;
    Otap otap = null;
    boolean startUpdate = false;
    public Boolean loaded = null;
    boolean connecting = false;
    public boolean collapsed = true;
    public boolean shouldSetTime = false;
    public boolean isSettingTime = false;
    public final List<M.FirmwareType> items;

    /**
     * Sorting by ordinal makes the row order follow the declaration order of FirmwareType,
     * whatever order the device's firmwareVersion map returns its keys in.
     */
    public UpdateEntry(TDevice device, boolean loaded) {
        this.loaded = loaded;
        this.device = device;
        items = new List<M.FirmwareType>() {{
            addAll(device.firmwareVersion.keySet());
        }};
        Collections.sort(items, (o1, o2) -> Integer.compare(o1.ordinal(), o2.ordinal()));
    }

    /**
     * Leaves loaded null, unlike the other constructor.
     */
    public UpdateEntry(TDevice device) {
        this.device = device;
        items = new List<M.FirmwareType>() {{
            addAll(device.firmwareVersion.keySet());
        }};
        Collections.sort(items, (o1, o2) -> Integer.compare(o1.ordinal(), o2.ordinal()));
    }

    boolean hasFailed() {
        return otap != null && otap.failed();
    }

    /**
     * An update is needed only when the Otap has items and has either not started or has failed.
     * With no Otap the count is 0, so the answer is false.
     */
    public boolean needsUpdate() {
        int count = otap == null ? 0 : otap.items.size();
        boolean started = otap != null && otap.started();
        boolean failed = otap != null && otap.failed();
        return count > 0 && (!started || failed);
    }

    /**
     * Three tiers: 3 for a device with a cloud route, 2 for one whose Otap includes XMC1402
     * firmware, and 1 for everything else. The cloud check comes first, so a cloud device scores 3
     * even when it has that firmware.
     */
    int priority() {
        if (Comm.hasRoute(device, M.Connection.CLOUD)) {
            return 3;
        } else if (otap != null && otap.items.contains(i -> i.firmware == M.FirmwareType.XMC1402Firmware)) {
            return 2;
        }
        return 1;
    }

    public boolean hasChangeLog() {
        return otap != null && otap.changeLogs.size() > 0;
    }
}
