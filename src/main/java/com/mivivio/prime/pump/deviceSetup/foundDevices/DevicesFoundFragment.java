/*
 * Shows the peripherals found by a Bluetooth scan as a grid with sticky section headers, and lets
 * the user select them during a setup flow. Each scan broadcast calls updateList, which rebuilds
 * mDevices on the handler. It drops devices already assigned to a tank, merges devices that share
 * a valid pan id into one cell, and carries selection over from the previous list. The adapter
 * reads mDevices directly and derives headers from getSections and getHeaderId. A tap toggles a
 * whole cell and updates the Next button through isValid. The grouped list survives recreation as
 * JSON in the saved-instance bundle.
 */
package com.mivivio.prime.pump.deviceSetup.foundDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.deviceSetup.DeviceSetupPageFragment;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DevicesFoundFragment extends DeviceSetupPageFragment {

    /**
     * Bundle key under which mDevices is stored as JSON.
     */
    private static final String KEY_DEVICE_LIST = "KEY_DEVICE_LIST";

    /**
     * Section keys. Their numeric order is the order in which headers and cells appear, because
     * getSections and the list sort both compare these values: lighting, flow, health, then
     * groups.
     */
    private static final int KEY_LIGHT = 1;
    private static final int KEY_FLOW = 2;
    private static final int KEY_HEALTH = 3;
    private static final int KEY_GROUP = 4;

    /**
     * Each inner list is one grid cell. getItem, getSelectedDevices, the sort and the adapter all
     * read element 0, so an inner list must never be empty; updateList only adds lists created
     * with one device.
     */
    private ArrayList<ArrayList<TDevice>> mDevices = new ArrayList<>();
    private DevicesFoundAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Any scan-update broadcast rebuilds the list; the intent's contents are not read.
     */
    private BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };
    /**
     * updateList and startScan post work here, and onDestroy clears everything still queued.
     */
    private Handler mHandler = new Handler();

    @Override
    public int getTitle() {

        return R.string.devices_found_title;
    }

    @Override
    public int getSubtitle() {

        return R.string.devices_found_message;
    }

    @Override
    public boolean isValid() {

        // Next is allowed only while at least one cell is selected.
        return getSelectedDevices().size() > 0;
    }

    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View result = inflater.inflate(R.layout.fragment_devices_found, container, false);

        // Restores the previous list so selections survive recreation. Checking the key first
        // leaves the empty default list when nothing was saved.
        if ((savedInstanceState != null) && (savedInstanceState.get(KEY_DEVICE_LIST) != null)) {

            //noinspection unchecked
            mDevices = new Gson().fromJson(savedInstanceState.getString(KEY_DEVICE_LIST), new TypeToken<ArrayList<ArrayList<TDevice>>>() {
            }.getType());
        }

        final GridView gridView = (GridView) result.findViewById(R.id.grid);

        mSwipeRefresh = (SwipeRefreshLayout) result.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                startScan();
            }
        });

        mAdapter = new DevicesFoundAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                final ArrayList<TDevice> device = mAdapter.getItem(position);

                // The first device's flag stands for the whole cell, so every member gets the same
                // flipped value. For example, a group of two selected devices becomes two
                // unselected ones.
                if ((device != null) && (device.size() > 0)) {

                    final boolean newSelectedValue = !device.get(0).isSelected();
                    for (final TDevice peripheral : device) {

                        peripheral.setSelected(newSelectedValue);
                    }
                }

                // Redraws the checkmarks, then recomputes whether Next may be pressed.
                mAdapter.notifyDataSetChanged();

                if (mPageInterface != null) {

                    mPageInterface.getRightButton().setEnabled(isValid());
                }
            }
        });

        return result;
    }

    @Override
    public void setCurrent(final boolean isCurrent) {

        super.setCurrent(isCurrent);

        // The buttons are set up only when this page becomes current. Leaving the page stops
        // listening for scan updates.
        if ((mPageInterface != null) && isCurrent) {

            mPageInterface.getLeftButton().setText(android.R.string.cancel);
            mPageInterface.getRightButton().setText(R.string.next);

            mPageInterface.getLeftButton().setVisibility(View.VISIBLE);
            mPageInterface.getRightButton().setVisibility(View.VISIBLE);
            mPageInterface.getRightButton().setEnabled(isValid());

            mPageInterface.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    mPageInterface.close();
                }
            });

            mPageInterface.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The step passed to forward depends on the stored tanks: 1 when at least one
                    // tank exists, 2 when there are none.
                    if (TankList.list(getContext()).count() > 0) {
                        mPageInterface.forward(1);
                    } else {
                        mPageInterface.forward(2);
                    }
                }
            });

            // Shows the current scan results at once instead of waiting for the next broadcast.
            updateList();

            if (getContext() != null) {

                getContext().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
            }

        } else {

            unregister();
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Every start of the fragment runs a fresh scan and shows the refresh spinner.
        startScan();

        if (getContext() != null) {

            getContext().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Drops the pending spinner stop and any queued list rebuilds so they cannot run after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);

        unregister();
    }

    private void unregister() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This happens when the page was never current or was already unregistered.
        try {

            if (getContext() != null) {

                getContext().unregisterReceiver(mScanningBroadcastReceiver);
            }

        } catch (final IllegalArgumentException ignored) {
            // just don't crash in case receiver wasn't registed (yet)
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as JSON so onCreateView can rebuild the same grouped list with Gson.
        outState.putString(KEY_DEVICE_LIST, new Gson().toJson(mDevices));
    }

    /**
     * The rebuild is posted to mHandler, so calls from the receiver and from setCurrent run one
     * after another on the handler's thread, along with the adapter refresh.
     */
    @UiThread
    private void updateList() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Builds a separate list from the current scan results and swaps it into mDevices
                // only at the end.
                final ArrayList<Peripheral> results = BluetoothCentral.getPeripherals();
                final ArrayList<ArrayList<TDevice>> devices = new ArrayList<>();

                for (final Peripheral peripheral : results) {

                    final TDevice device;
                    try {

                        device = new TDevice(peripheral);
                        boolean isAssigned = false;
                        // A device whose pan id matches any stored tank is treated as assigned and
                        // left out of the grid.
                        for (final Tank tank : TankList.list(getContext()).getTanks()) {

                            if (tank.getPanId() == device.getPanId()) {

                                isAssigned = true;
                                break;
                            }
                        }

                        if (!isAssigned) {

                            // Copies the selected state from the previous list. If several earlier
                            // entries equal this device, the last match wins.
                            for (final ArrayList<TDevice> d : mDevices) {

                                for (final TDevice s : d) {

                                    if (device.equals(s)) {

                                        device.setSelected(s.isSelected());
                                    }
                                }
                            }

                            // A device with a valid pan id joins the cell whose first member has
                            // the same pan id. For example, two devices with the same valid pan id
                            // become one cell of size two. A device without a valid pan id always
                            // gets its own cell.
                            if (Tank.isValidPanId(device.getPanId())) {

                                boolean found = false;
                                for (final ArrayList<TDevice> group : devices) {

                                    if ((Tank.isValidPanId(group.get(0).getPanId())) && (group.get(0).getPanId() == device.getPanId())) {

                                        group.add(device);
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {

                                    final ArrayList<TDevice> newGroup = new ArrayList<>();
                                    newGroup.add(device);
                                    devices.add(newGroup);
                                }

                            } else {

                                final ArrayList<TDevice> newGroup = new ArrayList<>();
                                newGroup.add(device);
                                devices.add(newGroup);
                            }
                        }

                    } catch (final InvalidClassException ignored) {
                    }
                }

                // Sorting by section key keeps each section's cells contiguous and in the same
                // order as getSections, which the header counts and header positions rely on.
                mDevices.clear();
                mDevices.addAll(devices);
                Collections.sort(mDevices, new Comparator<ArrayList<TDevice>>() {
                    @Override
                    public int compare(final ArrayList<TDevice> o1, final ArrayList<TDevice> o2) {

                        return getHeaderId(o1.get(0)).compareTo(getHeaderId(o2.get(0)));
                    }
                });
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void startScan() {

        // The scan and the spinner both last 5000 ms. The delayed runnable hides the spinner when
        // that time ends, whether or not any devices were found.
        BluetoothCentral.startScan(getContext(), 5 * 1000);
        mSwipeRefresh.setRefreshing(true);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mSwipeRefresh != null) {

                    mSwipeRefresh.setRefreshing(false);
                }
            }
        }, 5 * 1000);
    }

    /**
     * Returns every member of each selected cell, so selecting one group cell of three devices
     * yields three devices.
     */
    public ArrayList<TDevice> getSelectedDevices() {

        final ArrayList<TDevice> results = new ArrayList<>();

        for (final ArrayList<TDevice> devices : mDevices) {

            if (devices.get(0).isSelected()) {

                results.addAll(devices);
            }
        }

        return results;
    }

    /**
     * Returns the distinct section keys present in mDevices, in ascending order. For example,
     * cells keyed 4, 1, 1 give [1, 4], so header 0 is lighting and header 1 is the group section.
     */
    public ArrayList<Integer> getSections() {

        final ArrayList<Integer> result = new ArrayList<>();

        for (final ArrayList<TDevice> s : mDevices) {

            final TDevice di = s.get(0);
            if (!result.contains(getHeaderId(di))) {

                result.add(getHeaderId(di));
            }
        }

        Collections.sort(result);

        return result;
    }

    /**
     * A valid pan id takes precedence over the model, so such a device lands in the group section
     * whatever its model. A model that is not light, flow or health also falls into the health
     * section.
     */
    static Integer getHeaderId(final TDevice device) {

        if (Tank.isValidPanId(device.getPanId())) {

            return KEY_GROUP;

        } else if (device.getModel().isLight()) {

            return KEY_LIGHT;

        } else if (device.getModel().isFlow()) {

            return KEY_FLOW;

        } else if (device.getModel().isHealth()) {

            return KEY_HEALTH;

        } else {

            return KEY_HEALTH;
        }
    }

    //region Grid Adapter

    private class DevicesFoundAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

        @Override
        public int getCount() {
            // One grid position per cell, so a group counts once however many devices it holds.
            return mDevices.size();
        }

        @Override
        public ArrayList<TDevice> getItem(final int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return (long) (Math.random() * 10000);

        }

        /**
         * Counts the cells whose key equals the key of this header. The sections are recomputed on
         * every call, so the cost grows with the number of cells.
         */
        @Override
        public int getCountForHeader(final int position) {

            final ArrayList<Integer> sectionIndexes = getSections();

            int result = 0;

            for (final ArrayList<TDevice> devices : mDevices) {

                final TDevice device = devices.get(0);
                if (sectionIndexes.get(position).equals(getHeaderId(device))) {

                    result++;
                }
            }

            return result;
        }

        @Override
        public int getNumHeaders() {

            return getSections().size();
        }

        @Override
        public View getHeaderView(final int position, View convertView, final ViewGroup parent) {

            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.header_item, parent, false);
            }

            final ImageView imageView = (ImageView) convertView.findViewById(android.R.id.icon);
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

            // The header position indexes into the sorted section keys, the same order used to
            // sort mDevices.
            switch (getSections().get(position)) {

                case KEY_GROUP:
                    imageView.setImageResource(R.drawable.icon_group);
                    textView.setText(R.string.group);
                    break;

                case KEY_LIGHT:
                    imageView.setImageResource(R.drawable.icon_lighting);
                    textView.setText(R.string.lighting);
                    break;

                case KEY_FLOW:
                    imageView.setImageResource(R.drawable.icon_flow);
                    textView.setText(R.string.flow);
                    break;

                case KEY_HEALTH:
                    imageView.setImageResource(R.drawable.icon_health);
                    textView.setText(R.string.health);
                    break;
            }

            return convertView;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull final ViewGroup parent) {

            final ArrayList<TDevice> groups = getItem(position);
            final TDevice device = groups.get(0);
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_device, parent, false);
            }

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
            final ImageView checkedImageView = (ImageView) convertView.findViewById(R.id.checkmark);
            TextView tv = (TextView) convertView.findViewById(R.id.device_name);
            final TextView serialNumberView = (TextView) convertView.findViewById(R.id.serial_number);

            // A group cell shows the group icon and a member count instead of one device's model
            // and serial.
            if (Tank.isValidPanId(device.getPanId())) {

                imageView.setImageResource(R.drawable.icon_mobius_group);
                tv.setText(R.string.tank);
                serialNumberView.setText(String.format(getString(R.string.format_devices), groups.size()));

            } else {

                imageView.setImageBitmap(device.getModel().getIcon(getResources()));
                tv.setText(device.getModel().getName());
                serialNumberView.setText(device.getSerialNumber().toUpperCase());
            }

            // Converts 1 dp to pixels so every cell is 125 dp tall. For example, at a display
            // density of 2.0 the height is 250 px.
            final float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, (int) (scale * 125)));

            // INVISIBLE instead of GONE keeps the cell layout the same whether or not it is
            // checked.
            checkedImageView.setVisibility(device.isSelected() ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }

    //endregion
}
