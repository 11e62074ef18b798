package com.mivivio.prime.pump.deviceSetup.progress;

import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;

import java.util.ArrayList;

/**
 * status starts at CONNECT, follows each progress step and becomes FINISHED on success. tank is
 * set only on success.
 */
public class DeviceSetupTaskResult {

    public ArrayList<TDevice> successfulDevices = new ArrayList<>();
    public ArrayList<TDevice> failedDevices = new ArrayList<>();
    public DeviceSetupProgressFragment.Status status = DeviceSetupProgressFragment.Status.CONNECT;
    @Nullable
    public Tank tank = null;
}
