/*
 * Asks the user to confirm deleting a tank. On OK it drops the selected tank from the director
 * screen's pager and sends a delete request for mTankId to the selected device. setTankId must be
 * called before the dialog is shown. The id is saved with the instance state, so a recreated
 * dialog still targets the same tank.
 */
package com.mivivio.prime.directorMain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mivivio.comm.DirectorRequests.DeleteTankRequest;
import com.mivivio.comm.Prime;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;

public class DeleteTankDialog extends DialogFragment {

    private int mTankId;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mTankId = savedInstanceState.getInt("TANK_ID");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_tank)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // The director screen is found by its fragment tag. If it isn't there, only
                    // the request is sent and nothing local changes.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("director_fragment");
                    if (fragment instanceof DirectorMainFragment) {
                        ((DirectorMainFragment) fragment).deleteCurrentTank();
                    }
                    DeleteTankRequest request = new DeleteTankRequest(DeviceList.get(getActivity()).getSelectedDeviceHostName(), mTankId);
                    // The reply is ignored, so the local removal stands whatever the device
                    // answers.
                    request.setOnResponseListener((response, responseCode) -> {
                    });
                    Prime.Send(request);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("TANK_ID", mTankId);
    }

    public void setTankId(int id) {
        mTankId = id;
    }
}
