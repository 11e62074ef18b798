/*
 * Callbacks for an edit press and a schedule change, neither carrying data.
 */
package com.mivivio.prime.mobius.flow.view;

public interface RScheduleViewDelegate {
    void editPressed();
    void scheduleChanged();
}
