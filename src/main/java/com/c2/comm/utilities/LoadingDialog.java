/*
 * A dialog that cannot be cancelled and shows only an indeterminate spinner, centred in a padded
 * frame.
 */
package com.c2.comm.utilities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A spinner that blocks the screen while the app waits; the caller removes it when done.
 */
public class LoadingDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps don't close it, so whoever shows it must dismiss it.
        setCancelable(false);
        ProgressBar spinner = new ProgressBar(requireContext());
        FrameLayout frame = new FrameLayout(requireContext());
        // 24 dp in pixels, e.g. 72 px at density 3.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return new AlertDialog.Builder(requireContext()).setView(frame).create();
    }
}
