/*
 * Asks the user to confirm removing extra colors and, on Yes, calls removeExtraColors on a
 * listener found at attach time; No just closes the dialog. onAttach has to find the listener
 * before the Yes button can do its work.
 */
package com.mivivio.prime.primeControl.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

public class ExtraColorsDialog extends DialogFragment {
    public interface ExtraColorsListener {
        void removeExtraColors();
    }

    private ExtraColorsListener mListener;


    // The listener is the host activity, or else the parent fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (ExtraColorsListener) activity;
        } catch (ClassCastException e) {
            try {
                // Reached only when the host activity does not implement the listener; if the
                // parent fragment does not either, the cast fails and a ClassCastException naming
                // the activity is thrown.
                mListener = (ExtraColorsListener) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException(activity.toString() + " must implement extra colors dialog");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Yes is the only button with an effect; No leaves the colors as they are.
        builder.setMessage(R.string.extra_colors_message)
                .setPositiveButton(android.R.string.yes,
                        (dialog, id) -> mListener.removeExtraColors())
                .setNegativeButton(android.R.string.no,
                        (dialog, id) -> {
                        });
        return builder.create();
    }
}
