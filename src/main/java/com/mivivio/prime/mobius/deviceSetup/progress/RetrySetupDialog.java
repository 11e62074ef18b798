/*
 * Shows a title and message with Retry and Cancel buttons and reports the choice to whichever host
 * implements OnClose. The host sets the title and text through the setters before showing the
 * dialog. They are saved with the instance state and restored when the dialog is recreated.
 * Neither touching outside the dialog nor the back key closes it, so only the two buttons end it.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import android.view.KeyEvent;

import com.mivivio.prime.R;

public class RetrySetupDialog extends DialogFragment {
    /**
     * Implemented by the host activity or parent fragment that onAttach() finds; the dialog calls
     * exactly one of these methods for each button press.
     */
    public interface OnClose {
        void retry(RetrySetupDialog dialog);
        void dismiss(RetrySetupDialog dialog);
    }
    private final String KEY_TITLE = "KEY_TITLE";
    private final String KEY_TEXT = "KEY_TEXT";
    private String mTitle;
    private String mText;
    private OnClose mOnClose;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the setter values are lost, so they are read back from the bundle, with
        // empty text when a key is missing.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(KEY_TITLE, "");
            mText = savedInstanceState.getString(KEY_TEXT, "");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(mTitle)
                .setMessage(mText)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnClose.retry(RetrySetupDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnClose.dismiss(RetrySetupDialog.this);
                    }
                });
        // Both flags are set because DialogFragment applies its own cancelable setting to the
        // dialog it shows, overriding the builder's.
        builder.setCancelable(false);
        setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key's release keeps the dialog open, so the user has to pick
                // Retry or Cancel.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    public void setMessage(String text) {
        mText = text;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_TEXT, mText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The activity is tried first; if it does not implement OnClose, the parent fragment
            // is used instead.
            mOnClose = (OnClose) context;
        } catch (ClassCastException e) {
            try {
                mOnClose = (OnClose) getParentFragment();
            } catch (ClassCastException e1) {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }
}
