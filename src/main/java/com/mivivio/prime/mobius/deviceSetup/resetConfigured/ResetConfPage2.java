/*
 * PIN entry step. The Go button is enabled only while the text parses as a short, and pressing it
 * compares that number with the PIN read by the previous step. A match hides the keyboard and
 * advances; a mismatch shakes the field. When the page becomes active it focuses the field and
 * shows the keyboard.
 */
package com.mivivio.prime.mobius.deviceSetup.resetConfigured;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivivio.prime.R;

public class ResetConfPage2 extends ResetConfPage{
    private ImageButton goButton;
    private EditText valueLabel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_reset_conf_2, container, false);

        goButton = view.findViewById(R.id.goButton);
        valueLabel = view.findViewById(R.id.valueLabel);

        valueLabel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i1, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i1, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                valueChanged();
            }
        });

        goButton.setOnClickListener(v -> goPressed());
        // Sets the initial button state; an empty field fails to parse, so Go starts disabled.
        valueChanged();
        return view;
    }

    @Override
    public void runProcess() {
        super.runProcess();
        if(getActivity() != null) {
            valueLabel.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(valueLabel, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Any parse failure disables Go. For example, "123" enables it, while "40000" (outside -32768
     * to 32767) or "abc" disables it.
     */
    private void valueChanged() {
        try {
            Short.parseShort(valueLabel.getText().toString());
            goButton.setEnabled(true);
        }
        catch(Exception ex) {
            goButton.setEnabled(false);
        }
    }

    private void goPressed() {
        try {
            // Compared as numbers, so with a stored PIN of 42 the text "042" also matches.
            if(Short.parseShort(valueLabel.getText().toString()) == delegate.pin) {
                hideKeyboard();
                delegate.next();
            } else
                shake();
        }
        catch(Exception ex) {
            // Unparseable text is treated like a wrong PIN.
            shake();
        }
    }

    private void shake() {
        Animation shake;
        shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        valueLabel.startAnimation(shake);
    }

    @Override
    public void cancel() {
        super.cancel();
        hideKeyboard();
    }

    private void hideKeyboard() {
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(valueLabel.getWindowToken(), 0);
        }
    }

    @Override
    public int getIndex() {
        return 2;
    }
}
