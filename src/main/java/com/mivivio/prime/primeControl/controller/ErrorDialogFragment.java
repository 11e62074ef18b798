package com.mivivio.prime.primeControl.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.launcher.LauncherActivity;

/**
 * Modal error dialog that cannot be dismissed by back or by touching outside. When it is dismissed
 * it either restarts at the launcher or pops the back stack. Set the message and close flag before
 * showing. Both survive recreation through the saved bundle.
 */
public class ErrorDialogFragment extends DialogFragment {

    private static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
    private static final String KEY_CLOSE_ACTIVITY = "KEY_CLOSE_ACTIVITY";

    private String mDialogMessage;

    // Closing the dialog returns to the launcher unless turned off
    private boolean mCloseActivity = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Portrait / landscape rotation should preserve this
        if (savedInstanceState != null) {
            // Falls back to an empty message, and to returning to the launcher, matching the field
            // default.
            mDialogMessage = savedInstanceState.getString(KEY_DIALOG_MESSAGE, "");
            mCloseActivity = savedInstanceState.getBoolean(KEY_CLOSE_ACTIVITY, true);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(mDialogMessage)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                });

        // Touching outside does not dismiss, so onDismiss runs only after OK.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        /*
         * Swallow the back key so the dialog can only be closed with its
         * OK button.
         */
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            // Only the key-up event is consumed. The key-down falls through, and the
            // non-cancelable dialog ignores it.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
            }

            return false;
        });

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only some screens want the full restart behaviour
        if (mCloseActivity && getActivity() != null) {
            final Intent intent = new Intent(getActivity()
                    .getApplicationContext(), LauncherActivity.class);

            // If the launcher is already in the task, the activities above it are finished instead
            // of stacking a second launcher.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CLEAR_DISPLAY", true);
            startActivity(intent);
        }

        // Screens that should behave like normal dialogs should
        // just close themselves
        try {
            // Any exception from popping is only printed, so dismissing never crashes the screen.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Stash the text and flag here so they can be
    // restored when the dialog is recreated
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_DIALOG_MESSAGE, mDialogMessage);
        outState.putBoolean(KEY_CLOSE_ACTIVITY, mCloseActivity);
    }

    // Whether closing this dialog should return to the launcher
    public void setCloseActivity(final boolean closeActivity) {
        mCloseActivity = closeActivity;
    }

    // Callers only need to provide the visible message
    public void setDialogMessage(final String dialogMessage) {
        mDialogMessage = dialogMessage;
    }
}
