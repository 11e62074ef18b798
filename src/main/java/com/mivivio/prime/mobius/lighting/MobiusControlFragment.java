/*
 * Drives the lighting schedule tab for the selected tank's lighting devices, filtered by the
 * saddle flag. When the view is created or shown again, getSchedules loads the schedule-related
 * features one device at a time, each update callback starting the next. Then updateDisplay adds
 * missing sunrise and sunset points, builds one collapsed PointSchedule across the devices and
 * hands colours and product power data to the child graph and slider fragments. Easy setup and
 * point editing back up that shared schedule, show a pop-up pane over the hidden graph, and then
 * either save it or revert it. The options menu, the dirty-schedule dialog and the ramp result all
 * act on the same schedule and save it through the graph fragment.
 */
package com.mivivio.prime.mobius.lighting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import com.mivivio.prime.mobius.flow.DirtyScheduleDialog;
import com.mivivio.prime.mobius.flow.PumpLogger;
import com.mivivio.prime.primeControl.controller.GraphFragment;
import com.mivivio.prime.primeControl.model.RampModel;
import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;

import org.javatuples.Pair;

public class MobiusControlFragment extends MobiusTabBaseFragment implements MobiusSlidersFragment.MobiusSlidersDelegate, MobiusGraphFragment.MobiusGraphDelegate, GraphFragment.OnClickListener, MobiusEasySetupFragment.MobiusEasySetupDelegate, DirtyScheduleDialog.OnClose {

    /**
     * Middle part of the firmware version string that getMaxVisualValue builds for its threshold,
     * so the threshold reads "1.2.16".
     */
    static String versionSeparator = ".2.";

    private FragmentManager mFragmentManager;
    private ProgressBar mProgressBar;
    private FrameLayout mGraphContainer;

    private MobiusGraphFragment mGraphFragment;
    private MobiusSlidersFragment mGraphSliders;

    /**
     * Set while the easy setup pane is in the pop-up container. viewWillDisappear and the home
     * button use it to decide whether the backed-up settings must be reverted or confirmed.
     */
    private boolean mIsEasySetupVisible = false;
    private boolean mIsModifyPointVisible = false;

    /**
     * Combined schedule that all child panes edit. It is built lazily by updateDisplay from every
     * device and cleared by reload so that it is rebuilt.
     */
    private PointSchedule schedule;

    private LightPrimitive colorList = new LightPrimitive(new Hashtable<>());
    public List<MobiusProduct> productList = new List<>();

    boolean firstLoad = true;

    private static final String KEY_SADDLE = "KEY_SADDLE";
    private boolean isSaddle = false;

    /**
     * Stores the saddle flag in the arguments bundle under KEY_SADDLE before the fragment is
     * attached.
     */
    public static MobiusControlFragment createInstance(boolean isSaddle) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_SADDLE, isSaddle);

        MobiusControlFragment fragment = new MobiusControlFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mFragmentManager = getChildFragmentManager();

        // Keeps only lighting devices whose model saddle flag matches this fragment's flag. When
        // no tank is selected, devices is not assigned here.
        tank = TankList.list(getContext()).getSelectedTank();
        if (tank != null) {
            devices = tank.devices.filter(d -> d.primitive.category() == M.DeviceCategory.Lighting && d.model.isSaddle() == isSaddle);
        }
    }

    private List<TDevice> devices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_director_control, container, false);

        System.out.println("Create View");

        mProgressBar = rootView.findViewById(R.id.progressBar);
        mGraphContainer = rootView.findViewById(R.id.fragment_graph);

        // The graph fragment is added at once. The sliders fragment is only created here; it stays
        // off screen until onModifyPoint replaces it with a fresh instance in the pop-up
        // container.
        mGraphFragment = new MobiusGraphFragment();
        mGraphFragment.isSaddle = isSaddle;
        mFragmentManager.beginTransaction().add(R.id.fragment_graph, mGraphFragment, "graph_fragment").commit();

        mGraphSliders = new MobiusSlidersFragment();
        mGraphSliders.isSaddle = isSaddle;

        // getSchedules sets busyGettingSchedule before updateDisplay runs, so the progress bar
        // shows instead of the graph while the first device loads.
        getSchedules();
        updateDisplay();

        if (mTabInterface != null) mTabInterface.setTabsVisible(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

        return rootView;
    }

    private boolean busyGettingSchedule = false;

    @Override
    public void viewWillAppear() {
        // Clears the fetch guard so a fetch started while this tab was hidden cannot block the
        // next one. Fetching restarts for unloaded devices unless a fetch is still in flight,
        // whose callback goes on with the next device.
        boolean fetching = busyGettingSchedule;
        busyGettingSchedule = false;

        if (!fetching && devices.contains(d -> d.loaded(Schedule.class) == null)) getSchedules();
        updateDisplay();
        if (mTabInterface != null) mTabInterface.setTabsVisible(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void viewWillDisappear() {
        // Undoes the changes from an open edit pane, using the copy taken by backUpCurrentSettings
        // when the pane opened.
        if (mIsModifyPointVisible || mIsEasySetupVisible) {
            this.schedule.revertToPreviousSetting();
        }
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    private Tank tank;

    @Override
    public String getTitle(Context context) {
        tank = TankList.list(context).getSelectedTank();
        if (tank != null) return tank.getName();
        return "";
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        // The product list is stored as Gson JSON. restoreInstanceState reads it back with a
        // TypeToken for the same List type.
        bundle.putString("PRODUCT_LIST", (new Gson()).toJson(this.productList));
        bundle.putBoolean(KEY_SADDLE, isSaddle);
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        // Clearing firstLoad marks the fragment as restored rather than newly created.
        firstLoad = false;
        if (bundle.containsKey("PRODUCT_LIST")) {
            this.productList = (new Gson()).fromJson(bundle.getString("PRODUCT_LIST"), new TypeToken<List<MobiusProduct>>() {}.getType());
        }
        isSaddle = bundle.getBoolean(KEY_SADDLE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem buttonControlToggle = menu.findItem(R.id.action_control_toggle);
        final MenuItem buttonEffects = menu.findItem(R.id.action_effects);
        final MenuItem buttonSave = menu.findItem(R.id.action_save);

        // The menu may not hold these items yet, so the method stops until all three exist.
        if (buttonControlToggle == null || buttonEffects == null || buttonSave == null) {
            return;
        }

        boolean hasUnloaded = devices.contains(d -> (d.loaded(Schedule.class) == null));

        buttonControlToggle.setVisible(mIsModifyPointVisible);
        // Effects is offered only when every device has a loaded schedule and no edit pane is
        // open. Save shows when at least one device schedule reports dirty.
        buttonEffects.setVisible(!hasUnloaded && !mIsEasySetupVisible && !mIsModifyPointVisible);
        buttonSave.setVisible(devices.contains(d -> d.schedule != null && d.schedule.dirty()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_mobius_control, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_control_toggle) {
            if (mIsModifyPointVisible) {
                // The toggle is acted on only while the point sliders are showing, because
                // mGraphSliders is the fragment in the pop-up only then.
                mGraphSliders.toggleControl(item);
            }
        } else if (item.getItemId() == R.id.action_effects) {
            mTabInterface.push(MobiusEffectsFragment.createInstance(isSaddle));
        } else if (item.getItemId() == R.id.action_save) {
            mGraphFragment.saveRamp();
        } else if (item.getItemId() == android.R.id.home) {
            // With an edit pane open, the home button asks whether to keep the changes instead of
            // navigating. Yes commits through the matching finish method, no reverts through the
            // matching undo method, and the event is consumed.
            if (mIsEasySetupVisible || mIsModifyPointVisible) {
                // Show dialog to ask
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.accept);
                alert.setMessage(R.string.keep_changes);

                // Set listeners
                alert.setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
                    if (mIsEasySetupVisible) {
                        onUndoEasySetup();
                    } else {
                        onUndoModifyingPoint();
                    }
                });

                alert.setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    if (mIsEasySetupVisible) {
                        onFinishEasySetup();
                    } else {
                        onFinishModifyingPoint();
                    }
                });

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 837 carries a ramp result. Other codes are ignored.
        if (requestCode == 837) {
            List<M.VisualID> visuals = new List<>();
            // Collects every device's visuals into one list, with no de-duplication. Devices
            // without visuals add nothing.
            devices.each(d -> {
                visuals.addAll(d.visuals != null ? d.visuals.values() : new List());
            });

            Integer maxSize = null;
            // maxSize becomes the smallest number of Schedule1 indexes supported by any device.
            // For example, arrays of 24 and 12 give 12, because the first comparison is against
            // 10000 and the next against 24. If no device reports an array, it falls to 0.
            for (TDevice d : devices) {
                if (d.isSupported(M.C2Attribute.Schedule1)) {
                    short[] maxIndexesArray = d.supportedIndexes(M.C2Attribute.Schedule1);
                    if (maxIndexesArray != null) {
                        maxSize = Math.min(maxIndexesArray.length, maxSize == null ? 10000 : maxSize);
                    }
                }
            }

            maxSize = maxSize == null ? 0 : maxSize;

            // The ramp is written into the shared schedule and then saved to the devices straight
            // away.
            RampModel.getInstance().apply(schedule, productList, visuals, maxSize);
            mGraphFragment.saveRamp();
        }
    }

    //////////////////////////
    // Graph Slider Delegates
    //////////////////////////
    @Override
    public void easySetup() {
        mIsEasySetupVisible = true;

        MobiusEasySetupFragment easySetupFragment = new MobiusEasySetupFragment();
        // The backup must be taken before the pane opens, because undo and viewWillDisappear
        // revert to it.
        schedule.backUpCurrentSettings();
        easySetupFragment.productList = productList;
        easySetupFragment.isSaddle = isSaddle;
        this.getActivity().invalidateOptionsMenu();
        // The pane replaces the pop-up container and is put on the back stack, so the finish and
        // undo methods can close it with popBackStack. The graph is hidden meanwhile.
        mFragmentManager.beginTransaction().replace(R.id.fragment_pop_up, easySetupFragment).addToBackStack("easy_setup").hide(mGraphFragment).commit();
    }

    @Override
    public void onModifyPoint() {
        mIsModifyPointVisible = true;
        // A new sliders instance is made on each edit, with the product list and graph mode set
        // before the transaction attaches it.
        mGraphSliders = new MobiusSlidersFragment();
        mGraphSliders.isSaddle = isSaddle;

        schedule.backUpCurrentSettings();
        mGraphSliders.setDisplayingGraph();
        mGraphSliders.setProductList(productList);

        this.getActivity().invalidateOptionsMenu();
        mFragmentManager.beginTransaction().replace(R.id.fragment_pop_up, mGraphSliders).addToBackStack("modify_point").hide(mGraphFragment).commit();
    }

    @Override
    public void onFinishModifyingPoint() {
        // fixFlags is applied to the edited schedule before saving, so the saved ramp carries
        // corrected flags.
        this.schedule.fixFlags();
        mIsModifyPointVisible = false;
        mFragmentManager.popBackStack();
        mGraphContainer.setVisibility(View.VISIBLE);
        mGraphFragment.saveRamp();
        this.getActivity().invalidateOptionsMenu();
        mGraphFragment.refreshGraph();
    }

    @Override
    public void onUndoModifyingPoint() {
        // Reverts to the backup taken in onModifyPoint, then closes the pane without saving.
        mIsModifyPointVisible = false;
        this.schedule.revertToPreviousSetting();
        mFragmentManager.popBackStack();
        mGraphContainer.setVisibility(View.VISIBLE);
        this.getActivity().invalidateOptionsMenu();
        mGraphFragment.refreshGraph();
    }

    @Override
    public void onModifyingPoint() {

    }

    @Override public void onFinishEasySetup() {
        // Closes the easy setup pane and saves the shared schedule. Unlike onFinishModifyingPoint,
        // it does not call fixFlags first.
        mIsEasySetupVisible = false;
        mFragmentManager.popBackStack();
        mGraphContainer.setVisibility(View.VISIBLE);
        mGraphFragment.saveRamp();
        this.getActivity().invalidateOptionsMenu();
        mGraphFragment.refreshGraph();
    }

    @Override
    public void onUndoEasySetup() {
        mIsEasySetupVisible = false;
        this.schedule.revertToPreviousSetting();
        mFragmentManager.popBackStack();
        mGraphContainer.setVisibility(View.VISIBLE);
        this.getActivity().invalidateOptionsMenu();
        mGraphFragment.refreshGraph();
    }

    @Override public PointSchedule getSchedule() {
        return this.schedule;
    }

    /////////////////////
    // Data
    /////////////////////

    private void updateDisplay() {
        // The work is posted to the UI thread because getSchedules can reach this method from a
        // feature-update callback. Without an activity there is nothing to post to.
        final android.app.Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {

            activity.invalidateOptionsMenu();

            // The progress bar and the graph swap visibility on the fetch flag. Data is only
            // pushed to the child fragments once no fetch is running.
            mProgressBar.setVisibility(busyGettingSchedule ? View.VISIBLE : View.GONE);
            mGraphContainer.setVisibility(!busyGettingSchedule ? View.VISIBLE : View.GONE);
            if (!busyGettingSchedule) {
                for (TDevice device : devices) {
                    if (!(device.schedule instanceof PointSchedule)) continue;
                    // Only point schedules on devices with known visuals and a missing sunrise or
                    // sunset point get repaired here.
                    if (device.visuals != null  && (((PointSchedule)device.schedule).getSunrisePoint() == null || ((PointSchedule)device.schedule).getSunsetPoint() == null)) {

                        ((PointSchedule) device.schedule).fixFlags();

                        Point sunrisePoint = ((PointSchedule) device.schedule).getSunrisePoint();
                        Point sunsetPoint = ((PointSchedule) device.schedule).getSunsetPoint();

                        // getTimeWithoutPoint is asked for a free time starting from 480 with the
                        // large interval. A null result means no point is added.
                        Integer sunrise = ((PointSchedule) device.schedule).getTimeWithoutPoint(480, device.schedule.INTERVAL_LG(), true);

                        if (sunrisePoint == null && sunrise != null) {
                            LightPrimitive sunriseLight = new LightPrimitive(new Hashtable<>());
                            // Each new point sets Brightness to 1000 and every other visual to 0.
                            // Sunrise points get flag 6 and sunset points get flag 10.
                            device.visuals.values().each(v -> sunriseLight.add(v, v == M.VisualID.Brightness ? (short)1000 : (short)0));
                            Point p = new Point(sunrise, sunriseLight);
                            p.set((byte)6);
                            device.schedule.add(p);
                        }

                        Integer sunset = ((PointSchedule) device.schedule).getTimeWithoutPoint(1020, device.schedule.INTERVAL_LG(), true);

                        if (sunsetPoint == null && sunset != null) {
                            LightPrimitive sunsetLight = new LightPrimitive(new Hashtable<>());
                            device.visuals.values().each(v -> sunsetLight.add(v, v == M.VisualID.Brightness ? (short)1000 : (short)0));
                            Point p = new Point(sunset, sunsetLight);
                            p.set((byte)10);
                            device.schedule.add(p);
                        }
                    }
                }

                // The collapsed schedule is built only once and kept afterwards. A rebuild needs
                // reload to set it back to null.
                if (schedule == null) {
                    schedule = PointSchedule.collapsedSchedule(devices);
                }

                // The slider colours come from the intensities at time 0 in the collapsed
                // schedule.
                this.colorList = schedule.getIntensitiesAtTime(0).getValue0();
                productList = getProductList(devices);
                mGraphSliders.colorList = colorList;
                mGraphSliders.productList = productList;

                mGraphSliders.populateSliders();

                mGraphFragment.productList = productList;
                mGraphFragment.refreshGraph();

                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }
        });
    }

    private void getSchedules() {
        // Fetching happens only while this fragment tops the tab stack. Otherwise the flag is
        // cleared, so viewWillAppear can start again later.
        if (getActivity() == null || mTabInterface == null || !(mTabInterface.getTabStacker().getCurrentTopFragment() instanceof MobiusControlFragment))  {
            busyGettingSchedule = false;
            return;
        }

        final TDevice device = devices.find(d -> d.loaded(Schedule.class) == null);
        System.out.println("Device: " + device + " " + busyGettingSchedule);
        if (device != null) {
            // When a fetch is already running, nothing more is requested, so only one device loads
            // at a time.
            if (!busyGettingSchedule) {
                busyGettingSchedule = true;
                List<Class <? extends Feature>> features = new List <Class<? extends Feature>>() {{
                    add(Schedule.class);
                    add(LunarInfo.class);
                    add(AcclimationInfo.class);
                    add(MaxPower.class);
                    add(NormalPower.class);
                    add(Visuals.class);
                }};
                // The callback clears the flag and calls this method again, so the next unloaded
                // device is fetched. Once none is left, the else branch finishes the load.
                Feature.updateFeatures(getContext(), device, features, r -> {
                    busyGettingSchedule = false;
                    getSchedules();
                });
            }
        } else {
            // Runs once every device is loaded: it shows the data, starts PumpLogger for the tank
            // and checks for unsaved device schedules.
            busyGettingSchedule = false;
            updateDisplay();
            PumpLogger.run(getContext(), tank);
            checkForDirtySchedule();
        }
    }

    private void checkForDirtySchedule() {
        // loaded returns null before a load completes, so it is null-checked before being used as
        // a boolean.
        if (devices.contains(d -> d.loaded(Schedule.class) != null && d.loaded(Schedule.class) && d.schedule != null && d.schedule.dirty())) {
            if (getActivity() == null) return;

            getActivity().runOnUiThread(() -> {
                DirtyScheduleDialog dialog = new DirtyScheduleDialog();
                dialog.show(getChildFragmentManager(), "dirty_dialog");
            });
        }
    }

    @Override
    public void reload(DirtyScheduleDialog dialog) {
        // Clearing the schedules and their loaded markers makes getSchedules fetch every device
        // again. The null shared schedule makes updateDisplay rebuild the collapsed one.
        schedule = null;
        for (TDevice d : devices) {
            d.schedule = null;
            d.clearLoaded(Schedule.class);
        }
        getSchedules();
    }

    @Override
    public void save(DirtyScheduleDialog dialog) {
        // Keeping the device schedules means saving them now, through the same path the Save
        // button uses.
        mGraphFragment.saveRamp();
    }

    @Override
    public void setSchedule(PointSchedule schedule) {
        // The new schedule is stored first. The code below then decides whether it must also be
        // pushed to every device.
        this.schedule = schedule;

        List<List<TDevice>> visualTables = new List<>();
        List<TDevice> selected = new List<>();

        // Groups the devices by identical visual sets, each group starting from the first
        // unselected device. Grouping stops at the first unselected device whose visuals are null.
        TDevice d = devices.first(_d -> !selected.contains(_d));
        while (d != null && d.visuals != null) {
            selected.add(d);
            TDevice t = d;
            List<TDevice> temp = new List<TDevice>() {{add(t);}};
            // A device joins the group when its visuals match those of the group's first device,
            // element by element.
            TDevice o = devices.first(_d -> !selected.contains(_d) && _d.visuals != null && _d.visuals.values().elementsEqual(t.visuals.values()));
            while (o != null) {
                selected.add(o);
                temp.add(o);
                TDevice p = d;
                o = devices.first(_d -> !selected.contains(_d) && _d.visuals != null && _d.visuals.values().elementsEqual(p.visuals.values()));
            }
            visualTables.add(temp);
            d = devices.first(_d -> !selected.contains(_d));
        }

        // For each group led by a point schedule, the CRC of every member is compared with the
        // leader's. At the first mismatch, the new schedule is applied to all devices, not just
        // that group, and the method returns.
        for (List<TDevice> visualTable : visualTables) {
            Schedule a = visualTable.get(0).schedule;
            if (!(a instanceof PointSchedule)) continue;
            short aCrc = a.crc(null, (short)-1);
            if (visualTable.contains(_d -> _d.schedule != null && _d.schedule.crc(null, (short)-1) != aCrc)) {
                for (TDevice _d : devices) {
                    Schedule.apply(_d, schedule);
                }
                return;
            }
        }
    }

    public static List<MobiusProduct> getProductList(List<TDevice> devices) {
        List<MobiusProduct> productList = new List<>();

        for (TDevice device : devices) {
            MobiusProduct mobiusProduct = new MobiusProduct();
            mobiusProduct.setType(device.model.getShortName());
            mobiusProduct.setModel(device.model);

            // A product is built only when both power tables exist. Otherwise the device is
            // skipped without being added.
            if (device.normalPower == null || device.maxPower == null) continue;

            for (Pair<Byte, Integer> power : device.normalPower.entries) {
                // Each normal-power channel is paired with the max-power entry that has the same
                // channel byte. Channels whose byte maps to no VisualID, or where either power is
                // 0, are left out.
                Pair<Byte, Integer> maxPower = device.maxPower.entries.find(p -> p.getValue0().equals(power.getValue0()));
                M.VisualID visual = M.VisualID.getVisualID(power.getValue0());
                if (maxPower != null && visual != null && power.getValue1() != 0 && maxPower.getValue1() != 0) {
                    mobiusProduct.getHdPower().put(visual, (double) maxPower.getValue1());
                    mobiusProduct.getNormalPower().put(visual, (double) power.getValue1());
                    // The product's max power is the sum of the normal power of the channels it
                    // keeps.
                    mobiusProduct.setMaxPower(mobiusProduct.getMaxPower() + power.getValue1());

                    Integer hardCodedMax = getMaxVisualValue(device, visual);

                    // The max percentage is the max value divided by the normal power, times 100.
                    // For example, a max of 20000 over a normal power of 10000 gives 200.0. The
                    // firmware-dependent value from getMaxVisualValue takes the place of the
                    // device's max power when it is not null.
                    mobiusProduct.getMaxPercentage().put(visual, (double)(hardCodedMax == null ? maxPower.getValue1() : hardCodedMax) * 100.0 / power.getValue1());
                }
            }

            // A product is kept only if it has at least one channel, and only if no product
            // already in the list is equal to it.
            if (mobiusProduct.getNormalPower().size() > 0 && mobiusProduct.getHdPower().size() > 0 && !productList.contains(p -> p.isEqual(mobiusProduct))) productList.add(mobiusProduct);
        }

        return productList;
    }

    static Integer getMaxVisualValue(TDevice device, M.VisualID visual) {
        // The per-visual values apply only when the device reports QCA4020 firmware at or above
        // the "1.2.16" code. Without that firmware entry, the method returns null.
        Pair<M.FirmwareType, String> firmware = device.currentFirmwares().find(f -> f.getValue0() == M.FirmwareType.QCA4020Firmware);
        if (firmware == null || CommDevice.getFirmwareCode(firmware.getValue1()) < CommDevice.getFirmwareCode("1" + versionSeparator + "16")) return null;

        // Returns a fixed value for each visual on four models. Any other model, or a visual
        // without a case, gives null, so getProductList uses the device's reported max power
        // instead.
        switch (device.model) {
            case PrimeSixteenHD:
                switch (visual) {
                    case CoolWhite:
                        return 16464;
                    case Blue:
                        return 16848;
                    case DeepRed:
                        return 4584;
                    case Violet:
                        return 5808;
                    case UV:
                        return 5808;
                    case Green:
                        return 5784;
                    case RoyalBlue:
                        return 16800;
                    default:
                        return null;
                }
            case HydraThirtyTwoHD:
                switch (visual) {
                    case CoolWhite:
                        return 33084;
                    case Blue:
                        return 34524;
                    case DeepRed:
                        return 7992;
                    case Violet:
                        return 9972;
                    case UV:
                        return 10116;
                    case Green:
                        return 10116;
                    case RoyalBlue:
                        return 33012;
                    default:
                        return null;
                }
            case HydraSixtyFourHD:
                switch (visual) {
                    case CoolWhite:
                        return 67356;
                    case Blue:
                        return 68040;
                    case DeepRed:
                        return 12744;
                    case Violet:
                        return 17676;
                    case UV:
                        return 17568;
                    case Green:
                        return 18036;
                    case RoyalBlue:
                        return 66960;
                    default:
                        return null;
                }
            case PrimeSixteenHdFw:
                switch (visual) {
                    case DeepRed:
                        return 4320;
                    default:
                        return null;
                }
        }

        return null;
    }

    @Override
    public short timeout() {
        // The timeout this tab reports is 10.
        return 10;
    }
}
