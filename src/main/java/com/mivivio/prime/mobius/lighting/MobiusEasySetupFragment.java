/*
 * Backs an easy-setup screen that builds a daily light schedule from four settings: sunrise,
 * sunset, ramp length, and a low and a high intensity for each LED channel. The parent fragment
 * must act as the delegate that owns the PointSchedule, and onAttach fails if it does not.
 * onCreateView first loads the saved settings into lowIntensities and highIntensities, and then
 * builds one range slider for each LED visual of the schedule's first point. Slider moves and time
 * picks write to those two shared sets, clamp them against the products' limits, and rebuild the
 * schedule through updateEasySetup, which also saves to SharedPreferences. A finished slider drag
 * previews the chosen low or high set on the devices through LiveDemoHandler.
 */
package com.mivivio.prime.mobius.lighting;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.lighting.view.MobiusGraph;
import com.mivivio.prime.mobius.lighting.view.MobiusRangeSlider;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeControl.model.RampModel;
import com.c2.comm.M;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MobiusEasySetupFragment extends Fragment implements TimePickerFragment.TimerPickerListener, LiveDemoHandler.LiveDemoHandlerDelegate {

    private static final String KEY_REQUEST_SUNRISE = "REQUEST_SUNRISE";
    private static final String KEY_REQUEST_SUNSET = "REQUEST_SUNSET";
    private static final String KEY_REQUEST_RAMP = "REQUEST_RAMP";

    private static final String KEY_SADDLE = "KEY_SADDLE";

    /**
     * Serialised to JSON in onSaveInstanceState and restored in onCreate. When it is empty, slider
     * clamping is skipped and hyperdrive is disabled.
     */
    public List<MobiusProduct> productList = new List<>();
    private final List<MobiusRangeSlider> mPowerRangeSliders = new List<>();
    private LiveDemoHandler demoHandler;

    MobiusEasySetupDelegate delegate;

    /**
     * Times are stored as minutes since midnight: 480 is 08:00 and 1020 is 17:00. Ramp is a length
     * in minutes.
     */
    private int easySetupSunrise = 8 * 60;
    private int easySetupSunset = 17 * 60;
    private int easySetupRamp = 60;

    /**
     * Low is used for the sunrise-start and sunset-end points, and high for the plateau between
     * them. Both sets are shared by the sliders, the schedule, the live demo and the saved
     * preferences.
     */
    private final LightPrimitive lowIntensities = new LightPrimitive(new Hashtable<>());
    private final LightPrimitive highIntensities = new LightPrimitive(new Hashtable<>());

    /**
     * Picks which of the tank's devices are used, matched against each device model's isSaddle
     * flag.
     */
    public boolean isSaddle = false;

    private MobiusGraph mGraphDisplay;
    private TextView mSunriseField;
    private TextView mSunsetField;
    private TextView mRampTimeField;

    @Override
    public Tank getTank() {
        return TankList.list(getContext()).getSelectedTank();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        demoHandler = new LiveDemoHandler(this);

        // Restores the product list through a TypeToken, because Gson needs the generic element
        // type to build MobiusProduct items.
        if (savedInstanceState != null) {
            productList = new Gson().fromJson(savedInstanceState.getString("PRODUCT_LIST"), new TypeToken<List<MobiusProduct>>() {
            }.getType());
            isSaddle = savedInstanceState.getBoolean(KEY_SADDLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_easy_setup, container, false);

        // Must run before the sliders are built, because it fills the intensity sets that the
        // sliders read. It also relies on delegate having been set in onAttach.
        populateEasySetup();

        view.findViewById(R.id.easy_setup_graph).setVisibility(View.GONE);
        mGraphDisplay = (MobiusGraph) view.findViewById(R.id.mobius_graph);
        mGraphDisplay.setVisibility(View.VISIBLE);
        mGraphDisplay.setSmallGraphDisplay(true);
        mGraphDisplay.setProductList(productList);

        mGraphDisplay.setRamp(delegate.getSchedule(), getTank().devices.filter(device -> device.model.isSaddle() == isSaddle));

        mSunriseField = (TextView) view.findViewById(R.id.sunrise);
        mSunriseField.setText(TimeUtilities.convertMinuteToTime(easySetupSunrise, false, false));
        // The time picker gets the current value split into hours and minutes, for example 495
        // minutes becomes 8 and 15. The answer comes back through onTimeChanged under
        // KEY_REQUEST_SUNRISE.
        view.findViewById(R.id.sunrise_container).setOnClickListener(v -> TimePickerFragment.create(KEY_REQUEST_SUNRISE,
                easySetupSunrise / 60,
                easySetupSunrise % 60,
                false, 10).show(getChildFragmentManager(), "sunrise_picker"));

        mSunsetField = view.findViewById(R.id.sunset);
        mSunsetField.setText(TimeUtilities.convertMinuteToTime(easySetupSunset, false, false));
        view.findViewById(R.id.sunset_container).setOnClickListener(v -> TimePickerFragment.create(KEY_REQUEST_SUNSET,
                easySetupSunset / 60,
                easySetupSunset % 60,
                false, 10).show(getChildFragmentManager(), "sunset_picker"));

        mRampTimeField = view.findViewById(R.id.ramp_time);
        // formatDuration takes milliseconds, so minutes are multiplied by 60000: a 60-minute ramp
        // becomes 3600000.
        mRampTimeField.setText(TimeUtilities.formatDuration(getContext(), easySetupRamp * 60000));
        // The ramp length reuses the time picker, so a 90-minute ramp opens as 1 hour and 30
        // minutes.
        view.findViewById(R.id.ramp_container).setOnClickListener(v -> TimePickerFragment.create(KEY_REQUEST_RAMP,
                easySetupRamp / 60,
                easySetupRamp % 60,
                true, 10).show(getChildFragmentManager(), "ramp_time"));

        /*
         * Listener shared by all range sliders
         */
        MobiusRangeSlider.MobiusRangeSliderChangeListener sliderListener = new MobiusRangeSlider.MobiusRangeSliderChangeListener() {
            @Override
            public void onChange(M.VisualID visual, double minimum, double maximum) {
                // Writes only visuals that exist in the schedule's first point, so a slider can't
                // add new channels to the intensity sets. Slider doubles are rounded to short.
                for (M.VisualID rampVisual : delegate.getSchedule().points.get(0).getLightPrimitive().visuals()) {
                    //Make sure that this visual coefficient exists for the temp ramp
                    if (rampVisual == visual) {
                        lowIntensities.set(rampVisual, (short) Math.round(minimum));
                        highIntensities.set(rampVisual, (short) Math.round(maximum));
                    }
                }

                // Passing the moved visual keeps updateSliders from pushing values back onto the
                // slider that is being dragged.
                updateSliders(visual);
            }

            @Override
            public void onFinish(MobiusRangeSlider slider, boolean min) {
                // Previews either the low or the high set, depending on which thumb was released,
                // and then saves it.
                sendIntensities(min);
                saveEasySetup();
            }
        };

        LinearLayout sliders = view.findViewById(R.id.double_sliders);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        // Sliders share the space equally: they stack with weight 1 in portrait and lie side by
        // side in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        mPowerRangeSliders.clear();

        //Add range sliders for the visuals of the schedule's first point, but only if they are led lights
        HashMap<M.VisualID, Double> maxPercentage = MobiusSlidersFragment.getMaxPercentage(delegate.getSchedule().getIntensitiesAtCurrentTime().getValue0(), productList);

        for (M.VisualID visual : delegate.getSchedule().points.get(0).getLightPrimitive().visuals()) {
            if (visual.isLed()) {
                final MobiusRangeSlider slider = new MobiusRangeSlider(view.getContext(), null);
                slider.setColor(visual);
                slider.setLayoutParams(params);
                slider.updateValues(lowIntensities.get(visual), highIntensities.get(visual), 1000);
                slider.setListener(sliderListener);
                slider.setHyperdriveEnabled(productList.size() != 0);
                // With known products the upper bound doubles to 2000 so that hyperdrive values
                // can be reached. Without products it stays at 1000.
                slider.setMaximumBound(productList.size() != 0? 1000 * 2 : 1000);
                // Visuals that are missing from the computed map get 1000 as their limit.
                slider.setMaxPercentage(maxPercentage.containsKey(visual) ? maxPercentage.get(visual) : 1000);

                //Save slider to array so we can easily keep track of them
                mPowerRangeSliders.add(slider);
                //Add the slider to the main layout
                sliders.addView(slider);
            }
        }

        ImageButton saveEasysetupButton = view.findViewById(R.id.save_easy_setup);
        saveEasysetupButton.setOnClickListener(v -> delegate.onFinishEasySetup());

        ImageButton cancelEasysetupButton = view.findViewById(R.id.cancel_easy_setup);
        cancelEasysetupButton.setOnClickListener(v -> delegate.onUndoEasySetup());

        // The first pass with no moved visual clamps and pushes values to every slider, and builds
        // the initial schedule.
        updateSliders(null);

        return view;
    }

    public void sendIntensities(boolean min) {
        if (min) {
            demoHandler.send(lowIntensities, (short) 10, getTank().devices.filter(device -> device.model.isSaddle() != isSaddle));
        } else {
            demoHandler.send(highIntensities, (short) 10, getTank().devices.filter(device -> device.model.isSaddle() != isSaddle));
        }
    }

    /**
     * Brings the intensities in line with the product limits, and then rebuilds the schedule and
     * redraws the graph. The steps run in order: adjustIntensities runs first, then the high
     * values are clamped to the available maximum, and only then are the lows pulled down to the
     * highs.
     */
    public void updateSliders(M.VisualID visual) {
        if (productList.size() == 0) {
            updateEasySetup(null, null, null);
            mGraphDisplay.refresh();

            return;
        }

        MobiusSlidersFragment.adjustIntensities(visual, highIntensities, productList);

        HashMap<M.VisualID, Double> availableMax = MobiusSlidersFragment.getAvailableMax(highIntensities, productList);

        for (Map.Entry<M.VisualID, Double> entry : availableMax.entrySet()) {
            // Example: a high of 1500 with an available 1200 becomes 1200, and a low of 1300 on
            // that channel then drops to 1200 in the next loop.
            if (highIntensities.get(entry.getKey()) > entry.getValue()) {
                highIntensities.set(entry.getKey(), entry.getValue().shortValue());
            }
        }

        for (M.VisualID visualID : highIntensities.visuals()) {
            if (lowIntensities.get(visualID) > highIntensities.get(visualID)) {
                lowIntensities.set(visualID, highIntensities.get(visualID));
            }
        }

        //Push the clamped intensities to every slider except the one being moved
        for (MobiusRangeSlider slider : mPowerRangeSliders) {
            short newHighIntensity = highIntensities.get(slider.getColor());
            short newLowIntensity = lowIntensities.get(slider.getColor());

            if (slider.getColor() != visual)
                slider.updateValues(newLowIntensity, newHighIntensity, availableMax.get(slider.getColor()));
        }

        updateEasySetup(null, null, null);
        mGraphDisplay.refresh();
    }

    @Override
    public void onTimeChanged(String requestKey, int hour, int minute) {
        // Any time that fails validation shows an error and leaves the stored value, the field and
        // the schedule unchanged.
        switch(requestKey) {
            case KEY_REQUEST_SUNRISE:
                if (updateEasySetup(hour * 60 + minute, null, null)) {
                    mSunriseField.setText(TimeUtilities.convertMinuteToTime(easySetupSunrise, false, false));
                    mGraphDisplay.invalidate();
                } else new ErrorMessage(getActivity(), Response.ResponseCode.EASY_SETUP_INVALID_TIMES, false);

                break;

            case KEY_REQUEST_SUNSET:
                if (updateEasySetup(null, hour * 60 + minute, null)) {
                    mSunsetField.setText(TimeUtilities.convertMinuteToTime(easySetupSunset, false, false));
                    mGraphDisplay.invalidate();
                } else new ErrorMessage(getActivity(), Response.ResponseCode.EASY_SETUP_INVALID_TIMES, false);

                break;

            case KEY_REQUEST_RAMP:
                if (updateEasySetup(null, null, hour * 60 + minute)) {
                    mRampTimeField.setText(TimeUtilities.formatDuration(getContext(), easySetupRamp * 60000));
                    mGraphDisplay.invalidate();
                }
                else new ErrorMessage(getActivity(), Response.ResponseCode.EASY_SETUP_INVALID_TIMES, false);

                break;
        }
    }

    /**
     * A null argument keeps the current value, so calling with three nulls just rebuilds the
     * schedule from the current intensities. It returns false, and changes nothing, on invalid
     * times or when no delegate schedule exists.
     */
    public boolean updateEasySetup(@Nullable Integer newSunrise, @Nullable Integer newSunset, @Nullable Integer newRamp) {

        int sunrise = newSunrise != null? newSunrise : easySetupSunrise;
        int sunset = newSunset != null? newSunset : easySetupSunset;
        int ramp = newRamp != null? newRamp : easySetupRamp;

        // Both ramps must fit between sunrise and sunset. Example: 480 to 1020 with a 60-minute
        // ramp leaves 540, which is at least 120, so it is valid. Overnight, sunrise 1320 and
        // sunset 360 gives 360 - (1320 - 1440) = 480. Equal times or a zero ramp are always
        // rejected.
        boolean invalid = (sunset > sunrise) && (sunset - sunrise < ramp * 2)
                || (sunrise > sunset) && (sunset - (sunrise - 24 * 60) < ramp * 2)
                || (sunrise == sunset)
                || (ramp == 0);

        if (invalid || getSchedule() == null) return false;

        easySetupSunrise = sunrise;
        easySetupSunset = sunset;
        easySetupRamp = ramp;

        // Replaces every point with up to four: low at sunrise, high at sunrise plus the ramp,
        // high at sunset minus the ramp, and low at sunset. Times wrap modulo 1440.
        getSchedule().points.clear();
        Point sunriseStart = new Point(easySetupSunrise, lowIntensities.copy());
        sunriseStart.set((byte) 6);
        getSchedule().add(sunriseStart);
        getSchedule().add(new Point((easySetupSunrise + easySetupRamp) % 1440, highIntensities.copy()));

        // When the two ramps meet exactly, for example sunrise 480, ramp 60 and sunset 600 both
        // give 540, the duplicate plateau point is left out and three points remain.
        if ((easySetupSunrise + easySetupRamp) % 1440 != (easySetupSunset - easySetupRamp + 1440) % 1440)
            getSchedule().add(new Point((easySetupSunset - easySetupRamp + 1440) % 1440, highIntensities.copy()));

        Point sunsetEnd = new Point(easySetupSunset, lowIntensities.copy());
        sunsetEnd.set((byte) 10);
        getSchedule().add(sunsetEnd);

        saveEasySetup();
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A parent that is not a fragment yields null here without an exception, which leaves
            // delegate null. getSchedule allows for that case.
            delegate = (MobiusEasySetupDelegate) getParentFragment();
        }
        catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment() + " must implement interface.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("PRODUCT_LIST", new Gson().toJson(productList));
        savedInstanceState.putBoolean(KEY_SADDLE, isSaddle);
    }

    public PointSchedule getSchedule() {
        if (delegate != null) {
            return delegate.getSchedule();
        } else {
            return null;
        }
    }

    private void populateEasySetup() {
        //Make sure the fragment is still attached to an activity
        if (getActivity() == null) {
            return;
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(RampModel.EASY_SETUP_KEY, Context.MODE_PRIVATE);

        // Only LED visuals that have an aiString are read from preferences, with defaults of 0 for
        // low and 600 for high. Brightness is fixed at 1000 and any other visual at 0.
        for (M.VisualID visual : delegate.getSchedule().points.get(0).getLightPrimitive().visuals()) {
            if (visual.isLed() && visual.aiString() != null) {
                int min = sharedPreferences.getInt(visual.aiString() + RampModel.MIN_KEY, 0);
                lowIntensities.add(visual, (short) min);

                int max = sharedPreferences.getInt(visual.aiString() + RampModel.MAX_KEY, 600);
                highIntensities.add(visual, (short) max);
            } else if (visual == M.VisualID.Brightness) {
                lowIntensities.add(visual, (short) 1000);
                highIntensities.add(visual, (short) 1000);
            } else {
                lowIntensities.add(visual, (short) 0);
                highIntensities.add(visual, (short) 0);
            }
        }

        easySetupSunrise = sharedPreferences.getInt(RampModel.SUNRISE_KEY, 8 * 60);
        easySetupRamp = sharedPreferences.getInt(RampModel.RAMP_KEY, 60);
        //The stored sunset is the start of the ramp down, so add the ramp time back
        easySetupSunset = (sharedPreferences.getInt(RampModel.SUNSET_KEY, 16 * 60) + easySetupRamp) % 1440;
    }

    /**
     * Mirrors populateEasySetup. The sunset is stored as the start of the ramp-down, with 1440
     * added before the modulo so that it can't go negative.
     */
    private void saveEasySetup() {
        //Make sure the fragment is still attached to an activity
        if (getActivity() == null) {
            return;
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(RampModel.EASY_SETUP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (M.VisualID visual : lowIntensities.visuals()) {
            if (visual.isLed() && visual.aiString() != null) {
                editor.putInt(visual.aiString() + RampModel.MIN_KEY, lowIntensities.get(visual));
            }
        }

        for (M.VisualID visual : highIntensities.visuals()) {
            if (visual.isLed() && visual.aiString() != null) {
                editor.putInt(visual.aiString() + RampModel.MAX_KEY, highIntensities.get(visual));
            }
        }

        editor.putInt(RampModel.SUNRISE_KEY, easySetupSunrise);
        // Example: sunset 1020 with a 60-minute ramp stores 960. Sunset 30 with ramp 60 stores (30
        // + 1440 - 60) % 1440 = 1410, and loading adds the ramp back to give 30.
        editor.putInt(RampModel.SUNSET_KEY, (easySetupSunset + 1440 - easySetupRamp) % 1440);
        editor.putInt(RampModel.RAMP_KEY, easySetupRamp);
        editor.apply();
    }

    /**
     * Implemented by the parent fragment. getSchedule must return a schedule with at least one
     * point, because its first point sets the visuals.
     */
    public interface MobiusEasySetupDelegate {
        void onUndoEasySetup();
        void onFinishEasySetup();

        void setSchedule(PointSchedule schedule);
        PointSchedule getSchedule();
    }
}
