/*
 * Dialog that lets the user pick a channel from 1 to 10 and reports it on OK to a
 * ChannelChangedListener. The listener is taken in onAttach from the host activity or, failing
 * that, the parent fragment. The caller sets the starting value with setStartChannel before
 * showing. The NumberPicker updates mChannel as it moves, and the value is kept across recreation
 * through the saved state.
 */
package com.mivivio.prime.directorSettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

public class ChannelPickerFragment extends DialogFragment {

    private ChannelChangedListener mListener;
    private Dialog mDialog;
    private int mChannel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A restored pick takes priority over the value given to setStartChannel.
        if (savedInstanceState != null) mChannel = savedInstanceState.getInt("CHANNEL");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater().inflate(
                R.layout.fragment_channel_dialog, null));
        builder.setTitle(R.string.channel);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onChannelChanged(mChannel));

        return mDialog = builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The picker is looked up here rather than in onCreateDialog because DialogFragment shows
        // the dialog in onStart, and AlertDialog only installs its content view once shown.
        NumberPicker picker = mDialog.findViewById(R.id.numberPicker1);
        picker.setMinValue(1);
        picker.setMaxValue(10);
        picker.setValue(mChannel);
        picker.setOnValueChangedListener((picker1, oldVal, newVal) -> mChannel = newVal);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("CHANNEL", mChannel);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is tried first; if it does not implement the interface the parent fragment
        // is tried, and if that cast fails too a ClassCastException is thrown.
        try {
            mListener = (ChannelChangedListener) context;
        }
        catch (ClassCastException e) {
            try {
                mListener = (ChannelChangedListener) getParentFragment();
            }
            catch (ClassCastException ex) {
                throw new ClassCastException("Failed to cast OnClose");
            }
        }
    }

    public void setStartChannel(int channel) { mChannel = channel; }
}
