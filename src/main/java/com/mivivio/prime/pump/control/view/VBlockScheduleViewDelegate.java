/*
 * Callbacks a block schedule view makes when blocks are added, moved, deleted or selected, plus a
 * query for the device.
 */
package com.mivivio.prime.pump.control.view;

import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.schedule.Point;

public interface VBlockScheduleViewDelegate {

    void blockAdded(@Nullable Point pt);
    void blockMoved();
    void blockDeleted();
    void selectedBlockTimeChanged();
    void selectionChanged();
    TDevice getDevice();
}
