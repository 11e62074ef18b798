/*
 * Row state for one device's clock-error read: busy while pending, loaded null until answered,
 * count the byte read.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import com.c2.comm.model.TDevice;

public class ClockErrorEntry
{
    TDevice device;
    boolean busy;
    
    Boolean loaded;
    byte count;
    
    public ClockErrorEntry(TDevice device)
    {
        this.device = device;
        this.busy = false;
        this.loaded = null;
        this.count = 0;
    }
}
