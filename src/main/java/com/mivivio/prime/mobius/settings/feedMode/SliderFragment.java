/*
 * Full-screen dialog that shows a RoundedSlider for one integer setting and hands the chosen value
 * back to its host when Done is tapped. create packs the request key, title, format, range and
 * starting value into arguments. onCreateDialog copies these into fields, taking them from the
 * saved state instead when the dialog is recreated. onResume pushes the fields into the slider and
 * wires the Done button. The slider's listener only updates mValue, which onSaveInstanceState
 * persists and the Done handler reports, with the request key, to the SliderListener found in
 * onAttach.
 */
package com.mivivio.prime.mobius.settings.feedMode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;
import com.c2.comm.M;

public class SliderFragment extends DialogFragment {

    /**
     * The same keys serve both the creation arguments and the saved-state bundle, so
     * onCreateDialog reads either with identical code.
     */
    static final String KEY_REQUEST_KEY = "REQUEST_KEY";
    static final String KEY_TITLE = "TITLE";
    static final String KEY_FORMAT = "FORMAT";
    static final String KEY_VALUE = "VALUE";
    static final String KEY_MIN = "MINIMUM";
    static final String KEY_MAX = "MAXIMUM";

    // Listener
    public interface SliderListener {
        /**
         * requestKey lets a host that opens several sliders tell which setting the value belongs
         * to.
         */
        void onSliderChanged(String requestKey, int value);
    }
    private SliderListener mListener;

    private Dialog mDialog;

    /**
     * Defaults used when neither bundle supplies a value.
     */
    private String mRequestKey = "";
    private String mTitle = "";
    private String mFormat = "";
    private int mValue = 0;
    private int mMinimum = 0;
    private int mMaximum = 0;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Initializers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static SliderFragment create(String requestKey, String title, String format, int minimum,
                                        int maximum, int value) {
        SliderFragment instance = new SliderFragment();

        Bundle args = new Bundle();
        args.putString(KEY_REQUEST_KEY, requestKey);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_FORMAT, format);
        args.putInt(KEY_MIN, minimum);
        args.putInt(KEY_MAX, maximum);
        args.putInt(KEY_VALUE, value);
        // Arguments are kept by the framework across recreation, unlike constructor parameters.
        instance.setArguments(args);

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read state
        if(savedInstanceState != null) {
            // Saved state wins over the arguments, so a value the user moved before a
            // configuration change comes back instead of the starting value.
            mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
            mTitle = savedInstanceState.getString(KEY_TITLE, "");
            mFormat = savedInstanceState.getString(KEY_FORMAT, "");
            mValue = savedInstanceState.getInt(KEY_VALUE, 0);
            mMinimum = savedInstanceState.getInt(KEY_MIN, 0);
            mMaximum = savedInstanceState.getInt(KEY_MAX, 0);
        } else if (getArguments() != null) {
            Bundle args = getArguments();
            mRequestKey = args.getString(KEY_REQUEST_KEY, "");
            mTitle = args.getString(KEY_TITLE, "");
            mFormat = args.getString(KEY_FORMAT, "");
            mValue = args.getInt(KEY_VALUE, 0);
            mMinimum = args.getInt(KEY_MIN, 0);
            mMaximum = args.getInt(KEY_MAX, 0);
        }

        // Create dialog
        if(getActivity() != null) {
            // The full_screen_dialog style plus a MATCH_PARENT window layout makes the dialog
            // cover the whole screen.
            mDialog = new Dialog(getActivity(), R.style.full_screen_dialog);
            mDialog.setContentView(R.layout.fragment_slider);
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                          ViewGroup.LayoutParams.MATCH_PARENT);
            mDialog.show();
        }

        return mDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done Button
        ((Button) mDialog.findViewById(R.id.done)).setOnClickListener(v -> {
            // Done is the only place a value is reported: the key and the last slider value go to
            // the host, then the dialog closes.
            mListener.onSliderChanged(mRequestKey, mValue);
            mDialog.dismiss();
        });

        // Slider
        System.out.println("Value: " + mValue);
        // Every resume reapplies the fields, so the slider shows the mValue kept across
        // recreation.
        RoundedSlider slider = mDialog.findViewById(R.id.slider);
        slider.setLabel(mTitle);
        slider.setFormat(mFormat);
        slider.setMinimum(mMinimum);
        slider.setMaximum(mMaximum);
        slider.setValue(mValue);
        // Slider moves only update mValue; nothing reaches the host until Done.
        slider.setListener(value -> mValue = value);
        slider.setColor(M.PumpMode.Feed.color1());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the current fields, including a value the user has moved, for onCreateDialog to
        // read back.
        state.putString(KEY_REQUEST_KEY, mRequestKey);
        state.putString(KEY_TITLE, mTitle);
        state.putString(KEY_FORMAT, mFormat);
        state.putInt(KEY_VALUE, mValue);
        state.putInt(KEY_MIN, mMinimum);
        state.putInt(KEY_MAX, mMaximum);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Attachment
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the activity when it implements SliderListener, otherwise the parent
        // fragment; if that cast fails too, attaching fails with a ClassCastException.
        try {
            mListener = (SliderListener) context;
        } catch (ClassCastException ignored) {
            try {
                mListener = (SliderListener) getParentFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException("Failed to cast Slider Listener");
            }
        }
    }
}
