/*
 * Pairs a setup step with the device that step is working on, if any. Both are set only in the
 * constructors, and the fragment saves this object as JSON to pick its progress labels.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import androidx.annotation.Nullable;

import com.c2.comm.model.TDevice;

public class DeviceSetupProgress
{
  //Members
  private DeviceSetupProgressFragment.Status mStatus = DeviceSetupProgressFragment.Status.CONNECT;
  @Nullable
  private TDevice mDevice = null;

  /**
   * The device stays null, so the ADD_DEVICES label shows no subtitle.
   */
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
