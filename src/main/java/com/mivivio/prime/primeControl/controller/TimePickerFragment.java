/*
 * Dialog for choosing either a time of day or a ramp duration with number pickers, reporting hour,
 * minute and the caller's request key to a listener found on the host activity or parent fragment.
 * The create factory stores the starting values in fields, and onCreateDialog restores those
 * fields after recreation and builds the dialog. onResume, once the dialog's views exist, finds
 * and configures the pickers. Every picker change goes through timeChanged, which rebuilds mHour
 * and mMinute and retitles the dialog; onSaveInstanceState persists them so a rotation keeps the
 * current choice.
 */
package com.mivivio.prime.primeControl.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;
import com.c2.comm.utilities.TimeUtilities;

public class TimePickerFragment extends DialogFragment {

    public interface TimerPickerListener {
        /**
         * The key echoes the one given to create, so one listener can tell several pickers apart.
         */
        void onTimeChanged(String key, int hour, int min);
    }

    private final String KEY_REQUEST_KEY = "REQUEST_KEY";
    private final String KEY_RAMP_TIME   = "RAMP_TIME";
    private final String KEY_STEP        = "STEP";
    private final String KEY_HOUR        = "HOUR";
    private final String KEY_MINUTE      = "MINUTE";
    private final String KEY_24_HOUR     = "24HOUR";

    private NumberPicker mHourPicker, mMinutePicker, mAmPmPicker;

    /**
     * mStep is the minute granularity; the minute picker's index times mStep gives the minute.
     */
    private int mHour, mMinute, mStep;
    private boolean mIsRampTime;
    private boolean mIs24Hour;

    private Dialog mDialog;

    private TimerPickerListener mListener;
    private String mRequestKey = "";

    /**
     * use24hour only matters when isRampTime is false, since the ramp layout has no AM/PM column.
     */
    public static TimePickerFragment create(String key, int hour, int min, boolean isRampTime, int step, boolean use24hour) {
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setTime(hour, min, isRampTime, step, use24hour);
        fragment.setKey(key);
        return fragment;
    }

    public static TimePickerFragment create(String key, int hour, int min, boolean isRampTime, int step) {
        return create(key, hour, min, isRampTime, step, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restores the values set by create; the step falls back to 1 minute.
        if (savedInstanceState != null) {
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mIsRampTime = savedInstanceState.getBoolean(KEY_RAMP_TIME, false);
            mStep       = savedInstanceState.getInt(KEY_STEP, 1);
            mHour       = savedInstanceState.getInt(KEY_HOUR, 0);
            mMinute     = savedInstanceState.getInt(KEY_MINUTE, 0);
            mIs24Hour   = savedInstanceState.getBoolean(KEY_24_HOUR, false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setView(inflater.inflate(R.layout.fragment_time_picker, null));
        // The first title is always 12-hour style; timeChanged in onResume replaces it with the
        // correct format.
        builder.setTitle(getTimeString(getContext(), (mHour * 60) + mMinute, mIsRampTime, false));

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // AM/PM index 1 adds 12 to the hour, e.g. index 3 with PM gives 15. In ramp or 24-hour
            // mode that picker is hidden and left at its default 0, so the hour passes through.
            // Minutes are index times step, e.g. 3 × 15 = 45.
            mListener.onTimeChanged(mRequestKey, mAmPmPicker.getValue() == 0 ? mHourPicker.getValue() : mHourPicker.getValue() + 12, mMinutePicker.getValue() * mStep);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        mDialog = builder.create();

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up here rather than in onCreateDialog because an AlertDialog installs its content
        // view only when shown.
        mHourPicker   = mDialog.findViewById(R.id.picker_hour);
        mMinutePicker = mDialog.findViewById(R.id.picker_minute);
        mAmPmPicker   = mDialog.findViewById(R.id.picker_am_pm);

        if (mIsRampTime) {
            mAmPmPicker.setVisibility(View.GONE);
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(5);
            // Durations span 0 to 5 hours; a larger stored hour wraps, e.g. 7 shows as 1.
            mHourPicker.setValue(mHour % 6);
            mHourPicker.setDisplayedValues(new String[] {"0", "1", "2", "3", "4", "5"});
        } else {
            if (mIs24Hour) {
                mAmPmPicker.setVisibility(View.GONE);
                mHourPicker.setMinValue(0);
                mHourPicker.setMaxValue(23);
                mHourPicker.setValue(mHour);
            } else {
                mHourPicker.setMinValue(0);
                mHourPicker.setMaxValue(11);
                mHourPicker.setValue(mHour % 12);
                // Index 0 is labelled "12", so midnight (hour 0) and noon (hour 12) both map to
                // index 0, with the AM/PM column telling them apart.
                mHourPicker.setDisplayedValues(new String[] {"12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"});

                mAmPmPicker.setMinValue(0);
                mAmPmPicker.setMaxValue(1);
                mAmPmPicker.setValue(mHour > 11 ? 1 : 0);
                mAmPmPicker.setDisplayedValues(new String[] {"AM", "PM",});
                mAmPmPicker.setOnValueChangedListener((picker, oldVal, newVal) -> timeChanged());

            }
        }
        mHourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> timeChanged());

        mMinutePicker.setMinValue(0);
        // E.g. step 15 gives indexes 0 to 3 labelled 00, 15, 30, 45; a stored minute of 40
        // truncates to index 2, shown as 30.
        mMinutePicker.setMaxValue((60 / mStep) - 1);
        mMinutePicker.setValue((mMinute / mStep));

        String[] minutes = new String[60 / mStep];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format("%02d", i * mStep);
        }
        mMinutePicker.setDisplayedValues(minutes);

        mMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> timeChanged());

        // Syncs the fields and title with the picker positions, which may round the minute down to
        // a step.
        timeChanged();
    }

    private void timeChanged() {
        mHour   = mAmPmPicker.getValue() == 0 ? mHourPicker.getValue() : mHourPicker.getValue() + 12;
        mMinute = mMinutePicker.getValue() * mStep;
        mDialog.setTitle(getTimeString(getContext(), (mHour * 60) + mMinute, mIsRampTime, mIs24Hour));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_REQUEST_KEY, mRequestKey);
        outState.putBoolean(KEY_RAMP_TIME, mIsRampTime);
        outState.putInt(KEY_STEP, mStep);
        outState.putInt(KEY_HOUR, mHour);
        outState.putInt(KEY_MINUTE, mMinute);
        outState.putBoolean(KEY_24_HOUR, mIs24Hour);
    }

    private static String getTimeString(Context context, int minutes, boolean isRampTime, boolean is24Hour) {
        if (isRampTime) {
            // Converts minutes to milliseconds for the duration formatter.
            return TimeUtilities.formatDuration(context, minutes * 60000);
        } else {
            return TimeUtilities.convertMinuteToTime(minutes, false, is24Hour);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Uses the host activity if it implements the listener, otherwise falls back to the
            // parent fragment.
            mListener = (TimerPickerListener) activity;
        } catch (ClassCastException classCastException) {
            try {
                mListener = (TimerPickerListener) getParentFragment();
            } catch (ClassCastException castException) {
                throw new ClassCastException("Failed to cast Time Picker Listener");
            }
        }
    }

    private void setKey(String key) {
        mRequestKey = key;
    }

    private void setTime(int hour, int min, boolean isRampTime, int step, boolean use24hour) {
        mHour       = hour;
        mMinute     = min;
        mIsRampTime = isRampTime;
        mStep       = step;
        mIs24Hour   = use24hour;
    }
}
