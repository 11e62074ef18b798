package com.c2.comm.utilities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.javatuples.Pair;

/**
 * Shows a layout in a material bottom sheet.
 */
public class BottomSheetHelper {

    /** Inflates the layout into a new bottom sheet, shows it, and returns the sheet and the view. */
    public static Pair<BottomSheetDialog, View> create(Activity activity, ViewGroup parent, int layout) {
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);
        dialog.show();
        return Pair.with(dialog, view);
    }
}
