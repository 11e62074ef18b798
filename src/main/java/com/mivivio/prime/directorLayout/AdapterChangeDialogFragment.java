/*
 * Shows a dialog that lets the user pick one of three adapter models for the light identified by a
 * serial number, and reports the pick to the parent fragment. The caller sets the current model
 * and serial number through the setters before showing it, and both values survive recreation
 * through the saved state bundle. onCreateDialog builds the non-cancelable dialog, and onResume
 * wires each model container to a callback and highlights the model currently set.
 */
package com.mivivio.prime.directorLayout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

public class AdapterChangeDialogFragment extends DialogFragment {
    private Dialog mDialog;
    /**
     * Taken from the parent fragment in onAttach, not from the activity, so only a parent fragment
     * can receive the result.
     */
    private AdapterChangedListener mInterface;
    private int mModel;
    private int mSerialNumber;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the setters are not called again, so the values saved in
        // onSaveInstanceState are read back here.
        if (savedInstanceState != null) {
            mModel = savedInstanceState.getInt("MODEL_TYPE");
            mSerialNumber = savedInstanceState.getInt("SERIAL_NUMBER");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(R.layout.fragment_adapter_change_dialog, null));
        // The empty handler still closes the dialog, so cancel leaves the model unchanged and
        // sends no callback.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});

        mDialog = builder.create();
        // Outside taps and back presses do nothing, so the dialog closes only through cancel or a
        // model tap.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        LinearLayout soll_white_container, sol_blue_container, nano_container;

        // The views are looked up here rather than in onCreateDialog because the AlertDialog
        // installs its content view only once it is shown.
        sol_blue_container = mDialog.findViewById(R.id.sol_blue_container);
        sol_blue_container.setOnClickListener(v -> {
            // Each container reports a fixed model code: 1 for sol_blue_container, 0 for
            // sol_white_container and 2 for nano_container.
            mInterface.onAdapterModelChanged(mSerialNumber, 1);
            this.dismiss();
        });

        soll_white_container = mDialog.findViewById(R.id.sol_white_container);
        soll_white_container.setOnClickListener(v -> {
            mInterface.onAdapterModelChanged(mSerialNumber, 0);
            this.dismiss();
        });

        nano_container = mDialog.findViewById(R.id.nano_container);
        nano_container.setOnClickListener(v -> {
            mInterface.onAdapterModelChanged(mSerialNumber, 2);
            this.dismiss();
        });

        // The container whose code equals mModel is tinted with the selected color; a value
        // outside 0 to 2 leaves all three untinted.
        if (mModel == 1) {
            sol_blue_container.setBackgroundColor(getResources().getColor(R.color.selected_network, null));
        }

        if (mModel == 0) {
            soll_white_container.setBackgroundColor(getResources().getColor(R.color.selected_network, null));
        }

        if (mModel == 2) {
            nano_container.setBackgroundColor(getResources().getColor(R.color.selected_network, null));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("MODEL_TYPE", mModel);
        outState.putInt("SERIAL_NUMBER", mSerialNumber);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mInterface = (AdapterChangedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement interface.");
        }
    }

    public void setModel(int model) {
        mModel = model;
    }

    public void setSerialNumber(int serialNumber) {
        mSerialNumber = serialNumber;
    }

    interface AdapterChangedListener {
        void onAdapterModelChanged(int serialNumber, int model);
    }

}
