/*
 * Setup page where the user types a name for a new tank. Typed text is mirrored into mTankName,
 * which decides whether the Next button is enabled, is saved across recreation, and is read by the
 * host through getTankName.
 */
package com.mivivio.prime.pump.deviceSetup.addTank;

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
import com.mivivio.prime.pump.deviceSetup.DeviceSetupPageFragment;
import com.mivivio.prime.pump.model.TankList;

public class AddTankFragment extends DeviceSetupPageFragment {

    private static final String KEY_TANK_NAME = "KEY_TANK_NAME";
    private String mTankName;
    private EditText mEditText;

    public AddTankFragment() {
        super();
        mTankName = "";
    }

    /**
     * A name made only of spaces counts as empty, so "  " is invalid while " A " is valid.
     */
    @Override
    public boolean isValid() {
        return !mTankName.trim().isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_add_tank, container, false);

        // Restores the name saved by onSaveInstanceState.
        if(savedInstanceState != null) {
            mTankName = savedInstanceState.getString(KEY_TANK_NAME, "");
        }

        mEditText = (EditText)v.findViewById(R.id.tank_name);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit updates the stored name and re-evaluates Next, so clearing the field
                // disables it immediately.
                mTankName = mEditText.getText().toString();
                if(mPageInterface != null) {
                    mPageInterface.getRightButton().setEnabled(isValid());
                }
            }
        });

        return v;
    }

    /**
     * When this page becomes current it takes over both shared buttons, replacing any click
     * listeners left by the previous page, and opens the keyboard on the name field.
     */
    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);
        if(mPageInterface != null && current) {
            mPageInterface.getLeftButton().setText(R.string.back);
            mPageInterface.getRightButton().setText(R.string.next);
            mPageInterface.getLeftButton().setVisibility(View.VISIBLE);
            mPageInterface.getRightButton().setVisibility(View.VISIBLE);

            mPageInterface.getRightButton().setEnabled(isValid());

            mPageInterface.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With saved tanks, Back returns to the tank picker; with none it goes two
                    // pages back, past the picker, to the first page.
                    if(TankList.list(getContext()).count() > 0) {
                        mPageInterface.backward(1);
                    } else {
                        mPageInterface.backward(2);
                    }
                }
            });

            mPageInterface.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPageInterface.forward(1);
                }
            });

            System.out.println("Show Keyboard!");
            // The field takes focus first so the keyboard opens for it.
            mEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_TANK_NAME, mTankName);
    }

    public String getTankName() {
        return mTankName;
    }

    @Override
    public int getSubtitle() {
        return R.string.add_a_tank_message;
    }

    @Override
    public int getTitle() {
        return R.string.add_a_tank_title;
    }
}
