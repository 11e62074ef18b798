/*
 * Shows a date picker dialog and reports the chosen date to the hosting Activity or parent
 * fragment through DateChangedListener, tagged with the request key given at creation. create
 * stores the key and start date in fields. onCreateDialog builds the dialog from those fields, or
 * from the saved bundle after recreation. onDateSet forwards the pick to the listener that
 * onAttach resolved, so onAttach must succeed before a date can be delivered.
 */
package com.mivivio.prime.primeSettings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateChangedListener mListener;

    public interface DateChangedListener {
        /**
         * month follows DatePicker numbering, where January is 0; requestKey lets one host tell
         * several pickers apart.
         */
        void onDateChanged(String requestKey, int year, int month, int day);
    }

    private static final String KEY_DAY = "DAY";
    private static final String KEY_MONTH = "MONTH";
    private static final String KEY_YEAR = "YEAR";
    private static final String KEY_REQUEST_KEY = "REQUEST_KEY";

    private int mDay, mMonth, mYear;
    private String mRequestKey;

    /**
     * Arguments arrive in day, month, year order but are handed to setStartDate as year, month,
     * day. The values live only in fields, so onSaveInstanceState is what carries them across
     * recreation.
     */
    public static DatePickerFragment create(String key, int day, int month, int year) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setStartDate(year, month, day);
        datePickerFragment.setKey(key);

        return datePickerFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the fields set by create are gone, so the key and date are restored
        // from the bundle written by onSaveInstanceState; a missing key becomes the empty string.
        if (savedInstanceState != null) {
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mYear = savedInstanceState.getInt(KEY_YEAR);
            mMonth = savedInstanceState.getInt(KEY_MONTH);
            mDay = savedInstanceState.getInt(KEY_DAY);
        }

        ContextWrapper activity = getActivity();
        // On the matched manufacturer at API levels 21 to 22, both bounds inclusive, the dialog
        // context is wrapped in the Holo light dialog theme.
        if (isBrokenSamsungDevice()) {
            activity = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity, this, mYear, mMonth, mDay);

        // Dates before this fixed epoch-millisecond limit cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(1577836800000L);
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Stored so that a save and restore reopens the dialog on the picked date rather than the
        // start date.
        mYear = year;
        mMonth = month;
        mDay = day;

        mListener.onDateChanged(mRequestKey, year, month, day);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_REQUEST_KEY, mRequestKey);
        outState.putInt(KEY_YEAR, mYear);
        outState.putInt(KEY_MONTH, mMonth);
        outState.putInt(KEY_DAY, mDay);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is resolved on each attach, trying the host Context first and then the
        // parent fragment; a host of the wrong type ends the attach with ClassCastException.
        try {
            // Typical case, get the DateChangedListener from the Activity
            mListener = (DateChangedListener) context;
        } catch (ClassCastException e) {
            // Otherwise get the DateChangedListener from the parent fragment
            try {
                mListener = (DateChangedListener) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException("Failed to cast Time Picker Listener");
            }
        }
    }

    /*
     * Samsung devices on Android 5.x get the Holo dialog theme for the date picker.
     */
    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isBetweenAndroidVersions(
                Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    private static boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    private void setKey(String key) {
        mRequestKey = key;
    }

    private void setStartDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }
}
