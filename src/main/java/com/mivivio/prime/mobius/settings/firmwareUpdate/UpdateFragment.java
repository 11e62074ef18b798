/*
 * Lists a tank's devices grouped by category, loads each one's basic info and available firmware,
 * and runs over-the-air updates, as either a tab inside a tank or a page of the setup pager. Rows
 * come from the static entries list, which sections() regroups on every call, so index paths and
 * entry positions differ. Loading ends in a firmware check whose completion broadcast rebuilds
 * each entry's OTAP process and, in the pager or for sequential updates, starts updating.
 * startUpdate queues entries, startNextUpdate runs at most two at a time by priority, and OTAP
 * callbacks call it again until nothing is busy. Time is then set on updated devices and a summary
 * dialog is shown.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.DeviceSettingsFragment;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.dashboard.PumpTabFragment;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.mivivio.prime.mobius.deviceSetup.PageDelegate;
import com.mivivio.prime.mobius.deviceSetup.PagerControllerDelegate;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.http.FirmwareDownloader;
import com.c2.comm.model.BaseStation;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.otap.Otap;
import com.c2.comm.otap.OtapDelegate;
import com.c2.comm.otap.OtapUpdate;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.CowboyTransferFragment;
import com.c2.comm.utilities.DelayedLoadingFragment;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;

/**
 * Acts as the delegate for the table view, for every entry's OTAP process, for the setup pager
 * page, and for the Cowboy transfer, delayed loading and time setting fragments it opens.
 */
public class UpdateFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate, UITableView.UITableViewChildDelegate, UITableView.UITableViewEditDelegate, OtapDelegate, PageDelegate, CowboyTransferFragment.TransferListener, DelayedLoadingFragment.DelayListener, SetTimeFragment.Listener {

    /**
     * Not stored; state() derives it from the entries each time it is asked.
     */
    public enum State
    {
        IDLE,
        UPDATING,
        INSTALLING,
        SETTING_TIME
    }

    /** Keys **/
    private static final String KEY_GO_BACK_WHEN_FINISHED =        "KEY_GO_BACK_WHEN_FINISHED";

    /**
     * Keys for the flags and lists written by onSaveInstanceState and read back by both onCreate
     * and onRestoreTabFragmentInstance.
     */
    private static final String KEY_CURRENT =                      "CURRENT";
    private static final String KEY_LEGACY =                       "KEY_LEGACY";

    private static final String KEY_UPDATE_STARTED =               "KEY_UPDATE_STARTED";
    private static final String KEY_HAS_SHOWN_UPDATE_WARNING =     "KEY_HAS_SHOWN_UPDATE_WARNING";

    private static final String KEY_DID_DELETE_DEVICE =            "KEY_DID_DELETE_DEVICE";

    private static final String KEY_FIRST_RESUME =                 "FIRST_RESUME";

    private static final String KEY_UPDATED_DEVICES =              "KEY_UPDATED_DEVICES";
    private static final String KEY_DELETE_INDEX =                 "DELETE_INDEX";

    /** Static **/
    public static List<UpdateEntry> entries = new List<>();
    /**
     * Stays null when the fragment is hosted as a tank tab; onResume uses that null to decide
     * whether to load firmware itself. It is set only through setPageInterface.
     */
    private PagerControllerDelegate mPageInterface;

    /**
     * True while this is the current page of the setup pager, set through setCurrent; it switches
     * back navigation, the Next button and auto-start after the firmware check.
     */
    private boolean mCurrent =                                     false;
    /**
     * Lets connectNext start new BLE connections; cleared by stopConnectProcess and once every
     * entry has a loaded result.
     */
    private boolean connectProcessRunning =                        false;
    /**
     * The single alert tracked by showDialog, so a new alert dismisses the one before it.
     */
    private AlertDialog currentDialog =                            null;

    /** View **/
    private UITableView tableView;

    /** Variables **/
    public boolean goBackWhenFinished =                            false;
    /**
     * When set, the first resume skips fetching device info, marks every entry loaded and builds
     * its OTAP process straight away.
     */
    public boolean legacy =                                        false;
    /**
     * Set by startUpdate and cleared only when the pager page stops being current; it shows the
     * expand button and hides settings navigation, change log and route icons.
     */
    public boolean updateStarted =                                 false;
    /**
     * Makes startUpdate show its warning dialog once per round; showUpdateComplete and setCurrent
     * reset it.
     */
    private boolean hasShownUpdateWarning =                        false;
    /**
     * Set by deleteDevice so that back navigation relaunches the app screen even if no update ran.
     */
    private boolean didDeleteDevice =                              false;
    /**
     * Lets onResume run the full load and firmware check only on the first resume.
     */
    private boolean firstResume =                                  true;
    /**
     * Serial numbers of devices that finished an update in this fragment; isSequentialUpdate reads
     * it to detect a further pending update.
     */
    private List<String> updatedDevices =                          new List<>();
    /**
     * Row whose deletion waits for the Cowboy transfer; succeeded() deletes it once the transfer
     * reports back.
     */
    private IndexPath deleteIndex =                                new IndexPath(0, 0);

    /**
     * Counts requests sent and answered by getFirmware; when the two match, the firmware check is
     * started.
     */
    private int _getInfoSent =                                     0;
    private int _getInfoReturned =                                 0;

    /**
     * Checks in a fixed precedence: busy or queued wins over installing, which wins over setting
     * time. For example, one entry installing while another has startUpdate set yields UPDATING.
     */
    public State state()
    {
        if(entries.contains(update -> update.otap != null && update.otap.busy()))
        {
            return State.UPDATING;
        }
        else if(entries.contains(update -> update.startUpdate))
        {
            return State.UPDATING;
        }

        if(entries.contains(update -> update.otap != null && update.otap.installing()))
        {
            return State.INSTALLING;
        }

        if(entries.contains(update -> update.shouldSetTime))
        {
            return State.SETTING_TIME;
        }

        return State.IDLE;
    }

    /**
     * Anything other than a PumpTabFragment parent counts as outside a tank, including having no
     * parent fragment.
     */
    public boolean isOutsideTank()
    {
        return !(getParentFragment() instanceof PumpTabFragment);
    }

    /**
     * True when a device already updated here still reports an update, meaning another firmware
     * step remains after the first install.
     */
    private boolean isSequentialUpdate()
    {
        return entries.contains(entry -> updatedDevices.contains(entry.device.serialNumber) && entry.needsUpdate());
    }

    /** Instance **/
    public static UpdateFragment createInstance(Tank tank)
    {
        /** Populate Entries **/
        List<UpdateEntry> entries = new List<>();
        // Builds one entry per tank device and replaces the static list, so any other instance
        // reading entries sees the new tank. The arguments bundle is empty; all input travels
        // through that static list.
        for(TDevice device : tank.getDevices())
        {
            entries.add(new UpdateEntry(device));
        }
        UpdateFragment.entries = entries;

        /** Fragment **/
        Bundle args = new Bundle();

        UpdateFragment tab = new UpdateFragment();
        tab.setArguments(args);
        return tab;
    }

    /**
     * Restore the fragment's saved state
     * @param bundle Bundle
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // Only restores on recreation; a fresh instance keeps the field defaults.
        if(bundle != null)
        {
            goBackWhenFinished = bundle.getBoolean(KEY_GO_BACK_WHEN_FINISHED);

            legacy = bundle.getBoolean(KEY_LEGACY);
            updateStarted = bundle.getBoolean(KEY_UPDATE_STARTED);
            hasShownUpdateWarning = bundle.getBoolean(KEY_HAS_SHOWN_UPDATE_WARNING);
            didDeleteDevice = bundle.getBoolean(KEY_DID_DELETE_DEVICE);

            firstResume = bundle.getBoolean(KEY_FIRST_RESUME);

            mCurrent = bundle.getBoolean(KEY_CURRENT);

            Gson gson = TankList.getGson();
            // Both values were saved as JSON with the same Gson, so the generic TypeToken is
            // needed to get a List<String> back.
            deleteIndex = gson.fromJson(bundle.getString(KEY_DELETE_INDEX), IndexPath.class);
            updatedDevices = gson.fromJson(bundle.getString(KEY_UPDATED_DEVICES), new TypeToken<List<String>>(){}.getType());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);

        // Keeps the display on while this view is shown so the phone does not sleep during long
        // transfers.
        mView.setKeepScreenOn(true);

        // Reads the same keys again from the view's saved state.
        onRestoreTabFragmentInstance(savedInstanceState);

        tableView = mView.findViewById(R.id.tableView);
        tableView.delegate = this;
        tableView.childDelegate = this;
        tableView.editDelegate = this;

        // Entries outlive fragment instances through the static list, so each surviving OTAP
        // process must report to this new instance.
        for(UpdateEntry entry : entries)
        {
            if(entry.otap != null)
            {
                entry.otap.delegate = this;
            }
        }

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        /** Register Receiver **/
        if(getContext() != null)
        {
            // From Android 13 a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                getContext().registerReceiver(firmwareCheckComplete, new IntentFilter("mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION"), Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                getContext().registerReceiver(firmwareCheckComplete, new IntentFilter("mobius.FIRMWARE_CHECK_COMPLETE_NOTIFICATION"));
            }
        }

        /** Only when not hosted in the setup pager **/
        if(mPageInterface == null && getActivity() != null)
        {
            /** First presentation **/
            if(firstResume)
            {
                // Cleared first, so later resumes take the lighter branch below.
                firstResume = false;
                if(legacy)
                {
                    for(UpdateEntry entry : entries)
                    {
                        // Legacy mode treats every device as loaded and rebuilds its OTAP process
                        // from the newest downloaded firmware paths before checking for firmware.
                        entry.loaded = true;
                        if(entry.otap != null)
                        {
                            entry.otap.kill();
                        }
                        entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.device.latestFirmwarePaths(getActivity().getApplication()));
                    }

                    /** Check for firmware **/
                    FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(entry -> entry.device));
                    updateDisplay(null);
                }
                else
                {
                    // Any unloaded entry means device info must be fetched first; getFirmware
                    // starts the firmware check itself once every reply is in.
                    if(entries.contains(update -> update.loaded == null))
                    {
                        getFirmware();
                    }
                    else
                    {
                        FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(entry -> entry.device));
                        updateDisplay(null);
                    }
                }
            }
            else
            {
                // Later resumes do not repeat the firmware check when all entries already have a
                // result; they only redraw.
                if(entries.contains(update -> update.loaded == null))
                {
                    getFirmware();
                }
                else
                {
                    updateDisplay(null);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        /** Stop connecting **/
        stopConnectProcess();

        /** Un-register receiver **/
        try
        {
            // The receiver is registered only when a context existed in onResume, and
            // unregistering one that is not registered throws, so the failure is ignored.
            getContext().unregisterReceiver(firmwareCheckComplete);
        }
        catch(Exception e){/** Do Nothing **/}
    }

    /** Delete **/ /** This needs to manage disconnecting and / or deleting the tank **/
    private void prepareDelete(IndexPath indexPath)
    {
        // Cowboy devices must hand their role to another device before they can be reset; other
        // devices are deleted immediately.
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if(tank == null){ return; }

        TDevice device = sections().get(indexPath.section).get(indexPath.row).device;

        if(device.isCowboy)
        {
            deleteIndex = indexPath;
            // The flag is cleared before the transfer dialog opens, and the row index is kept for
            // succeeded().
            device.isCowboy = false;
            CowboyTransferFragment.create(getChildFragmentManager(), tank, new List<TDevice>() {{ add(device); }}, false);
        }
        else
        {
            deleteDevice(indexPath);
        }
    }

    @Override
    public void succeeded()
    {
        // Called by CowboyTransferFragment when the transfer succeeds, finishing the delete that
        // prepareDelete held back.
        deleteDevice(deleteIndex);
    }

    private void deleteDevice(IndexPath indexPath)
    {
        // Factory-resets the device, removes it from the tank (or removes the tank if it was the
        // last device), saves, and removes the row and entry. If no other device of the tank stays
        // connected, a loading dialog and a delayed callback lead to loadingComplete.
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if(tank == null){ return; }

        TDevice device = sections().get(indexPath.section).get(indexPath.row).device;
        // The entry position is looked up by device, since the index path refers to the grouped
        // sections, not to the entries list.
        Integer index = entries.firstIndex(o -> o.device.equals(device));
        if(index == null){ return; }

        if(device.model == M.Model.Cowboy)
        {
            /** If Cowboy, remove cowboy from all devices **/
            tank.devices.each(o -> o.isCowboy = false);
        }

        didDeleteDevice = true;

        /** Reset Device **/
        SetC2AttrFsciRequest resetRequest = new SetC2AttrFsciRequest(device, response ->
                Comm.disconnect(device));
        // The reset request gives up after 5000 ms; its callback disconnects the device whatever
        // the response code is.
        resetRequest.setTimeout(5000L);
        resetRequest.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
        Comm.sendRequest(getContext(), resetRequest);

        /** Reset PAN **/
        BluetoothCentral.panIdUpdated(device, (short) 0);

        /** Delete Device and Tank **/
        Integer tankIndex = tank.devices.firstIndex(o -> o.equals(device));
        // A tank with one device left is deleted whole, otherwise only this device is removed from
        // it.
        if(tank.devices.size() == 1)
        {
            /** If deleting last device delete tank **/
            TankList.list(getContext()).deleteTank(getContext(), tank);
        }
        else
        {
            /** This could be a tank currently being setup so we need to do it manually too as the position in the list may not match the index path **/
            if(tankIndex != null)
            {
                // The Integer is unboxed so the device is removed by its position.
                tank.devices.remove((int) tankIndex);
            }
        }

        /** Save **/
        TankList.list(getContext()).save(getContext());

        /** Table View Delete **/
        tableView.delete(indexPath);
        // Uses the position found in entries before the row was deleted, not the index path.
        entries.remove((int) index);

        /** Open loading screen if there are no matching peripherals **/
        List<CommDevice> connectedDevices = Comm.findConnectedDevices(tank);
        // Deleting the only connected device, or one with none connected, shows a loading dialog;
        // after 4000 ms the delayed fragment calls loadingComplete.
        if(connectedDevices.size() == 0 || (connectedDevices.size() == 1 && connectedDevices.get(0).equals(device)))
        {
            FragmentManager fragmentManager = getChildFragmentManager();
            LoadingDialog progressDialog = new LoadingDialog();
            progressDialog.show(fragmentManager,"loading_dialog");

            DelayedLoadingFragment.create(getChildFragmentManager(), 4000L);
        }
        else if(tank.devices.size() == 0)
        {
            loadingComplete();
        }
    }

    /** Delay Listener **/
    @Override
    public void loadingComplete()
    {
        // Forgets every known peripheral before leaving, then either reopens the launcher on the
        // device screen or shows device setup when no devices remain.
        BluetoothCentral.getPeripherals().clear();

        if(M.MYAI)
        {
            Intent intent = new Intent(getContext(), LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("REOPEN_DEVICE", true);
            startActivity(intent);
        }
        else
        {
            DeviceSetupActivity.showIfNoDevices(getActivity());
        }
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.devices);
    }

    @Override
    public View onSaveTabFragmentInstance(Bundle outState)
    {
        // Stores state in the same keys the fragment uses for its own saved state.
        onSaveInstanceState(outState);
        return mView;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            // Restores the same keys as onCreate; onCreateView calls it with its own saved state.
            goBackWhenFinished = savedInstanceState.getBoolean(KEY_GO_BACK_WHEN_FINISHED);

            legacy = savedInstanceState.getBoolean(KEY_LEGACY);
            updateStarted = savedInstanceState.getBoolean(KEY_UPDATE_STARTED);
            hasShownUpdateWarning = savedInstanceState.getBoolean(KEY_HAS_SHOWN_UPDATE_WARNING);
            didDeleteDevice = savedInstanceState.getBoolean(KEY_DID_DELETE_DEVICE);

            firstResume = savedInstanceState.getBoolean(KEY_FIRST_RESUME);

            mCurrent = savedInstanceState.getBoolean(KEY_CURRENT);

            Gson gson = TankList.getGson();
            deleteIndex = gson.fromJson(savedInstanceState.getString(KEY_DELETE_INDEX), IndexPath.class);
            updatedDevices = gson.fromJson(savedInstanceState.getString(KEY_UPDATED_DEVICES), new TypeToken<List<String>>(){}.getType());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Flags are stored as booleans; the delete index and serial list are stored as JSON
        // strings.
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_GO_BACK_WHEN_FINISHED, goBackWhenFinished);

        outState.putBoolean(KEY_LEGACY, legacy);
        outState.putBoolean(KEY_UPDATE_STARTED, updateStarted);
        outState.putBoolean(KEY_HAS_SHOWN_UPDATE_WARNING, hasShownUpdateWarning);
        outState.putBoolean(KEY_DID_DELETE_DEVICE, didDeleteDevice);

        outState.putBoolean(KEY_FIRST_RESUME, firstResume);

        outState.putBoolean(KEY_CURRENT, mCurrent);

        Gson gson = TankList.getGson();
        outState.putString(KEY_DELETE_INDEX, gson.toJson(deleteIndex));
        outState.putString(KEY_UPDATED_DEVICES, gson.toJson(updatedDevices));
    }

    @Override
    public boolean onBackPressed()
    {
        // Leaving is allowed only while idle; otherwise a busy dialog is shown and false is
        // returned. Idle back first kills every OTAP process, then leaves the pager page, or after
        // an update or delete relaunches either the launcher or device setup with CLEAR_TOP.
        if(state() == State.IDLE)
        {
            /** Kill any potentially running OTAP processes that are installing **/
            for(UpdateEntry entry : entries)
            {
                if(entry.otap != null)
                {
                    entry.otap.kill();
                }
            }

            /** On Back (inside wizard) **/
            if(mCurrent)
            {
                // Leaving the pager page drops all device connections this page made.
                entries.each(update -> Comm.disconnect(update.device));

                mPageInterface.backward(1);
            }
            else if(updateStarted || didDeleteDevice)
            {
                if(!goBackWhenFinished)
                {
                    Intent intent = new Intent(getContext(), LauncherActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("REOPEN_DEVICE", true);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(getContext(), DeviceSetupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            return true;
        }
        else
        {
            showBusyDialog();
        }
        return false;
    }

    /**
     * Posts the redraw to the UI thread because OTAP and request callbacks arrive off it. A
     * non-null entry refreshes only that row and its children; null reloads the whole table. Tabs
     * are locked unless idle, and the options menu is rebuilt.
     */
    private void updateDisplay(UpdateEntry entry)
    {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(() ->
        {
            /** Disable / Enable tabs for entire tank **/
            if(mTabInterface != null)
            {
                mTabInterface.setTabsEnabled(state() == UpdateFragment.State.IDLE);
            }

            /** Update Displays **/
            if(entry != null)
            {
                updateProgress(entry);
            }
            else
            {
                tableView.reloadData();
            }

            /** Update Toolbar **/
            getActivity().invalidateOptionsMenu();

            if(mCurrent)
            {
                /** Setup Toolbar **/
                if(FirmwareDownloader.running != 0 || state() != State.IDLE || !entries.contains(update -> !update.needsUpdate() && update.device.loaded(BasicInfoProcess.class) != null && update.device.loaded(BasicInfoProcess.class)) || connectProcessRunning)
                {
                    mPageInterface.getRightButton().setVisibility(View.INVISIBLE);
                }
                else
                {
                    /** Next **/
                    mPageInterface.getRightButton().setText(R.string.next);
                    mPageInterface.getRightButton().setOnClickListener(v -> nextPressed());
                    mPageInterface.getRightButton().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void updateProgress(UpdateEntry entry)
    {
        if(getActivity() == null) return;
        getActivity().runOnUiThread(() ->
        {
            // The entry may have been deleted or regrouped, so a missing section or row just ends
            // the refresh.
            Integer section = sections().firstIndex(list -> list.contains(entry));
            if(section == null){ return; }

            Integer row = sections().get(section).firstIndex(o -> o.equals(entry));
            if(row == null){ return; }

            IndexPath indexPath = new IndexPath(section, row);
            // getCell can return null for a row that is off screen; updateRow then does nothing
            // because the instanceof check fails.
            RecyclerView.ViewHolder viewHolder = tableView.getCell(indexPath);
            updateRow(tableView, viewHolder, indexPath);
            // Child rows are only visible, and only refreshed, while the entry is expanded.
            if(!entry.collapsed)
            {
                for(int i = 0; i < entry.items.size(); i++)
                {
                    IndexPath childIndex = new IndexPath(section, row, i);
                    RecyclerView.ViewHolder childViewHolder = tableView.getCell(childIndex);
                    updateChild(tableView, childViewHolder, childIndex);
                }
            }
        });
    }

    /** TableView Main **/
    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        UpdateEntry entry = sections().get(section).get(0);
        // Devices in the Other category are titled by the category guessed from the model,
        // matching how sections() groups them.
        return getString((entry.device.primitive.category() == M.DeviceCategory.Other ? entry.device.model.categoryGuess() : entry.device.primitive.category()).getName());
    }

    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return "";
    }

    @Override
    public int numberOfSections(UITableView tableView)
    {
        // Sections are recomputed on each call, so empty categories never take a section number.
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        return sections().get(section).size();
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id)
    {
        // Only the device row and firmware child layouts are known; any other id throws.
        if(id == R.layout.list_item_updating_device)
        {
            return new UpdateMainViewHolder(LayoutInflater.from(getContext()).inflate(id, tableView, false));
        }
        else if(id == R.layout.list_item_updating_firmware)
        {
            return new UpdateChildViewHolder(LayoutInflater.from(getContext()).inflate(id, tableView, false));
        }
        throw new IllegalArgumentException("Layout ID Not Supported: " + id);
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
    {
        if(viewHolder instanceof UpdateMainViewHolder)
        {
            UpdateEntry entry = sections().get(indexPath.section).get(indexPath.row);
            UpdateMainViewHolder holder = (UpdateMainViewHolder) viewHolder;
            // Holders are recycled between rows, so every view is reset before the state of this
            // entry is applied.
            holder.successImage.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);
            holder.progressView.setProgress(0);
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.updateButton.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);
            holder.unconnectedImage.setVisibility(View.GONE);
            holder.errorImage.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);
            holder.arrow.setVisibility(View.GONE);
            holder.connectedBleImage.setVisibility(View.GONE);
            holder.connectedWifiImage.setVisibility(View.GONE);

            holder.openButton.setVisibility(View.VISIBLE);

            if(entry.collapsed)
            {
                holder.openButton.setImageResource(R.drawable.icon_expand);
            }
            else
            {
                holder.openButton.setImageResource(R.drawable.icon_collapse);
            }

            /** Device Name **/
            holder.mainLabel.setText(!entry.device.name.isEmpty() ? entry.device.name : entry.device.model.getName());

            /** Serial Number **/
            holder.subLabel.setText(entry.device.serialNumber.toUpperCase());
            // Clears text left over from a recycled row; the status logic below may set it again.
            if(!holder.descriptionLabel.getText().toString().isEmpty())
            {
                holder.descriptionLabel.setText("");
            }

            /** Every device has finished loading **/
            boolean allLoaded = !entries.contains(u -> u.loaded == null);
            // Status precedence: spinner while setting time; once every entry has a result and no
            // check is running, OTAP progress, failure, success or pending; an unreachable
            // device's icon; otherwise the spinner while loading.
            if(entry.isSettingTime)
            {
                holder.loadingView.setVisibility(View.VISIBLE);
            }
            else if(allLoaded && entry.loaded != null && entry.loaded && FirmwareDownloader.running == 0)
            {
                if(entry.otap != null && (entry.otap.installing() || entry.otap.busy()))
                {
                    if(holder.loadingView.getVisibility() != View.VISIBLE)
                    {
                        holder.loadingView.setVisibility(View.VISIBLE);
                    }

                    // getProgress with null is scaled from a fraction to a percentage, so 0.42
                    // shows as 42.
                    holder.progressView.setProgress((int) (100.0 * entry.otap.getProgress(null)));
                    holder.progressView.setVisibility(View.VISIBLE);
                }
                else if(entry.otap != null && entry.otap.failed())
                {
                    holder.errorImage.setVisibility(View.VISIBLE);
                }
                else if(entry.otap != null && entry.otap.succeeded())
                {
                    holder.successImage.setVisibility(View.VISIBLE);
                }
                else if(entry.needsUpdate())
                {
                    holder.descriptionLabel.setText(R.string.pending);
                }
            }
            else if((allLoaded && entry.loaded != null && !entry.loaded))
            {
                holder.unconnectedImage.setVisibility(View.VISIBLE);
            }
            else
            {
                // Reached when this entry has loaded but others have not or a check is running;
                // INVISIBLE keeps the spinner's space without showing it.
                holder.loadingView.setVisibility(entry.loaded == null || !entry.loaded ? View.VISIBLE : View.INVISIBLE);
            }

            /** Update and Retry buttons **/
            if(allLoaded)
            {
                // Buttons appear only after every entry has a result. A failed entry not yet
                // queued gets Retry for the update, a loaded entry needing an update gets Update,
                // and in the pager an unreachable entry gets Retry for the connection.
                if(entry.hasFailed() && !entry.startUpdate)
                {
                    holder.descriptionLabel.setText("");
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.retryButton.setOnClickListener(null);
                    holder.retryButton.setOnClickListener(v -> updateItem(entry));
                }
                else if(entry.loaded != null && entry.loaded && entry.needsUpdate() && FirmwareDownloader.running == 0 && !entry.startUpdate)
                {
                    holder.descriptionLabel.setText("");
                    holder.updateButton.setVisibility(View.VISIBLE);
                    holder.updateButton.setOnClickListener(null);
                    holder.updateButton.setOnClickListener(v -> updateItem(entry));
                }
                else if(entry.loaded != null && !entry.loaded && mCurrent)
                {
                    holder.descriptionLabel.setText("");
                    holder.retryButton.setVisibility(View.VISIBLE);
                    holder.retryButton.setOnClickListener(null);
                    holder.retryButton.setOnClickListener(v -> connectItem(entry));
                }
            }

            /** Show the user change log button **/
            holder.infoButton.setVisibility(state() == State.IDLE && !updateStarted && entry.hasChangeLog() && allLoaded && FirmwareDownloader.running == 0 ? View.VISIBLE : View.GONE);
            // The listener is attached even when the button is hidden; viewChangeLog does nothing
            // when the entry has no OTAP process.
            holder.infoButton.setOnClickListener(v -> viewChangeLog(entry));

            /** Open Button for Child Items **/
            holder.openButton.setVisibility(entry.loaded != null && entry.loaded && updateStarted ? View.VISIBLE : View.GONE);

            /** Arrow **/
            holder.arrow.setVisibility(state() == State.IDLE && !updateStarted && !isOutsideTank() && entry.loaded != null ? View.VISIBLE : View.GONE);

            /** Image **/
            holder.connectedBleImage.setVisibility(!updateStarted && Comm.hasRoute(entry.device, M.Connection.BLE) && !isOutsideTank() ? View.VISIBLE : View.GONE);
            // Route icons, like this one for cloud, show only inside a tank and before any update
            // starts.
            holder.connectedWifiImage.setVisibility(!updateStarted && Comm.hasRoute(entry.device, M.Connection.CLOUD) && !isOutsideTank() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean canLongPress(UITableView tableView, IndexPath indexPath)
    {
        // Long press is disabled, so longPressedRow is never needed.
        return false;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        // Every top-level row uses the device layout; firmware rows use childLayoutId.
        return R.layout.list_item_updating_device;
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        // Opens device settings only for a loaded device while idle, before any update, and only
        // when hosted in tabs.
        UpdateEntry entry = sections().get(indexPath.section).get(indexPath.row);
        if(entry.loaded != null && state() == State.IDLE && !updateStarted && mTabInterface != null)
        {
            mTabInterface.push(DeviceSettingsFragment.createInstance(entry.device.serialNumber));
            return true;
        }
        return false;
    }

    @Override
    public void longPressedRow(UITableView tableView, IndexPath indexPath)
    {

    }

    /** Child **/
    @Override
    public int numberOfChildren(UITableView tableView, IndexPath indexPath)
    {
        // The child rows are the firmware types that connectNext copied into items from the
        // device's version map.
        return sections().get(indexPath.section).get(indexPath.row).items.size();
    }

    @Override
    public int childLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.list_item_updating_firmware;
    }

    @Override
    public boolean canExpand(UITableView tableView, IndexPath indexPath)
    {
        // Rows can only be expanded once an update has been started.
        return isUpdating();
    }

    @Override
    public boolean isExpanded(UITableView tableView, IndexPath indexPath)
    {
        return !sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public void toggle(UITableView tableView, IndexPath indexPath)
    {
        // The entry is looked up twice; both reads go to the same entry because sections()
        // regroups the same list.
        sections().get(indexPath.section).get(indexPath.row).collapsed = !sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public void didSelectChild(UITableView tableView, IndexPath indexPath)
    {

    }

    @Override
    public void updateChild(UITableView tableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath)
    {
        if(viewHolder instanceof UpdateChildViewHolder)
        {
            // Shows the firmware type's name, icon and known version, then overlays progress and
            // outcome from the OTAP item for the same firmware type.
            UpdateEntry entry = sections().get(indexPath.section).get(indexPath.row);
            UpdateChildViewHolder holder = (UpdateChildViewHolder) viewHolder;

            M.FirmwareType firmware = entry.items.get(indexPath.childIndex);
            byte[] version = entry.device.firmwareVersion.get(firmware);

            /** Label **/
            holder.successImage.setVisibility(View.GONE);
            holder.failImage.setVisibility(View.GONE);
            holder.subLabel.setText("");
            holder.mainLabel.setText(firmware.name(entry.device.model));

            /** Image **/
            holder.mainImage.setImageResource(firmware.icon(entry.device.model));

            /** Progress View **/
            holder.progressView.setProgress(0);

            /** Status **/
            if(version != null)
            {
                holder.subLabel.setText(firmware.format(version));
            }

            /** Look for Items **/
            if(entry.otap != null)
            {
                // Without a matching OTAP item, the row keeps zero progress and just the version
                // text.
                OtapUpdate update = entry.otap.items.find(i -> i.firmware == firmware);

                /** Matching Status set on table **/
                if(update != null)
                {
                    /** Progress View **/
                    holder.progressView.setProgress((int) (100.0 * entry.otap.getProgress(update)));

                    /** Status **/
                    if(update.finishState != null)
                    {
                        // Success shows a tick; a failure shows the first status present, checked
                        // in the order KW status, QCA status, then the finish state itself, with
                        // the fail icon.
                        if(update.finishState == OtapUpdate.FinishState.SUCCESS)
                        {
                            holder.successImage.setVisibility(View.VISIBLE);
                        }
                        /** Kw Failure **/
                        else if(update.finishState.kwOtapStatus != null)
                        {
                            holder.subLabel.setText(update.finishState.kwOtapStatus.toString());
                            holder.failImage.setVisibility(View.VISIBLE);
                        }
                        /** Qca Failure **/
                        else if(update.finishState.qcaOtapStatus != null)
                        {
                            holder.subLabel.setText(update.finishState.qcaOtapStatus.toString());
                            holder.failImage.setVisibility(View.VISIBLE);
                        }
                        /** Non OTAP Failures **/
                        else
                        {
                            holder.subLabel.setText(update.finishState.toString());
                            holder.failImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /** Edit **/
    @Override
    public boolean canDelete(UITableView tableView, IndexPath indexPath)
    {
        // Only device rows inside a tank can be deleted, and only while idle.
        return !isOutsideTank() && state() == State.IDLE && !indexPath.isChild();
    }

    @Override
    public boolean verifyDelete(UITableView tableView, IndexPath indexPath)
    {
        /** Are you sure you want to perform a factory reset? **/
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Deletion goes through a factory-reset confirmation; Reset runs prepareDelete, and true
        // is returned while the dialog is still open.
        builder.setTitle(R.string.factory_reset);
        builder.setMessage(R.string.are_you_sure);
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> { /** Cancel **/ });
        builder.setPositiveButton(R.string.reset, (dialog, which) -> prepareDelete(indexPath));
        builder.show();
        return true;
    }

    @Override
    public void didDelete(UITableView tableView, IndexPath indexPath)
    {

    }

    @Override
    public boolean canMove(UITableView tableView, IndexPath indexPath)
    {
        // Same limits as canDelete: idle, inside a tank, top-level rows only.
        return !isOutsideTank() && state() == State.IDLE && !indexPath.isChild();
    }

    @Override
    public boolean checkMove(UITableView tableView, IndexPath indexPath, IndexPath indexPath1)
    {
        // Rows may only move within their section, since sections() always regroups entries by
        // category.
        return indexPath.section == indexPath1.section;
    }

    @Override
    public void moveRow(UITableView tableView, IndexPath indexPath, IndexPath indexPath1)
    {
        /** Move Item **/
        Tank selectedTank = TankList.list(getContext()).getSelectedTank();
        // Without a selected tank there is nothing to reorder or save.
        if(selectedTank == null){ return; }

        /** This could be a tank currently being setup so we need to do it manually too as the position in the list may not match the index path **/
        List<TDevice> devices = selectedTank.devices;

        // The moved rows are read from the sections, then found separately in entries and in the
        // tank's devices, whose orders can differ.
        UpdateEntry firstDevice = sections().get(indexPath.section).get(indexPath.row);
        UpdateEntry secondDevice = sections().get(indexPath1.section).get(indexPath1.row);

        Integer originalIndex = entries.firstIndex(entry -> entry.device.equals(firstDevice.device));
        Integer destinationIndex = entries.firstIndex(entry -> entry.device.equals(secondDevice.device));

        if(originalIndex != null && destinationIndex != null)
        {
            /** Positions of the same devices in the tank **/
            int originalDeviceIndex = devices.indexOf(entries.get(originalIndex).device);
            // indexOf returns -1 for a device not in the tank.
            int destinationDeviceIndex = devices.indexOf(entries.get(destinationIndex).device);

            /** Reorder **/
            entries.add(destinationIndex, entries.remove((int) originalIndex));
            // Remove then insert: moving A to C's slot in [A, B, C] removes A giving [B, C], then
            // inserts at 2 giving [B, C, A].
            devices.add(destinationDeviceIndex, devices.remove(originalDeviceIndex));

            /** Save to disk **/
            TankList.list(getContext()).save(getContext());
        }
    }

    /** Sorting **/
    public List<List<UpdateEntry>> sections()
    {
        // Rebuilt on every call by walking the categories in enum order and keeping only the
        // non-empty ones, so section numbers change when a category empties.
        List<List<UpdateEntry>> sections = new List<>();

        for(M.DeviceCategory category : M.DeviceCategory.values())
        {
            List<UpdateEntry> sectionItems = entries.filter(entry -> entry.device.primitive.category() == M.DeviceCategory.Other ?
                    entry.device.model.categoryGuess() == category : entry.device.primitive.category() == category).map(entry -> entry);
            if(sectionItems.size() > 0)
            {
                sections.add(sectionItems);
            }
        }
        return sections;
    }

    /** Firmware **/
    private void getFirmware()
    {
        // Sends one feature request per entry and counts the replies; the reply that makes the two
        // counts equal starts the firmware check. For example, with three devices the third reply,
        // success or failure, starts it.
        _getInfoSent = entries.size();
        _getInfoReturned = 0;

        for(UpdateEntry item : entries)
        {
            Feature.updateFeatures(getContext(), item.device, new List<Class<? extends Feature>>(){{ add(BasicInfoProcess.class); add(BaseStation.class); }}, response -> {

                _getInfoReturned++;

                // Any error marks the entry not loaded; a BLE timeout does so without showing an
                // error message.
                if(response.response_code == Response.ResponseCode.NO_ERROR)
                {
                    item.loaded = true;
                }
                else
                {
                    if(response.response_code != Response.ResponseCode.BLE_REQUEST_TIMEOUT)
                    {
                        item.loaded = false;
                        new ErrorMessage(getActivity(), response.response_code, false);
                    }
                    else
                    {
                        item.loaded = false;
                    }
                }
                updateDisplay(null);

                if(_getInfoReturned == _getInfoSent)
                {
                    if(getActivity() != null)
                    {
                        FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(o -> o.device));
                    }
                }
            });
        }
    }

    /**
     * Runs when the firmware check broadcast arrives, after getFirmware, connectNext or
     * showUpdateComplete asked for it.
     */
    private final BroadcastReceiver firmwareCheckComplete = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            System.out.println("Firmware Check Complete, Begin Update");
            for(UpdateEntry entry : entries)
            {
                // Rebuilds the OTAP process from the latest firmware paths for each loaded entry
                // that is not busy and has not failed, killing the old process first, so failed
                // entries keep their state for Retry.
                if(entry.loaded != null && entry.loaded && (entry.otap == null || !entry.otap.busy()))
                {
                    if(!entry.hasFailed())
                    {
                        if(entry.otap != null){ entry.otap.kill(); }
                        entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.device.latestFirmwarePaths(getActivity().getApplication()));
                    }
                }
            }

            updateDisplay(null);

            if(mCurrent)
            {
                /** QCA light on old firmware with no update available **/
                if(entries.contains(entry -> !entry.needsUpdate() && entry.device.model.isAiLightQca() && entry.device.firmwareVersion.get(M.FirmwareType.QCA4020Firmware) != null && CommDevice.getFirmwareCode(entry.device.firmwareVersion.get(M.FirmwareType.QCA4020Firmware)) < 100000000))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(R.string.error).setMessage(R.string.please_connect_to_the_internet_to_download_the_latest_firmware).setPositiveButton(android.R.string.ok, (dialog, which) -> mPageInterface.backward(1));
                    showDialog(builder.show());
                }
                /** Everything loaded and up to date, proceed **/
                else if(!entries.contains(UpdateEntry::needsUpdate) && !entries.contains(update -> update.loaded == null || !update.loaded))
                {
                    // Every entry is loaded and current, so any open dialog is closed and the
                    // pager moves on.
                    if(currentDialog != null && currentDialog.isShowing())
                    {
                        currentDialog.dismiss();
                    }
                    mPageInterface.forward(1);
                }
                /** Start All once everything has loaded **/
                else if(!entries.contains(update -> update.loaded == null || !update.loaded))
                {
                    // All entries are loaded but at least one needs an update, so updating begins
                    // without user action.
                    startAll();
                }
            }
            /** Start first pending update **/
            else if(isSequentialUpdate())
            {
                // In tab mode only a sequential update starts on its own; any other update waits
                // for the user.
                startAll();
            }
        }
    };

    /** Menu **/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_update, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.action_update)
        {
            // The toolbar action updates every entry that needs it.
            startAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem updateItem = menu.findItem(R.id.action_update);

        if(updateItem == null){ return; }

        // Hidden in the pager, while any entry is loading, when no loaded entry has OTAP items,
        // while busy, or while a firmware check runs.
        if(mCurrent || entries.contains(update -> update.loaded == null) || !entries.contains(update -> update.loaded != null && update.loaded && update.otap != null && update.otap.items.size() > 0) || state() != State.IDLE || FirmwareDownloader.running != 0)
        {
            if(updateItem != null)
            {
                System.out.println("Hide Update Button");
                updateItem.setVisible(false);
            }
        }
        else
        {
            System.out.println("Show Update Button");
            int failCount = entries.count(UpdateEntry::hasFailed);
            updateItem.setVisible(true);
            // Any failure while not updating turns the action into Retry.
            if(failCount > 0 && state() != State.UPDATING)
            {
                updateItem.setTitle(R.string.retry);
            }
            else
            {
                updateItem.setTitle(R.string.update_all);
            }
        }
    }

    /** Boolean **/
    public boolean isUpdating()
    {
        // Reports whether an update was started, not whether a transfer is running; state()
        // answers that.
        return updateStarted;
    }

    /** Updating **/
    private void showBusyDialog()
    {
        // Shown when back is pressed during an update.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.we_are_currently_updating_your_devices_please_wait_until_the_process_has_finished);
        builder.setNeutralButton(android.R.string.ok, null);
        showDialog(builder.show());
    }

    /**
     * A single entry still goes through the battery check and warning dialog in startUpdate.
     */
    private void updateItem(UpdateEntry entry)
    {
        /** Start Updating Item **/
        startUpdate(new List<UpdateEntry>(){{ add(entry); }});
    }

    /**
     * The whole list is passed, and startUpdate queues only entries that need an update or have
     * failed.
     */
    private void startAll()
    {
        System.out.println("Start All");
        /** Start Updating All entries with an upgrade available **/
        if(entries.contains(entry -> entry.needsUpdate()))
        {
            startUpdate(entries);
        }
        else
        {
            updateDisplay(null);
        }
    }

    /**
     * registerReceiver with a null receiver returns the last battery broadcast without
     * registering. Example: level 15 of scale 100 unplugged gives 0.15 and false, while any
     * plugged value above zero gives true. A missing broadcast defaults to plugged in and passes.
     */
    public static boolean isBatterySufficient(Context context)
    {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC) : BatteryManager.BATTERY_PLUGGED_AC;
        double chargePercent = level / (double) scale;
        boolean isCharging = status > 0;
        return chargePercent > 0.2 || isCharging;
    }

    /**
     * Has three outcomes: a low battery alert, the one-time warning whose Update button calls this
     * again, or queuing entries and starting the first transfer.
     */
    private void startUpdate(List<UpdateEntry> updateList)
    {
        if(!isBatterySufficient(getContext()))
        {
            if(getActivity() != null)
            {
                // Closes any dialog fragment in the activity before the alert so the two do not
                // overlap.
                for(Fragment fragment : getActivity().getSupportFragmentManager().getFragments())
                {
                    if(fragment instanceof DialogFragment)
                    {
                        ((DialogFragment)fragment).dismiss();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.low_battery);
            builder.setMessage(R.string.your_phone_or_tablets_battery_is_low_plug_in_your_device_before_attempting_to_update);
            builder.setPositiveButton(R.string.okay, null);
            showDialog(builder.show());
        }
        /** Show Warning **/
        else if(!hasShownUpdateWarning && updateList.contains(entry -> !entry.hasFailed() && entry.needsUpdate()))
        {
            // Set before the dialog, so the Update button's second call falls through to starting.
            // Retries of failed entries alone skip the warning.
            hasShownUpdateWarning = true;

            if(getActivity() != null)
            {
                for(Fragment fragment : getActivity().getSupportFragmentManager().getFragments())
                {
                    if(fragment instanceof DialogFragment)
                    {
                        ((DialogFragment)fragment).dismiss();
                    }
                }
            }

            /** If sequential update prompt for installation again before proceeding **/
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // isSequentialUpdate picks the prompt for a further update instead of the first
            // warning.
            builder.setTitle(isSequentialUpdate() ? R.string.sequential_update : R.string.before_updating);
            builder.setMessage(isSequentialUpdate() ? R.string.there_is_another_update_that_needs_to_be_installed_please_install_now : R.string.the_update_may_take_a_while_do_not_close_the_app_or_unplug_your_devices_during_the_update);
            builder.setPositiveButton(R.string.update, (dialog, which) -> startUpdate(updateList));
            builder.setNegativeButton(R.string.cancel, null);
            showDialog(builder.show());
        }
        /** Start an update. **/
        else
        {
            // Marks the update started and queues entries; transfers begin in startNextUpdate.
            updateStarted = true;

            for(UpdateEntry entry : updateList)
            {
                /** Clear time set items **/
                entry.shouldSetTime = false;
                // Starting an update cancels any pending time setting, which would otherwise keep
                // state() at SETTING_TIME.
                entry.isSettingTime = false;

                /** If update item and busy don't re-add it. **/
                if(entry.needsUpdate() && (entry.otap == null || !entry.otap.busy()))
                {
                    // An entry already busy is not queued again.
                    entry.startUpdate = true;
                }

                /** Attempt Update of Failed Item (New OTAP Process) **/
                if(entry.hasFailed())
                {
                    // A failed entry gets a fresh OTAP process, killing the old one, and is queued
                    // again.
                    entry.startUpdate = true;

                    if(entry.otap != null)
                    {
                        entry.otap.kill();
                    }
                    entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.device.latestFirmwarePaths(getActivity().getApplication()));
                }
            }

            updateDisplay(null);

            // Starts at most one transfer per call; OTAP callbacks call it again for the rest.
            startNextUpdate();
        }
    }

    /**
     * Schedules the queue. While something is busy, only entries of the highest busy priority may
     * join; when idle and nothing is installing, the lowest queued priority is picked; while
     * installing with nothing busy, nothing starts. For example, with a priority-1 update running
     * and A (priority 1) and B (priority 2) queued, A starts and B waits until the first two
     * finish.
     */
    private void startNextUpdate()
    {
        /** Check items that are updating or installing **/
        int currentlyUpdating = entries.count(i -> i.otap != null && i.otap.busy());
        int currentlyInstalling = entries.count(i -> i.otap != null && i.otap.installing());

        /** What is the priority of the thing we are busy with **/
        Integer updatePriority = entries.filter(i -> i.otap != null && i.otap.busy()).map(UpdateEntry::priority).max();

        /** If we aren't busy and there is another waiting find the best match. **/
        Integer selectedPriority = (updatePriority == null && currentlyInstalling == 0) ? entries.filter(u -> u.loaded != null && u.loaded && u.otap != null && !u.otap.busy() && u.needsUpdate() && u.startUpdate).map(UpdateEntry::priority).min() : updatePriority;

        /** Get a list of possible updates for this priority **/
        List<UpdateEntry> selectedEntries = entries.filter(u -> u.loaded != null && u.loaded && u.otap != null && !u.otap.busy() && u.needsUpdate() && u.startUpdate && selectedPriority != null && u.priority() == selectedPriority);

        /** Start an update if can **/
        if(currentlyUpdating < 2)
        {
            /** Start an additional update. **/
            if(selectedEntries.size() > 0 && getContext() != null)
            {
                Context context = getContext();
                // The first matching entry is the one started.
                int index = entries.indexOf(selectedEntries.get(0));

                System.out.println("Start Update " + entries.get(index).device.serialNumber.toUpperCase());

                /** Flag the device attributes and basic info for refresh **/
                entries.get(index).device.updateAttributes = true;
                // Marks the device's attributes and basic info for a refresh and saves the tank
                // list.
                entries.get(index).device.updateBasicInfo = true;
                TankList.list(context).save(context);

                // Cleared before starting so later calls do not select this entry again.
                entries.get(index).startUpdate = false;
                entries.get(index).otap.start(this);
            }
            /** Finished **/
            else
            {
                /** Only Show this once all updates are complete **/
                if(currentlyUpdating == 0 && getActivity() != null)
                {
                    // Runs once nothing is busy and nothing more could start; the idle check on
                    // the UI thread keeps it waiting while entries are queued, installing or
                    // setting time.
                    getActivity().runOnUiThread(() -> {
                        if(state() == State.IDLE)
                        {
                            /** Only set time on updated devices if one has actually been updated and is within a tank and this is in a tank **/
                            if(entries.count(u -> u.otap != null && u.otap.succeeded()) > 0 && !isOutsideTank() && TankList.list(getContext()).getSelectedTank() != null && TankList.list(getContext()).getSelectedTank().getDateTime() != null)
                            {
                                // Time is set only when at least one update succeeded, inside a
                                // tank, and the selected tank has a date and time.
                                setTimeOnUpdatedDevices();
                            }
                            else
                            {
                                showUpdateComplete();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The local list of successful entries is separate from the updatedDevices field. Marking them
     * shouldSetTime makes state() report SETTING_TIME until the fragment finishes.
     */
    private void setTimeOnUpdatedDevices()
    {
        /** Set Time **/
        List<UpdateEntry> updatedDevices = entries.filter(u -> u.otap != null && u.otap.succeeded());
        Tank tank = TankList.list(getContext()).getSelectedTank();

        if(!updatedDevices.isEmpty() && tank != null && tank.getDateTime() != null)
        {
            System.out.println("Set Time on updated Devices " + updatedDevices.size());
            updatedDevices.each((List.GenericFunction<UpdateEntry>) e -> e.shouldSetTime = true);
            // The time fragment receives the whole entries list together with the tank's date and
            // time.
            SetTimeFragment.create(getChildFragmentManager(), entries, tank.getDateTime());
        }
        /** Nothing to set time on show updates complete **/
        else
        {
            showUpdateComplete();
        }
    }

    @Override
    public void timeSettingProgress()
    {
        /** See who is still time setting and update **/
        System.out.println("Time Set Progress Updated " + entries.count(u -> u.isSettingTime));
        // Called by the time setting fragment as devices progress, so rows redraw their spinners.
        updateDisplay(null);
    }

    @Override
    public void finishedSettingTime()
    {
        // Called when time setting ends.
        showUpdateComplete();
    }

    private void showUpdateComplete()
    {
        /** Fail / Success Counts **/
        int failCount = entries.count(UpdateEntry::hasFailed);
        // Failures and successes are counted before successful processes are killed and cleared.
        int successCount = entries.count(u -> u.otap != null && u.otap.succeeded());
        List<UpdateEntry> updatedDevices = entries.filter(u -> u.otap != null && u.otap.succeeded());

        /** Reset Warning Flags **/
        hasShownUpdateWarning = false;
        // Adds the serials to the field, which isSequentialUpdate reads.
        updatedDevices.each((List.GenericFunction<UpdateEntry>) e -> UpdateFragment.this.updatedDevices.add(e.device.serialNumber));

        /** Kill Complete Devices **/
        for(UpdateEntry entry : entries)
        {
            // Successful processes are killed and dropped, so those devices' rows and counts start
            // fresh.
            if(entry.otap != null && entry.otap.succeeded())
            {
                entry.otap.kill();
                entry.otap = null;
            }
        }

        /** Show Success / Fail **/
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.update_complete);
        // Two successes and no failures give the plain success text; any failure, or no success at
        // all, gives the text with both counts, such as 1 and 1.
        builder.setMessage(successCount > 0 && failCount == 0 ? getString(R.string.updates_successful) : getString(R.string.format_succeeded_failed, successCount, failCount));
        builder.setPositiveButton(android.R.string.ok, null);
        showDialog(builder.show());

        // Checking again for updated devices lets a further firmware step show up; the receiver
        // then starts it through isSequentialUpdate.
        if(updatedDevices.size() > 0)
        {
            /** Check for firmware **/
            FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), updatedDevices.map(u -> u.device));
        }

        updateDisplay(null);
    }

    /** Otap Delegate **/
    @Override
    public void otapState(TDevice device, M.FirmwareType firmware, OtapUpdate.State state)
    {
        // Saves the tank list, redraws the device's row and lets the scheduler start the next
        // transfer.
        Integer index = entries.firstIndex(update -> update.device.equals(device));
        if(index == null){ return; }

        if(getContext() == null){ return; }

        System.out.println(device.serialNumber + " " + firmware + " " + state);

        TankList.list(getContext()).save(getContext());

        updateDisplay(entries.get(index));

        startNextUpdate();
    }

    @Override
    public void otapProgress(TDevice device, M.FirmwareType firmware, double progress)
    {
        // Progress only redraws the row; scheduling waits for state changes.
        Integer index = entries.firstIndex(update -> update.device.equals(device));
        if(index == null){ return; }

        updateProgress(entries.get(index));
    }

    @Override
    public void otapFinished(TDevice device, OtapUpdate.FinishState state)
    {
        // Finished updates are retried once: a failed entry with fewer than one retry gets a new
        // process, keeps the paused flag and retry count plus one, and is queued again.
        Integer index = entries.firstIndex(u -> u.device.equals(device));

        if(index != null && getActivity() != null)
        {
            System.out.println("FINISHED " + device.serialNumber + " " + state);

            /** Kill existing item and attempt a retry only once **/
            UpdateEntry entry = entries.get(index);

            /** Handle retry process **/
            if(entry.otap != null && entry.hasFailed() && entry.otap.retries < 1)
            {
                // Disconnects before the old process is killed and replaced.
                Comm.disconnect(entry.device);
                int retries = entry.otap.retries;
                boolean isPaused = entry.otap.isPaused;
                entry.otap.kill();

                entry.otap = Otap.createOtapProcess(getContext(), entry.device, entry.device.latestFirmwarePaths(getActivity().getApplication()));
                entry.otap.isPaused = isPaused;

                /** Queue the retry **/
                entry.startUpdate = true;

                /** Ensure a single retry **/
                entry.otap.retries = retries + 1;
            }

            // The next transfer, possibly the retry queued above, is picked here.
            updateDisplay(entries.get(index));

            startNextUpdate();
        }
    }

    /** Failures **/
    @Override
    public void failed(List<TDevice> devices)
    {

    }

    /** Retry **/
    @Override
    public void retry(List<TDevice> devices)
    {

    }

    /** View Delegate **/
    @Override
    public Context context()
    {
        // Returns the application context while attached, otherwise null.
        if(getActivity() != null)
        {
            return getActivity().getApplicationContext();
        }
        return null;
    }

    @Override
    public boolean getCurrent()
    {
        return mCurrent;
    }

    /**
     * Called by the setup pager when this page gains or loses focus. Gaining focus resets the
     * warning, sets Back, hides the right button until updateDisplay shows Next, starts connecting
     * unless an update has started and reloads the table. Losing focus clears updateStarted and
     * stops new connections.
     */
    @Override
    public void setCurrent(boolean current)
    {
        mCurrent = current;
        if(mCurrent)
        {
            /** Reset flag **/
            hasShownUpdateWarning = false;

            /** Set top Navigation **/
            mPageInterface.getLeftButton().setText(R.string.back);
            mPageInterface.getLeftButton().setOnClickListener(v -> onBackPressed());
            mPageInterface.getLeftButton().setVisibility(View.VISIBLE);

            mPageInterface.getRightButton().setVisibility(View.INVISIBLE);
            // This forward action is replaced by nextPressed when updateDisplay shows Next.
            mPageInterface.getRightButton().setOnClickListener(v -> mPageInterface.forward(1));

            /** Start Connect Process **/
            if(!isUpdating())
            {
                startConnectProcess();
            }

            tableView.reloadData();
        }
        else
        {
            updateStarted = false;

            stopConnectProcess();
        }
    }

    /**
     * Disconnects everything, then asks for confirmation when any device still needs an update or
     * lacks basic info, since those are not added.
     */
    private void nextPressed()
    {
        /** Disconnect from all devices **/
        Comm.disconnectAll();

        /** Alert Dialog **/
        if(entries.contains(u -> u.needsUpdate() || u.device.loaded(BasicInfoProcess.class) == null || !u.device.loaded(BasicInfoProcess.class)))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(R.string.updates_skipped).setMessage(R.string.devices_that_have_not_been_updated_will_not_be_added).setPositiveButton(android.R.string.ok, (dialog, which) -> mPageInterface.forward(1)).setNeutralButton(android.R.string.cancel, null);
            showDialog(builder.show());
        }
        else
        {
            mPageInterface.forward(1);
        }
    }

    /** Connect Process **/
    private void startConnectProcess()
    {
        // Sets the flag before connectNext, which checks it.
        connectProcessRunning = true;
        connectNext();
    }

    /**
     * Each call starts at most one connection, for the first entry that has no result and is not
     * connecting, while fewer than two are in progress; the call at the end tries to start a
     * second at once. For example, with three entries A and B start, the third call finds two
     * connecting and does nothing, and C starts when A's callback calls back in. Once no entry
     * lacks a result, the process stops and the firmware check starts.
     */
    private void connectNext()
    {
        UpdateEntry entry = entries.find(u -> u.loaded == null && !u.connecting);
        if(connectProcessRunning && entries.count(update -> update.connecting) < 2 && entry != null)
        {
            entry.connecting = true;
            System.out.println("ATTEMPT CONNECTION");

            /** Connect over BLE **/
            Connector.create(entry.device, M.Connection.BLE, device -> {

                if(device != null)
                {
                    System.out.println("GET FEATURES");
                    Feature.getFeatures(getContext(), entry.device, new List<Class<? extends Feature>>(){{ add(BasicInfoProcess.class); }}, false, response -> {

                        // Any error code leaves the device marked not loaded.
                        entry.loaded = response.response_code == Response.ResponseCode.NO_ERROR;

                        /** Refresh table view items **/
                        entry.items.clear();
                        entry.items.addAll(entry.device.firmwareVersion.keySet());
                        // Sorting by enum ordinal keeps the child rows in a stable order whatever
                        // order the map returns.
                        Collections.sort(entry.items, (o1, o2) -> Integer.compare(o1.ordinal(), o2.ordinal()));

                        // The connection is dropped once queued plus open BLE connections reach
                        // six.
                        if(BluetoothCentral.devicesToConnectTo.size() + BluetoothCentral.getConnections().size() >= 6)
                        {
                            Comm.disconnect(entry.device);
                        }

                        entry.connecting = false;

                        connectNext();
                    });
                }
                else
                {
                    System.out.println("NOT CONNECTED");
                    entry.connecting = false;
                    entry.loaded = false;

                    connectNext();
                }
            });
            connectNext();
        }
        else if(entries.count(update -> update.loaded == null) == 0 && getActivity() != null)
        {
            // No entry lacks a result, so connecting stops and the firmware check begins.
            connectProcessRunning = false;
            FirmwareDownloader.runFirmwareCheck(getActivity().getApplication(), entries.map(u -> u.device));
        }
        else
        {
            System.out.println("FALLTHROUGH");
        }
    }

    /**
     * Clearing loaded makes the entry a candidate for connectNext again and shows the spinner.
     */
    private void connectItem(UpdateEntry entry)
    {
        /** Start Connecting Item **/
        entry.loaded = null;
        updateDisplay(null);

        startConnectProcess();
    }

    /**
     * Passes the device and change logs through static fields, then opens the change log in tabs
     * or as an activity.
     */
    private void viewChangeLog(UpdateEntry entry)
    {
        if(entry.otap != null)
        {
            ChangeLogFragment.device = entry.device;
            ChangeLogFragment.changeLogs = entry.otap.changeLogs;

            if(mTabInterface != null)
            {
                mTabInterface.push(ChangeLogFragment.createInstance());
            }
            else
            {
                startActivity(new Intent(getContext(), ChangeLogActivity.class));
            }
        }
    }

    /**
     * builder.show() has already displayed the new dialog; this closes the previous one and tracks
     * the new one.
     */
    private void showDialog(AlertDialog dialog)
    {
        if(currentDialog != null && currentDialog.isShowing())
        {
            currentDialog.dismiss();
        }
        currentDialog = dialog;
    }


    /**
     * Only blocks new connections; connections in progress still finish, update their entries and
     * call connectNext, which then starts none.
     */
    private void stopConnectProcess()
    {
        /** Stop starting further connections **/
        connectProcessRunning = false;
    }

    /** View Pager Delegate **/
    @Override
    public boolean isValid()
    {
        // The page never blocks pager navigation or swiping.
        return true;
    }

    @Override
    public boolean isScrollEnabled()
    {
        return true;
    }

    @Override
    public int getTitleId()
    {
        return R.string.update;
    }

    @Override
    public int getSubtitleId()
    {
        return R.string.please_wait_while_we_check_the_firmware_is_up_to_date;
    }

    /**
     * State is kept through the fragment's own onSaveInstanceState, so the pager hooks do nothing.
     */
    @Override
    public void saveInstanceState(Bundle outState){}
    @Override
    public void restoreInstanceState(Bundle savedInstanceState){}

    @Override
    public void viewWillAppear(){}
    @Override
    public void viewWillDisappear(){}

    @Override
    public void setPageInterface(PagerControllerDelegate pagerInterface)
    {
        // Only a non-null pager interface makes onResume skip its own loading.
        mPageInterface = pagerInterface;
    }

    /** Fragment View Holder **/
    public static class UpdateMainViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView
                successImage,
                arrow,
                openButton,
                errorImage,
                unconnectedImage,
                connectedBleImage,
                connectedWifiImage;
        final TextView
                updateButton,
                retryButton,
                mainLabel,
                subLabel,
                descriptionLabel;
        final ProgressBar
                loadingView,
                progressView;
        final ImageButton infoButton;
        /**
         * Looks up every view once so updateRow can reset and set them without searching.
         */
        UpdateMainViewHolder(View view)
        {
            super(view);
            successImage =          view.findViewById(R.id.successImage);
            loadingView =           view.findViewById(R.id.loadingView);
            progressView =          view.findViewById(R.id.progressView);
            updateButton =          view.findViewById(R.id.updateButton);
            retryButton =           view.findViewById(R.id.retryButton);
            mainLabel =             view.findViewById(R.id.mainLabel);
            subLabel =              view.findViewById(R.id.subLabel);
            descriptionLabel =      view.findViewById(R.id.descriptionLabel);
            openButton =            view.findViewById(R.id.openButton);
            arrow =                 view.findViewById(R.id.arrow);
            infoButton =            view.findViewById(R.id.infoButton);
            errorImage =            view.findViewById(R.id.errorImage);
            unconnectedImage =      view.findViewById(R.id.unconnectedImage);
            connectedBleImage =   view.findViewById(R.id.connectedBleImage);
            connectedWifiImage =    view.findViewById(R.id.connectedWifiImage);
        }
    }

    /** Fragment Child View Holder **/
    public static class UpdateChildViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView
                successImage,
                mainImage,
                failImage;
        final TextView
                mainLabel,
                subLabel;
        final ProgressBar progressView;

        /**
         * Looks up the firmware row's views once for updateChild.
         */
        UpdateChildViewHolder(View view)
        {
            super(view);
            successImage =  view.findViewById(R.id.successImage);
            mainImage =     view.findViewById(R.id.mainImage);
            failImage =     view.findViewById(R.id.failImage);
            progressView =  view.findViewById(R.id.progressView);
            mainLabel =     view.findViewById(R.id.mainLabel);
            subLabel =      view.findViewById(R.id.subLabel);
        }
    }
}
