package com.mivivio.prime.mobius.flow.view;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.Point;

/**
 * This interfaces determines how the scheduling view communicates back to the fragment
 * so the fragment knows what's been done to the view and can also ensure it all works.
 */

public interface VBlockScheduleViewDelegate {
    /** Find out which device we are editing a schedule for, or the entire tank */
    TDevice getDevice();

    /** Callback to say the selection has been changed. Just a tap, no resizing or moving or anything. */
    void selectionChanged();

    /** Callback to say the selected block time is being changed. This is to get the fragment ready, not for actual changes */
    void selectedBlockTimeChanging();

    /** Callback to say the selected block time has actually been changed. This is called only once when the touch is released. */
    void selectedBlockTimeChanged();

    /** Have the fragment add this block */
    void blockAdded(Point point);

    /** Let the fragment know we removed the last block */
    void blockDeleted();

    /** Called whenever a selected block is moved at all */
    void blockMoved();

}
