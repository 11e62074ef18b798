/*
 * Row state for one device's role read: busy while pending, loaded null until answered, role
 * Disconnected until set.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;

public class DeviceRoleEntry
{
    final TDevice device;
    boolean busy;
    
    Boolean loaded;
    M.DeviceRole role;
    
    public DeviceRoleEntry(TDevice device)
    {
        this.device = device;
        this.busy = false;
        this.loaded = null;
        this.role = M.DeviceRole.Disconnected;
    }
}
