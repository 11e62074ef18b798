package com.mivivio.prime.pump.deviceSetup.progress;

import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;

public class DeviceSetupProgress
{
  //Members
  private DeviceSetupProgressFragment.Status mStatus = DeviceSetupProgressFragment.Status.CONNECT;
  @Nullable
  private TDevice mDevice = null;

  public DeviceSetupProgress(DeviceSetupProgressFragment.Status status)
  {
    mStatus = status;
  }

  public DeviceSetupProgress(DeviceSetupProgressFragment.Status status, @Nullable TDevice device)
  {
    mDevice = device;
    mStatus = status;
  }

  //Getters
  public DeviceSetupProgressFragment.Status getStatus() { return mStatus; }

  @Nullable
  public TDevice getDevice() { return mDevice; }
}
