/*
 * Callbacks a setup page uses to move between pages by an offset, close the flow, reach the shared
 * action-bar buttons, and read what other pages collected.
 */
package com.mivivio.prime.pump.deviceSetup;

import android.support.annotation.Nullable;
import android.widget.Button;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;

import java.util.ArrayList;

public interface DeviceSetupInterface {

    public void close();

    public void forward(int amount);

    public void backward(int amount);

    public Button getLeftButton();

    public Button getRightButton();

    @Nullable
    public Tank getCurrentTank();

    public ArrayList<TDevice> getSelectedDevices();

    public String getTankName();

}
