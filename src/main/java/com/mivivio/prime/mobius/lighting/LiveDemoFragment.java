/*
 * Live-control screen that hosts a MobiusSlidersFragment for the selected tank's VisualV1 devices.
 * onCreate picks the devices, and onCreateView adds the sliders child or reuses it, then calls
 * getVisuals and updateDisplay. getVisuals fetches missing Visuals, MaxPower and NormalPower
 * features one device at a time and chains itself from its callback. busyGetting stops
 * updateDisplay from rebuilding while a fetch is outstanding. updateDisplay builds one slider
 * value per visual id found across the devices and hands that list and the product list to the
 * sliders.
 */
package com.mivivio.prime.mobius.lighting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;

public class LiveDemoFragment extends MobiusTabBaseFragment implements MobiusSlidersFragment.MobiusSlidersDelegate {

    private LightPrimitive colorList = new LightPrimitive(new Hashtable<M.VisualID, Short>());
    public List<MobiusProduct> productList = new List<>();
    private FrameLayout mFragmentContainer;
    private ProgressBar mProgressBar;
    boolean firstLoad = true;
    private List<TDevice> devices;
    private MobiusSlidersFragment mSliders;
    private FragmentManager mFragmentManager;

    private static final String LIVE_DEMO_SETTINGS = "LIVE_DEMO_SETTINGS";
    private static final String KEY_LIVE_DEMO_SADDLE_WARNING = "LIVE_DEMO_SADDLE_WARNING";

    public LiveDemoFragment() {
    }

    /**
     * @return A new instance of fragment LiveDemoFragment.
     */
    public static LiveDemoFragment createInstance() {
        Bundle args = new Bundle();
        LiveDemoFragment fragment = new LiveDemoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept from onCreate so onCreateView can find or add the sliders child.
        mFragmentManager = getChildFragmentManager();
        Tank thisTank = TankList.list(getContext()).getSelectedTank();
        if (thisTank != null) {
            // devices is assigned only when a selected tank exists.
            devices = thisTank.devices.filter(d -> d.primitive == M.PrimitiveType.VisualV1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_director_control, container, false);
        mProgressBar = v.findViewById(R.id.progressBar);
        mFragmentContainer = v.findViewById(R.id.fragment_pop_up);
        mFragmentContainer.setVisibility(View.VISIBLE);
        // INVISIBLE hides the graph but keeps its layout space.
        v.findViewById(R.id.fragment_graph).setVisibility(View.INVISIBLE);
        // Looking the child up by tag after recreation stops a second sliders fragment from being
        // added.
        mSliders = (MobiusSlidersFragment) mFragmentManager.findFragmentByTag("sliders_fragment");
        if (mSliders == null) {
            mSliders = new MobiusSlidersFragment();
            mFragmentManager.beginTransaction().add(R.id.fragment_pop_up, mSliders, "sliders_fragment").commit();
        }
        getVisuals();
        updateDisplay();

        // The warning appears at most once, tracked in shared preferences, and only for more than
        // 7 saddle devices: 8 shows it and 7 does not. The flag is written before the dialog
        // opens.
        if (!hasShownWarning(getContext())) {
            if (devices.count(d -> d.model.isSaddle()) > 7) {
                setWarningShown(getContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.when_controlling_large_number_of_blade_devices_you_may_see_delays_in_live_demo);
                builder.setNeutralButton(R.string.okay, (d, w) -> {});
                builder.create().show();
            }
        }
        return v;
    }

    @Override
    public void viewWillAppear() {
        getVisuals();
        updateDisplay();
    }

    @Override
    public void viewWillDisappear() {
    }

    @Override
    public void saveInstanceState(Bundle b) {
        b.putString("PRODUCT_LIST", new Gson().toJson(productList));
    }

    @Override
    public void restoreInstanceState(Bundle b) {
        this.firstLoad = false;
        if (b.containsKey("PRODUCT_LIST")) {
            // The TypeToken carries the generic element type, which Gson needs because
            // List<MobiusProduct> loses it at runtime.
            productList = new Gson().fromJson(b.getString("PRODUCT_LIST"), new TypeToken<List<MobiusProduct>>(){}.getType());
        }
    }

    @Override
    public short timeout() {
        return 600;
    }

    @Override
    public PointSchedule getSchedule() {
        return null;
    }

    @Override
    public void setSchedule(PointSchedule schedule) {

    }

    @Override
    public void onModifyingPoint() {}

    @Override
    public void onUndoModifyingPoint() {}
    @Override
    public void onFinishModifyingPoint() {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem editItem = menu.findItem(R.id.action_control_toggle);
        MenuItem saveItem = menu.findItem(R.id.action_effects);
        if (editItem != null && saveItem != null) {
            editItem.setVisible(true);
            // In this screen the control toggle is shown and the effects item is hidden.
            saveItem.setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by parent fragments, so only this menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_mobius_control, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_control_toggle) {
            // Control toggling is handled by the sliders fragment; the call still falls through to
            // super.
            mSliders.toggleControl(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set while a feature fetch is running; it is cleared only in the fetch callback.
     */
    private boolean busyGetting = false;

    private void updateDisplay() {
        final android.app.Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                activity.invalidateOptionsMenu();


                // Skipped while a fetch runs; the fetch callback calls updateDisplay again once
                // the flag is cleared.
                if (!busyGetting) {
                    colorList = new LightPrimitive(new Hashtable<M.VisualID, Short>());
                    productList = MobiusControlFragment.getProductList(devices);
                    for (TDevice d : devices) {
                        if (d.visuals != null) {
                            for (M.VisualID id : d.visuals.values()) {
                                if (!colorList.visuals().contains(id)) {
                                    // Each id is added once across all devices. Brightness starts
                                    // at 1000 and every other id at 0, so two devices that both
                                    // report Brightness give one entry of 1000.
                                    colorList.add(id, id == M.VisualID.Brightness ? (short) 1000 : (short) 0);
                                }
                            }
                        }
                    }
                    mProgressBar.setVisibility(View.GONE);
                    mFragmentContainer.setVisibility(View.VISIBLE);
                    // The sliders read these lists only when populateSliders runs, so both must be
                    // assigned before that call.
                    mSliders.colorList = colorList;
                    mSliders.productList = productList;
                    mSliders.populateSliders();
                }
            });
        }
    }


    private void getVisuals() {
        // Get Visuals if we don't have them yet.
        if (getActivity() != null && mTabInterface != null &&
                mTabInterface.getTabStacker().getCurrentTopFragment() instanceof MobiusControlFragment) {
            // Picks the first device that is missing any of the three features.
            TDevice needUpdate = devices.find(d -> d.loaded(Visuals.class) == null || d.loaded(MaxPower.class) == null || d.loaded(NormalPower.class) == null);
            if (needUpdate != null && !busyGetting) {
                // The flag is set before the request so that repeated calls don't start a second
                // fetch.
                busyGetting = true;
                Feature.updateFeatures(getContext(), needUpdate, new List<Class<? extends Feature>>() {{
                    add(Visuals.class);
                    add(MaxPower.class);
                    add(NormalPower.class);
                }}, response -> {
                    busyGetting = false;
                    updateDisplay();
                    // Recursing continues with the next device still missing features, until find
                    // returns null.
                    getVisuals();
                });
            }
        }
    }


    /**
     * A null context reads as "not shown".
     */
    public static boolean hasShownWarning(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(LIVE_DEMO_SETTINGS, Context.MODE_PRIVATE);
           return sharedPreferences.getBoolean(KEY_LIVE_DEMO_SADDLE_WARNING, false);
        }
        return false;
    }

    private static void setWarningShown(Context context) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(LIVE_DEMO_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_LIVE_DEMO_SADDLE_WARNING, true);
            // apply() writes asynchronously; the in-memory value is updated at once.
            editor.apply();
        }
    }


}
