package com.mivivio.prime.directorControl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

/***
 * Dialog Box used to enter a text string
 */

public class EnterTextDialog extends DialogFragment {

    //UI References
    private Dialog mDialog;
    private TextView mTextView; //Name field

    //Vars
    private int mTitle; //Title displayed on the dialog
    private String mText; //Starting string
    private DialogInterface.OnClickListener mOnClickListener; //Listener for the OK button

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the edited text and the title. The OK listener is not part of the saved state.
        if(savedInstanceState != null){
            mText = savedInstanceState.getString("TEXT", "");
            mTitle = savedInstanceState.getInt("TITLE", 0);
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setView(getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_enter_text, null));

        builder.setTitle(mTitle)
                .setPositiveButton(android.R.string.ok, mOnClickListener);

        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog does not outlive a pause. It is dismissed every time the host pauses.
        dismiss();
    }

    /**
     * The name field is looked up here because the dialog is already shown by onResume. Before
     * that, its content view may not exist yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        mTextView = mDialog.findViewById(R.id.name);

        //Add starting text
        if(mText != null && !TextUtils.isEmpty(mText)){
            mTextView.setText(mText);
        }
    }

    /***
     * Get the entered string from the Edit Text
     */
    public String getText() {
        // Valid only after onResume has set mTextView.
        return mTextView.getText().toString();
    }

    /***
     * Save the current state before the activity is destroyed
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Saves the text currently in the field, not the starting text, so user edits survive
        // recreation.
        savedInstanceState.putString("TEXT", mTextView.getText().toString());
        savedInstanceState.putInt("TITLE", mTitle);
    }

    public void setOnClickListener(DialogInterface.OnClickListener clickListener){
        mOnClickListener = clickListener;
    }

    public void setStartText(String startText) {
        mText = startText;
    }

    public void setTitle(int title) {
        mTitle = title;
    }
}
