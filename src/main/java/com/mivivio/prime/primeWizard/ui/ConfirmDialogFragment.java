/*
 * Shows a confirm/cancel alert and forwards the user's choice to the host it is attached to. The
 * caller sets the message's string resource id through `setMessage` before the dialog is shown.
 * The id is saved in the instance state, so a recreated dialog shows the same text. The host must
 * implement `OnClickListener`, or attaching fails at once rather than at the first click.
 */
package com.mivivio.prime.primeWizard.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.mivivio.prime.R;

/*** Custom dialog which asks whether user wants to continue.*/
public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Assigned in `onAttach`; both buttons call it without a null check.
     */
    OnClickListener mOnClickListener;

    /**
     * This is a string resource id, and it stays 0 if `setMessage` is never called and no state is
     * saved.
     */
    private int mMessage;

    private static final String STATE_MESSAGE = "message";

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved value replaces the current one, and the current value is the fallback when the
        // key is absent.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getInt(STATE_MESSAGE, mMessage);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mMessage)
                .setPositiveButton(R.string.submit_confirm_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mOnClickListener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mOnClickListener.onCancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setMessage(int message) {
        mMessage = message;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MESSAGE, mMessage);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mOnClickListener = (OnClickListener) activity;
        } catch (ClassCastException e) {
            // The host's description is added to the message so the failing activity can be
            // identified.
            throw new ClassCastException(activity.toString() + " must implement interface.");
        }
    }

    public interface OnClickListener {
        void onConfirm();

        void onCancel();
    }
}
