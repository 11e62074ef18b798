/*
 * Shows Bluetooth LE devices found by a scan in a grid with a sticky header per device category,
 * and lets the user select them or open a reset dialog for ones already on a network. A swipe or a
 * forced refresh clears the lists and starts a timed scan. While scanning, a registered broadcast
 * receiver calls updateList, which merges the central's peripherals into mDevices through the
 * delegate's validity and enabled checks. The adapter rebuilds sections, groups and filtered items
 * from mDevices on every call, so collapsing a category or changing the list only needs a data-set
 * notification. The device list survives recreation as JSON in the saved state.
 */
package com.mivivio.prime.mobius.deviceSetup.foundDevices;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.mivivio.prime.mobius.deviceSetup.resetConfigured.ResetConfiguredDialog;
import com.mivivio.prime.mobius.settings.PumpSettingsFragment;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.M.DeviceCategory;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;

/**
 * Its delegate comes from the host activity or the parent fragment in onAttach, and its callback
 * is invoked by the reset dialog it shows.
 */
public class FoundDevicesFragment extends Fragment implements ResetConfiguredDialog.Listener {
    
    /**
     * The delegate decides which scanned devices are listed (isDeviceValid) and which may be
     * selected (isDeviceEnabled), and hears about selection changes and long presses.
     */
    public interface FoundDevicesDelegate {
        boolean isDeviceValid(TDevice device);
        boolean isDeviceEnabled(TDevice device);
        void devicesChanged();
        void longPressed(List<TDevice> group);
        String getTankName();
    }
    
    /**
     * Bundle keys for the JSON device list and the pending-refresh flag.
     */
    private static final String KEY_DEVICE_LIST = "KEY_DEVICE_LIST";
    private static final String KEY_REFRESH_ON_RESUME = "REFRESH_ON_RESUME";
    
    /**
     * Request code passed with the Bluetooth permission request in onStart.
     */
    private static final int KEY_REQUEST_BLE = 5924;
    
    private SwipeRefreshLayout mSwipeRefresh;
    private DevicesFoundAdapter mAdapter;
    
    private FoundDevicesDelegate mDelegate;
    /**
     * Master list of listed devices; each grid item wraps one of these in a one-element group.
     */
    private List<TDevice> mDevices = new List<>();
    /**
     * Read once by onResume, which clears it before refreshing, so one request triggers one scan.
     */
    public boolean forceRefreshOnResume = false;
    
    
    /* ----------------------------------------------------------------------------------------------------------------------------------------
     * FRAGMENT LIFECYCLE
     * -------------------------------------------------------------------------------------------------------------------------------------- */
    
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        super.onCreateView(inflater, container, savedInstanceState);
        
        View rootView = inflater.inflate(R.layout.fragment_found_devices, container, false);
        
        // RETRIEVE STATE FROM SAVED INSTANCE
        if (savedInstanceState != null) {
            
            if (savedInstanceState.get(KEY_DEVICE_LIST) != null) {
                // Restores devices with the same Gson used by onSaveInstanceState; the refresh
                // flag is read only inside this branch.
                mDevices = TankList.getGson().fromJson(savedInstanceState.getString(KEY_DEVICE_LIST), new TypeToken<List<TDevice>>(){}.getType());
                forceRefreshOnResume = savedInstanceState.getBoolean(KEY_REFRESH_ON_RESUME);
            }
            
        }
        
        StickyGridHeadersGridView gridView = rootView.findViewById(R.id.grid);
        
        mSwipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this::userRefresh);
        
        gridView.setAdapter(mAdapter = new DevicesFoundAdapter());
        
        gridView.setOnItemClickListener((adapterView, view, i, l) -> {
            
            // Positions index the filtered list, which leaves out groups in collapsed categories,
            // so they line up with the visible items.
            List<TDevice> group = mAdapter.getItem(i);
            
            if (group != null && group.size() > 0) {
                // A valid pan id marks a device already on a network, which opens the reset dialog
                // instead of toggling selection.
                if (Tank.isValidPanId(group.get(0).panId)) {
                    ResetConfiguredDialog.create(mDelegate.getTankName(), group.get(0)).show(getChildFragmentManager(), "reset_dialog");
                } else if (mDelegate.isDeviceEnabled(group.get(0))) {
                    // The new state comes from the first device and is applied to every member, so
                    // a group is always selected or deselected as a whole.
                    boolean state = !group.get(0).selected;
                    for (TDevice device : group) {
                        device.selected = state;
                    }
                }
            }
            
            // Runs for every tap, even when nothing changed, so the delegate always re-reads the
            // selection.
            mAdapter.notifyDataSetChanged();
            mDelegate.devicesChanged();
            
        });
        
        gridView.setOnItemLongClickListener((parent, view, position, id) -> {
            mDelegate.longPressed(mAdapter.getItem(position));
            return true;
        });
        
        gridView.setOnHeaderClickListener((adapterView, view, l) -> {
            // The header id is used as an index into the current sections; ids beyond the list are
            // ignored.
            if (l >= getSections().size()) return;
            // Flips the stored flag for that category; a category with no entry counts as
            // expanded, so its first tap collapses it.
            mAdapter.collapsed.put(getSections().get((int) l), !mAdapter.getCollapsed(getSections().get((int) l)));
            mAdapter.notifyDataSetChanged();
        });
        
        return rootView;
        
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
        
        // Without the BLE feature only a toast is shown; otherwise missing permissions are
        // requested.
        if (getActivity() != null && !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), R.string.not_supported, Toast.LENGTH_SHORT).show();
        } else if (!BluetoothCentral.hasPermissions(getActivity())) {
            ActivityCompat.requestPermissions(getActivity(), BluetoothCentral.getRequiredPermissions(), KEY_REQUEST_BLE);
        }
        
    }
    
    public void onResume() {
        super.onResume();
        if (forceRefreshOnResume) {
            forceRefreshOnResume = false;
            userRefresh();
        }
    }
    
    public void onDestroy() {
        
        super.onDestroy();
        
        // Drops pending list updates and the delayed spinner stop so none run after the fragment
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        unregister();
        
    }
    
    @Override
    public void callback(TDevice device, boolean whichOne, boolean finished) {
        if (whichOne) {
            if (finished) {
                if (getActivity() != null) getActivity().runOnUiThread(this::updateList);
            } else {
                DeviceSetupActivity.showIfNoDevices(getActivity());
            }
        }
    }
    
    
    
    /* ----------------------------------------------------------------------------------------------------------------------------------------
     * BROADCAST LISTENER
     * -------------------------------------------------------------------------------------------------------------------------------------- */
    
    public void unregister() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored so this can be called at any time.
        try {
            if (getContext() != null) getContext().unregisterReceiver(mScanningBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {}
    }
    
    private void register() {
        if (getContext() != null) {
            // From Android 13 on, a dynamically registered receiver must declare whether it is
            // exported; this one is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(KEY_DEVICE_LIST, TankList.getGson().toJson(mDevices));
        savedInstanceState.putBoolean(KEY_REFRESH_ON_RESUME, forceRefreshOnResume);
    }
    
    /**
     * Every scan-update broadcast triggers a full merge of the current peripherals.
     */
    private final BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };
    
    private final Handler mHandler = new Handler();
    private void updateList() {
        // Posting through mHandler lets onDestroy cancel updates that have not run yet.
        mHandler.post(() -> {
            
            for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
                
                if (!(peripheral.getDevice() instanceof TDevice)) continue;
                
                TDevice foundDevice = (TDevice) peripheral.getDevice();
                
                // Without a delegate nothing can be judged valid, so no peripheral is added.
                if (mDelegate == null) continue;
                
                boolean stateValid = mDelegate.isDeviceValid(foundDevice);
                
                // contains and indexOf match by equality, so a rescanned device updates the stored
                // instance and keeps its user selection.
                if (mDevices.contains(foundDevice)) {
                    int index = mDevices.indexOf(foundDevice);
                    if (stateValid) {
                        TDevice device = mDevices.get(index);
                        device.rssi = foundDevice.rssi;
                        device.panId = foundDevice.panId;
                        device.flags = foundDevice.flags;
                        // Existing selection is kept; an unselected device is selected
                        // automatically when it asks for manual discovery and has no valid pan id.
                        // For example selected false, manualDiscovery true and an invalid pan id
                        // gives true, while a valid pan id leaves it false.
                        device.selected = device.selected || (foundDevice.flags.manualDiscovery && !Tank.isValidPanId(foundDevice.panId));
                        device.deviceSpecificData = foundDevice.deviceSpecificData;
                    } else {
                        // A device that is no longer valid is removed from the list.
                        mDevices.remove(index);
                    }
                } else if (stateValid) {
                    mDevices.add(foundDevice);
                }
                
            }
            
            // Clears selection from devices the delegate now reports as disabled, so
            // getSelectedDevices never returns them.
            for (TDevice device : mDevices) {
                if (mDelegate != null && !mDelegate.isDeviceEnabled(device) && device.selected) {
                    device.selected = false;
                }
            }
            
            mAdapter.notifyDataSetChanged();
            
        });
    }
    
    public void userRefresh() {
        // Calls clear on the list the central returns before scanning, and resets mDevices, so the
        // grid starts empty.
        BluetoothCentral.getPeripherals().clear();
        mDevices = new List<>();
        mAdapter.notifyDataSetChanged();
        startScan();
    }
    
    public void startScan() {
        
        if (getContext() == null) return;
        
        // Unregistering first keeps the receiver from being registered twice across repeated
        // refreshes.
        unregister();
        register();
        
        // Each failed precondition shows its error and stops the refresh spinner; only the last
        // branch scans.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            new ErrorMessage(getActivity(), Response.ResponseCode.BLE_NOT_SUPPORTED, false);
            mSwipeRefresh.setRefreshing(false);
        } else if (!BluetoothCentral.isBluetoothEnabled()) {
            new ErrorMessage(getActivity(), Response.ResponseCode.BLE_DISABLED, false);
            mSwipeRefresh.setRefreshing(false);
        } else if (!Comm.isLocationEnabled()) {
            new ErrorMessage(getActivity(), Response.ResponseCode.LOCATION_DISABLED, false);
            mSwipeRefresh.setRefreshing(false);
        } else {
            
            final int SCAN_PERIOD = 5000;
            BluetoothCentral.startScan(SCAN_PERIOD);
            mSwipeRefresh.setRefreshing(true);
            
            // The spinner stops after the same 5000 ms passed to the scan.
            mHandler.postDelayed(() -> {
                if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(false);
            }, SCAN_PERIOD);
            
        }
        
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        try {
            // If the context does not implement the delegate the cast throws and the parent
            // fragment is tried; a null parent leaves mDelegate null.
            mDelegate = (FoundDevicesDelegate) context;
        } catch (Exception ignored) {
            try  {
                mDelegate = (FoundDevicesFragment.FoundDevicesDelegate) getParentFragment();
            } catch (Exception ignored2) {
                ignored2.printStackTrace();
            }
        }
        
    }
    
    /**
     * A group's first device decides whether all its members are returned.
     */
    public List<TDevice> getSelectedDevices() {
        
        List<TDevice> selected = new List<>();
        
        for (List<TDevice> group : getGroupedDevices()) {
            if (group.get(0).selected) {
                selected.addAll(group);
            }
        }
        
        return selected;
        
    }
    
    private class DevicesFoundAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
        
        /**
         * Collapsed state per category; categories never toggled are absent and read as expanded
         * by getCollapsed.
         */
        HashMap<DeviceCategory, Boolean> collapsed = new HashMap<>();
        
        private boolean getCollapsed(DeviceCategory category) {
            if (collapsed.containsKey(category)) {
                return Boolean.TRUE.equals(collapsed.get(category));
            } else {
                return false;
            }
        }
        
        @Override
        public int getCount() {
            return getFilteredDevices().size();
        }
        
        @Override
        public List<TDevice> getItem(int position) {
            return getFilteredDevices().get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return (long) (Math.random() * 10000);
        }
        
        @Override
        public int getCountForHeader(int header) {
            DeviceCategory category = getSections().get(header);
            // A collapsed category reports zero items, matching getFilteredDevices, which leaves
            // its groups out.
            return getCollapsed(category) ? 0 : getGroupedDevices().count(group -> group.get(0).model.categoryGuess() == category);
        }
        
        @Override
        public int getNumHeaders() {
            return getSections().size();
        }
        
        @Override
        public View getHeaderView(int position, View view, ViewGroup viewGroup) {
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.header_item, viewGroup, false);
            
            ImageView imageView = view.findViewById(android.R.id.icon);
            TextView text1 = view.findViewById(android.R.id.text1);
            ImageView disclosure = view.findViewById(R.id.disclosure);
            
            DeviceCategory category = getSections().get(position);
            
            switch (category) {
                case Lighting: imageView.setImageResource(R.drawable.icon_lighting); text1.setText(R.string.lighting); break;
                case Flow: imageView.setImageResource(R.drawable.icon_flow); text1.setText(R.string.flow); break;
                case Health: imageView.setImageResource(R.drawable.icon_health); text1.setText(R.string.health); break;
                // Any category besides the three listed uses the health icon with the other label.
                default: imageView.setImageResource(R.drawable.icon_health); text1.setText(R.string.other); break;
            }
    
            // Rotated 90 degrees when expanded and 0 when collapsed.
            disclosure.setRotation(getCollapsed(category) ? 0 : 90);
            
            return view;
        }
        
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            
            TDevice device = getItem(position).get(0);
            
            if (view == null) view = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_device, viewGroup, false);
            
            // Disabled devices, and all devices when there is no delegate, are drawn at half
            // opacity.
            view.setAlpha(mDelegate != null && mDelegate.isDeviceEnabled(device) ? 1 : .5f);
            
            ImageView imageView = view.findViewById(R.id.icon);
            ImageView checkmark = view.findViewById(R.id.checkmark);
            TextView device_name = view.findViewById(R.id.device_name);
            TextView serial_number = view.findViewById(R.id.serial_number);
            TextView sizeLabel = view.findViewById(R.id.sizeLabel);
            
            device.model.setImageResource(imageView);
            device_name.setText(device.model.getShortName());
            serial_number.setText(device.serialNumber.toUpperCase());
            
            // applyDimension gives the pixels in one dp; at a density of 2.0 the item height is
            // 145 * 2.0 = 290 pixels.
            float thumbnailDpWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            int thumbnailDpHeight = (int) (145 * thumbnailDpWidth);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, thumbnailDpHeight));
    
            // The selection check takes priority over the sync icon of a device that already has a
            // valid pan id.
            if (device.selected) {
                checkmark.setImageResource(R.drawable.icon_check);
                checkmark.setVisibility(View.VISIBLE);
            } else if (Tank.isValidPanId(device.panId)) {
                checkmark.setImageResource(R.drawable.mode_sm_sync);
                checkmark.setVisibility(View.VISIBLE);
            } else {
                checkmark.setVisibility(View.INVISIBLE);
            }
            
            if (device.model.isSaddle()){
                sizeLabel.setVisibility(View.VISIBLE);
                // The count comes from the first byte of deviceSpecificData; in metric it is shown
                // as centimetres, for example 10 becomes round(25.4) = 25.
                int count = M.Model.convertSaddleCount(ByteUtilities.getBytes(device.deviceSpecificData)[0]);
                if (PumpSettingsFragment.isMetric(getContext())) {
                    sizeLabel.setText(getString(R.string.format_centimeters, Math.round(count * 2.54)));
                } else {
                    sizeLabel.setText(getString(R.string.format_inches, count));
                }
            } else {
                sizeLabel.setVisibility(View.GONE);
            }
            
            return view;
            
        }
        
    }
    
    /**
     * Sections follow enum order and contain only categories with at least one device, so a
     * section index can differ from the category ordinal.
     */
    private List<DeviceCategory> getSections() {
        
        List<DeviceCategory> sections = new List<>();
        
        for (DeviceCategory category : DeviceCategory.values()) {
            if (getGroupedDevices().contains(g -> g.get(0).model.categoryGuess() == category)) {
                sections.add(category);
            }
        }
        
        return sections;
        
    }
    
    /**
     * Each device becomes a one-element group, sorted by category ordinal so item order matches
     * section order; Collections.sort is stable, so devices in one category keep their mDevices
     * order.
     */
    private List<List<TDevice>> getGroupedDevices() {
        
        List<List<TDevice>> grouped = new List<>();
        
        for (TDevice device : mDevices) {
            List<TDevice> group = new List<>();
            group.add(device);
            grouped.add(group);
        }
        
        Collections.sort(grouped, (o1, o2) -> getHeaderId(o1.get(0)).compareTo(getHeaderId(o2.get(0))));
        
        return grouped;
        
    }
    
    /**
     * Uses mAdapter, so it only works once onCreateView has created the adapter.
     */
    private List<List<TDevice>> getFilteredDevices() {
        
        List<List<TDevice>> filtered = new List<>();
        
        for (List<TDevice> group : getGroupedDevices()) {
            if (!mAdapter.getCollapsed(group.get(0).model.categoryGuess())) {
                filtered.add(group);
            }
        }
        
        return filtered;
        
    }
    
    /**
     * Boxed so the sort comparator can call compareTo.
     */
    private static Integer getHeaderId(TDevice g1) {
        return g1.model.categoryGuess().ordinal();
    }
    
}
