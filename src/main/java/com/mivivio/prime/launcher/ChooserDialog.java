/*
 * Shows a titled list dialog whose rows come from a host adapter picked by an integer type, and
 * reports the tapped item, or null on cancel, back to that host. The host is the attached
 * activity, or else the parent fragment. Title and type come from setters called before showing
 * and are saved for recreation.
 */
package com.mivivio.prime.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ChooserDialog extends DialogFragment {

    private ChooserDialogInterface mInterface;
    private String mTitle;
    private int mType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated instance has lost the setter values, so title and type are read back from
        // the bundle written in onSaveInstanceState.
        if(savedInstanceState != null){
            mTitle = savedInstanceState.getString("DIALOG_TITLE");
            mType = savedInstanceState.getInt("DIALOG_TYPE");
        }
        final ListAdapter adapter = mInterface.getAdapter(mType);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle)
                .setAdapter(adapter, (dialog, which) -> mInterface.onClose(mType, adapter.getItem(which)));
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DIALOG_TITLE", mTitle);
        outState.putInt("DIALOG_TYPE", mType);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface){
        super.onCancel(dialogInterface);
        // The null object lets the host tell a cancel apart from a choice.
        mInterface.onClose(mType, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is tried first; the parent fragment is used only when that cast fails.
        try{
            mInterface = (ChooserDialogInterface) context;
        } catch(ClassCastException ignored){
            try{
                mInterface = (ChooserDialogInterface) getParentFragment();
            } catch(ClassCastException ignored2){
                throw new ClassCastException("Failed to cast ChooserDialogInterface");
            }
        }
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public void setType(int type){
        mType = type;
    }

    public interface ChooserDialogInterface {
        void onClose(int type, Object object);
        ListAdapter getAdapter(int type);
    }

}
