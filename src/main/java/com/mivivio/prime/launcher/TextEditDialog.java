/*
 * Dialog fragment that asks for one line of text and, on OK, passes it to its host through
 * OnClose, tagged with an int type so a host can tell several dialogs apart. The setters are meant
 * to be called before show. Title, type, current text and maximum length go into saved state so a
 * recreated dialog keeps them. The host is the attached activity, otherwise the parent fragment.
 * The text field is looked up and set up in onResume, after the dialog has been shown.
 */
package com.mivivio.prime.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;

public class TextEditDialog extends DialogFragment
{
	private final String KEY_TITLE = "KEY_TITLE";
	private final String KEY_TYPE = "KEY_TYPE";
	private final String KEY_TEXT = "KEY_TEXT";
	private final String KEY_MAX_LENGTH = "KEY_MAX_LENGTH";

	public interface OnClose
	{
		void onClose(int type, Object returnValue);
	}

	private Dialog mDialog;
	private EditText mEditText;
	private OnClose mOnClose;
	private String mTitle, mText;
	private int mType;
	/**
	 * Used when setMaxLength is not called and as the restore default.
	 */
	private int mMaxLength = 26;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			// A recreated fragment has lost the setter values, so they come from the bundle.
			mTitle = savedInstanceState.getString(KEY_TITLE, "");
			mType = savedInstanceState.getInt(KEY_TYPE, 0);
			mText = savedInstanceState.getString(KEY_TEXT, "");
			mMaxLength = savedInstanceState.getInt(KEY_MAX_LENGTH, 26);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_text, null));

		builder.setTitle(mTitle)
				 .setPositiveButton(android.R.string.ok, (dialog, id) -> mOnClose.onClose(mType, mEditText.getText().toString()));

		mDialog = builder.create();
		return mDialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Looked up on every resume because the dialog's content view is available only after it
		// has been shown.
		EditText editText = mDialog.findViewById(R.id.name);
		// The start text is written only into a newly created field, so edits survive a pause.
		boolean isNewField = editText != mEditText;
		mEditText = editText;
		// Reapplied each time. For example, with the login screen's 100, typing stops at 100
		// characters.
		mEditText.setFilters( new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
		if (isNewField && mText != null && !TextUtils.isEmpty(mText)) {
			mEditText.setText(mText);
		}
		mEditText.setHint(mTitle);
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		saveInstanceState.putString(KEY_TITLE, mTitle);
		saveInstanceState.putInt(KEY_TYPE, mType);
		// Saves what is typed now, not the start text, so a recreated dialog shows the user's
		// edits.
		saveInstanceState.putString(KEY_TEXT, mEditText.getText().toString());
		saveInstanceState.putInt(KEY_MAX_LENGTH, mMaxLength);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host activity is tried first, then the parent fragment.
		try {
			//Instantiate the OnClose so we can send events to the host
			mOnClose = (OnClose) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, try the fragment
			try {
				mOnClose = (OnClose) getParentFragment();
			} catch (ClassCastException e2) {
				// The fragment doesn't implement the interface, throw exception
				throw new ClassCastException("Failed to cast OnClose");
			}
		}
	}

	public void setMaxLength(int maxLength) { mMaxLength = maxLength; }

	public void setStartText(String text) { mText = text; }

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setType(int type)
	{
		mType = type;
	}
}
