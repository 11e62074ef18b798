/*
 * Tracks the state of one device's firmware update: the device given at construction, plus loaded,
 * success and progress values and the OtapSupport handling the transfer.
 */
package com.mivivio.prime.pump.settings.firmwareUpdate;

import android.support.annotation.Nullable;

import com.c2.comm.model.CommDevice;

public class UpdateEntry {
    /**
     * Boxed types let null mean not yet known, as distinct from false or 0; every one of these
     * starts null until its setter is called.
     */
    @Nullable private Boolean    mLoaded   = null;
    @Nullable private Boolean    mSuccess  = null;
    @Nullable private Float      mProgress = null;
    @Nullable private OtapSupport mOtap     = null;

    private CommDevice mDevice;

    public UpdateEntry( CommDevice device ) {
        mDevice = device;
    }

    public CommDevice getDevice() {
        return mDevice;
    }

    public void setLoaded( @Nullable Boolean bool ) {
        mLoaded = bool;
    }

    @Nullable
    public Boolean getLoaded() {
        return mLoaded;
    }

    public void setSuccess( @Nullable Boolean success ) {
        mSuccess = success;
    }

    @Nullable
    public Boolean getSuccess() {
        return mSuccess;
    }

    public void setProgress( @Nullable Float progress ) {
        mProgress = progress;
    }

    @Nullable
    public Float getProgress() {
        return mProgress;
    }

    public void setOtap( @Nullable OtapSupport otap ) {
        mOtap = otap;
    }

    @Nullable public OtapSupport getOtap() {
        return mOtap;
    }
}
