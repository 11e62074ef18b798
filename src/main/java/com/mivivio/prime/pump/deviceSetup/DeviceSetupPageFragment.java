/*
 * Base class for each setup page: it holds the host callback and a current flag that the host
 * sets, and supplies a default title, subtitle and validity for subclasses to override.
 */
package com.mivivio.prime.pump.deviceSetup;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.mivivio.prime.R;

public class DeviceSetupPageFragment extends Fragment {

    /**
     * Null until the host calls setPageInterface, so subclasses check it before use.
     */
    @Nullable
    protected DeviceSetupInterface mPageInterface;

    private boolean isCurrent;

    public DeviceSetupPageFragment() {
        super();
        mPageInterface = null;
        isCurrent = false;
    }

    public void setPageInterface(@Nullable DeviceSetupInterface pageInterface) {
        mPageInterface = pageInterface;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public int getSubtitle() {
        return R.string.device_setup_message;
    }

    public int getTitle() {
        return R.string.device_setup_title;
    }

    public boolean isValid() {
        return true;
    }
}
