/*
 * Shows a list of devices reported by a remote unit at mIpAddress, lets the user tick plain
 * entries (those neither isParent() nor isChild()), and keeps their names in mSavedPrimes.
 * onResume starts a Timer that polls with GetPrimes, and onPause cancels it along with any request
 * still running. Swipe-to-refresh calls Rescan, which restarts polling after a delay and asks the
 * unit to rescan. Poll results are posted through mHandler to updateList, which rebuilds every
 * entry after the master at index 0. updateChildCount and updatePrimeSlaveList then recount the
 * entries, rebuild the selection string, sort the list and refresh the menu through onSelectPrime.
 */
package com.mivivio.prime.primeSetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivivio.comm.DeviceRequests.GetReScanRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.FlashSlaveRequest;
import com.mivivio.comm.PrimeRequests.GetPrimesRequest;
import com.mivivio.comm.PrimeRequests.RemovePrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.dashboard.AiFiTabFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSlavesBaseFragment extends ListFragment {

    /**
     * Both values are in milliseconds: polling runs every 15000 ms, and after a manual rescan the
     * first poll waits 10000 ms.
     */
    private static final int SCAN_INTERVAL = 15000;
    private static final int SCAN_RESCAN_INTERVAL = 10000;

    /**
     * Every request from this fragment goes to this address; it is public, so an owner can change
     * it before polling starts.
     */
    public String mIpAddress = Prime.ACCESS_POINT_LOCATION;
    /**
     * Names of the selected plain entries joined by "\n" in list order, for example "A\nB". It is
     * rebuilt from scratch on each change and saved across recreation.
     */
    private String mSavedPrimes = "";
    /**
     * Set by updateList from the master's network field; it is saved and restored with the
     * instance state.
     */
    public boolean mMasterConnected = false;
    private PrimeArrayAdapter mAdapter;
    public View mView;
    private Timer mTimer;
    /**
     * Kept so onPause can cancel a poll or rescan that is still running.
     */
    private Prime.RequestTask mSlavesRequest, mRescanRequest;
    /**
     * Created in onCreateView, so posted work runs on the thread that inflates views.
     */
    private Handler mHandler;
    private DeviceList mDeviceList;
    private TextView mChildCount;
    private SwipeRefreshLayout mSwipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceList = DeviceList.get(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_connect_prime, container,
                false);

        // Only the names come back here; the list is empty until the first poll, and updateList
        // reapplies the selection by name.
        if (savedInstanceState != null) {
            mSavedPrimes = savedInstanceState.getString("SELECTED_PRIMES");
            mMasterConnected = savedInstanceState.getBoolean("MASTER_CONNECTED");
        }

        onSelectPrime(mSavedPrimes);

        mChildCount = (TextView) mView.findViewById(R.id.child_count);

        /* Set up swipe to rescan. */
        mSwipeRefresh = (SwipeRefreshLayout) mView.findViewById(
                R.id.swipe_refresh);
        // The spinner stays on until updateList parses a response without error.
        mSwipeRefresh.setRefreshing(true);

        mView.findViewById(R.id.selector_container).setVisibility(
                View.VISIBLE);

        Button selectNone = (Button) mView.findViewById(
                R.id.select_none);
        // Clears the whole selection string, but entries whose isConnected() is true keep their
        // checkbox state.
        selectNone.setOnClickListener(v -> {
            PrimeArrayAdapter adapter = (PrimeArrayAdapter) getListAdapter();
            mSavedPrimes = "";
            for (int i = 0; i < adapter.getCount(); i++) {
                ChildDevice device = adapter.getItem(i);
                if (device != null && !device.isConnected()) {
                    device.setSelected(false);
                }
            }
            onSelectPrime(mSavedPrimes);
            adapter.notifyDataSetChanged();
        });

        Button selectAll = (Button) mView.findViewById(R.id.select_all);
        // Selects only entries that are not connected and neither parent nor child, adding each
        // name to the string in list order.
        selectAll.setOnClickListener(v -> {
            mSavedPrimes = "";
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ChildDevice device = mAdapter.getItem(i);
                if (device != null && !device.isConnected() && !device
                        .isParent() && !device.isChild()) {
                    device.setSelected(true);
                    if (mSavedPrimes.isEmpty()) {
                        mSavedPrimes += device.getName();
                    } else {
                        mSavedPrimes += "\n";
                        mSavedPrimes += device.getName();
                    }
                }
            }
            onSelectPrime(mSavedPrimes);
            mAdapter.notifyDataSetChanged();
        });

        List<ChildDevice> primeList = new ArrayList<ChildDevice>();

        mAdapter = new PrimeArrayAdapter(getActivity(), primeList);

        // The master entry is added before the adapter is attached, so it sits at index 0, which
        // updateList depends on. Its name comes from the setup model's SSID in the setup activity,
        // or otherwise is "<prefix>-<SERIAL>" for the selected device.
        if (getActivity() instanceof AifiSetupSlavesActivity) {
            AifiSetupModel model = AifiSetupModel.load(getActivity().getIntent());
            ChildDevice masterDevice = new ChildDevice(
                    model.deviceSsid, true);
            mAdapter.add(masterDevice);
        } else {
            Device device = mDeviceList.getSelectedDevice();
            ChildDevice masterDevice = new ChildDevice(
                    device.getType().getPrefix() + "-" + device.getSn().toUpperCase(), true);
            mAdapter.add(masterDevice);
        }

        setListAdapter(mAdapter);

        mHandler = new Handler();

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            final ChildDevice device = (ChildDevice) getListAdapter().getItem(position);

            // Only entries with isChild() true and isParent() false can be removed; other long
            // presses return false and are not handled here.
            if (!device.isParent() && device.isChild()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // In the dialog title, "#" is replaced by the upper-cased serial number and "$1"
                // by the device type's display name.
                builder.setTitle(getString(R.string.delete_aifi_device).replace(
                        "#", device.getSerialNumber().toUpperCase()).replace(
                        "$1", getString(DeviceList.getStringResourceForDevice(
                                device.getDeviceType()))));
                builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
                })
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The entry is removed from the list and the selection is rebuilt
                            // before the request is sent. The reply is ignored, so the list
                            // changes again only when the next poll rebuilds it from the unit's
                            // report.
                            mAdapter.remove(device);
                            updatePrimeSlaveList();
                            RemovePrimeRequest request = new RemovePrimeRequest(
                                    mIpAddress, device.getName());
                            request.setOnResponseListener((response, code) -> {
                            });
                            Prime.Send(request);
                            updateChildCount();
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true marks the long press as handled.
                return true;
            }
            return false;
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        mSwipeRefresh.setOnRefreshListener(this::Rescan);
        // A new Timer is needed because onPause cancels the old one, and a cancelled
        // java.util.Timer rejects new tasks. A delay of 0 polls at once on resume.
        mTimer = new Timer(); // Set up a timer task
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                GetPrimes(); // Execute method in timer task.
            }
        };

        // Run GetPrimes method every 15 seconds (SCAN_INTERVAL)
        mTimer.scheduleAtFixedRate(mTimerTask, 0, SCAN_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();

        // This stops further polls; requests already sent are cancelled below.
        mTimer.cancel();
        if (mSlavesRequest != null) {
            mSlavesRequest.cancel(true);
        }
        if (mRescanRequest != null) {
            mRescanRequest.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("SELECTED_PRIMES", mSavedPrimes);
        savedInstanceState.putBoolean("MASTER_CONNECTED", mMasterConnected);
    }

    /**
     * This replaces the running Timer: the first poll comes 10 s after the swipe, then one every
     * 15 s. The delay gives the rescan time to run before results are read.
     */
    private void Rescan() {
        mTimer.cancel();
        mTimer = new Timer(); // Set up a timer task
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                GetPrimes(); // Execute method in timer task.
            }
        };

        // Run GetPrimes method every 15 seconds (SCAN_INTERVAL), starting after SCAN_RESCAN_INTERVAL
        mTimer.scheduleAtFixedRate(mTimerTask, SCAN_RESCAN_INTERVAL, SCAN_INTERVAL);

        GetReScanRequest request = new GetReScanRequest(mIpAddress);
        request.setOnResponseListener((response, code) -> {
            if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(getActivity(), code, true);
            }
        });
        // The spinner is not cleared here; it turns off when a later poll succeeds.
        mRescanRequest = Prime.SendAndReturn(request);
    }

    // Get Prime list
    private void GetPrimes() {
        // Called on the Timer's background thread; each call replaces mSlavesRequest, so onPause
        // cancels only the latest one.
        GetPrimesRequest request = new GetPrimesRequest(mIpAddress);
        request.setOnResponseListener((response, code) -> {
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                updateList(response);
            } else {
                new ErrorMessage(getActivity(), code, true);
            }
        });
        mSlavesRequest = Prime.SendAndReturn(request);
    }

    private void updateList(JSONObject result) {
        // List and view changes run inside this Runnable so they happen on mHandler's thread, not
        // on the thread that delivers the response.
        Runnable r = () -> {
            try {
                JSONArray list = result.getJSONArray("primes");

                /* Remove every device except the master from the adapter. */
                for (int i = mAdapter.getCount() - 1; i > 0; i--) {
                    // Removing from the end down to index 1 keeps the remaining indices valid and
                    // leaves the master at index 0.
                    mAdapter.remove(mAdapter.getItem(i));
                }

                // The master is configured from the whole response and then again from the "wlan0"
                // object when one is present.
                mAdapter.getItem(0).configureParent(result);
                /* Where is our master connected? */
                if (result.has("wlan0")) {
                    JSONObject slaveList = result.getJSONObject("wlan0");
                    mAdapter.getItem(0).configureParent(slaveList);
                    // For example, a "wlan0" object that leaves getNetwork() empty gives false,
                    // and any non-empty network gives true. If "wlan0" is missing, the result is
                    // false.
                    if (mAdapter.getItem(0).getNetwork().isEmpty()) {
                        mMasterConnected = false;
                    } else {
                        mMasterConnected = true;
                    }
                } else {
                    mMasterConnected = false;
                }


                for (int i = 0; i < list.length(); i++) {
                    JSONObject jo = list.getJSONObject(i);
                    ChildDevice device = new ChildDevice(jo, false);
                    // Entries that fail isValid() and the entry named "ai-demo" are never shown.
                    if (!device.isValid()) {
                        continue;
                    }
                    if (device.getName().equals("ai-demo")) {
                        continue;
                    }
                    /*
                     * Do the new Prime selections match devices we have in our
                     * current list?
                     */
                    if (Arrays.asList(mSavedPrimes.split("\n")).contains(device.getName()) && !device
                            .isChild()) {
                        // If mSavedPrimes is "A\nB", a new non-child entry named "B" comes back
                        // ticked; names must match exactly.
                        device.setSelected(true);
                    }
                    mAdapter.add(device);
                }
                // The count runs first and also pushes the list to the parent tab;
                // updatePrimeSlaveList then rebuilds the string from the restored flags and sorts.
                updateChildCount();
                updatePrimeSlaveList();
                mSwipeRefresh.setRefreshing(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
        // mHandler is null until onCreateView runs, and in that case the result is dropped.
        if (mHandler != null) {
            mHandler.post(r);
        }
    }


    private void updateTabSlaveList() {
        // The parent gets a new list of the same entries, so later adapter changes do not alter
        // its list.
        if (getParentFragment() != null && getParentFragment() instanceof AiFiTabFragment) {
            ((AiFiTabFragment) getParentFragment()).setChildDevices(
                    new ArrayList<>(mAdapter.getList()));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // One pass toggles the tapped plain entry and rebuilds the string from every selected
        // plain entry. A tap on a parent or child entry instead sends a flash request for its
        // serial number.
        mSavedPrimes = "";
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ChildDevice device = mAdapter.getItem(i);
            if (i == position && !device.isChild() && !device.isParent()) {
                device.setSelected(!device.isSelected());
            }
            if (device.isSelected() && !device.isChild() && !device.isParent()) {
                if (mSavedPrimes.isEmpty()) {
                    mSavedPrimes += device.getName();
                } else {
                    mSavedPrimes += "\n";
                    mSavedPrimes += device.getName();
                }
            }
            if (i == position && (device.isChild() || device.isParent())) {
                flashSlave(device.getSerialNumber());
            }
        }
        onSelectPrime(mSavedPrimes);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The request is fire-and-forget: the listener is empty, so failures are not reported.
     */
    private void flashSlave(String serialNumber) {
        FlashSlaveRequest request = new FlashSlaveRequest(mIpAddress,
                serialNumber);
        request.setOnResponseListener((response, code) -> {
        });
        Prime.Send(request);
    }

    private void updateChildCount() {
        int count = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ChildDevice device = mAdapter.getItem(i);
            if (device != null && device.isChild()) {
                count++;
            }

        }
        // For example, 0 children hides the label, 1 uses the singular format, and 3 uses the
        // plural format with 3.
        if (count == 0) {
            mChildCount.setVisibility(View.GONE);
        } else if (count == 1) {
            mChildCount.setText(getString(R.string.format_child, 1));
            mChildCount.setVisibility(View.VISIBLE);
        } else {
            mChildCount.setText(getString(R.string.format_children, count));
            mChildCount.setVisibility(View.VISIBLE);
        }
        updateTabSlaveList();
    }

    private void updatePrimeSlaveList() {
        mSavedPrimes = "";
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ChildDevice device = mAdapter.getItem(i);
            if (device != null && !device.isChild() && !device.isParent() && device
                    .isSelected()) {
                if (mSavedPrimes.isEmpty()) {
                    mSavedPrimes += device.getName();
                } else {
                    mSavedPrimes += "\n";
                    mSavedPrimes += device.getName();
                }
            }
        }
        // Sort order is: isParent() entries first, then children, then the rest by descending dBm.
        // For example, -50 comes before -70 because the larger value sorts first.
        mAdapter.sort((lhs, rhs) -> {
            if (lhs.isParent()) {
                return -1;
            } else if (rhs.isParent()) {
                return 1;
            } else if (lhs.isChild() && !rhs.isChild()) {
                return -1;
            } else if (!lhs.isChild() && rhs.isChild()) {
                return 1;
            } else if (lhs.getdBm() > rhs.getdBm()) {
                return -1;
            } else if (lhs.getdBm() < rhs.getdBm()) {
                return 1;
            } else {
                return 0;
            }
        });
        onSelectPrime(mSavedPrimes);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * This implementation ignores the argument and only invalidates the options menu so it is
     * rebuilt. It is public and called after every selection change, so a subclass can react by
     * overriding it.
     */
    public void onSelectPrime(String selectedPrimes) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public String getSavedPrimes() {
        return mSavedPrimes;
    }

    class PrimeArrayAdapter extends ArrayAdapter<ChildDevice> {

        PrimeArrayAdapter(Activity activity, List<ChildDevice> wifiList) {
            super(activity, R.layout.prime_list_item, wifiList);
        }

        /**
         * Returns a new list built from the adapter's current items in display order.
         */
        public List<ChildDevice> getList() {
            List<ChildDevice> list = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                list.add(getItem(i));
            }
            return list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every view that is toggled below is reset on each call;
            // otherwise a reused row would keep the last item's state.
            ChildDevice stored = getItem(position);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.prime_list_item, parent, false);
            }
            ImageView signal = (ImageView) convertView.findViewById(R.id.signal_strength);
            TextView serialNumber = (TextView) convertView.findViewById(android.R.id.text2);
            CheckBox checkbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            TextView master = (TextView) convertView.findViewById(R.id.master);
            TextView slave = (TextView) convertView.findViewById(R.id.slave);
            ImageView productImage = (ImageView) convertView.findViewById(android.R.id.icon);
            TextView productTitle = (TextView) convertView.findViewById(android.R.id.text1);
            ImageView notConnected = (ImageView) convertView.findViewById(R.id.not_connected_icon);

            int signalStrength = stored.getdBm();
            // Thresholds are strict: -40 gives sig_100, -45 gives sig_75, -70 gives sig_50, and
            // -75 or lower gives sig_25.
            if (signalStrength > -45) {
                signal.setImageResource(R.drawable.sig_100);
            } else if (signalStrength > -60) {
                signal.setImageResource(R.drawable.sig_75);
            } else if (signalStrength > -75) {
                signal.setImageResource(R.drawable.sig_50);
            } else {
                signal.setImageResource(R.drawable.sig_25);
            }

            serialNumber.setText(stored.getSerialNumber());
            signal.setVisibility(View.VISIBLE);
            slave.setVisibility(View.GONE);
            master.setVisibility(View.GONE);
            notConnected.setVisibility(View.GONE);


            String productColor = stored.getProductColor();
            Device.type dev = stored.getDeviceType();

            productTitle.setText(DeviceList.getStringResourceForDevice(dev));
            productImage.setImageResource(DeviceList.getImageResourceForDevice(dev, productColor));


            // Parent and child rows hide the checkbox and signal and show a role label; a child
            // also shows the not-connected icon when isConnected() is false. Only plain rows are
            // checkable.
            if (stored.isParent()) {
                checkbox.setVisibility(View.GONE);
                signal.setVisibility(View.GONE);
                master.setVisibility(View.VISIBLE);
            } else if (stored.isChild()) {
                checkbox.setVisibility(View.GONE);
                signal.setVisibility(View.GONE);
                slave.setVisibility(View.VISIBLE);
                if (!stored.isConnected()) {
                    notConnected.setVisibility(View.VISIBLE);
                }
            } else {
                signal.setVisibility(View.VISIBLE);
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(stored.isSelected());
            }

            return convertView;
        }
    }
}
