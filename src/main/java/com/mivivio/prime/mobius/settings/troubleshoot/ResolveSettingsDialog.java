/*
 * Asks the user whether to resolve device settings that differ from the account's, in an alert
 * that cannot be cancelled. Choosing Resolve calls fix() on the OnClose callback found in
 * onAttach; Cancel only dismisses.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

public class ResolveSettingsDialog extends DialogFragment {
    private OnClose onClose;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.save_settings)
                .setMessage(R.string.some_of_your_devices_settings_do_not_match_the_settings_on_your_account_would_you_like_to_resolve_this)
                .setNeutralButton(R.string.cancel, (dialog, id) -> {
                    // do nothing. Dismiss
                })
                .setPositiveButton(R.string.resolve, (dialog, id) -> {
                    onClose.fix();
                });

        // Both the builder and the fragment are made non-cancelable, so an outside touch does not
        // close the dialog; one of its buttons does.
        builder.setCancelable(false);
        setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.setOnKeyListener((DialogInterface arg0, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Consume the back key release so the dialog stays open

                int action = event.getAction();
                // Back key down events return false and pass on; only the up event is reported as
                // handled.
                if (action == KeyEvent.ACTION_UP) {
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        });

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Looks for the callback on the host activity first, then on the parent fragment; if the
        // second cast fails, a ClassCastException with a fixed message is thrown.
        try {
            onClose = (OnClose) context;
        } catch (ClassCastException ignored) {
            try {
                onClose = (OnClose) getParentFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }

    }

    /**
     * Implemented by the activity or parent fragment that shows the dialog; fix() runs when the
     * user picks Resolve.
     */
    public interface OnClose {
        void fix();
    }
}
