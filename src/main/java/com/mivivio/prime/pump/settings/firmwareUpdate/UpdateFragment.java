/*
 * Lists the selected tank's devices with their firmware state and runs over-the-air firmware
 * updates on those that need one. Loading asks each device for its firmware versions one at a
 * time, each response starting the next request, and the update button appears once the last
 * device has answered. Updating starts at most three devices at a time through OtapSupport
 * objects, whose callbacks on this fragment record progress and results in the shared static entry
 * list and start the next device. When nothing is left to start or running, a summary dialog shows
 * the success and failure counts and the entries are reset.
 */
package com.mivivio.prime.pump.settings.firmwareUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.javatuples.Triplet;

public class UpdateFragment extends ListFragment implements OtapSupportListener, TabStacker.TabStackInterface {


    /**
     * Renders one row per shared entry; getItem returns the position, and rows read their data
     * straight from sEntries.
     */
    private class UpdateAdapter extends BaseAdapter {

        @Override public int getCount() {
            return sEntries.size();
        }

        @Override public Object getItem(int position) {
            return position;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.prime_updating_list_item, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
            TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
            TextView updateMessage = (TextView) convertView.findViewById(R.id.update_message);
            TextView retry = (TextView) convertView.findViewById(R.id.retry);
            TextView done = (TextView) convertView.findViewById(R.id.done);
            ProgressBar background = (ProgressBar) convertView.findViewById(R.id.update_background);

            // Recycled rows keep the state of their last entry, so every optional view is reset
            // before the entry's state is applied.
            retry.setVisibility(View.GONE);
            done.setVisibility(View.GONE);
            background.setVisibility(View.GONE);
            background.setProgress(0);
            updateMessage.setAllCaps(false);

            UpdateEntry e = sEntries.get(position);
            text1.setText(e.getDevice().getModel().getName());
            text2.setText(e.getDevice().getSerialNumber().toUpperCase());
            icon.setImageResource(R.drawable.icon_tray_nero);

            Boolean loaded = e.getLoaded();
            Boolean success = e.getSuccess();
            Float progress = e.getProgress();
            Boolean needsFirmwareUpdate = e.getDevice().needsFirmwareUpdate();

            // Status is chosen in priority order: a result, then progress, then whether an update
            // is needed, so a finished device shows its result even if its version still reads as
            // outdated; an entry with loaded null has no response yet and shows loading.
            if (loaded != null && loaded) {

                if (success != null && success) {
                    updateMessage.setText(R.string.updated);
                }

                else if (success != null && !success) {
                    updateMessage.setText(R.string.update_failed);
                }

                else if (progress != null) {
                    updateMessage.setText(R.string.updating_ellipsis);
                    // Progress is a float percentage rounded to the bar's integer scale, for
                    // example 42.6 becomes 43.
                    background.setProgress(Math.round(progress));
                    background.setVisibility(View.VISIBLE);
                }

                else if (needsFirmwareUpdate != null && needsFirmwareUpdate) {
                    // While an update run is active, a device that needs an update but has not
                    // started is waiting for one of the limited slots.
                    if (mUpdating) {
                        updateMessage.setText(R.string.waiting_to_update);
                    } else {
                        updateMessage.setText(R.string.update_available);
                    }
                }

                else if (needsFirmwareUpdate != null && !needsFirmwareUpdate) {
                    updateMessage.setText(R.string.up_to_date);
                }

                else {
                    updateMessage.setText("");
                }
            }

            else if (loaded != null && !loaded) {
                updateMessage.setText(R.string.not_connected);
            }

            else {
                updateMessage.setText(R.string.loading_ellipsis);
            }

            updateMessage.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Static so the disconnect receiver and every instance see the same entries; createInstance
     * replaces the whole list, and per-device loading, progress and result state lives only here.
     */
    public static ArrayList<UpdateEntry> sEntries = new ArrayList<>();

    private final static String KEY_UPDATING = "KEY_UPDATING";
    private final static String KEY_FIRMWARE_INDEX = "KEY_FIRMWARE_INDEX";
    private TabStackerRootInterface mTabInterface;
    private View mView;
    private UpdateAdapter mAdapter;
    private Tank mTank;
    private boolean mUpdating = false;
    private MenuItem mActionUpdate;
    private boolean mResumed = false;
    /**
     * Index of the next device whose firmware versions are still to be requested; saved with the
     * tab state so loading resumes where it stopped.
     */
    private int mGetFirmwareIndex = 0;


    /**
     * Registered only between onResume and onPause; passes the serial of a disconnected BLE device
     * to every entry's OtapSupport, each of which decides whether the serial is its own.
     */
    private BroadcastReceiver mDeviceDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.mivivio.comm.bluetooth.BluetoothService.KEY_SERIAL")) {
                String serial = intent.getStringExtra("com.mivivio.comm.bluetooth.BluetoothService.KEY_SERIAL");

                for (UpdateEntry entry : UpdateFragment.sEntries) {
                    if (entry.getOtap() != null) {
                        entry.getOtap().deviceDisconnected(serial);
                    }
                }
            }
        }
    };

    /** Factory method **/

    public static UpdateFragment createInstance(Tank tank) {
        ArrayList<UpdateEntry> entries = new ArrayList<>();

        for (TDevice device : tank.getDevices()) {
            entries.add(new UpdateEntry(device));
        }

        sEntries = entries;

        Bundle args = new Bundle();
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }



    /** Lifecycle Methods **/

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The returned view is kept in mView so the tab stacker can restore the same view when the
        // fragment is re-presented.
        mView = inflater.inflate(android.R.layout.list_content, container, false);

        // Get the list of devices
        mTank = TankList.list(getContext()).getSelectedTank();
        mAdapter = new UpdateAdapter();
        setListAdapter(mAdapter);

        // Get the firmware versions and update display
        getFirmware(0);

        if (mTabInterface != null) {
            mTabInterface.getTabStacker().restoreView(this, mView);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setBackgroundColor(Color.WHITE);
        mResumed = true;
        // The receiver must be unregistered in onPause; the two calls are paired so it is
        // registered exactly while resumed.
        getContext().registerReceiver(mDeviceDisconnectedReceiver,
                new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_DISCONNECTED"));

        // An update run that was paused is resumed device by device, then startNextUpdate either
        // fills free slots or, if nothing is left, shows the summary.
        if (mUpdating) {
            for (UpdateEntry entry : sEntries) {
                OtapSupport otap = entry.getOtap();

                if (otap != null) {
                    otap.resumeFirmwareUpdate();
                }
            }

            startNextUpdate();
        }

        else {
            getFirmware(mGetFirmwareIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        getContext().unregisterReceiver(mDeviceDisconnectedReceiver);

        // Running transfers are paused while the fragment is not visible; onResume resumes them.
        if (mUpdating) {
            for (UpdateEntry entry : sEntries) {
                OtapSupport otap = entry.getOtap();

                if (otap != null) {
                    otap.pauseFirmwareUpdate();
                }
            }
        }
    }

    @Override
    public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason) {
        activity.setTitle(R.string.update);
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {}

    @Override
    public View onSaveTabFragmentInstance(Bundle savedInstance) {
        // Both values are read back in onRestoreTabFragmentInstance, so an update run and partial
        // loading survive tab switches.
        savedInstance.putBoolean(KEY_UPDATING, mUpdating);
        savedInstance.putInt(KEY_FIRMWARE_INDEX, mGetFirmwareIndex);
        return mView;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstance) {
        if (savedInstance != null) {
            mUpdating = savedInstance.getBoolean(KEY_UPDATING);
            mGetFirmwareIndex = savedInstance.getInt(KEY_FIRMWARE_INDEX);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While updating, back navigation is refused and the busy dialog is shown instead;
        // otherwise true is returned.
        if (mUpdating) {
            showBusyDialog();
        }

        return !mUpdating;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The parent fragment is cast to the tab root interface; if the cast fails the
            // exception is only printed and mTabInterface keeps its previous value.
            mTabInterface = (TabStackerRootInterface) getParentFragment();

            if (mView != null && mTabInterface != null) {
                mTabInterface.getTabStacker().restoreView(this, mView);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }



    /** Toolbar handling **/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_update, menu);
        // The update action is assumed to be the menu's first item; it is made visible here only
        // if loading finished before the menu existed.
        mActionUpdate = menu.getItem(0);
        if (showUpdateButton) {
            mActionUpdate.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.println("Option Item Selected");
        switch (item.getItemId()) {
            case R.id.action_update:
                startUpdate();
                return true;
            case android.R.id.home:
                // Home is consumed while updating so the busy dialog appears; otherwise the switch
                // falls through to the default handling.
                if (mUpdating) {
                    showBusyDialog();
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    private void showBusyDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.please_wait);
        dialog.setMessage(R.string.devices_updating);
        // Confirming returns to LauncherActivity with CLEAR_TOP rather than just closing the
        // dialog.
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        dialog.show();
    }



    /** Update display on UI thread **/

    private void updateDisplay() {
        // Skipped when paused or detached; otherwise the refresh is posted to the UI thread so
        // response and transfer callbacks can call it.
        if (mResumed && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }



    /** Firmware loading **/

    private void getFirmware(final int index) {
        // Loading is a chain: each response requests the next index, so devices are queried
        // strictly one after another and only while resumed.
        if (!mResumed) {
            return;
        }

        if (index < sEntries.size()) {
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(sEntries.get(index).getDevice(),
                    new ResponseListener() {
                        @Override
                        public void handleResponse(Response response) {
                            // A response arriving after pause is dropped without advancing the
                            // index, so onResume asks the same device again.
                            if (!mResumed) {
                                return;
                            }

                            GetC2AttrFsciResponse fsciResp = new GetC2AttrFsciResponse(response);
                            Response.ResponseCode responseCode = fsciResp.getResponseCode();

                            if (responseCode == Response.ResponseCode.NO_ERROR) {
                                sEntries.get(index).setLoaded(true);

                                // Each returned triplet holds an attribute, a start position and a
                                // list of values; only firmware version attributes are stored.
                                for (Triplet values : fsciResp.getAttributeValues()) {
                                    Object attribute = values.getValue0();

                                    if (attribute == M.C2Attribute.FirmwareVersion) {
                                        // Each position in the value list maps to a firmware type
                                        // by its byte value, and positions without a type are
                                        // skipped; with a start of 0 and three values, positions
                                        // 0, 1 and 2 are checked.
                                        for (int i = (Integer) values.getValue1();
                                             i < ((Integer) values.getValue1() + ((ArrayList) values.getValue2()).size());
                                             i++) {

                                            M.FirmwareType type = M.FirmwareType.getFirmwareType((byte) i);

                                            if (type != null) {
                                                ((Hashtable) sEntries.get(index).getDevice().getFirmwareVersion())
                                                        .put(type, ((ArrayList) values.getValue2()).get(i));
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Any other response code marks the device as not connected, and
                                // loading moves on to the next device.
                                sEntries.get(index).setLoaded(false);
                            }

                            if (fsciResp.getResponseCode()
                                    == Response.ResponseCode.BLE_NOT_CONNECTED) {
                                // A BLE-not-connected response shows an error and ends the chain
                                // without advancing the index; loading resumes from the same
                                // device on the next onResume.
                                new ErrorMessage(getActivity(), fsciResp.getResponseCode(), true);

                            } else {
                                TankList.list(getContext()).save(getContext());
                                updateDisplay();

                                mGetFirmwareIndex++;
                                getFirmware(index + 1);
                            }
                        }
                    });

            request.addAttribute(M.C2Attribute.FirmwareVersion, (byte) 0, (byte) -1);
            Comm.sendRequest(getContext(), request);
        }

        else {
            // Past the last entry, the update button is shown if any connected device needs an
            // update.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showUpdateButton();
                }
            });
        }
    }



    /** Firmware updating **/

    private void startUpdate() {
        mUpdating = true;
        // mActionUpdate is set here because the action can only be chosen from the inflated menu.
        mActionUpdate.setVisible(false);
        startNextUpdate();
    }

    /**
     * Called to start a run and again after each start, failure or result, so each call starts at
     * most one device and the chain fills the free slots.
     */
    private void startNextUpdate() {
        if (!mResumed) {
            return;
        }

        Integer next = null;
        int succeeded = 0;
        int failed = 0;
        int updating = 0;

        for (int i = 0; i < sEntries.size(); i++) {
            UpdateEntry entry = sEntries.get(i);
            Boolean updateNeeded = entry.getDevice().needsFirmwareUpdate();
            Boolean loaded = entry.getLoaded();
            Float progress = entry.getProgress();
            Boolean success = entry.getSuccess();

            // An entry with progress but no result counts as in flight; startNextUpdate sets
            // progress to 0 before connecting, so a device being connected already uses a slot.
            if (progress != null && success == null) {
                updating++;
            }

            if (success != null) {
                if (success) {
                    succeeded++;
                } else {
                    failed++;
                }
            }

            // Later matches overwrite earlier ones, so the highest-index loaded device that needs
            // an update and has not started is chosen next.
            if (loaded != null && loaded && progress == null && success == null && updateNeeded != null && updateNeeded) {
                next = i;
            }
        }

        // With three devices in flight nothing starts here; the next result reported through
        // succeeded calls this method again and frees a slot.
        final int maxSimultaneous = 3;

        if (updating < maxSimultaneous) {
            if (next != null) {
                final UpdateEntry entry = sEntries.get(next);
                final String url = entry.getDevice().latestFirmwareFile();

                if (url != null) {
                    System.out.println("Start Connection: " +
                            sEntries.get(next).getDevice().getSerialNumber().toUpperCase());
                    // Progress is set before the asynchronous connection so the recursive call
                    // below does not pick this entry again.
                    entry.setProgress(0f);
                    entry.setSuccess(null);
                    updateDisplay();

                    // Whether the device's route is BLE before connecting is passed to the update
                    // as the reconnect flag.
                    final boolean reconnect = Comm.getRoute(entry.getDevice()) == M.Connection.BLE;

                    Comm.getConnectionType(getContext(), entry.getDevice(), new ConnectionTypeListener() {
                        @Override
                        public void connected(M.Connection connection) {
                            if (connection != M.Connection.NONE) {
                                OtapSupport otapSupport = new OtapSupport();
                                entry.setOtap(otapSupport);

                                otapSupport.setDelegate(UpdateFragment.this);
                                otapSupport.initFirmwareUpdate(getContext(), url);
                                otapSupport.startFirmwareUpdate(getContext(), entry.getDevice(), true, reconnect);
                            } else {
                                // No connection marks a failure, which gives the entry a result so
                                // it is counted as failed and never picked again.
                                entry.setSuccess(false);
                            }

                            updateDisplay();
                            // After one device starts or fails, the next call tries to fill
                            // another slot or ends the run.
                            startNextUpdate();
                        }
                    });
                } else {
                    // A device with no firmware file fails at once; the recursive call then moves
                    // on.
                    entry.setSuccess(false);
                    updateDisplay();
                    startNextUpdate();
                }
            } else if (updating == 0 && getActivity() != null) {
                final int finalSucceeded = succeeded;
                final int finalFailed = failed;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle(R.string.update_complete);
                        dialog.setMessage(String.format(getString(R.string.succeeded_failed),
                                finalSucceeded, finalFailed));
                        dialog.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getContext(), LauncherActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                        dialog.show();

                        // Progress and result are cleared only after the counts were taken, so the
                        // list returns to its loaded state and devices still needing an update can
                        // start a new run.
                        mUpdating = false;

                        for (UpdateEntry entry : sEntries) {
                            entry.setSuccess(null);
                            entry.setProgress(null);
                        }

                        showUpdateButton();
                    }
                });
            }
        }
    }

    /**
     * Records that the button should be shown once onCreateOptionsMenu creates it, for when
     * loading finishes before the menu exists.
     */
    private boolean showUpdateButton = false;

    /**
     * Shows the update button if any loaded device needs an update, or defers it through the flag
     * when the menu item does not exist yet; the flag is cleared on every call.
     */
    private void showUpdateButton() {
        boolean show = false;

        for (UpdateEntry entry : sEntries) {
            Boolean loaded = entry.getLoaded();
            Boolean needsFirmwareUpdate = entry.getDevice().needsFirmwareUpdate();

            if (loaded != null && loaded &&
                    needsFirmwareUpdate != null && needsFirmwareUpdate) {
                show = true;
                break;
            }
        }

        showUpdateButton = false;

        if (show) {
            if (mActionUpdate != null) {
                mActionUpdate.setVisible(true);
            } else {
                showUpdateButton = true;
            }
        }
    }

    /**
     * Applies a finished result to the first entry whose device equals the given one; on success
     * the device's latest version pair is written into its firmware version table and the tank
     * list is saved.
     */
    private void succeeded(CommDevice device, boolean success) {
        for (UpdateEntry entry : sEntries) {
            if (entry.getDevice().equals(device)) {
                Pair version = entry.getDevice().latestFirmwareVersionValue();

                if (success && version != null) {
                    ((Hashtable) entry.getDevice().getFirmwareVersion()).put(version.first, version.second);
                    TankList.list(getContext()).save(getContext());
                }

                entry.setSuccess(success);
                // Clearing progress ends the in-flight count for this entry, so the following
                // startNextUpdate can use the freed slot.
                entry.setProgress(null);
                updateDisplay();

                startNextUpdate();

                break;
            }
        }
    }

    @Override
    public void progressUpdate(CommDevice device, float percentage) {
        for (UpdateEntry entry : sEntries) {
            if (entry.getDevice().equals(device)) {
                entry.setProgress(percentage);
                updateDisplay();
                break;
            }
        }
    }

    @Override
    public void transferComplete(CommDevice device, boolean success) {
        System.out.println("SUCCESS " + device.getSerialNumber().toUpperCase() + " " + String.valueOf(success));

        for(UpdateEntry entry : sEntries) {
            if (entry.getDevice().equals(device)) {
                if (success) {
                    if (entry.getOtap() != null && !entry.getOtap().reconnectAfterUpdate()) {
                        succeeded(device, true);
                    }
                }

                else {
                    succeeded(device, false);
                }
            }
        }
    }

    @Override
    public void errorNotification(CommDevice device, OtapSupport.OtapCommand command,
                                  OtapSupport.OtapStatus status) {
        System.out.println("ERROR " + device.getSerialNumber() + " " + status);
        // Any reported OTAP error ends this device's update as a failure.
        succeeded(device, false);
    }

    @Override
    public void deviceDisconnectedToUpdate(CommDevice device) {
        // Only logged; the result comes from the reconnect callbacks that follow.
        System.out.println("DISCONNECTED " + device.getSerialNumber());
    }

    @Override
    public void deviceReconnectedAfterUpdate(CommDevice device) {
        System.out.println("RECONNECTED " + device.getSerialNumber());
        succeeded(device, true);
    }

    @Override
    public void deviceFailedToReconnectAfterUpdate(CommDevice device) {
        System.out.println("FAILED RECONNECT " + device.getSerialNumber());
        // The transfer had already completed, so a failed reconnect is still counted as a
        // successful update.
        succeeded(device, true);
    }

    @Override
    public void parsedOtapFileHeader(List<String> errors, int version) {

    }

    @Override
    public void clientHasLatestFirmware(CommDevice device, String fileName) { }
}
