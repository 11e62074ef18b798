/*
 * Shows a dialog the user cannot cancel. It scans over Bluetooth for devices whose PAN id matches
 * the one in the arguments, lists them, and sends each one a factory-reset request, with at most
 * three running at once. Each scan broadcast that finds a new matching device restarts a
 * five-second timer. When the timer fires, the receiver is unregistered and mSearchTimer becomes
 * null. nextDevice drives the work: it starts idle devices while fewer than three are busy, and
 * every reset outcome calls it again. Once scanning has ended and no device is idle or busy, the
 * dialog dismisses itself after one second. Additions to mDevicesToReset, status changes and
 * nextDevice all synchronize on the fragment, because they run on the UI thread, timer threads and
 * response callbacks.
 */
package com.mivivio.prime.pump.reset;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.model.TDevice;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.thread.FactoryResetFsciRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Pair;

public class ResettingDeviceDialogFragment extends DialogFragment
{
    /**
     * IDLE means found but not started, BUSY means a reset is in flight, FAIL means there was no
     * connection or an error response, and RESET means NO_ERROR was confirmed.
     */
    enum ResetState
    {
        IDLE,
        BUSY,
        FAIL,
        RESET
    }

    /**
     * Read with getShort, so the caller must store the PAN id as a short under this key.
     */
    public static final String KEY_PAN_ID = "KEY_PAN_ID";
    /**
     * Upper bound on BUSY entries that nextDevice will allow before it stops starting new resets.
     */
    private static final int MAX_PROCESSES = 3;

    private AlertDialog         mDialog;
    private ListAdapter         mAdapter;
    private ListView            mListView;
    /**
     * Scanned devices must carry this PAN id to be listed. It stays 0 when no arguments were
     * given.
     */
    private short               mPanId = 0;
    /**
     * Holds one entry per discovered device, in discovery order, which is also the row order. A
     * status change replaces the whole Pair at its index instead of changing it.
     */
    private ArrayList<Pair<CommDevice, ResetState>> mDevicesToReset = new ArrayList<>();

    /**
     * Null means scanning has finished. nextDevice depends on this to decide whether the dialog
     * may close.
     */
    Timer mSearchTimer = new Timer();
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            mPanId = args.getShort(KEY_PAN_ID);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            // android.R.layout.list_content supplies the android.R.id.list view that onStart looks
            // up.
            builder.setView(getActivity().getLayoutInflater().inflate(android.R.layout.list_content, null));
        }
        builder.setTitle(R.string.resetting_device);
        mDialog = builder.create();
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true for the back key's release consumes it. Together with
                // setCancelable(false), this leaves hide() as the only way the dialog closes.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
        return mDialog;
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // The AlertDialog's content views exist only after the dialog is shown, which
        // super.onStart does, so the list is found here and not in onCreateDialog.
        mListView = (ListView) mDialog.findViewById(android.R.id.list);
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        startScanning();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A local copy is taken because a timer thread may set the field to null at the same
        // moment.
        Timer timer = mSearchTimer;
        if (timer != null)
        {
            timer.cancel();
        }
        // Unregistering a receiver that is not registered, for example after stopScanning already
        // did it, throws. That exception is deliberately ignored.
        try
        {
            if (getActivity() != null)
            {
                getActivity().unregisterReceiver(mScanningBroadcastReceiver);
            }
        } catch(Exception e)
        {

        }
    }

    /**
     * Cancels any earlier timer and opens a new five-second window, then registers for scan
     * updates and starts the scan.
     */
    private void startScanning()
    {
        Timer previous = mSearchTimer;
        if (previous != null)
        {
            previous.cancel();
        }
        mSearchTimer = new Timer();
        mSearchTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                stopScanning();
            }
        }, 5000);
        if (getActivity() != null)
        {
            getActivity().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
            BluetoothCentral.startScan(getContext(), 15000);
        }
    }

    /**
     * Runs on the timer's thread. Nulling mSearchTimer marks the end of scanning. For example, if
     * nothing matched within five seconds, nextDevice finds no busy or idle entry and closes the
     * dialog a second later.
     */
    private void stopScanning()
    {
        mSearchTimer = null;
        try
        {
            if (getActivity() != null)
            {
                getActivity().unregisterReceiver(mScanningBroadcastReceiver);
            }
        } catch(Exception e)
        {

        }
        nextDevice();
    }

    /**
     * Each broadcast walks every peripheral known to BluetoothCentral, not only the newly seen
     * one, so the duplicate check below is what stops repeats.
     */
    private BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            for (final Peripheral device : BluetoothCentral.getPeripherals())
            {
                try
                {
                    // The TDevice constructor throws InvalidClassException for a peripheral it
                    // cannot wrap. Such a peripheral is skipped after logging.
                    final TDevice tDevice = new TDevice(device);
                    boolean alreadyHas = false;
                    for (int i = 0; i < mDevicesToReset.size(); i++)
                    {
                        if (mDevicesToReset.get(i).getValue0().equals(tDevice))
                        {
                            alreadyHas = true;
                            break;
                        }
                    }
                    // Each new match restarts the five-second timer, so scanning ends five seconds
                    // after the last new matching device was seen.
                    if (mPanId == tDevice.getPanId() && !alreadyHas)
                    {
                        Timer previous = mSearchTimer;
                        if (previous != null)
                        {
                            previous.cancel();
                        }
                        mSearchTimer = new Timer();
                        mSearchTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                stopScanning();
                            }
                        }, 5000);
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The add runs on the UI thread but under the fragment lock,
                                    // so nextDevice and setStatus never see the list change
                                    // partway through their loops.
                                    synchronized (ResettingDeviceDialogFragment.this)
                                    {
                                        mDevicesToReset.add(new Pair<CommDevice, ResetState>(tDevice, ResetState.IDLE));
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
                catch (InvalidClassException e)
                {
                    e.printStackTrace();
                }
            }
            // Resets can start while scanning continues. Because the add above is posted to the UI
            // thread, a device found in this pass may only be picked up by a later nextDevice
            // call.
            nextDevice();
        }
    };



    private void hide()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ResettingDeviceDialogFragment.this.dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Counts BUSY entries and remembers the last IDLE one in list order. It closes when everything
     * is finished, or else starts one reset and recurses. Example: with five idle devices, the
     * recursion starts three of them, then stops because busyCount equals MAX_PROCESSES.
     */
    private synchronized void nextDevice()
    {
        CommDevice idleDevice = null;
        int busyCount = 0;
        for (int i = 0; i < mDevicesToReset.size(); i++)
        {
            if (mDevicesToReset.get(i).getValue1() == ResetState.BUSY)
            {
                busyCount++;
            }
            else if (mDevicesToReset.get(i).getValue1() == ResetState.IDLE)
            {
                idleDevice = mDevicesToReset.get(i).getValue0();
            }
        }
        // Closes only when no reset is running, none is waiting, and the scan timer has already
        // fired.
        if (busyCount == 0 && idleDevice == null && mSearchTimer == null)
        {
            Timer delay = new Timer();
            delay.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    hide();
                }
            }, 1000);
        }
        else if (idleDevice != null && busyCount < MAX_PROCESSES)
        {
            // reset marks the device BUSY before returning, so the recursive call counts it and
            // the recursion ends once no device is idle or three are busy.
            reset(idleDevice);
            nextDevice();
        }
    }

    /**
     * Marks the device busy, then asks Comm for a connection. The outcome becomes RESET or FAIL,
     * and nextDevice runs again so the freed slot can take another idle device.
     */
    private void reset(final CommDevice device)
    {
        setStatus(device, ResetState.BUSY);
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mListView.scrollTo(0, 0);
                }
            });
        }
        Comm.getConnectionType(getContext(), device, new ConnectionTypeListener()
        {
            @Override
            public void connected(M.Connection connection)
            {
                if (connection != M.Connection.NONE)
                {
                    FactoryResetFsciRequest factoryReset = new FactoryResetFsciRequest(device, new ResponseListener()
                    {
                        @Override
                        public void handleResponse(Response response)
                        {
                            // The device is disconnected before its response is examined, whatever
                            // the result.
                            Comm.disconnect(device);
                            FsciConfirmResponse resetResponse = new FsciConfirmResponse(response);
                            if (resetResponse.getResponseCode() == Response.ResponseCode.NO_ERROR)
                            {
                                setStatus(device, ResetState.RESET);
                            }
                            else
                            {
                                setStatus(device, ResetState.FAIL);
                            }
                            nextDevice();
                        }
                    });
                    Comm.sendRequest(getContext(), factoryReset);
                }
                else
                {
                    // No connection at all counts as a failed reset, and the slot is released at
                    // once.
                    setStatus(device, ResetState.FAIL);
                    nextDevice();
                }
            }
        });
    }

    /**
     * Changes only the first entry equal to the device. It does nothing if the device is not in
     * the list.
     */
    private synchronized void setStatus(CommDevice device, ResetState status)
    {
        for (int i = 0; i < mDevicesToReset.size(); i++)
        {
            if (mDevicesToReset.get(i).getValue0().equals(device))
            {
                mDevicesToReset.set(i, new Pair<>(mDevicesToReset.get(i).getValue0(), status));
                updateDisplay();
                break;
            }
        }
    }

    /**
     * Posts the refresh to the UI thread, because setStatus is also called from timer and response
     * callbacks.
     */
    private void updateDisplay()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    //region List Adapter

    private class ListAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int position)
        {
            // The row index is returned as the item; getView reads mDevicesToReset directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getCount()
        {
            return mDevicesToReset.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows keep whatever visibility they had before, so every optional part is
            // hidden below, and only what the state needs is shown again.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.list_item_generic, parent, false);
            }

            Pair<CommDevice, ResetState> pair = mDevicesToReset.get(position);

            TextView footer     = (TextView) convertView.findViewById(R.id.footer);
            TextView header     = (TextView) convertView.findViewById(R.id.header);
            ImageView icon      = (ImageView) convertView.findViewById(R.id.icon);
            TextView label      = (TextView) convertView.findViewById(R.id.label);
            TextView description= (TextView) convertView.findViewById(R.id.description);
            Switch listSwitch   = (Switch) convertView.findViewById(R.id.list_switch);
            ImageView iconRight = (ImageView) convertView.findViewById(R.id.icon_right);
            ProgressBar progress= (ProgressBar) convertView.findViewById(R.id.progress);

            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);
            iconRight.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);

            // IDLE rows fall through the switch and show only the uppercased serial number.
            label.setText(pair.getValue0().getSerialNumber().toUpperCase());
            switch (pair.getValue1())
            {
                case BUSY:
                {
                    progress.setVisibility(View.VISIBLE);
                }
                break;
                case FAIL:
                {
                    iconRight.setVisibility(View.VISIBLE);
                    iconRight.setImageResource(R.drawable.icon_alert);
                }
                break;
                case RESET:
                {
                    iconRight.setVisibility(View.VISIBLE);
                    iconRight.setImageResource(R.drawable.icon_check);
                }
                break;
            }
            return convertView;
        }
    }

    //endregion
}
