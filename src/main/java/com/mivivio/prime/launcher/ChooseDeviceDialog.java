/*
 * Shows a themed list dialog of device types taken from the R.array.device_types string array, and
 * opens a setup screen for the chosen entry. Any tap first resets the current device and tank
 * selection, disconnects all connections and clears the launcher display. Positions 0, 1 and 2
 * then open ChooseDirectorActivity, ConnectPrimeActivity and DeviceSetupActivity; any other
 * position only resets. The host must be a LauncherActivity, because the click handler casts
 * getActivity() to it.
 */
package com.mivivio.prime.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.pump.deviceSetup.DeviceSetupActivity;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.bluetooth.BluetoothCentral;

/**
 * Dialog window used to choose a device type when adding a new device
 */
public class ChooseDeviceDialog extends DialogFragment {

    private DeviceList mDeviceList;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String[] deviceList = getResources().getStringArray(R.array.device_types);

        // Fetched here so the click listener below can clear its selection when an entry is
        // tapped.
        mDeviceList = DeviceList.get(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialog));
        builder.setTitle(R.string.add_device)
        .setAdapter(new ArrayAdapter<>(getActivity(), R.layout.spinner_item_dark, deviceList), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // These reset steps run for every tapped position, before and regardless of which
                // screen opens.
                mDeviceList.clearSelection();
                TankList.list(getContext()).selectTank(getContext(), null);
                Comm.disconnectAll();
                ((LauncherActivity)getActivity()).clearCurrentDisplay();

                // The positions follow the order of entries in R.array.device_types.
                if (which == 0) {
                    Intent i = new Intent(getActivity().getApplicationContext(), ChooseDirectorActivity.class);
                    startActivity(i);
                } else if (which == 1) {
                    Intent i = new Intent(getActivity().getApplicationContext(), ConnectPrimeActivity.class);
                    startActivity(i);
                } else if (which == 2) {
                    // The permission request returns at once without waiting for an answer, so
                    // DeviceSetupActivity is started whatever the user chooses.
                    if (!BluetoothCentral.hasPermissions(getActivity())) {
                        System.out.println("Request BLE Permissions");
                        ActivityCompat.requestPermissions(getActivity(), BluetoothCentral.getRequiredPermissions(), 9384);
                    }
                    Intent i = new Intent(getActivity().getApplicationContext(), DeviceSetupActivity.class);
                    startActivity(i);
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
