/*
 * Edits an easy-setup lighting schedule: a minimum and maximum intensity for each color, plus
 * sunrise, sunset and ramp time, all held in a RampModel and drawn on a small Graph. A fresh start
 * loads stored values from SharedPreferences. A recreated fragment instead restores its product
 * list from bundle JSON and its ramp through RampModel. Slider drags write rounded values into the
 * color models and call updateEasySetup, which clamps every slider against per-color limits from
 * PowerSlidersFragment. When a drag ends, only the moved end's values are sent to the selected
 * device, one request at a time. The parent fragment must implement OnClickListener to receive
 * save and cancel.
 */
package com.mivivio.prime.primeControl.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivivio.comm.DirectorRequests.SetColorsRequest;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetIntensitiesRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.ColorModel;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.view.Graph;
import com.mivivio.prime.primeControl.view.PowerRangeSlider;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Objects;
import java.util.TreeMap;

public class PowerEasySetupFragment extends Fragment implements TimePickerFragment.TimerPickerListener {

    /**
     * Request keys handed to TimePickerFragment.create and compared in onTimeChanged to tell which
     * field a picked time belongs to.
     */
    private static final String KEY_REQUEST_RAMP = "REQUEST_RAMP";
    private static final String KEY_REQUEST_SUNRISE = "REQUEST_SUNRISE";
    private static final String KEY_REQUEST_SUNSET = "REQUEST_SUNSET";

    /**
     * Assigned in onAttach from the parent fragment; the save and cancel buttons report through
     * it.
     */
    OnClickListener mFinishEasySetup;

    /**
     * True while no intensity request is outstanding; sendIntensities drops calls while it is
     * false, and only the response listener sets it back to true.
     */
    private boolean mIsResponded = true;
    private DeviceList mDeviceList;
    private List<Product> mProductList = new List<>();
    private final List<PowerRangeSlider> mPowerRangeSliders = new List<>();
    /**
     * Latest maximum per color, seeded from the color models in onCreateView and refreshed from
     * the sliders in updateEasySetup before it is passed to adjustIntensities and getAvailableMax.
     */
    private final TreeMap<Prime.Color, Double> mMaxMap = new TreeMap<>();
    private Graph mGraphDisplay;

    private RampModel mRamp;
    private TextView mRampTimeField;
    private TextView mSunriseField;
    private TextView mSunsetField;

    public interface OnClickListener{
        void onFinishEasySetup();
        void onUndoEasySetup();
    }

    private PowerRangeSlider.PowerRangeSliderChangeListener mSliderListener =
            new PowerRangeSlider.PowerRangeSliderChangeListener() {
                @Override
                public void onChange(Prime.Color color, double newMinimumValue, double newMaximumValue) {
                    // Matches colors by enum identity, and every model of that color gets the
                    // values, rounded to whole numbers, so 412.6 becomes 413.
                    for (ColorModel curColorModel : mRamp.getColors()) {
                        if(curColorModel.getColorName() == color) {
                            curColorModel.setEasySetupMin((int)Math.round(newMinimumValue));
                            curColorModel.setEasySetupMax((int)Math.round(newMaximumValue));
                        }
                    }
                    // Runs after the models are updated so the clamping pass and the graph redraw
                    // see the new range.
                    updateEasySetup(color);
                }

                @Override
                public void onFinish(PowerRangeSlider slider, boolean isMinimumChanged) {
                    // Sends only the end that moved, so a drag of the lower handle transmits every
                    // color's minimum.
                    sendIntensities(isMinimumChanged);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceList = DeviceList.get(getActivity());

        mRamp = RampModel.getInstance(savedInstanceState);
        if(savedInstanceState != null) {
            Gson gson = new Gson();
            // Restores the list that onSaveInstanceState stored as JSON under "PRODUCT_LIST"; the
            // preference defaults are not reloaded in this case.
            mProductList = gson.fromJson(savedInstanceState.getString("PRODUCT_LIST"),
                    new TypeToken<List<Product>>() {}.getType());
        } else {
            // The bound is 1000 with no products and 2000 with them, the same bounds onCreateView
            // gives the sliders; stored values above it are cut down in populateEasySetup.
            double max = mProductList.size() == 0 ? 1000.0 : 2000;

            populateEasySetup(max);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easy_setup, container, false);

        mGraphDisplay = (Graph) (view.findViewById(R.id.easy_setup_graph));
        mGraphDisplay.setSmallGraphDisplay(true);
        mGraphDisplay.setProductList(mProductList);
        mGraphDisplay.setRamp(mRamp);

        mSunriseField = (TextView) (view.findViewById(R.id.sunrise));
        // Times are minutes since midnight; the picker below gets them split into hour and minute,
        // so 480 opens at 8 and 0.
        int minutes = mRamp.getSunrise();
        mSunriseField.setText(TimeUtilities.convertMinuteToTime(minutes, false, false));
        view.findViewById(R.id.sunrise_container).setOnClickListener((listenerView) -> {
            int currentSunrise = mRamp.getSunrise();
            TimePickerFragment fragment = TimePickerFragment.create(KEY_REQUEST_SUNRISE,
                    currentSunrise/60, currentSunrise%60, false, 10);
            fragment.show(getChildFragmentManager(), "sunrise_picker");
        });
        mSunsetField = (TextView) (view.findViewById(R.id.sunset));
        minutes = mRamp.getSunset();
        mSunsetField.setText(TimeUtilities.convertMinuteToTime(minutes, false, false));
        view.findViewById(R.id.sunset_container).setOnClickListener((listenerView) -> {
            int currentSunset = mRamp.getSunset();
            TimePickerFragment fragment = TimePickerFragment.create(KEY_REQUEST_SUNSET,
                    currentSunset/60, currentSunset%60, false, 10);
            fragment.show(getChildFragmentManager(), "sunset_picker");
        });
        mRampTimeField = (TextView) (view.findViewById(R.id.ramp_time));
        minutes = mRamp.getRampTime();
        // Ramp time is kept in minutes, but formatDuration is given milliseconds, so 60 minutes
        // becomes 3,600,000.
        mRampTimeField.setText(TimeUtilities.formatDuration(getContext(), minutes*60*1000));
        view.findViewById(R.id.ramp_container).setOnClickListener((listenerView) -> {
            int currentRampTime = mRamp.getRampTime();
            // Ramp time is split like a clock time, 90 minutes becoming 1 and 30; onTimeChanged
            // joins it back as hour * 60 + minute.
            TimePickerFragment fragment = TimePickerFragment.create(KEY_REQUEST_RAMP,
                    currentRampTime/60, currentRampTime%60, true, 10);
            fragment.show(getChildFragmentManager(), "ramp_time");
        });

        LinearLayout box = (LinearLayout)(view.findViewById(R.id.double_sliders));
        // In portrait the sliders share the box height by equal weight; in landscape they share
        // its width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        }

        // Emptied so a recreated view does not keep sliders that belonged to the previous view.
        mPowerRangeSliders.clear();
        // Holds a percentage for each color, derived from the ramp's current intensities and the
        // products; requireNonNull below throws if a ramp color has no entry.
        HashMap<Prime.Color, Double> maxPercentage = PowerSlidersFragment.getMaxPercentage(mRamp.getIntensitiesAtCurrentTime(), mProductList);
        for (ColorModel curColorModel : mRamp.getColors()) {
            PowerRangeSlider curPowerRangeSlider = new PowerRangeSlider(view.getContext(), null);
            curPowerRangeSlider.setColor(curColorModel.getColorName());
            curPowerRangeSlider.setLayoutParams(params);

            // Sliders start on a 1000 scale; the updateEasySetup(null) call at the end rescales
            // them to the available maxima when products exist.
            curPowerRangeSlider.updateValues(curColorModel.getEasySetupMin(),
                    curColorModel.getEasySetupMax(), 1000.0);

            mMaxMap.put(curColorModel.getColorName(), (double) curColorModel.getEasySetupMax());

            curPowerRangeSlider.setListener(mSliderListener);
            // Without products hyperdrive is off and the slider stops at 1000; with products it
            // may reach 2000.
            if(mProductList.size() == 0) {
                curPowerRangeSlider.setHyperdriveEnabled(false);
                curPowerRangeSlider.setMaximumBound(1000.0);
            } else {
                curPowerRangeSlider.setHyperdriveEnabled(true);
                curPowerRangeSlider.setMaximumBound(2000.0);
            }
            curPowerRangeSlider.setMaxPercentage(Objects.requireNonNull(maxPercentage.get(curColorModel.getColorName())));
            mPowerRangeSliders.add(curPowerRangeSlider);
            box.addView(curPowerRangeSlider);
        }

        ((ImageButton)(view.findViewById(R.id.save_easy_setup))).setOnClickListener((listenerView) -> {
            // Writes preferences before telling the parent, so the stored setup is current when
            // the parent reacts.
            saveEasySetup();
            mFinishEasySetup.onFinishEasySetup();
        });

        ((ImageButton)(view.findViewById(R.id.cancel_easy_setup))).setOnClickListener((listenerView -> {
            mFinishEasySetup.onUndoEasySetup();
        }));

        // Initial pass with no changed color, so every slider is clamped once before the view is
        // shown.
        updateEasySetup(null);
        return view;
    }

    /**
     * Picks the request by device type. AiFi devices get a SetIntensitiesRequest with raw values.
     * Others get a SetColorsRequest for the selected group, with values divided by 10 and rounded
     * half up, so 415 becomes 42.
     */
    public void sendIntensities(boolean isMinimum) {
        if (mIsResponded) {
            mIsResponded = false;
            OnResponseListener menuRequestListener = (jsonObject, responseCode) -> mIsResponded = true;
            PrimeRequest easyRequest;
            if(DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
                easyRequest = new SetIntensitiesRequest(mDeviceList.getSelectedDeviceHostName());
            } else {
                easyRequest = new SetColorsRequest(mDeviceList.getSelectedDeviceHostName(), TankList.getInstance().getGroupSelection().getId());
            }
            for(ColorModel curColorModel : mRamp.getColors()) {
                Prime.Color curEnum = curColorModel.getColorName();
                if(easyRequest instanceof SetIntensitiesRequest) {
                    ((SetIntensitiesRequest)easyRequest).setColor(curEnum, isMinimum ?
                            curColorModel.getEasySetupMin() :
                            curColorModel.getEasySetupMax());
                } else {
                    ((SetColorsRequest)easyRequest).setColor(curEnum, isMinimum ?
                            Math.round((float)(curColorModel.getEasySetupMin()) / 10) :
                            Math.round((float)(curColorModel.getEasySetupMax()) / 10));
                }
            }

            // The listener clears the busy flag on any response, whatever its code.
            easyRequest.setOnResponseListener(menuRequestListener);
            Prime.Send(easyRequest);
        }
    }

    /**
     * With no products, clamping is skipped and only the ramp and graph are refreshed. Otherwise
     * slider maxima go into mMaxMap, are adjusted for the changed color and turned into per-color
     * available maxima, and each slider is clamped. For example, with an available max of 800, a
     * slider at 900 to 950 becomes 800 to 800.
     */
    public void updateEasySetup(Prime.Color changedColor) {
        if(mProductList.size() == 0) {
            mRamp.updateEasySetup(null, null, null);
            mGraphDisplay.invalidate();
            return;
        }
        for(PowerRangeSlider curRange : mPowerRangeSliders) {
            mMaxMap.put(curRange.getColor(), curRange.getMaximumValue());
        }

        PowerSlidersFragment.adjustIntensities(changedColor, mMaxMap, mProductList);

        HashMap<Prime.Color, Double> maxMap = PowerSlidersFragment.getAvailableMax(mMaxMap, mProductList);

        for(PowerRangeSlider curRange : mPowerRangeSliders) {
            double newMax = Objects.requireNonNull(maxMap.get(curRange.getColor()));
            double newValue = Objects.requireNonNull(mMaxMap.get(curRange.getColor()));
            newValue = Math.min(newValue, newMax);

            double newMin = Math.min(newValue, curRange.getMinimumValue());
            curRange.updateValues(newMin, newValue, newMax);
        }

        // Applies the same clamp to the color models, rounded to whole numbers, and then keeps
        // each model's minimum no larger than its maximum.
        for (ColorModel curModel : mRamp.getColors()) {
            double newMax = Objects.requireNonNull(maxMap.get(curModel.getColorName()));
            double intensity = Objects.requireNonNull(mMaxMap.get(curModel.getColorName()));
            intensity = Math.min(intensity, newMax);
            int max = (int) Math.round(Math.min(intensity, newMax));
            curModel.setEasySetupMax(max);
            curModel.setEasySetupMin(Math.min(curModel.getEasySetupMin(), curModel.getEasySetupMax()));
        }

        // Passes all three time arguments as null; in onTimeChanged each position carries one of
        // sunrise, sunset and ramp time.
        mRamp.updateEasySetup(null, null, null);
        mGraphDisplay.invalidate();
    }

    @Override
    public void onTimeChanged(String requestKey, int hour, int minute) {
        if(requestKey.equals(KEY_REQUEST_SUNRISE)) {
            if(mRamp.updateEasySetup(hour * 60 + minute, null, null)) {
                int minutes = mRamp.getSunrise();
                mSunriseField.setText(TimeUtilities.convertMinuteToTime(minutes, false, false));
                mGraphDisplay.invalidate();
            } else {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.EASY_SETUP_INVALID, false);
            }
        } else if(requestKey.equals(KEY_REQUEST_SUNSET)) {
            if(mRamp.updateEasySetup(null, hour * 60 + minute, null)) {
                int minutes = mRamp.getSunset();
                mSunsetField.setText(TimeUtilities.convertMinuteToTime(minutes, false, false));
                mGraphDisplay.invalidate();
            } else {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.EASY_SETUP_INVALID, false);
            }
        } else if(requestKey.equals(KEY_REQUEST_RAMP)) {
            if(mRamp.updateEasySetup(null, null, hour * 60 + minute)) {
                int minutes = mRamp.getRampTime();
                mRampTimeField.setText(TimeUtilities.formatDuration(getContext(), minutes*60*1000));
                mGraphDisplay.invalidate();
            } else {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.EASY_SETUP_INVALID, false);
            }
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // Listener is the parent fragment, not the activity; a parent that does not implement
            // OnClickListener causes a ClassCastException naming it.
            mFinishEasySetup = (OnClickListener) getParentFragment();
        } catch (ClassCastException classCastException) {
            throw new ClassCastException(getParentFragment() + " must implement interface.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The product list goes in as JSON for onCreate to read back; the ramp saves itself into
        // the same bundle.
        Gson mGson = new Gson();
        outState.putString("PRODUCT_LIST", mGson.toJson(mProductList));

        mRamp.saveRampModel(outState);
    }

    /**
     * Does nothing when not attached. Otherwise each color reads its minimum and maximum under its
     * lowercased name plus MIN_KEY or MAX_KEY, defaulting to 0 and 600 and capped at maximum.
     * Times default to sunrise 480 (8:00), sunset 1020 (17:00) and a 60-minute ramp.
     */
    private void populateEasySetup(double maximum) {
        Context context = getActivity();
        if(context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(RampModel.EASY_SETUP_KEY, Context.MODE_PRIVATE);

        for(ColorModel curColorModel : mRamp.getColors()) {
            curColorModel.setEasySetupMin((int)Math.min(maximum,
                    prefs.getInt(curColorModel.getColorName().toString().toLowerCase() +
                            RampModel.MIN_KEY,
                            0)));
            curColorModel.setEasySetupMax((int)Math.min(maximum,
                    prefs.getInt(curColorModel.getColorName().toString().toLowerCase() +
                                    RampModel.MAX_KEY,
                            600)));
        }
        mRamp.setSunrise(prefs.getInt(RampModel.SUNRISE_KEY, 480));
        mRamp.setSunset(prefs.getInt(RampModel.SUNSET_KEY, 1020));
        mRamp.setRampTime(prefs.getInt(RampModel.RAMP_KEY, 60));
    }

    /**
     * Uses the same keys that populateEasySetup reads; apply commits the edits asynchronously.
     */
    private void saveEasySetup() {
        Context context = getActivity();
        if(context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(RampModel.EASY_SETUP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for(ColorModel curColorModel : mRamp.getColors()) {
            editor.putInt(curColorModel.getColorName().toString().toLowerCase() +
                    RampModel.MIN_KEY,
                    curColorModel.getEasySetupMin());
            editor.putInt(curColorModel.getColorName().toString().toLowerCase() +
                            RampModel.MAX_KEY,
                    curColorModel.getEasySetupMax());
        }
        editor.putInt(RampModel.SUNRISE_KEY, mRamp.getSunrise());
        editor.putInt(RampModel.SUNSET_KEY, mRamp.getSunset());
        editor.putInt(RampModel.RAMP_KEY, mRamp.getRampTime());

        editor.apply();
    }

    /**
     * Only replaces the reference. The list in place when onCreate and onCreateView run decides
     * the 1000 or 2000 bounds, hyperdrive and the graph's products.
     */
    public void setProductList(List<Product> list) {
        mProductList = list;
    }
}
