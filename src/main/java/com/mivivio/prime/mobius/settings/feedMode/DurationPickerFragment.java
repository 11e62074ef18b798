/*
 * Builds a duration picker dialog from bounds passed in its arguments. onCreateDialog works out
 * which wheels exist from the maximum and the interval, then setValue spreads the starting value
 * over them. The wheels and their unit sizes are kept in two parallel lists, coarsest first, and
 * setValue and getValue both walk them by index. Every wheel change recomputes getValue for the
 * label above the wheels, and the OK button sends the getValue of that moment to the listener
 * found in onAttach. The value survives recreation through the saved state, under the same key as
 * the argument.
 */
package com.mivivio.prime.mobius.settings.feedMode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.c2.comm.utilities.TimeUtilities;

import java.util.ArrayList;

/**
 * Dialog picking a duration in milliseconds between a minimum and a maximum, in steps of the
 * interval, with one wheel per unit (hours, minutes, seconds, and a wheel for the part of a second
 * when the interval is shorter than one). The chosen duration reaches DurationPickerListener only
 * on OK, tagged with the request key.
 */
public class DurationPickerFragment extends DialogFragment {

    static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    static final String KEY_TITLE = "TITLE";
    static final String KEY_MIN = "MINIMUM";
    static final String KEY_MAX = "MAXIMUM";
    static final String KEY_INTERVAL = "INTERVAL";
    static final String KEY_VALUE = "VALUE";

    public interface DurationPickerListener {
        void onTimeChanged(String requestKey, long milliseconds);
    }

    private DurationPickerListener mListener;
    /**
     * Parallel to mUnits: index i holds the wheel whose step is mUnits.get(i) milliseconds,
     * coarsest first.
     */
    private final ArrayList<NumberPicker> mPickers = new ArrayList<>();
    private final ArrayList<Long> mUnits = new ArrayList<>();
    private TextView mValueLabel;
    private long mMinimum, mMaximum, mInterval;

    /** A null value starts the wheels at the minimum. */
    public static DurationPickerFragment create(String requestKey, String title, int minimum, int maximum,
                                                int interval, Integer value) {
        DurationPickerFragment instance = new DurationPickerFragment();
        Bundle args = new Bundle();
        args.putString(KEY_REQUEST_KEY, requestKey);
        args.putString(KEY_TITLE, title);
        args.putInt(KEY_MIN, minimum);
        args.putInt(KEY_MAX, maximum);
        args.putInt(KEY_INTERVAL, interval);
        // The start value is stored as a long, so onCreateDialog can read it with getLong under
        // the same key the saved state uses.
        args.putLong(KEY_VALUE, value == null ? minimum : value);
        instance.setArguments(args);
        return instance;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        mMinimum = args.getInt(KEY_MIN);
        mMaximum = args.getInt(KEY_MAX);
        // An interval of 0 or less becomes 1, which keeps the divisions and the modulo below from
        // dividing by zero.
        mInterval = Math.max(1, args.getInt(KEY_INTERVAL));
        // A saved value wins over the argument, so a recreated dialog keeps what the user dialled;
        // either one is then clamped into the bounds.
        long value = savedInstanceState != null ? savedInstanceState.getLong(KEY_VALUE) : args.getLong(KEY_VALUE);
        value = Math.max(mMinimum, Math.min(mMaximum, value));

        Context context = requireContext();
        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        mValueLabel = new TextView(context);
        mValueLabel.setGravity(Gravity.CENTER);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(mValueLabel);
        content.addView(wheels);

        // Units coarser than the maximum or finer than the interval get no wheel. Example: 1 s to
        // 2 h in 1 s steps gives hours, minutes and seconds; 300 ms to 60 s in 100 ms steps gives
        // minutes, seconds and tenths.
        long[] units = {3600000, 60000, 1000};
        String[] suffixes = {"h", "m", "s"};
        long above = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i] > mMaximum || units[i] < mInterval) continue;
            // The first wheel kept counts up to the whole maximum, and later ones count to just
            // below one unit of the wheel before; for a 2 h maximum, hours run 0 to 2 and minutes
            // 0 to 59.
            addWheel(wheels, units[i], above == 0 ? (int) (mMaximum / units[i]) : (int) (above / units[i]) - 1, 1, suffixes[i]);
            above = units[i];
        }
        // When the finest wheel is coarser than the interval, one more wheel counts intervals
        // within it. With a 5000 ms interval, a maximum of at least a minute and minutes above,
        // limit is 60000, so the wheel runs 0 to 11, labelled 0s to 55s. Adding the interval into
        // limit lets the maximum itself be reached when no wheel is above.
        if (above != mInterval) {
            long limit = above == 0 ? mMaximum + mInterval : Math.min(above, mMaximum + mInterval);
            boolean wholeSeconds = mInterval % 1000 == 0;
            addWheel(wheels, mInterval, (int) ((limit - 1) / mInterval), wholeSeconds ? mInterval / 1000 : mInterval, wholeSeconds ? "s" : "ms");
        }
        setValue(value);

        return new AlertDialog.Builder(context)
                .setTitle(args.getString(KEY_TITLE, ""))
                .setView(content)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onTimeChanged(args.getString(KEY_REQUEST_KEY, ""), getValue()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void addWheel(LinearLayout wheels, long unit, int maxValue, long shown, String suffix) {
        NumberPicker picker = new NumberPicker(wheels.getContext());
        String[] labels = new String[maxValue + 1];
        for (int v = 0; v <= maxValue; v++) {
            labels[v] = (v * shown) + suffix;
        }
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setDisplayedValues(labels);
        picker.setOnValueChangedListener((p, oldValue, newValue) -> mValueLabel.setText(TimeUtilities.formatDuration(requireContext(), getValue())));
        wheels.addView(picker);
        mPickers.add(picker);
        mUnits.add(unit);
    }

    private void setValue(long value) {
        for (int i = 0; i < mPickers.size(); i++) {
            NumberPicker picker = mPickers.get(i);
            // Greedy split, coarsest first: 3723000 ms on h, m and s wheels gives 1, 2 and 3, and
            // whatever a capped wheel can't take passes on to the finer wheels.
            picker.setValue((int) Math.min(picker.getMaxValue(), value / mUnits.get(i)));
            value -= picker.getValue() * mUnits.get(i);
        }
        mValueLabel.setText(TimeUtilities.formatDuration(requireContext(), getValue()));
    }

    /** The wheels' sum, down to a step of the interval and within the bounds. */
    long getValue() {
        long value = 0;
        for (int i = 0; i < mPickers.size(); i++) {
            value += mPickers.get(i).getValue() * mUnits.get(i);
        }
        // The sum is rounded to multiples of the interval counted from zero, then clamped; 1 h 59
        // m with a 90 min maximum returns 90 min.
        value -= value % mInterval;
        return Math.max(mMinimum, Math.min(mMaximum, value));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong(KEY_VALUE, getValue());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment that implements the listener takes precedence; otherwise the activity
        // must implement it, or the cast throws ClassCastException.
        if (getParentFragment() instanceof DurationPickerListener) {
            mListener = (DurationPickerListener) getParentFragment();
        } else {
            mListener = (DurationPickerListener) context;
        }
    }
}
