/*
 * Collects a name for a new tank on one page of the device-setup wizard. The typed text is kept in
 * tankName, and the delegate's Next button is enabled only while that text has non-blank content.
 * The name is kept across recreation through the saved-instance bundle, and getName hands it to
 * later steps. Showing the soft keyboard is split between setCurrent and onResume through the
 * _showKeyboard flag, because the page can become current before its view or activity exists.
 */
package com.mivivio.prime.mobius.deviceSetup.addTank;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.deviceSetup.PageBaseFragment;

public class AddTankFragment extends PageBaseFragment {

    private static final String KEY_TANK_NAME = "KEY_TANK_NAME";

    private String tankName = "";
    private EditText editText;
    private boolean _showKeyboard = false;

    @Override
    public boolean isValid() {
        // Trimming keeps Next disabled for a name made only of spaces; a name with outer spaces is
        // valid and is stored untrimmed.
        return !tankName.trim().isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_add_tank, container, false);

        // On recreation the saved name is read back, so isValid reflects it before anything new is
        // typed.
        if (savedInstanceState != null) {
            tankName = savedInstanceState.getString(KEY_TANK_NAME, "");
        }

        editText = view.findViewById(R.id.tank_name);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit replaces the stored name and re-checks Next, so clearing the field
                // disables the button at once.
                tankName = editText.getText().toString();
                if (delegate != null) {
                    delegate.getRightButton().setEnabled(isValid());
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing true shows the keyboard only if an earlier setCurrent call found no view or
        // activity and left a pending request; otherwise resuming changes nothing.
        showKeyboard(true);
    }

    @Override
    public int getTitleId() {
        return R.string.add_a_tank;
    }

    @Override
    public int getSubtitleId() {
        return R.string.since_youre_new_well_need_to_add_a_tank_to_add_your_devices;
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);

        if ((delegate != null) && current) {
            // Index 0 means this is the wizard's first page, so the left button closes the whole
            // flow instead of stepping back.
            if (delegate.getIndex(this) == 0) {
                delegate.getLeftButton().setText(R.string.cancel);
                delegate.getLeftButton().setOnClickListener(view -> delegate.close());
            } else {
                delegate.getLeftButton().setText(R.string.back);
                delegate.getLeftButton().setOnClickListener(view -> delegate.backward(1));
            }
            delegate.getRightButton().setText(R.string.next);
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setVisibility(View.VISIBLE);
            delegate.getRightButton().setEnabled(isValid());
            delegate.getRightButton().setOnClickListener(view -> delegate.forward(1));
            showKeyboard(false);
        }
    }

    /**
     * With force false, meaning the page just became current, the keyboard is shown now if the
     * view and activity exist, and otherwise the request is recorded in _showKeyboard. With force
     * true, from onResume, it is shown only when such a request is pending. Clearing the flag
     * after showing means each pending request is served once.
     */
    private void showKeyboard(boolean force) {
        if ((editText != null) && (getActivity() != null)) {
            if (_showKeyboard || !force) {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                _showKeyboard = false;
            }
        } else {
            if (!force) {
                _showKeyboard = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_TANK_NAME, tankName);
    }

    public String getName() {
        return tankName;
    }
}
