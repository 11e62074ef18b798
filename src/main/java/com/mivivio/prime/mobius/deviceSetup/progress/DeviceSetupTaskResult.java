/*
 * Outcome of DeviceSetupTask: the joined and failed devices, the last status reported (CONNECT
 * before any), and the tank used, which stays null unless setup finished.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import androidx.annotation.Nullable;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;

import com.c2.comm.utilities.List;

public class DeviceSetupTaskResult {

    public List<TDevice> successfulDevices = new List<>();
    public List<TDevice> failedDevices = new List<>();
    public DeviceSetupProgressFragment.Status status = DeviceSetupProgressFragment.Status.CONNECT;
    @Nullable
    public Tank tank = null;
}
