/*
 * Shows the devices of the selected tank as a list and lets the user rename, identify or delete
 * each one, then recovers a connection after a delete. A tap opens a bottom sheet and a long press
 * opens a delete confirmation; both lead to deleteDevice, which sends a factory reset, drops the
 * device from the tank at once and saves the tank list. When no other device in the tank had a
 * route, a blocking progress view is shown and, once the reset replies, a Bluetooth scan starts
 * whose broadcast receiver and fifteen-second timer race to call connected or notConnected.
 * Renaming goes through a TextEditDialog whose result comes back in onClose under FLOW_NAME_KEY.
 */
package com.mivivio.prime.pump.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.thread.FactoryResetFsciRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.io.InvalidClassException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dashboard fragment containing pumps in the tank
 */
public class PumpListFragment extends ListFragment implements TabStacker.TabStackInterface,
                                                              TextEditDialog.OnClose
{
    /** Flow name response key */
    private final static int FLOW_NAME_KEY = 349;

    /**
     * Root view inflated in onCreateView; it is handed back to the tab stacker both when restoring
     * and when saving tab state.
     */
    private View mView;

    // Views
    private ProgressBar mLoadingView;

    // Variables
    private Tank mTank;
    /**
     * Replaced with a fresh Timer on every scan, because a cancelled java.util.Timer cannot
     * schedule new tasks.
     */
    private Timer mConnectionTimer = new Timer();

    /** Whether the scan receiver is currently registered on the activity */
    private volatile boolean mReceiverRegistered = false;

    /**
     * Parent fragment cast in onAttach; it stays null when the parent does not implement the
     * interface, and the view is then never handed to a tab stacker.
     */
    private TabStackerRootInterface mTabInterface;
    private ListAdapter mListAdapter;

    /**
     * Device removed by the last delete that needed a new connection; the scan receiver skips it
     * so the removed pump is not taken as the reconnected one.
     */
    private TDevice _deletedDevice;
    /**
     * Device picked from the bottom sheet for renaming, read later in onClose when the dialog
     * returns; it is not cleared afterwards.
     */
    private TDevice _tmpDeviceNameEdit;

    /**
     * Create an instance of this fragment
     */
    public static PumpListFragment createInstance()
    {
        // The arguments bundle is empty; the fragment reads its tank from TankList rather than
        // from arguments.
        Bundle args = new Bundle();

        PumpListFragment fragment = new PumpListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Grab the layout
        mView = inflater.inflate(R.layout.activity_list_view_load, container, false);

        mLoadingView = (ProgressBar)mView.findViewById(R.id.progressBar);

        // Every list operation indexes into this tank's device list, so adapter positions and
        // device indices are the same thing.
        mTank = TankList.list(getContext()).getSelectedTank();

        mListAdapter = new ListAdapter();
        setListAdapter(mListAdapter);

        // onAttach runs before this method, when mView is still null, so the view is handed to the
        // tab stacker here for the first attach and in onAttach for later reattaches.
        if (mTabInterface != null)
        {
            mTabInterface.getTabStacker().restoreView(this, mView);
        }

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The listener is set again on each resume because the ListView only exists after
        // onCreateView.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Make sure we are allowed to delete this pump
                // Only delete pumps if there is more than one
                if (mTank.getDevices().size() > 1)
                {
                    // The long press is only honoured with two or more devices, so the last
                    // remaining device cannot be deleted from here; returning false lets the
                    // ordinary click handling run instead.
                    final TDevice device = mTank.getDevices().get(position);
                    String deviceName = device.getName();

                    // An unnamed device is shown by its model name, matching what the list rows
                    // display.
                    if (deviceName.isEmpty())
                    {
                        deviceName = device.getModel().getName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.delete_pump, deviceName));
                    builder.setNeutralButton(android.R.string.cancel,
                                             new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Close Dialog
                        }
                    });

                    builder.setPositiveButton(R.string.delete,
                                              new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            deleteDevice(device);
                        }
                    });

                    builder.show();

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Delete device
     */
    private void deleteDevice(final TDevice device)
    {
        // A new connection is needed if there is more than one pump
        // and no other pump is connected
        boolean verifyConnection = mTank.getDevices().size() > 1;

        // needNewConnection becomes true only when the tank holds more than one device and none
        // other than the one being deleted has a route; for three devices where only the deleted
        // one is routed it stays true, and if any other device is routed it turns false.
        for (TDevice tmpDevice : mTank.getDevices())
        {
            M.Connection route = Comm.getRoute(tmpDevice);
            if (route != M.Connection.NONE && !device.equals(tmpDevice))
            {
                verifyConnection = false;
            }
        }

        final boolean needNewConnection = verifyConnection;

        // The reset reply decides whether to reconnect; on any error code the reset is retried,
        // but only over Bluetooth, and the reconnect still happens if needed even when the link is
        // not Bluetooth.
        FactoryResetFsciRequest request = new FactoryResetFsciRequest(device, new ResponseListener() {
            @Override
            public void handleResponse(Response response)
            {
                FsciConfirmResponse confirm = new FsciConfirmResponse(response);

                if (confirm.getResponseCode() == Response.ResponseCode.NO_ERROR)
                {
                    // Disconnect and reconnect if needNewConnection is true
                    if (needNewConnection)
                    {
                        // Disconnect and reconnect
                        Comm.disconnect(device);

                        startScanning();
                    }
                }
                else
                {
                    // The context is re-read because the reply can arrive after the fragment has
                    // been detached, in which case nothing more is done.
                    final Context context = getContext();

                    // Reset again with BLE
                    if (context != null)
                    {
                        Comm.getConnectionType(context, device, new ConnectionTypeListener() {
                            public void connected(M.Connection connection)
                            {
                                // Only send reset command if device is Bluetooth connected
                                if (connection == M.Connection.BLE)
                                {
                                    FactoryResetFsciRequest request = new FactoryResetFsciRequest(device, new ResponseListener() {
                                        @Override
                                        public void handleResponse(Response response)
                                        {
                                            // The retried reset's reply is not checked; the
                                            // reconnect goes ahead whatever it returns.
                                            if (needNewConnection)
                                            {
                                                Comm.disconnect(device);

                                                startScanning();
                                            }
                                        }
                                    });

                                    Comm.sendRequest(context, request);
                                }
                                else if (needNewConnection)
                                {
                                    Comm.disconnect(device);

                                    startScanning();
                                }
                            }
                        });
                    }
                }
            }
        });
        // The timeout must be set before sendRequest so it applies to this request.
        request.setTimeout(5000);

        // Send the request
        Comm.sendRequest(getContext(), request);

        // Remove the device from the list
        mTank.getDevices().remove(device);

        // Notify list adapter of list change
        mListAdapter.notifyDataSetChanged();

        // Update TankList
        TankList.list(getContext()).save(getContext());

        // The device has already been removed, so a delete from the bottom sheet on a one-device
        // tank reaches the else branch with an empty list: one device gives needNewConnection
        // false and then size zero, and the tank itself is deleted.
        if (needNewConnection)
        {
            // Save deleted device
            _deletedDevice = device;

            // Show Loading View
            mLoadingView.setVisibility(View.VISIBLE);
            // Disabling the list together with the visible loading view also makes onBackPressed
            // return false until connected hides it.
            getListView().setEnabled(false);
        }
        else if (mTank.getDevices().size() == 0)
        {
            // Delete the tank
            TankList.list(getContext()).deleteTank(getContext(), mTank);

            // Go to main activity
            Intent intent = new Intent(getContext(), LauncherActivity.class);
            // CLEAR_TOP removes the activities above the launcher so the user does not return to
            // screens of the deleted tank.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CLEAR_DISPLAY", true);
            startActivity(intent);
        }
    }

    /**
     * Identify the device
     *
     * @param device device to identify
     */
    private void identifyDevice(TDevice device)
    {
        // The reply is only logged, so identify gives no feedback in the UI on failure.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, new ResponseListener() {
            @Override
            public void handleResponse(Response response)
            {
                FsciConfirmResponse confirm = new FsciConfirmResponse(response);

                System.out.println("RESPONSE CODE: " + confirm.getResponseCode());
            }
        });

        // A single Identify attribute with one fixed value is added before sending.
        request.addAttribute(M.C2Attribute.Identify, new byte[][]{{1, 3}});

        Comm.sendRequest(getContext(), request);
    }

    /**
     * Start scanning for devices when we do not have a connection to one
     */
    private void startScanning()
    {
        // Without an activity the receiver cannot be registered, so no scan and no timeout are
        // started and the loading view stays as it is.
        if (getActivity() == null)
        {
            return;
        }

        // The receiver stays registered until a matching peripheral is found, the scan times out
        // or the fragment is destroyed.
        getActivity().registerReceiver(mScanningBroadcastReceiver,
                                       new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
        // The flag is set right after registering so that unregisterScanReceiver, called from the
        // timer, the receiver or onDestroy, never unregisters twice.
        mReceiverRegistered = true;

        // The scan length matches the timeout scheduled below, so notConnected fires only once the
        // whole scan has passed without a match.
        BluetoothCentral.startScan(getContext(), 15000);

        // Any earlier timeout is cancelled first so a previous scan cannot report notConnected
        // during this one.
        mConnectionTimer.cancel();
        mConnectionTimer = new Timer();

        // Setup timer to show disconnected if peripheral is not found
        mConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // TimerTask runs on the timer's background thread; notConnected moves the UI work
                // onto the main thread itself.
                notConnected();
            }
        }, 15000);
    }

    /**
     * Device is connected
     */
    private void connected()
    {
        if (getActivity() != null)
        {
            // Called from connection callbacks that may not run on the main thread, so view
            // changes are posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Hide loading view
                    mLoadingView.setVisibility(View.GONE);
                    getListView().setEnabled(true);
                }
            });
        }
    }

    /**
     * Device is not connected
     */
    private void notConnected()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Unregistering here stops a late scan update from reporting a connection
                    // after the timeout error has been shown.
                    unregisterScanReceiver();

                    new ErrorMessage(getActivity(),
                                     Response.ResponseCode.BLE_NOT_CONNECTED,
                                     true);
                }
            });
        }
    }

    /**
     * Unregister the scan receiver if it is registered
     */
    private void unregisterScanReceiver()
    {
        // unregisterReceiver throws if the receiver is not registered, hence the flag check; the
        // flag is cleared before the call.
        if (mReceiverRegistered && getActivity() != null)
        {
            mReceiverRegistered = false;
            getActivity().unregisterReceiver(mScanningBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the timer keeps a pending timeout from firing after the fragment is gone;
        // notConnected would otherwise see a null activity and skip silently.
        mConnectionTimer.cancel();
        unregisterScanReceiver();

        super.onDestroy();
    }

    /**
     * The list is refreshed on every presentation because devices can be renamed or removed while
     * another tab is shown.
     */
    @Override
    public void onTabFragmentPresented(FragmentActivity parentActivity, TabStacker.PresentReason reason)
    {
        // Notify list adapter of list change
        if (mListAdapter != null)
        {
            mListAdapter.notifyDataSetChanged();
        }

        // Update the activity's title if we have a tank
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank != null)
        {
            parentActivity.setTitle(tank.getName());
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason)
    {
        // Nothing to do
    }

    /**
     * Returning the existing view lets the tab stacker keep it; no state is written into the
     * bundle.
     */
    @Override
    public View onSaveTabFragmentInstance(Bundle savedInstanceState)
    {
        // Save nothing
        return mView;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState)
    {
        // Nothing has been saved on activity recreation
    }

    /**
     * Stays true while no delete is waiting for a reconnect, and false from a delete that needed a
     * new connection until connected hides the loading view.
     */
    @Override
    public boolean onBackPressed()
    {
        // Disable back button when waiting for pump to be deleted
        return mLoadingView.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Grab tab stack parent
        try
        {
            // A parent that is not a TabStackerRootInterface makes this cast throw, which is
            // caught below and leaves mTabInterface unchanged.
            mTabInterface = (TabStackerRootInterface) getParentFragment();

            if (mView != null && mTabInterface != null)
            {
                mTabInterface.getTabStacker().restoreView(this, mView);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // Position is used directly as the device index, which holds because the adapter has no
        // headers and counts exactly the tank's devices.
        final TDevice device = mTank.getDevices().get(position);

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        // Inflated with a null parent since a bottom sheet has no container to attach to yet.
        final View sheetView = getActivity().getLayoutInflater().inflate(R.layout.fragment_pump_list_sheet_dialog, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();

        LinearLayout editButton = (LinearLayout) sheetView.findViewById(R.id.bottom_sheet_edit);
        LinearLayout deleteButton = (LinearLayout) sheetView.findViewById(R.id.bottom_sheet_delete);
        LinearLayout identifyButton = (LinearLayout) sheetView.findViewById(R.id.bottom_sheet_identify);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Remembered here because the dialog result arrives later in onClose without the
                // device.
                _tmpDeviceNameEdit = device;

                TextEditDialog dialog = new TextEditDialog();
                dialog.setStartText(device.getName());
                dialog.setTitle(getString(R.string.name));
                // The type comes back as the key in onClose, which is how that callback tells this
                // rename apart from other dialogs.
                dialog.setType(FLOW_NAME_KEY);
                dialog.show(getChildFragmentManager(), "name_dialog");

                // Close the dialog
                mBottomSheetDialog.dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Unlike the long-press path, this delete asks no confirmation and is allowed even
                // for the last device, which then deletes the whole tank.
                deleteDevice(device);

                mBottomSheetDialog.dismiss();
            }
        });

        identifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                identifyDevice(device);

                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Only a String result for FLOW_NAME_KEY with a pending device is handled; any other key or
     * value is ignored.
     */
    @Override
    public void onClose(int key, Object object)
    {
        // TextEditDialog handling
        if (key == FLOW_NAME_KEY)
        {
            // Handle name editing
            if (object instanceof String && _tmpDeviceNameEdit != null)
            {
                String name = (String)object;
                // The save reply is ignored, and the tank list is written and the list refreshed
                // straight away without waiting for it.
                _tmpDeviceNameEdit.saveName(getContext(), name, new ResponseListener() {
                    @Override
                    public void handleResponse(Response response)
                    {
                    }
                });

                // Update our TankList
                TankList.list(getContext()).save(getContext());

                // Notify list adapter of list change
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pump List Adapter
     */
    private class ListAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int position)
        {
            // Items are just their positions; rows read the device straight from the tank, so
            // nothing calls for a real item object.
            return position;
        }

        @Override
        public int getCount()
        {
            return mTank.getDevices().size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // Inflate layout if it is not reusable
            if (convertView == null)
            {
                // A recycled row is reused as is, and its three fields are overwritten below so no
                // stale text remains.
                convertView = getLayoutInflater().inflate(R.layout.pump_list_item,
                                                          parent,
                                                          false);
            }

            ImageView icon = ((ImageView)convertView.findViewById(android.R.id.icon));
            TextView name = ((TextView)convertView.findViewById(android.R.id.text1));
            TextView details = ((TextView)convertView.findViewById(android.R.id.text2));

            TDevice device = mTank.getDevices().get(position);

            // Pump name
            if (device.getName().isEmpty())
            {
                name.setText(device.getModel().getName());
            }
            else
            {
                name.setText(device.getName());
            }

            // Pump serial
            details.setText(device.getSerialNumber().toUpperCase());

            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }

    // Scanning Receiver
    private BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver()
    {
        // Runs on every scan update and checks all known peripherals, not only new ones; the first
        // one on the tank's PAN id that is not the deleted device ends the scan, whether or not it
        // ends up connected.
        @Override
        public void onReceive(Context context, Intent intent)
        {

            for(Peripheral peripheral : BluetoothCentral.getPeripherals())
            {

                try
                {
                    // A peripheral that cannot be turned into a device throws
                    // InvalidClassException and is skipped, so the loop moves on to the next one.
                    final TDevice device = new TDevice(peripheral);
                    if(mTank.getPanId() == device.getPanId() && !device.equals(_deletedDevice))
                    {
                        // The timeout is cancelled before asking for the connection type, so from
                        // here only the connection callback decides between connected and
                        // notConnected.
                        mConnectionTimer.cancel();

                        if (getActivity() != null)
                        {
                            unregisterScanReceiver();

                            Comm.getConnectionType(getActivity().getApplicationContext(), device, new ConnectionTypeListener() {

                                public void connected(M.Connection connection)
                                {

                                    if (connection != M.Connection.NONE)
                                    {
                                        System.out.println("CONNECTED: " + device.getSerialNumber().toUpperCase());
                                        // Qualified because a bare connected() here would resolve
                                        // to this listener's own method and call itself.
                                        PumpListFragment.this.connected();
                                    }
                                    else
                                    {
                                        notConnected();
                                    }
                                }
                            });
                        }
                        // Stops after the first match so one scan update cannot start several
                        // connection checks.
                        break;
                    }
                }
                catch (InvalidClassException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

}
