/*
 * Builds an alert that cannot be cancelled and asks whether to reload or save unsaved schedule
 * changes, then reports the choice to an OnClose listener. The listener is found in onAttach: the
 * host activity if it implements OnClose, otherwise the parent fragment. Each button passes this
 * dialog to the listener.
 */
package com.mivivio.prime.pump.control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.mivivio.prime.R;

/*
 * Asks the user whether to reload or save unsaved schedule changes
 */
public class DirtyScheduleDialog extends DialogFragment {

    /*
     * Dialog delegate
     */
    public interface OnClose {
        void reload(DirtyScheduleDialog d);

        void save(DirtyScheduleDialog d);
    }

    /**
     * Set in onAttach and used only by the two button handlers.
     */
    private OnClose mOnClose;

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dirty_schedule_message)
                .setNeutralButton(R.string.reload, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mOnClose.reload(DirtyScheduleDialog.this);
                    }
                })
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mOnClose.save(DirtyScheduleDialog.this);
                    }
                });
        // The builder and the fragment are both made non-cancelable; with the key listener below
        // swallowing the back release, the reload and save buttons are left as the way to close
        // the dialog.
        builder.setCancelable(false);
        setCancelable(false);
        // Create the AlertDialog object and return it
        AlertDialog d = builder.create();
        d.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Consume the back button release so it cannot dismiss the dialog
                    return true;
                }
                // Every other key, including the back key's down event, goes to default handling.
                return false;
            }
        });
        return d;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is tried first; if it is not an OnClose, the parent fragment is tried, and
        // if that cast also fails a ClassCastException is thrown.
        try {
            mOnClose = (OnClose) context;
        } catch (ClassCastException e) {
            try {
                mOnClose = (OnClose) getParentFragment();
            } catch (ClassCastException ex) {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }
}
