package com.mivivio.prime.pump.deviceSetup.progress;

import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;

import java.util.ArrayList;

/**
 * When tank is null, devices must hold at least one device, and name becomes the new tank's name.
 */
public class DeviceSetupTaskParameters {
    public ArrayList<TDevice> devices;
    public String name;
    @Nullable
    public Tank tank;
}
