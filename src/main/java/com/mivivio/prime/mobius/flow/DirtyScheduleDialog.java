/*
 * Modal alert that makes the user either reload or save a schedule with unsaved changes, and
 * passes the choice to an OnClose host. The host is found in onAttach, first as the activity and
 * then as the parent fragment. The dialog cannot be cancelled, and the back key does nothing, so
 * it closes only through one of its two buttons.
 */
package com.mivivio.prime.mobius.flow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

public class DirtyScheduleDialog extends DialogFragment {

    public interface OnClose {

        void save(DirtyScheduleDialog dialog);

        void reload(DirtyScheduleDialog dialog);
    }

    private OnClose mOnClose;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.dirty_schedule_message)
                .setNeutralButton(R.string.reload, (dialog, which) -> mOnClose.reload(DirtyScheduleDialog.this))
                .setPositiveButton(R.string.save, (dialog, which) -> mOnClose.save(DirtyScheduleDialog.this));

        builder.setCancelable(false);
        // Cancelling is turned off on both the builder and the DialogFragment, so neither a back
        // press nor a touch outside closes the dialog.
        setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.setOnKeyListener((dialog, keyCode, event) -> {
            // Returning true on the back key release marks that key as handled, so the dialog
            // ignores it.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            }
            return false;
        });

        return dlg;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // An activity that implements OnClose is used first, and the parent fragment is tried
            // only when this cast fails.
            mOnClose = (OnClose) context;
        } catch (ClassCastException e) {
            try {
                mOnClose = (OnClose) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }
}
