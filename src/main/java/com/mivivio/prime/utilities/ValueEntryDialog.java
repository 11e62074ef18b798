/*
 * Bottom-sheet dialog fragment for entering one number within [min, max]. create packs the labels,
 * bounds, error texts and allow-invalid flag into the arguments. onCreateDialog restores them from
 * saved state or the arguments and builds an expanded BottomSheetDialog. onResume wires the views,
 * fills the field through the host Listener's format, and revalidates on every edit. The host
 * Activity or parent fragment must implement Listener, which is resolved in onAttach and parses,
 * formats, describes and receives values keyed by requestKey. The set button or Done commits a
 * value only when it lies within bounds, unless allowInvalid is set.
 */
package com.mivivio.prime.utilities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ValueEntryDialog extends DialogFragment {

    private static final String KEY_VALUE     = "VALUE";
    private static final String KEY_MIN       = "MINIMUM";
    private static final String KEY_MAX       = "MAXIMUM";
    private static final String KEY_MAIN_LABEL = "MAIN_LABEL";
    private static final String KEY_SUB_LABEL  = "SUB_LABEL";
    private static final String KEY_UNIT_LABEL = "UNIT_LABEL";
    private static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    private static final String KEY_UNDER_ERROR = "UNDER_ERROR";
    private static final String KEY_OVER_ERROR  = "OVER_ERROR";
    private static final String KEY_ALLOW_INVALID = "ALLOW_INVALID";

    /**
     * format and unformat convert between display text and a double keyed by requestKey. unformat
     * may throw on bad text. info supplies the hint text shown for a parsed value.
     */
    public interface Listener {

        void onValueChanged(String requestKey, double newValue);

        String format(String requestKey, double value);

        double unformat(String requestKey, String value) throws NumberFormatException;

        String info(String requestKey, double value);

    }

    /**
     * Stays null if no activity exists when onCreateDialog runs, and onResume dereferences it.
     */
    private Dialog mDialog;

    private Listener mListener;

    private String mRequestKey = "";
    private String mMainLabel  = "";
    private String mSubLabel   = "";
    private String mUnitLabel  = "";
    private double mValue      = 0;
    private double mMin        = 0;
    private double mMax        = 0;
    private String mUnderError = "";
    private String mOverError  = "";
    /**
     * When true, the set button stays enabled for empty or out-of-range text, and the out-of-range
     * value is committed anyway.
     */
    private boolean mAllowInvalid = false;

//-------------------------
// Creation
//-------------------------

    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max, boolean allowInvalid) {
        // These overloads default the error texts to empty strings and allowInvalid to false.
        return create(requestKey, mainLabel, subLabel, unitLabel, value, min, max, "", "", allowInvalid);
    }

    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max) {
        return  create(requestKey, mainLabel, subLabel, unitLabel, value, min, max, "", "", false);
    }

    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max, String underError, String overError) {
        return create(requestKey, mainLabel, subLabel, unitLabel, value, min, max, underError, overError, false);
    }

    /**
     * Values travel in the arguments Bundle so a recreated fragment can rebuild its state from
     * them.
     */
    public static ValueEntryDialog create(String requestKey, String mainLabel, String subLabel, String unitLabel, double value, double min, double max, String underError, String overError, boolean allowInvalid) {
        ValueEntryDialog ret = new ValueEntryDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_REQUEST_KEY, requestKey);
        bundle.putString(KEY_MAIN_LABEL, mainLabel);
        bundle.putString(KEY_SUB_LABEL , subLabel);
        bundle.putString(KEY_UNIT_LABEL , unitLabel);
        bundle.putDouble(KEY_MIN, min);
        bundle.putDouble(KEY_MAX, max);
        bundle.putDouble(KEY_VALUE, value);
        bundle.putString(KEY_UNDER_ERROR, underError);
        bundle.putString(KEY_OVER_ERROR, overError);
        bundle.putBoolean(KEY_ALLOW_INVALID, allowInvalid);
        ret.setArguments(bundle);
        return ret;
    }

//-------------------------
// Lifecycle
//-------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //--- Restore arguments
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments. The mValue stored there is the value
            // passed at creation, because edits never reassign it.
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mMainLabel = savedInstanceState.getString(KEY_MAIN_LABEL, "");
            mSubLabel = savedInstanceState.getString(KEY_SUB_LABEL, "");
            mUnitLabel = savedInstanceState.getString(KEY_UNIT_LABEL, "");
            mValue = savedInstanceState.getDouble(KEY_VALUE, 0);
            mMin = savedInstanceState.getDouble(KEY_MIN, 0);
            mMax = savedInstanceState.getDouble(KEY_MAX, 0);
            mUnderError = savedInstanceState.getString(KEY_UNDER_ERROR, "");
            mOverError = savedInstanceState.getString(KEY_OVER_ERROR, "");
            mAllowInvalid = savedInstanceState.getBoolean(KEY_ALLOW_INVALID, false);

        } else {
            Bundle args = getArguments();
            if (args != null) {
                mRequestKey = args.getString(KEY_REQUEST_KEY, "");
                mMainLabel = args.getString(KEY_MAIN_LABEL, "");
                mSubLabel = args.getString(KEY_SUB_LABEL, "");
                mUnitLabel = args.getString(KEY_UNIT_LABEL, "");
                mValue = args.getDouble(KEY_VALUE, 0);
                mMin = args.getDouble(KEY_MIN, 0);
                mMax = args.getDouble(KEY_MAX, 0);
                mUnderError = args.getString(KEY_UNDER_ERROR, "");
                mOverError = args.getString(KEY_OVER_ERROR, "");
                mAllowInvalid = args.getBoolean(KEY_ALLOW_INVALID, false);
            }
        }

        // Without an activity no dialog is built and null is returned.
        if (getActivity() != null) {
            mDialog = new BottomSheetDialog(getActivity());
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_value_entry, null);
            mDialog.setContentView(contentView);

            Window window = mDialog.getWindow();
            if (window != null) {
                // The sheet's container view is made transparent so the inflated layout's own
                // background shows.
                View view = window.findViewById(R.id.design_bottom_sheet); // Transparent sheet background
                view.setBackgroundResource(android.R.color.transparent);
            }
            BottomSheetBehavior<FrameLayout> behavior = ((BottomSheetDialog)mDialog).getBehavior();
            // Opens fully expanded, and skipCollapsed makes a downward drag dismiss the sheet
            // instead of stopping at a half-height state.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setSkipCollapsed(true);

            mDialog.show();
        }

        return mDialog;
    }

    private ImageButton mSetButton;

    private EditText mField;

    private TextView mInvisibleLabel;
    private TextView mInfoLabel;
    private TextView mErrorLabel;

    /**
     * Empty text clears the labels and dims the button to alpha 125, and the button stays enabled
     * only if allowInvalid is set. Text in range turns blue and gets a full-alpha enabled button,
     * while text out of range turns red and shows the error for the side it missed. Any parse
     * failure clears the field.
     */
    private void validate() {
        String value = mField.getText().toString().trim();

        if (value.isEmpty()) {
            mErrorLabel.setText("");
            mInfoLabel.setText("");
            mSetButton.setEnabled(mAllowInvalid);
            mSetButton.setImageAlpha(5*25);
            return;
        }
        try {
            double newValue = mListener.unformat(mRequestKey, value.trim());
            mInfoLabel.setText(mListener.info(mRequestKey, newValue));
            // A NaN fails both comparisons, so it counts as out of range, and because NaN < mMin
            // is false it shows mOverError.
            if (!(newValue >= mMin && newValue <= mMax)) {
                // With min 1 and max 10, an entry of 0.5 shows mUnderError and 12 shows
                // mOverError.
                mErrorLabel.setText(newValue < mMin ? mUnderError : mOverError);
                mField.setTextColor(0xFFFF0000); // Red
                mSetButton.setEnabled(mAllowInvalid);
                mSetButton.setImageAlpha(5*25);
            } else {
                mErrorLabel.setText("");

                mField.setTextColor(getResources().getColor(R.color.selected_blue, null));

                mSetButton.setEnabled(true);
                mSetButton.setImageAlpha(0xFF);
            }
        } catch (Exception e) {
            mInfoLabel.setText("");
            mErrorLabel.setText("");
            // Clearing the text fires the TextWatcher again, which re-enters validate through the
            // empty branch.
            mField.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The views are looked up here rather than at creation, and this requires mDialog to be
        // non-null.
        TextView main = mDialog.findViewById(R.id.mainLabel);
        main.setText(mMainLabel);

        TextView sub = mDialog.findViewById(R.id.subLabel);
        sub.setText(mSubLabel);

        TextView units = mDialog.findViewById(R.id.unitLabel);
        units.setText(mUnitLabel);

        mInfoLabel = mDialog.findViewById(R.id.infoLabel);
        mErrorLabel = mDialog.findViewById(R.id.errorLabel);
        mInvisibleLabel = mDialog.findViewById(R.id.invisibleTextView);

        mSetButton = mDialog.findViewById(R.id.set_button);
        mSetButton.setOnClickListener(view -> {
            double newValue = mValue;
            try {
                // Only NumberFormatException is caught here, so other exceptions from unformat
                // propagate, unlike in validate.
                newValue = mListener.unformat(mRequestKey, mField.getText().toString());
            } catch(NumberFormatException e) {
                // Keep the original value
            }

            // A NaN or out-of-range value is committed only when mAllowInvalid is set.
            if ((newValue >= mMin && newValue <= mMax) || mAllowInvalid) {
                mListener.onValueChanged(mRequestKey, newValue);
                hide();
            }
        });

        mField = mDialog.findViewById(R.id.field);
        mField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the typed text into the hidden label; afterTextChanged then reads that
                // label's text size to size the field.
                mInvisibleLabel.setText(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For a 48 px label on a density 2.0 screen this passes 48 / 2.3 ≈ 20.9 to
                // setTextSize.
                mField.setTextSize(autoSizeText(mInvisibleLabel.getTextSize()));
                validate();
            }
        });
        mField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                double newValue = mValue;
                try {
                    newValue = mListener.unformat(mRequestKey, mField.getText().toString());
                } catch(NumberFormatException e) {
                    // Keep the original value
                }

                if ((newValue >= mMin && newValue <= mMax) || mAllowInvalid) {
                    mListener.onValueChanged(mRequestKey, newValue);
                    hide();
                }
            }
            // Returning false leaves the editor action to the default IME handling as well.
            return false;
        });

        // The labels and button must be looked up before this line, because setText fires the
        // watcher, which calls validate.
        mField.setText(mListener.format(mRequestKey, mValue));

        mField.requestFocus();
        mInvisibleLabel.setText(mField.getText());

        //Show keyboard
        Timer timer = new Timer();
        // Timer tasks run off the UI thread, so the resize is posted through runOnUiThread. The
        // 100 ms delay gives the field time to take focus before the keyboard is requested.
        // Cancelling inside run stops the timer thread after its single run.
        timer.schedule(new TimerTask() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> mField.setTextSize(autoSizeText(mInvisibleLabel.getTextSize())));
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(mField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Added to the screen density in the divisor of autoSizeText, which shrinks the field's text a
     * little further.
     */
    private final float ARROW_SIZE = 0.30f;
    private float autoSizeText(float size) {
        return size / ((getResources().getDisplayMetrics().density) + ARROW_SIZE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys as the arguments are used so onCreateDialog can read either bundle the
        // same way.
        outState.putString(KEY_REQUEST_KEY, mRequestKey);
        outState.putString(KEY_MAIN_LABEL, mMainLabel);
        outState.putString(KEY_SUB_LABEL, mSubLabel);
        outState.putString(KEY_UNIT_LABEL, mUnitLabel);
        outState.putDouble(KEY_VALUE, mValue);
        outState.putDouble(KEY_MIN, mMin);
        outState.putDouble(KEY_MAX, mMax);
        outState.putString(KEY_UNDER_ERROR, mUnderError);
        outState.putString(KEY_OVER_ERROR , mOverError);
        outState.putBoolean(KEY_ALLOW_INVALID, mAllowInvalid);
    }

    /**
     * Dismissing ends the sheet after a value has been committed.
     */
    private void hide() {
        mDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is tried first, then the parent fragment. Casting a null parent
        // fragment does not throw, so the fallback fails only when a non-null parent does not
        // implement Listener.
        try {
            mListener = (Listener)context;
        } catch (ClassCastException ignored) {
            try {
                mListener = (Listener)getParentFragment();
            } catch (ClassCastException ignored2) {
                throw new ClassCastException("Failed to cast Value Entry Listener");
            }
        }
    }
}
