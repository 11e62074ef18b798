/*
 * Lets the user set per-channel light intensities with sliders or with a Kelvin/brightness circle,
 * keeps them in one shared color map, and sends them to the selected device. Intensities run
 * 0–1000, or up to 2000 with hyperdrive when a product list is present; the static power functions
 * turn intensity into watts and cap channels so each product stays within its maximum power. A
 * slider change writes to the map, then updateSliders applies the power limits and refreshes
 * sliders, the power bar, the spectrum and any graph points; releasing the slider sends the
 * values. View work is posted to mHandler, which onDestroy clears and nulls so later posts are
 * skipped.
 */
package com.mivivio.prime.primeControl.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivivio.comm.DirectorRequests.SetColorsRequest;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequests.SetIntensitiesRequest;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.AiFiColorList;
import com.mivivio.prime.primeControl.model.DataTemperature;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.view.CircleSlider;
import com.mivivio.prime.primeControl.view.ControlLabels;
import com.mivivio.prime.primeControl.view.Graph;
import com.mivivio.prime.primeControl.view.PowerLevel;
import com.mivivio.prime.primeControl.view.PowerSlider;
import com.mivivio.prime.primeControl.view.PowerSliderContainer;
import com.mivivio.prime.primeControl.view.Spectrum;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

public class PowerSlidersFragment extends Fragment
{
    public View mView;
    private DeviceList mDeviceList;
    private Handler mHandler;
    /**
     * Intensity per color, 0–1000 normal and up to 2000 with hyperdrive; written by the sliders
     * and the circle slider, and replaced by the ramp's current intensities in graph mode.
     */
    private SortedMap<Prime.Color, Double> mColorMap;
    private AiFiColorList mColorList;
    private TankList mTankList;
    private LinearLayout mSliderContainer;
    /**
     * One slider per mColorMap entry in map order; rebuilt on each populateSliders run.
     */
    private List<PowerSlider> mPowerSliders = new List<>();
    private PowerLevel mPowerLevel;
    private ControlLabels mPowerLevelLabels;
    private Spectrum mSpectrum;
    private LinearLayout mTemperatureContainer;
    private DataTemperature mTemperatureData = new DataTemperature();
    private CircleSlider mCircleSlider;
    private TextView mTemperature;
    private TextView mBrightness;
    /**
     * True while the Kelvin circle is shown instead of the sliders.
     */
    private boolean mTempActive = false;
    /**
     * When empty, hyperdrive, watt limits and the power level bar are all turned off.
     */
    private List<Product> mProductList = new List<>();
    /**
     * Decides whether sliders are laid out side by side or stacked.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    public String mIpAddress = Prime.ACCESS_POINT_LOCATION;
    public boolean mDisplayingGraph = false;
    public Graph mGraph;
    public RampModel mRamp;
    private static final String KEY_DISPLAYING_GRAPH = "DISPLAYING_GRAPH";
    /**
     * False while an intensity request is awaiting its response; together with mResendIntensities
     * it keeps at most one request in flight.
     */
    public boolean mIsResponded = true;
    public boolean mResendIntensities = false;

    /**
     * Set in onAttach from the parent fragment; stays null when the parent is not an
     * OnClickListener.
     */
    OnClickListener mFinishModifyingPointListener;

// SETUP ---------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, parent, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_sliders, parent, false);
        mHandler = new Handler();
        mDeviceList = DeviceList.get(getActivity());

        // These getInstance calls receive the saved state that onSaveInstanceState fills through
        // the matching save calls.
        mColorList = AiFiColorList.getInstance(savedInstanceState);
        mColorMap = mColorList.getColorHash();
        mTankList =  TankList.getInstance(savedInstanceState);
        mRamp = RampModel.getInstance(savedInstanceState);

        // restore product list and graph state from savedInstanceState
        if (savedInstanceState != null) {
            // Reads the JSON written in onSaveInstanceState; the TypeToken keeps the generic
            // element type so Gson builds Product objects.
            mProductList = new Gson().fromJson(savedInstanceState.getString("PRODUCT_LIST"), new TypeToken<List<Product>>(){}.getType());
            mDisplayingGraph = savedInstanceState.getBoolean(KEY_DISPLAYING_GRAPH, false);
        }

        // remember orientation for slider layout
        mOrientation = getResources().getConfiguration().orientation;

        mSliderContainer = mView.findViewById(R.id.slider_layout);
        mPowerLevel = mView.findViewById(R.id.power_level);
        mPowerLevelLabels = mView.findViewById(R.id.power_level_labels);
        mCircleSlider = mView.findViewById(R.id.circle_slider);
        mTemperature = mView.findViewById(R.id.temperature_value);
        mBrightness = mView.findViewById(R.id.brightness_value);
        mTemperatureContainer = mView.findViewById(R.id.temperature_container);

        mSpectrum = mView.findViewById(R.id.spectrum_graph);

        // The power level bar only means something when product wattages are known.
        mPowerLevel.setVisibility(mProductList.size() == 0 ? View.GONE : View.VISIBLE);
        mPowerLevelLabels.setVisibility(mProductList.size() == 0 ? View.GONE : View.VISIBLE);
        mPowerLevel.setLabels(mPowerLevelLabels);

        // The circle reports an offset from 5000 K, so 1500 becomes 6500 K. Each channel gets
        // value times brightness over 10, e.g. 80 at brightness 50 gives 400. Only colors already
        // in the map are updated.
        CircleSlider.CircleSliderChangeListener changeListener = (kelvin, brightness, fromUser) -> {

            kelvin = 5000 + kelvin;
            Map<Prime.Color, Integer> map = mTemperatureData.getIntensitiesForTemperature(kelvin);

            for (Map.Entry<Prime.Color, Integer> entry : map.entrySet()) {
                if(mColorMap.containsKey(entry.getKey())) {
                    mColorMap.put(entry.getKey(), (double) entry.getValue() * brightness / 10.0);
                }
            }

            // Passing null protects no channel, so adjustIntensities may lower any hyperdrive
            // channel to fit the power limits.
            updateSliders(null, true);

            // update graph points
            for (Map.Entry<Prime.Color, Double> entry : mColorMap.entrySet()) {
                // mGraph is only set up in graph mode, so points are moved only then.
                if (mDisplayingGraph) {
                    mGraph.modifyPoint(entry.getKey(), (int) Math.round(entry.getValue()));
                }
            }

            mTemperature.setText(getString(R.string.kelvin_value_format, kelvin));
            mBrightness.setText(getString(R.string.kelvin_percent_format, brightness));
            updateSpectrum();
            // Changes that do not come from the user update the display but send nothing to the
            // device.
            if (fromUser) {
                sendIntensities();
            }
        };
        mCircleSlider.setListener(changeListener);

        // configure graph
        if (mDisplayingGraph) {

            // Replaces the map with the ramp's intensities at its current time, so the sliders
            // edit that ramp point; the listeners read the field when called and so see this new
            // map.
            mColorMap = mRamp.getIntensitiesAtCurrentTime();

            // display graph modification buttons
            LinearLayout graphContainer = mView.findViewById(R.id.graph_container);
            graphContainer.setVisibility(View.VISIBLE);

            mGraph = mView.findViewById(R.id.slider_graph);
            mGraph.setSmallGraphDisplay(false);
            mGraph.setProductList(mProductList);
            mGraph.setRamp(mRamp);
            for (Map.Entry<Prime.Color, Double> entry : mColorMap.entrySet()) {
                mGraph.modifyPoint(entry.getKey(), (int) Math.round(entry.getValue()));
            }

            // initialize save/cancel changes button actions
            ImageButton saveModifiedPoint = mView.findViewById(R.id.save_modified_point);
            // Both buttons hand the decision back to the parent fragment through the listener.
            saveModifiedPoint.setOnClickListener(view -> mFinishModifyingPointListener.onFinishModifyingPoint());
            ImageButton cancelModifiedPoint = mView.findViewById(R.id.cancel_modified_point);
            cancelModifiedPoint.setOnClickListener(view -> mFinishModifyingPointListener.onUndoModifyingPoint());

            // set directions text
            TextView dirText = mView.findViewById(R.id.modify_point_directions);
            if (dirText != null) {
                dirText.setText(getString(R.string.set_intensities_at, mGraph.getTimeString(mRamp.getCurrentTime())));
            }

            // set up sliders based on current spectrum, and draw spectrum bars
            populateSliders();
            updateSpectrum();

            // force send of intensities to the device
            sendIntensities();
        }

        return mView;

    }

    /** Change to sliders to Kelvin and Kelvin back to Sliders. Show spectrum view only on sliders state. */
    public void toggleControl(MenuItem item) {
        if (mTempActive) {
            item.setIcon(R.drawable.icon_kelvin);
            mTemperatureContainer.setVisibility(View.INVISIBLE);
            mSliderContainer.setVisibility(View.VISIBLE);
            mSpectrum.setVisibility(View.VISIBLE);
        } else {
            item.setIcon(R.drawable.icon_sliders);
            // Seeds the circle from the current map with the closest Kelvin value and its
            // brightness percent.
            double percent = mTemperatureData.getPercent(mColorMap);
            int kelvin = mTemperatureData.getClosestKelvinValue(mColorMap);
            mCircleSlider.setValues((int) Math.round(percent), kelvin);
            mSliderContainer.setVisibility(View.INVISIBLE);
            mTemperatureContainer.setVisibility(View.VISIBLE);
            mSpectrum.setVisibility(View.INVISIBLE);
        }
        mTempActive = !mTempActive;
    }

// INITIALIZERS ----------------------------------------------------------------------------------------------------------------------------------------------

    /** Fill sliders layout with sliders for each channel in the color map. */
    public void populateSliders()
    {
        // Posted to the handler so views are built on its thread after the current work; skipped
        // once onDestroy has nulled the handler.
        Runnable runnable = () ->
        {
            mPowerSliders.clear();
            mSliderContainer.removeAllViews();
            LinearLayout.LayoutParams sliderParams;
            // Outside portrait each slider gets equal width (width 0, weight 1); in portrait each
            // gets equal height.
            if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
                sliderParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            } else {
                sliderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            }

            // for each channel in the spectrum, create a slider with the value of that channel
            HashMap<Prime.Color, Double> maxPercentages = getMaxPercentage(mColorMap, mProductList);
            for (Map.Entry<Prime.Color, Double> entry : mColorMap.entrySet()) {
                PowerSliderContainer sliderContainer = new PowerSliderContainer(getActivity());
                sliderContainer.setLayoutParams(sliderParams);
                mSliderContainer.addView(sliderContainer);

                PowerSlider slider = sliderContainer.getSlider();
                slider.setColor(entry.getKey());
                slider.setMaxPercentage(maxPercentages.get(entry.getKey()));
                // With products, sliders can go into hyperdrive up to 2000; otherwise they stop at
                // 1000.
                slider.setHyperdriveEnabled(mProductList.size() > 0);
                slider.setMaximumBound(mProductList.size() == 0 ? 1000 : 2000);
                slider.setIntensityValue(entry.getValue());
                slider.setListener(mSliderChangeListener);
                mPowerSliders.add(slider);
            }

            // Applies the watt caps to the freshly built sliders.
            if (mPowerSliders.size() > 0) {
                updateSliders(null, true);
            }

            mPowerLevel.setVisibility(mProductList.size() == 0 ? View.GONE : View.VISIBLE);
            mPowerLevelLabels.setVisibility(mProductList.size() == 0 ? View.GONE : View.VISIBLE);
            updateSpectrum();
            mView.setVisibility(View.VISIBLE);
        };
        if(mHandler!= null) {
            mHandler.post(runnable);
        }
    }

    /** Update all spectrum bars when something changes in a slider.
     */
    public void updateSpectrum()
    {
        // Posted so drawing runs after pending slider updates on the handler.
        Runnable runnable = () ->
        {
            mSpectrum.drawSpectrum(mColorMap);
        };
        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * Sends the whole color map. If a request is still pending, it only marks a resend. When the
     * response arrives, with or without an error, the listener frees the slot and sends once more
     * with the latest map. For example, three releases during one request lead to a single
     * follow-up send.
     */
    public void sendIntensities() {
        // update spectrum graph
        updateSpectrum();

        // send intensity values to the device
        if (mIsResponded) {
            mIsResponded = false;
            mResendIntensities = false;

            OnResponseListener onSetIntensitiesListener = (response, error) -> {
                mIsResponded = true;

                if(mResendIntensities) {
                    sendIntensities();
                }
            };
            // AiFi devices get 0–1000 values rounded; other devices get a per-group request with
            // each value divided by 10, e.g. 1234.6 becomes 123.
            if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
                SetIntensitiesRequest request = new SetIntensitiesRequest(mDeviceList.getSelectedDeviceHostName());
                for(Map.Entry<Prime.Color, Double> entry : mColorMap.entrySet()) {
                    request.setColor(entry.getKey(), (int) Math.round(entry.getValue()));
                }
                request.setOnResponseListener(onSetIntensitiesListener);
                Prime.Send(request);
            } else {
                SetColorsRequest request = new SetColorsRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getGroupSelection().getId());
                for(Map.Entry<Prime.Color, Double> entry : mColorMap.entrySet()) {
                    request.setColor(entry.getKey(), (int) Math.round(entry.getValue() / 10.0));
                }
                request.setOnResponseListener(onSetIntensitiesListener);
                Prime.Send(request);
            }
        } else {
            mResendIntensities = true;
        }
    }

    /** Save the mColorMap and product list to a bundle on exit so they can be restored once PowerSlidersFragment is recreated. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Each color present in the map is stored as a double under its enum name.
        for (Prime.Color color : Prime.Color.values()) {
            if (mColorMap.containsKey(color)) {
                double value = mColorMap.get(color);
                savedInstanceState.putDouble(color.toString(), value);
            }
        }
        String json = new Gson().toJson(mProductList);
        savedInstanceState.putString("PRODUCT_LIST", json);
        savedInstanceState.putBoolean(KEY_DISPLAYING_GRAPH, mDisplayingGraph);
        mTankList.saveTankList(savedInstanceState);
        mColorList.saveColorList(savedInstanceState);
        mRamp.saveRampModel(savedInstanceState);
    }

// CLEANUP -------------------------------------------------------------------------------------------------------------------------------------------------

    /** Remove any pending actions in mHandler & remove all references to mHandler (allow it to be destroyed). */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A null token removes every pending runnable; nulling the handler then makes later posts
        // no-ops.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    // INTERFACE LISTENERS -------------------------------------------------------------------------------------------------------------------------------------

    /** Interface for communication with the parent fragment. */
    public interface OnClickListener {
        void onFinishModifyingPoint();
        void onUndoModifyingPoint();
    }

    /** Attach interface to OnClickListener.
     *
     * @param context Context to get an interface from.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mFinishModifyingPointListener = (OnClickListener) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /** Listen for events on PowerSliders, such as the intensity changing or the slider being released.
     */
    private PowerSlider.PowerSliderChangeListener mSliderChangeListener = new PowerSlider.PowerSliderChangeListener() {
        @Override
        public void onChange(Prime.Color color, double value)
        {
            // Passes the changed color so adjustIntensities lowers the other hyperdrive channels
            // and keeps this one. updateAll is false because, with no products, the moving slider
            // already shows its own value.
            mColorMap.put(color, value);
            updateSliders(color, false);
            if (mDisplayingGraph) {
                for(Map.Entry<Prime.Color, Double> entry : mColorMap.entrySet()) {
                    mGraph.modifyPoint(entry.getKey(), (int) Math.round(entry.getValue()));
                }
            }
            updateSpectrum();
        }

        @Override
        public void onFinish() {
            // Sends only on release, not on every drag step.
            sendIntensities();
        }
    };

    /** Update all sliders to account for changes in the color map.
     *  @param changedColor The color that just changed, or null if one wasn't changed. */
    private void updateSliders(Prime.Color changedColor, boolean updateAll)
    {
        // Without products there are no watt limits and every slider uses a plain 1000 maximum.
        if (mProductList.size() == 0) {
            if (updateAll) {
                for(PowerSlider slider : mPowerSliders)
                {
                    slider.updateValues(mColorMap.get(slider.getColor()), 1000);
                }
            }
            return;
        }

        // fix channels to stay within max wattage
        adjustIntensities(changedColor, mColorMap, mProductList);

        // Computed after adjustIntensities so the limits reflect the lowered channels.
        HashMap<Prime.Color, Double> available = getAvailableMax(mColorMap, mProductList);
        HashMap<UUID, Double> watts = getWattUsage(mColorMap, mProductList);

        // update power sliders
        List<PowerLevel.Entry> wattList = new List<>();
        for(Product product : mProductList) {
            // One power bar entry per product, in product list order.
            wattList.add(new PowerLevel.Entry(watts.get(product.getId()), product.getMaxPower(), product.getType()));
        }
        mPowerLevel.setValues(wattList);

        for(PowerSlider slider : mPowerSliders)
        {
            double current = mColorMap.get(slider.getColor());
            double max = available.get(slider.getColor());
            // Only the displayed value is clamped to the limit; the map value itself is left as
            // is.
            slider.updateValues(Math.min(current, max), max);
        }
    }

    /* POWER SLIDER FUNCTIONS ------------------------------------------------------------------------------------*/

    public static HashMap<Prime.Color, Double> getAvailableMax(SortedMap<Prime.Color, Double> channels, List<Product> products) {
        HashMap<Prime.Color, Double> available = new HashMap<>();
        double max = 0;

        HashMap<UUID, Double> wattUsage = getWattUsage(channels, products);

        // set available to 1000 for all channels to start
        for(Map.Entry<Prime.Color, Double> entry : channels.entrySet()) {
            // Every channel starts at the normal 1000 limit; any channel that is hyperdrive on
            // some product is then raised to 2000.
            available.put(entry.getKey(), 1000.0);
        }

        // set available to 2000 for all HD channels
        for(Product product : products) {
            for(Map.Entry<Prime.Color, Double> entry : product.getHdPower().entrySet()) {
                available.put(entry.getKey(), 2000.0);
            }
        }

        for(Product product : products) {
            for(Map.Entry<Prime.Color, Double> entry : product.getHdPower().entrySet()) {
                double intensity = channels.containsKey(entry.getKey()) ? channels.get(entry.getKey()) : 0.0;
                double max_hd_watts = entry.getValue();
                // Every hyperdrive color must also be in getNormalPower, since unboxing a missing
                // value would throw.
                double max_watts = product.getNormalPower().get(entry.getKey());
                double currentWatts = wattsFromIntensity(intensity, max_watts, max_hd_watts);
                double currentProductWattUsage = wattUsage.get(product.getId());
                double remainingProductWattUsage = Math.max(0, product.getMaxPower() - currentProductWattUsage);
                // If the product's remaining watts cover the rest of this channel's hyperdrive
                // range, the limit is full hyperdrive; otherwise it is current watts plus
                // remaining watts. Example: nominal 20 W, HD 40 W, intensity 1000 (20 W), product
                // max 100 W with 90 W used: the headroom of 20 is not below the remaining 10, so
                // 30 W gives 1500.
                max = intensityFromWatts(max_hd_watts - currentWatts < product.getMaxPower() - currentProductWattUsage ? max_hd_watts : currentWatts + remainingProductWattUsage, max_watts, max_hd_watts);

                // take the smallest max
                max = Math.min(max, available.get(entry.getKey()));

                available.put(entry.getKey(), max);
            }
        }
        return available;
    }

    public static double wattsFromIntensity(double intensity, double nominalDriveWatts, double hdDriveWatts) {
        // Linear at the nominal rate up to 1000, then linear from nominal to HD watts over
        // 1000–2000. Example: 1500 with 20 W nominal and 40 W HD gives 20 + 10 = 30 W.
        return Math.min(intensity,1000.0) * nominalDriveWatts / 1000.0 + Math.max(intensity - 1000.0,0) * (hdDriveWatts - nominalDriveWatts) / 1000.0;
    }

    public static double intensityFromWatts(double watts, double nominalDriveWatts, double hdDriveWatts) {
        // Inverse of wattsFromIntensity, capped at 2000; 30 W with 20/40 W gives 1500. When HD
        // watts do not exceed nominal, anything at or above nominal maps to 1000.
        if(watts < nominalDriveWatts) {
            return watts * 1000 / nominalDriveWatts;
        } else if (hdDriveWatts - nominalDriveWatts > 0) {
            return Math.min(1000 + (watts - nominalDriveWatts) * 1000 / (hdDriveWatts - nominalDriveWatts), 2000);
        } else {
            return 1000;
        }
    }

    /** Lower the hyperdrive channels other than the changed one until all products are within their max. */
    public static void adjustIntensities(Prime.Color changedColor, SortedMap<Prime.Color, Double> channels, List<Product> products) {
        // For each product, the loop lowers each of its hyperdrive channels above 1000, except the
        // changed one, by one unit per pass, and subtracts the watts saved. It stops when the
        // product is within its maximum, when no channel can be lowered, or after 1000 passes.
        // Channels at or below 1000 are never touched, so a product can stay over its limit. Every
        // hyperdrive color must be present in channels here.
        for (Product product : products) {
            double maxWatts = product.getMaxPower();
            // Watts are recomputed per product, so lowering a shared channel for an earlier
            // product shows up here.
            double watts = getWattUsage(channels, products).get(product.getId());

            int infiniteLoopProtector = 0;
            while(watts > maxWatts && infiniteLoopProtector < 1000) {
                // we change one channel at a time and recalculate watts until we're within spec
                infiniteLoopProtector += 1;
                boolean changed = false;
                for (Map.Entry<Prime.Color, Double> entry : product.getHdPower().entrySet()) {
                    double intensity = (double) channels.get(entry.getKey());
                    if (intensity > 1000.0 && entry.getKey() != changedColor && intensity > 0) {
                        double nominalWatts = product.getNormalPower().get(entry.getKey());
                        double hdWatts = (double) entry.getValue();
                        double newIntensity = intensity - 1;
                        double oldWatts = wattsFromIntensity(intensity, nominalWatts, hdWatts);
                        double newWatts = wattsFromIntensity(newIntensity, nominalWatts, hdWatts);
                        channels.put(entry.getKey(), newIntensity);
                        // At 1200 with 20/40 W, each step saves 0.02 W.
                        watts -= (oldWatts - newWatts);
                        changed = true;
                    }
                }
                if(!changed) {
                    infiniteLoopProtector = 1000;
                }
            }
        }
    }

    /**
     * Only hyperdrive channels count toward a product's watts; colors missing from the map count
     * as 0. Results are keyed by product id, so duplicate ids overwrite one another.
     */
    public static HashMap<UUID, Double> getWattUsage(SortedMap<Prime.Color, Double> channels, List<Product> products) {
        HashMap<UUID,Double> watts = new HashMap<>();
        for(Product product : products) {
            double wattUsage = 0.0;
            for(Map.Entry<Prime.Color, Double> entry : product.getHdPower().entrySet()) {
                double intensity = channels.containsKey(entry.getKey()) ? channels.get(entry.getKey()) : 0.0;
                double max_hd_watts = entry.getValue();
                double max_watts = product.getNormalPower().get(entry.getKey());
                wattUsage += wattsFromIntensity(intensity, max_watts, max_hd_watts);
            }
            watts.put(product.getId(), wattUsage);
        }
        return watts;
    }

    public static HashMap<Prime.Color, Double> getMaxPercentage(SortedMap<Prime.Color, Double> colors, List<Product> products) {
        HashMap<Prime.Color,Double> percentage = new HashMap<>();

        for (Map.Entry<Prime.Color,Double> entry : colors.entrySet()) {
            double total = 0.0;
            int entryCount = 0;
            for (Product product : products) {
                Double value = product.getMaxPercentage().get(entry.getKey());
                if (value != null) {
                    total += value;
                    entryCount += 1;
                }
            }
            // Averages the maximum percentage of the products that define this color, with a floor
            // of 100. Example: 150 and 130 give 140; no product gives 0, so 100.
            double max = Math.max(total / Math.max(entryCount, 1), 100);

            percentage.put(entry.getKey(), max);
        }

        return percentage;
    }

    /**
     * Picks the scale by exact match on maximum: 100 shows the intensity as is, 1000 shows tenths,
     * and any other maximum is hyperdrive. In hyperdrive, 0–1000 maps to 0–100% and 1000–2000 maps
     * linearly up to maxPercentage. Example: 1500 with 140 gives 100 + 500 × 40 / 1000 = 120.
     */
    public static String getPercentString(double intensity, double maximum, double maxPercentage, String format) {
        if(maximum == 100.0) {
            return String.format(format, Math.round(intensity));
        } else if(maximum == 1000.0) {
            return String.format(format, Math.round(intensity / 10.0));
        } else {
            return String.format(format, Math.round(Math.min(100.0, intensity / 10.0) + Math.max(0.0, intensity - 1000.0) * (maxPercentage - 100.0) / 1000.0));
        }
    }

    /**
     * Must be called before onCreateView to set up graph mode; a restored saved state overrides
     * it.
     */
    public void setDisplayingGraph() {
        mDisplayingGraph = true;
    }
    /**
     * Keeps the given list by reference; onCreateView replaces it with the restored list when
     * saved state exists.
     */
    public void setProductList(List<Product> list) {
        mProductList = list;
    }
}
