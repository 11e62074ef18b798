/*
 * Lets the user set per-channel LED intensities for the selected tank, either with one slider per
 * LED channel or with a temperature/brightness circle, and optionally while editing one point of a
 * schedule graph. Both the sliders and the circle write into the shared colorList. updateSliders
 * then applies the static power math (adjustIntensities, getAvailableMax, getWattUsage) to keep
 * channels within each product's wattage, and sendIntensities pushes colorList to devices through
 * LiveDemoHandler. The parent fragment acts as delegate, supplying the schedule and timeout.
 * onCreateView reads mDisplayingGraph and productList, so both should be set before the view is
 * created.
 */
package com.mivivio.prime.mobius.lighting;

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

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.lighting.view.MobiusGraph;
import com.mivivio.prime.mobius.lighting.view.MobiusSlider;
import com.mivivio.prime.mobius.lighting.view.MobiusSliderContainer;
import com.mivivio.prime.mobius.lighting.view.MobiusSpectrum;
import com.mivivio.prime.primeControl.view.CircleSlider;
import com.mivivio.prime.primeControl.view.ControlLabels;
import com.mivivio.prime.primeControl.view.PowerLevel;
import com.c2.comm.M.VisualID;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class MobiusSlidersFragment extends Fragment implements LiveDemoHandler.LiveDemoHandlerDelegate {
    /**
     * Implemented by the parent fragment and picked up in onAttach. sendIntensities calls
     * onModifyingPoint before each send, and in graph mode the save and cancel buttons call
     * onFinishModifyingPoint and onUndoModifyingPoint.
     */
    public interface MobiusSlidersDelegate {
        PointSchedule getSchedule();
        void setSchedule(PointSchedule schedule);
        short timeout();

        void onModifyingPoint();
        void onFinishModifyingPoint();
        void onUndoModifyingPoint();
    }

    public boolean mDisplayingGraph = false;
    public MobiusGraph mGraph;
    private static final String KEY_DISPLAYING_GRAPH = "DISPLAYING_GRAPH";
    private static final String KEY_SADDLE = "KEY_SADDLE";
    /**
     * Starts as 1, the value of Configuration.ORIENTATION_PORTRAIT, and is replaced with the real
     * orientation in onCreateView before populateSliders uses it to lay out the sliders.
     */
    private int mOrientation = 1;
    private LiveDemoHandler demoHandler;

    /**
     * Current intensity for each channel, shared by the sliders, the temperature circle, the graph
     * point, the spectrum and every send; in graph mode onCreateView replaces it with the
     * schedule's values.
     */
    public LightPrimitive colorList = new LightPrimitive(new Hashtable<VisualID, Short>());

    private final MobiusDataTemperature mTemperatureData = new MobiusDataTemperature();
    private LinearLayout mSliderContainer;
    private LinearLayout mTemperatureContainer;
    private PowerLevel mPowerLevel;
    private ControlLabels mPowerLevelLabels;
    private CircleSlider mCircleSlider;
    private TextView mTemperature;
    private TextView mBrightness;
    private MobiusSpectrum mSpectrum;
    private boolean mTempActive = false;
    private Tank tank;

    /**
     * Products of the lights being controlled; when empty, sliders run from 0 to 1000 with no
     * power limits, otherwise hyperdrive up to 2000 and power capping apply.
     */
    public List<MobiusProduct> productList = new List<>();
    private Handler mHandler;
    public View mView;

    private final List<MobiusSlider> mPowerSliders = new List<>();
    public boolean isSaddle = false;

    public MobiusSlidersDelegate delegate;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read once here; getTank hands it to LiveDemoHandler, and both
        // sendIntensities and the graph filter its devices.
        demoHandler = new LiveDemoHandler(this);
        tank = TankList.list(getContext()).getSelectedTank();

        // Created here and nulled in onDestroy; populateSliders and updateSpectrum post their UI
        // work to it and do nothing once it is null.
        mHandler = new Handler();
        System.out.println("Create Handler");
    }

    private final MobiusSlider.MobiusSliderChangeListener mSliderChangeListener = new MobiusSlider.MobiusSliderChangeListener() {
        @Override
        public void onChange(VisualID id, double value) {
            colorList.set(id, (short)value);
            // Passing the dragged channel spares it when power must be reduced, so the other
            // hyperdrive channels are lowered instead; with no products and updateAll false, no
            // slider is touched.
            updateSliders(id, false);
            if (mDisplayingGraph) mGraph.modifyPoint(colorList);
            updateSpectrum();
        }

        @Override
        public void onFinish() {
            // Devices are updated only when a drag ends, not on each change.
            sendIntensities();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        System.out.println("Create Slider View");
        mView = inflater.inflate(R.layout.fragment_sliders, container, false);

        if (savedInstanceState != null) {
            Gson gson = new Gson();
            // Restores the product list from its Gson JSON together with the graph and saddle
            // flags written by onSaveInstanceState.
            productList = gson.fromJson(savedInstanceState.getString("PRODUCT_LIST"), new TypeToken<List<MobiusProduct>>() {}.getType());
            mDisplayingGraph = savedInstanceState.getBoolean(KEY_DISPLAYING_GRAPH, false);
            isSaddle = savedInstanceState.getBoolean(KEY_SADDLE);
        }

        mOrientation = getResources().getConfiguration().orientation;

        mSliderContainer = mView.findViewById(R.id.slider_layout);
        mPowerLevel = mView.findViewById(R.id.power_level);
        mPowerLevelLabels = mView.findViewById(R.id.power_level_labels);
        mCircleSlider = mView.findViewById(R.id.circle_slider);
        mTemperature = mView.findViewById(R.id.temperature_value);
        mBrightness = mView.findViewById(R.id.brightness_value);
        mTemperatureContainer = mView.findViewById(R.id.temperature_container);
        mView.findViewById(R.id.spectrum_graph).setVisibility(View.INVISIBLE);
        mSpectrum =  mView.findViewById(R.id.mobius_spectrum);
        mSpectrum.setVisibility(View.VISIBLE);

        // The power level bar and its labels show wattage per product, so they are hidden while
        // productList is empty.
        mPowerLevel.setVisibility(productList.size() == 0 ? View.GONE : View.VISIBLE);
        mPowerLevelLabels.setVisibility(productList.size() == 0 ? View.GONE : View.VISIBLE);
        mPowerLevel.setLabels(mPowerLevelLabels);

        final CircleSlider.CircleSliderChangeListener tempChangeListener = (kelvin, brightness, touchEnded) -> {
            // The circle reports kelvin as an offset from 5000, so a raw value of 1500 becomes
            // 6500 before the lookup.
            kelvin += 5000;
            LightPrimitive newList = mTemperatureData.getIntensitiesForTemperature(kelvin);
            for (VisualID id : newList.visuals()) {
                // Only channels already in colorList are changed; each gets the temperature
                // intensity times brightness divided by 10, and channels that appear only in the
                // temperature data are ignored.
                if (colorList.visuals().contains(id)) {
                    colorList.set(id, (short)(newList.get(id) * brightness/10));
                }
            }

            // A null target lets adjustIntensities lower any channel in the hyperdrive range,
            // since no single channel is being dragged.
            updateSliders(null, true);
            if (mDisplayingGraph) mGraph.modifyPoint(colorList);

            mTemperature.setText(getString(R.string.kelvin_value_format, kelvin));
            mBrightness.setText(getString(R.string.kelvin_percent_format, brightness));
            updateSpectrum();

            // Labels and spectrum follow the drag, but intensities are sent only when the touch
            // ends.
            if (touchEnded) sendIntensities();
        };
        mCircleSlider.setListener(tempChangeListener);

        if (mDisplayingGraph && delegate != null) {
            // In graph mode the edited values start from the schedule at its current time, with
            // Brightness forced to 1000.
            colorList = delegate.getSchedule().getIntensitiesAtCurrentTime().getValue0();
            colorList.set(VisualID.Brightness, (short)1000);
            mView.findViewById(R.id.graph_container).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.slider_graph).setVisibility(View.GONE);
            mGraph = mView.findViewById(R.id.mobius_graph);
            mGraph.setVisibility(View.VISIBLE);
            mGraph.setSmallGraphDisplay(false);
            mGraph.setProductList(productList);
            // The graph only gets devices whose saddle flag equals isSaddle.
            mGraph.setRamp(delegate.getSchedule(), tank.devices.filter(d -> d.model.isSaddle() == isSaddle));
            mGraph.modifyPoint(colorList);

            ImageButton save = mView.findViewById(R.id.save_modified_point);
            save.setOnClickListener(view -> delegate.onFinishModifyingPoint());
            ImageButton cancel = mView.findViewById(R.id.cancel_modified_point);
            cancel.setOnClickListener(view -> delegate.onUndoModifyingPoint());

            TextView directions = mView.findViewById(R.id.modify_point_directions);
            if (directions != null) directions.setText(getString(R.string.set_intensities_at, mGraph.getTimeString(delegate.getSchedule().currentTime)));
            // Sends the starting point at once, so the lights show it while it is edited.
            sendIntensities();
        }

        populateSliders();
        updateSpectrum();
        return mView;
    }

    //  Control    ----------------------------------------------------------------------
    public void toggleControl(MenuItem item) {
        // Switching to temperature mode seeds the circle from colorList's overall percent and
        // closest kelvin value, so the circle starts near the current mix; switching back shows
        // the sliders and spectrum again.
        if (mTempActive) {
            item.setIcon(R.drawable.icon_kelvin);
            mTemperatureContainer.setVisibility(View.INVISIBLE);
            mSliderContainer.setVisibility(View.VISIBLE);
            mSpectrum.setVisibility(View.VISIBLE);
        } else {
            item.setIcon(R.drawable.icon_sliders);
            double percent = mTemperatureData.getPercent(this.colorList);
            int temperature = mTemperatureData.getClosestKelvinValue(this.colorList);
            mCircleSlider.setValues((int)Math.round(percent), temperature);
            mSliderContainer.setVisibility(View.INVISIBLE);
            mTemperatureContainer.setVisibility(View.VISIBLE);
            mSpectrum.setVisibility(View.INVISIBLE);
        }
        mTempActive = !mTempActive;
    }

    public void populateSliders() {
        // Runs on the handler, after the current message. Each call throws away the old slider
        // views and builds one per LED channel of colorList, so a change in those channels or in
        // productList shows only after another call.
        if (mHandler != null) mHandler.post(() -> {
            mPowerSliders.clear();
            mSliderContainer.removeAllViews();

            LinearLayout.LayoutParams params;
            // Landscape lays the sliders side by side with equal widths, and portrait stacks them
            // with equal heights; both use weight 1 and a zero size along the main axis.
            if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            }

            HashMap<VisualID, Double> max = getMaxPercentage(colorList, productList);
            List<VisualID> list = colorList
                .visuals()
                .filter(v -> v.isLed());

            for (VisualID id: list) {
                // The second argument is whether there are four or fewer sliders.
                MobiusSliderContainer contain = new MobiusSliderContainer(getActivity(), list.size() <= 4);
                contain.setLayoutParams(params);
                mSliderContainer.addView(contain);

                MobiusSlider slider = contain.getSlider();
                slider.setColor(id);
                slider.setMaxPercentage(max.get(id));
                // With products the slider range goes to 2000, so the part above 1000 is
                // hyperdrive; without products it ends at 1000.
                slider.setHyperdriveEnabled(productList.size() > 0);
                slider.setMaximumBound(productList.size() == 0 ? 1000 : 2000);
                slider.setIntensityValue(colorList.get(id));
                slider.setListener(mSliderChangeListener);

                mPowerSliders.add(slider);
            }

            // Applies the power caps right after building, so the sliders show capped values as
            // soon as they exist.
            if (mPowerSliders.size() > 0) {
                 updateSliders(null, true);
            }

            mPowerLevel.setVisibility(productList.size() == 0 ? View.GONE : View.VISIBLE);
            mPowerLevelLabels.setVisibility(productList.size() == 0 ? View.GONE : View.VISIBLE);
            updateSpectrum();
            mView.setVisibility(View.VISIBLE);
        });
    }

    public void updateSpectrum() {
        // Drawing is posted to the handler, so it runs after any colorList change already made in
        // the current message.
        if (mHandler != null) mHandler.post(() -> mSpectrum.drawSpectrum(colorList));
    }

    public void sendIntensities() {
        if (delegate != null) {
            delegate.onModifyingPoint();
            // The devices sent to are those whose saddle flag differs from isSaddle; when
            // delegate.getSchedule() returns null, no device passes.
            demoHandler.send(colorList, delegate.timeout(), tank.devices.filter(d -> (d.model.isSaddle() != isSaddle && delegate.getSchedule() != null)));
        }
        updateSpectrum();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);

        // Each channel present in colorList is saved as a double under its VisualID name.
        for (VisualID id : VisualID.values()) {
            if (colorList.visuals().contains(id))
                saveInstanceState.putDouble(id.toString(), colorList.get(id));
        }
        saveInstanceState.putString("PRODUCT_LIST", new Gson().toJson(productList));
        saveInstanceState.putBoolean(KEY_DISPLAYING_GRAPH, mDisplayingGraph);
        saveInstanceState.putBoolean(KEY_SADDLE, isSaddle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending slider and spectrum work for the destroyed view; nulling the handler makes
        // later populateSliders and updateSpectrum calls return without posting.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The parent fragment must implement MobiusSlidersDelegate. If it does not, the cast
            // fails, the trace is printed and delegate keeps its old value; with a null delegate,
            // sendIntensities only redraws the spectrum.
            delegate = (MobiusSlidersDelegate) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ever sets the flag to true; onCreateView reads it to choose graph mode, so it needs to
     * be called before the view is created.
     */
    public void setDisplayingGraph() {
        this.mDisplayingGraph = true;
    }

    private void updateSliders(VisualID targetId, boolean updateAll) {
        // Without products there is no power budget: sliders just get their colorList value on a 0
        // to 1000 range, and only when updateAll is set.
        if (productList.size() == 0) {
            if (updateAll) for (MobiusSlider slider : mPowerSliders) {
                slider.updateValues(colorList.get(slider.getColor()), 1000);
            }
            return;
        }

        // Order matters: intensities are first lowered to fit each product's maxPower, so the
        // wattage summary and caps below are computed from the reduced values.
        adjustIntensities(targetId, colorList, productList);

        //  Calculate new max intensities and set power level values
        HashMap<VisualID, Double> max = getAvailableMax(colorList, productList);
        HashMap<UUID, Double> powerSummary = getWattUsage(colorList, productList);
        ArrayList<PowerLevel.Entry> entries = new ArrayList<>();
        for (MobiusProduct product : productList) {
            entries.add(new PowerLevel.Entry(powerSummary.get(product.getId()), product.getMaxPower(), product.getType()));
        }
        mPowerLevel.setValues(entries);

        //  Update slider values
        for (MobiusSlider slider : mPowerSliders) {
            double intensity = colorList.get(slider.getColor());
            double availableMax = max.get(slider.getColor());
            // The slider shows the intensity clipped to the remaining cap, while colorList keeps
            // its own value.
            double maxIntensity = Math.min(intensity, availableMax);
            slider.updateValues(maxIntensity, availableMax);
        }
    }

    /**
     * Finds the maximum possible intensity for each channel
     * in a list of colors inputs for a given list of lights
     * @param colors: channel inputs
     * @param productList: list of products to check
     * @return map of intensities for each channel
     */
    public static HashMap<VisualID, Double> getAvailableMax(LightPrimitive colors,
                                                            ArrayList<MobiusProduct> productList) {
        // Caps start at 1000 for every channel in colors and rise to 2000 for any channel listed
        // in some product's hdPower. Each product then lowers a channel's cap to the intensity
        // reachable with its spare watts, and the Math.min keeps the smallest cap across products.
        HashMap<VisualID, Double> max = new HashMap<>();
        //  Get power sum informations
        HashMap<UUID, Double> powerSummary = getWattUsage(colors, productList);

        //  Calculate max intensity for each color channel
        //  get base intensity value
        for (VisualID id : colors.visuals()) max.put(id, 1000.0);
        //  check for hyperdrive
        for (MobiusProduct product : productList) {
            for(Map.Entry<VisualID, Double> entry : product.getHdPower().entrySet()) {
                max.put(entry.getKey(), 2000.0);
            }
        }
        //  calculate available power
        for (MobiusProduct product : productList) {
            for(Map.Entry<VisualID, Double> entry : product.getHdPower().entrySet()) {
                double currentIntensity = colors.visuals().contains(entry.getKey()) ? colors.get(entry.getKey()) : 0;
                double hdWatts = entry.getValue();
                double normalWatts = product.getNormalPower().get(entry.getKey());
                double currentWatts = wattsFromIntensity(currentIntensity, normalWatts, hdWatts);
                double value = powerSummary.get(product.getId());
                // If the channel can reach full hdWatts within the product's spare watts, it may
                // go to 2000; otherwise its watts may grow by the spare amount, floored at zero.
                // Example: maxPower 100, usage 90, normalWatts 40, hdWatts 100, channel at 1000
                // (40 W). The gap of 60 exceeds the spare 10, giving 50 W, which
                // intensityFromWatts turns into about 1166.7.
                double newCurrentWatts = hdWatts - currentWatts < product.getMaxPower() - value ? hdWatts : Math.max(0, product.getMaxPower() - value) + currentWatts;
                double availableIntensity = intensityFromWatts(newCurrentWatts, normalWatts, hdWatts);
                availableIntensity = Math.min(availableIntensity, max.get(entry.getKey()));
                max.put(entry.getKey(), availableIntensity);
            }
        }
        return max;
    }

    /**
     * Converts intensity to watts based on given intensity
     */
    public static double wattsFromIntensity(double intensity, double normalWatts, double hdWatts) {
        // Intensity from 0 to 1000 scales linearly up to normalWatts, and from 1000 to 2000 adds
        // up to hdWatts minus normalWatts, so 2000 uses hdWatts in total. Example: normal 40, hd
        // 100, intensity 1500 gives 40 + 500 * 60 / 1000 = 70 W.
        double watts = 0;
        watts += Math.min(intensity, 1000) * normalWatts / 1000;
        watts += Math.max(intensity - 1000, 0) * (hdWatts - normalWatts) / 1000;
        return watts;
    }

    /**
     * Converts watts to intensity based on watts given
     */
    public static double intensityFromWatts(double watts, double normalWatts, double hdWatts) {
        // Inverse of wattsFromIntensity: 20 W with normal 40 gives 500, and 70 W with normal 40
        // and hd 100 gives 1000 + 30000 / 60 = 1500. Results cap at 2000, and when hdWatts is not
        // above normalWatts, any watts at or past normal give 1000.
        if (watts < normalWatts) {
            return 1000 * watts / normalWatts;
        } else {
            double divideBy = hdWatts - normalWatts;
            return divideBy > 0 ? Math.min(((1000 * (watts - normalWatts)) / divideBy) + 1000, 2000) : 1000;
        }
    }

    /**
     * Lowers intensity on other lights in the group if
     * power limits are exceeded
     * @param targetId: ignore for the calculation
     * @param colors: channel inputs
     * @param productList: list of products to check
     */
    public static void adjustIntensities(VisualID targetId, LightPrimitive colors,
                                         ArrayList<MobiusProduct> productList) {
        // For each product over its maxPower, every pass lowers each of its channels above 1000 by
        // one step, except targetId, and subtracts the watts saved from the running total. Passes
        // stop when the total fits, when no channel could be lowered, or after 1000 passes.
        // Channels at or below 1000 are not lowered here.
        for (MobiusProduct product : productList) {
             // Usage is recomputed from colors for each product, so reductions to shared channels
             // made for an earlier product are already counted.
             double value = getWattUsage(colors, productList).get(product.getId());
             int iterations = 0;
             while (value > product.getMaxPower() && iterations < 1000) {
                 boolean changed = false;
                 for (Map.Entry<VisualID, Double> entry : product.getHdPower().entrySet()) {
                     double intensity = colors.get(entry.getKey());
                     //  Only lower channels in the hyperdrive range
                     if (intensity > 1000 && entry.getKey() != targetId && intensity > 0) {
                         double normalWatts = product.getNormalPower().get(entry.getKey());
                         double hdWatts = entry.getValue();
                         double newIntensity = intensity - 1;

                         double oldWatts = wattsFromIntensity(intensity, normalWatts, hdWatts);
                         double newWatts = wattsFromIntensity(newIntensity, normalWatts, hdWatts);
                         // colors is changed in place, so the caller's colorList holds the lowered
                         // values afterwards.
                         colors.set(entry.getKey(), (short)newIntensity);
                         value -= (oldWatts - newWatts);
                         changed = true;
                     }
                 }
                 //  Stop when no channel could be lowered
                 if (!changed) iterations = 1000;
                 iterations++;
             }
        }
    }

    /**
     * Get current power usages of a channel group
     * @param colors: channel inputs
     * @param productList: list of products to check
     * @return: map of watt usage for each product id
     */
    public static HashMap<UUID, Double> getWattUsage(LightPrimitive colors, ArrayList<MobiusProduct> productList) {
        // Each product's usage sums wattsFromIntensity over the channels in its hdPower map, using
        // the intensity stored in colors for each.
        HashMap<UUID, Double> summary = new HashMap<>();

        for (MobiusProduct product : productList) {
            double value = 0;
            for (Map.Entry<VisualID, Double> entry : product.getHdPower().entrySet()) {
                double normalWatts = product.getNormalPower().get(entry.getKey());
                double hdWatts = entry.getValue();
                double intensity = colors.get(entry.getKey());
                value += wattsFromIntensity(intensity, normalWatts, hdWatts);
            }

            summary.put(product.getId(), value);
        }
        return summary;
    }

    /**
     * Averages the max percentage of each channel over the products, at least 100
     * @param colors: channel inputs
     * @param productList: list of products to check
     * @return Map of max percentages for each channel
     */
    public static HashMap<VisualID, Double> getMaxPercentage(LightPrimitive colors,
                                                             ArrayList<MobiusProduct> productList) {
        // Example: products giving 150 and 200 for a channel average to 175. Products without an
        // entry are left out of the count, and a channel that no product lists gives 0 / 1 = 0,
        // raised to the floor of 100.
        HashMap<VisualID, Double> max = new HashMap<>();
        for (VisualID id : colors.visuals()) {
            double sum = 0;
            int count = 0;
            for (MobiusProduct product : productList) {
                Double hdPercentage = product.getMaxPercentage().get(id);
                if (hdPercentage != null) {
                    count++;
                    sum += hdPercentage;
                }
            }

            sum /= Math.max(count, 1);
            sum = Math.max(sum, 100);
            max.put(id, sum);
        }
        return max;
    }

    /**
     * Generates the string based on intensity and hd values
     */
    public static String getPercentString(double intensity, double maxHdPercent, double maxPctPercent, String LP) {
        // LP is a format string taking one rounded whole number. maxHdPercent 100 uses the
        // intensity as is and 1000 divides it by 10. Otherwise 0 to 1000 maps to 0 to 100, and
        // each 1000 above that adds maxPctPercent minus 100, so 1500 with maxPctPercent 200 gives
        // 100 + 500 * 100 / 1000 = 150.
        if (maxHdPercent == 100) {
            return String.format(LP, Math.round(intensity));
        } else if (maxHdPercent == 1000) {
            return String.format(LP, Math.round(intensity/10));
        } else {
            return String.format(LP, Math.round(Math.min(100, intensity /10) +
                    (Math.max(0, intensity - 1000)) *  (maxPctPercent - 100)/1000));
        }
    }

    /**
     * Supplies LiveDemoHandler with the tank selected in onCreate.
     */
    @Override
    public Tank getTank() {
        return tank;
    }

    /**
     * Replaces the list by reference; the slider views reflect it only after populateSliders runs
     * again, and onCreateView uses it for the power level visibility.
     */
    public void setProductList(List<MobiusProduct> productList) {
        this.productList = productList;
    }
}
