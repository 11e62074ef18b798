/*
 * Input to DeviceSetupTask: the devices to set up, the name for a new tank, and an optional tank
 * to join.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import androidx.annotation.Nullable;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;

import com.c2.comm.utilities.List;

public class DeviceSetupTaskParameters {
    public List<TDevice> devices;
    public String name;
    @Nullable
    public Tank tank;
}
