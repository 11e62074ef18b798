/*
 * Shows a table of settings and information for one device of the selected tank, and runs the
 * actions its rows offer: renaming, switching between formatted and raw hardware and firmware
 * values, editing advanced features, opening web pages, restarting, removing and connecting
 * directly. sections() keeps a cached list of sections chosen from the device's load state, and
 * rows() turns it into row pairs on each call. The table delegate methods and didSelectRow index
 * into that result with the same section and row numbers. Dialog results come back through
 * onClose, and advanced feature saves run through MultiCommFragment and report back through the
 * listener methods. A reset ends in loadingComplete, either at once or after a
 * DelayedLoadingFragment delay, and changes redraw the table and menu through updateDisplay.
 */
package com.mivivio.prime.mobius;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.mivivio.prime.mobius.settings.advanced.AdvancedFeatureFragment;
import com.mivivio.prime.mobius.settings.advanced.ChooserOption;
import com.mivivio.prime.mobius.settings.troubleshoot.AttributeDumpFragment;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.AccountSettings;
import com.c2.comm.model.AdvancedFeatures;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Calibration;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.CowboyTransferFragment;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.DelayedLoadingFragment;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.LoadingDialog;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.javatuples.Pair;

/**
 * Acts as the table's delegate and data source, and as the listener for the dialogs and helper
 * fragments it starts, so their results arrive back in this class.
 */
public class DeviceSettingsFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate,
        ChooserDialog.ChooserDialogInterface, TextEditDialog.OnClose, MultiCommFragment.FeatureListener, CowboyTransferFragment.TransferListener,
        DelayedLoadingFragment.DelayListener {

    /**
     * Section kinds, in the order sections() chooses; each maps to exactly one inner list in
     * rows().
     */
    enum Section {
        Name,
        Status,
        Hardware,
        Software,
        Advanced,
        Support,
        Reset,
        Internal,
        Calibration
    }

    /**
     * Row kinds drawn by updateRow and handled by didSelectRow; Hardware, Software and Advanced
     * rows also carry an item in the pair's second value.
     */
    enum Row {
        Name,
        SerialNumber,
        Status,
        Hardware,
        Software,
        Advanced,
        Register,
        Support,
        Service,
        Restart,
        Reset,
        IPv6,
        Connect,
        Calibration,
        AttributeDump,
        MAC
    }

    /**
     * Keys for the auto-dim and fan-speed chooser dialogs; getAdapter picks the option list by
     * key, and onClose writes the chosen Short into the matching AdvancedFeatures field.
     */
    private static final int KEY_AUTO_DIM_OPTION = 24;
    private static final int KEY_FAN_SPEED_OPTION = 25;
    /**
     * Set as the type of the name dialog and matched in onClose to recognise the returned name.
     */
    private static final int FLOW_NAME_KEY = 349;

    /**
     * Bundle keys for the saved state; the serial number is stored rather than the device, so the
     * device can be looked up again in the selected tank.
     */
    private static final String KEY_FORMAT = "format";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_SERIAL_INFO = "showSerialInfo";
    private TDevice device;
    private Tank tank;

    /**
     * Shared by the Hardware and Software rows: true shows values through format(), false shows
     * the raw bytes through ByteUtilities.prettyPrint.
     */
    private boolean doFormat = true;
    /**
     * When true, the serial number row adds the parsed lines from serialInfo() below the number.
     */
    private boolean showSerialInfo = false;
    /**
     * One density-independent pixel in screen pixels; for example, at density 2.0 it is 2.0, so
     * the 14 and 11 multipliers in updateRow give 28 and 22 pixel text.
     */
    private float px;
    /**
     * Filled only by sections() while empty, so once filled it keeps the same sections for the
     * life of this fragment instance.
     */
    private final List<Section> sects = new List<>();
    private UITableView tableView;

    /**
     * Stores the serial number in the arguments under the same key that is used for saved state.
     */
    public static DeviceSettingsFragment createInstance(String serial) {
        Bundle args = new Bundle();
        args.putString(KEY_SERIAL, serial);
        DeviceSettingsFragment settingsFragment = new DeviceSettingsFragment();
        settingsFragment.setArguments(args);
        return settingsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        mView.setBackgroundColor(Color.WHITE);

        // The selected tank is read before the saved serial number, because the device is looked
        // up among its devices.
        tank = TankList.list(getContext()).getSelectedTank();
        tableView = mView.findViewById(R.id.tableView);
        tableView.hasHeaderSeparator = false;
        tableView.delegate = this;
        px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // On recreation the device is found by serial number in the selected tank, and the toggles
        // fall back to formatted values with the serial info hidden.
        if(savedInstanceState != null) {
            doFormat = savedInstanceState.getBoolean(KEY_FORMAT, true);
            showSerialInfo = savedInstanceState.getBoolean(KEY_SERIAL_INFO, false);
            String serial = savedInstanceState.getString(KEY_SERIAL);
            device = tank.devices.find((i) -> i.serialNumber.equals(serial));
        }

        // A null load state for AdvancedFeatures starts a fetch of that feature; its callback
        // redraws, so the Advanced rows can replace the ellipsis with their values.
        if(device.loaded(AdvancedFeatures.class) == null) {
            Feature.getFeatures(getContext(), device, new List<Class<? extends Feature>>() {{add(AdvancedFeatures.class);}}, false, (e) -> updateDisplay());
        }
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_device_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        if(item.getItemId() == R.id.action_identify) {
            identify(getContext(), device);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem save = menu.findItem(R.id.action_save);
        MenuItem identify = menu.findItem(R.id.action_identify);

        // Both items must exist in the inflated menu, otherwise the menu is left as it is.
        if(save == null || identify == null) {return;}

        // Save and identify are mutually exclusive: save shows only while advanced features exist
        // and have unsaved changes, otherwise identify shows. updateDisplay invalidates the menu
        // so this check runs again after edits and saves.
        if(device.advancedFeatures == null || !device.advancedFeatures.dirty()) {
            save.setVisible(false);
            identify.setVisible(true);
        } else {
            save.setVisible(true);
            identify.setVisible(false);
        }
    }

    @Override
    public void viewWillAppear() {
        updateDisplay();
    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Only the serial number and the two toggles are kept; the device object and the section
        // cache are rebuilt from the tank list.
        outState.putString(KEY_SERIAL, device.serialNumber);
        outState.putBoolean(KEY_FORMAT, doFormat);
        outState.putBoolean(KEY_SERIAL_INFO, showSerialInfo);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        doFormat = savedInstanceState.getBoolean(KEY_FORMAT, true);
        String serial = savedInstanceState.getString(KEY_SERIAL);
        // Without a default this reads false when absent, which is the same starting value as the
        // field.
        showSerialInfo = savedInstanceState.getBoolean(KEY_SERIAL_INFO);
        tank = TankList.list(getContext()).getSelectedTank();
        device = tank.devices.find((i) -> i.serialNumber.equals(serial));
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.settings);
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        // Every row uses the generic cell, the only layout that cellForId accepts.
        return R.layout.cell_generic;
    }

    /**
     * Called from load and save callbacks as well as the UI; runOnUiThread runs the menu and table
     * reload on the main thread, and nothing happens once the fragment has no activity.
     */
    private void updateDisplay() {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(() -> {
                activity.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }

    // Table view setup

    @Override
    public int numberOfSections(UITableView tableView) {
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // The row structure is rebuilt on every call, and because rows() adds one inner list per
        // section in sections() order, this section index matches the same index in sections().
        return rows().get(section).size();
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        // Sections have no header or footer text.
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView tableView, @LayoutRes int layoutId) {
        if(layoutId == R.layout.cell_generic) {
            View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new GenericViewHolder(view);
        } else {
            // Matches cellLayoutId, which never returns any other layout.
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, @NonNull RecyclerView.ViewHolder holder, @NonNull IndexPath indexPath) {
        if(!(holder instanceof GenericViewHolder)) {return;}

        GenericViewHolder gHolder = (GenericViewHolder)holder;
        // Cells are recycled, so the icon, description and label colour are reset before each row
        // sets only what it needs; without this, a link row could keep an earlier description or a
        // blue label.
        gHolder.icon.setVisibility(View.GONE);
        gHolder.description.setVisibility(View.GONE);
        gHolder.label.setTextColor(Color.BLACK);

        // The first value chooses the row kind; the second carries the HardwareInfo, FirmwareType
        // or C2Attribute for per-item rows, and null for fixed rows.
        Pair<Row, Object> row = rows().get(indexPath.section).get(indexPath.row);
        switch (row.getValue0()) {
            case Name: {
                gHolder.label.setText(R.string.name);
                gHolder.description.setVisibility(View.VISIBLE);
                gHolder.description.setText(device.name);
                break;
            }
            case SerialNumber: {
                gHolder.label.setText(R.string.serial_number);
                gHolder.description.setVisibility(View.VISIBLE);
                if(showSerialInfo) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    // The number is drawn at 14 dp and each extra line at 11 dp, converted through
                    // px because AbsoluteSizeSpan with one int argument takes pixels.
                    builder.append(device.serialNumber, new AbsoluteSizeSpan((int)(14 * px)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for(String info: serialInfo()) {
                        builder.append("\n" + info, new AbsoluteSizeSpan((int)(11 * px)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    gHolder.description.setText(builder);
                } else {
                    gHolder.description.setText(device.serialNumber);
                }
                break;
            }
            case Status: {
                gHolder.label.setText(R.string.status);
                gHolder.description.setVisibility(View.VISIBLE);
                gHolder.description.setText(device.errorState.getName(getContext()));
                break;
            }
            case Hardware: {
                M.HardwareInfo i = (M.HardwareInfo)row.getValue1();
                gHolder.label.setText(i.getName());
                gHolder.description.setVisibility(View.VISIBLE);
                // doFormat chooses between formatted text and a byte dump of the same stored
                // value.
                if(doFormat) {
                    gHolder.description.setText(i.format(getContext(), device.hardwareInfo.get(i)));
                } else {
                    gHolder.description.setText(ByteUtilities.prettyPrint(device.hardwareInfo.get(i)));
                }
                break;
            }
            case Software: {
                M.FirmwareType type = (M.FirmwareType)row.getValue1();
                gHolder.label.setText(type.name(device.model));
                gHolder.description.setVisibility(View.VISIBLE);
                if(doFormat) {
                    gHolder.description.setText(type.format(device.firmwareVersion.get(type)));
                } else {
                    gHolder.description.setText(ByteUtilities.prettyPrint(device.firmwareVersion.get(type)));
                }
                break;
            }
            case IPv6: {
                gHolder.label.setText(R.string.ipv6);
                // The description stays hidden when the device has no address.
                if(device.address != null) {
                    gHolder.description.setVisibility(View.VISIBLE);
                    gHolder.description.setText(device.address.prettyPrint());
                }
                break;
            }
            case MAC: {
                break;
            }
            case Register: {
                gHolder.label.setText(R.string.warranty_registration);
                gHolder.label.setTextColor(getResources().getColor(R.color.selected_blue, null));
                break;
            }
            case Support: {
                gHolder.label.setText(R.string.support);
                gHolder.label.setTextColor(getResources().getColor(R.color.selected_blue, null));
                break;
            }
            case Service: {
                gHolder.label.setText(R.string.request_warranty_service);
                gHolder.label.setTextColor(getResources().getColor(R.color.selected_blue, null));
                break;
            }
            case Advanced: {
                M.C2Attribute attr = (M.C2Attribute)row.getValue1();
                gHolder.label.setText(AdvancedFeatureFragment.featureTitle(getContext(), attr));
                gHolder.description.setVisibility(View.VISIBLE);
                // Order of precedence: loaded features show their status; otherwise an unsupported
                // attribute says so; otherwise a null load state means the fetch is pending and
                // shows an ellipsis, and any other state shows not connected.
                if(device.advancedFeatures != null) {
                    gHolder.description.setText(AdvancedFeatureFragment.status(getContext(), attr, device.advancedFeatures));
                } else if(!device.isSupported(attr)) {
                    gHolder.description.setText(R.string.not_supported);
                } else {
                    Boolean loaded = device.loaded(AdvancedFeatures.class);
                    gHolder.description.setText(loaded == null ? R.string.ellipsis : R.string.not_connected);
                }
                break;
            }
            case Restart: {
                gHolder.label.setText(R.string.restart_device);
                gHolder.label.setTextColor(getResources().getColor(R.color.selected_blue, null));
                break;
            }
            case Reset: {
                gHolder.label.setText(R.string.remove_from_tank);
                gHolder.label.setTextColor(Color.RED);
                break;
            }
            case Connect: {
                gHolder.label.setText(R.string.connect_directly);
                break;
            }
            case Calibration: {
                gHolder.label.setText(R.string.calibrate);
                break;
            }
            case AttributeDump: {
                gHolder.label.setText(R.string.settings_dump);
                break;
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, @NonNull IndexPath indexPath) {
        // Uses the same rows() structure as updateRow, so the tapped index maps to the pair that
        // was drawn.
        Pair<Row, Object> row = rows().get(indexPath.section).get(indexPath.row);
        switch (row.getValue0()) {
            case Name: {
                TextEditDialog dialog = new TextEditDialog();
                // Names are limited to 32 characters, and the dialog returns the text to onClose
                // with FLOW_NAME_KEY as its key.
                dialog.setMaxLength(32);
                dialog.setStartText(device.name);
                dialog.setTitle(getString(R.string.name));
                dialog.setType(FLOW_NAME_KEY);
                dialog.show(getChildFragmentManager(), "name_dialog");
                break;
            }
            case SerialNumber: {
                showSerialInfo = !showSerialInfo;
                updateDisplay();
                break;
            }
            case Software:
            // Both sections share doFormat, so tapping any hardware or software row switches every
            // row in both sections.
            case Hardware: {
                doFormat = !doFormat;
                updateDisplay();
                break;
            }
            case IPv6:
            case MAC: {
                break;
            }
            case Register: {
                // The registration, support and service pages each depend on whether the model
                // reports isEtm().
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(device.model.isEtm() ? "https://brand-a.example/register-product" : "http://www.brand-b.example/support/registration/")));
                break;
            }
            case Support: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(device.model.isEtm() ? "https://support.brand-a.example/" : "https://support.brand-b.example/")));
                break;
            }
            case Service: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(device.model.isEtm() ? "https://brand-a.example/request-service" : "http://brand-b.example/support/rma.html")));
                break;
            }
            case Advanced: {
                // Editing needs features that finished loading with a true state and exist; while
                // loading or without a connection the tap does nothing. When handleEdit returns
                // true the change is saved at once.
                Boolean loaded = device.loaded(AdvancedFeatures.class);
                if(loaded != null && loaded && device.advancedFeatures != null) {
                    M.C2Attribute attr = (M.C2Attribute)row.getValue1();
                    if(AdvancedFeatureFragment.handleEdit(this, attr, new List<AdvancedFeatures>() {{add(device.advancedFeatures);}})) {
                        save();
                    }
                    updateDisplay();
                }
                break;
            }
            case Restart: {
                // Restart sends a soft reset without confirmation and keeps the device in the
                // tank.
                resetDevice(false);
                break;
            }
            case Reset: {
                // Removal asks for confirmation first, and only the positive button calls
                // deleteDevice.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.factory_reset);
                builder.setMessage(R.string.are_you_sure);
                builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {});
                builder.setPositiveButton(R.string.reset, (dialog, which) -> deleteDevice());
                builder.show();
                break;
            }
            case Connect: {
                connect();
                break;
            }
            case AttributeDump: {
                mTabInterface.push(AttributeDumpFragment.createInstance(device.serialNumber));
                break;
            }
        }
        // Every tap is reported as handled, including rows that have no action.
        return true;
    }

    @Override
    public void onClose(int key, Object obj) {
        // Chooser results return early here, so a ChooserOption never reaches the name branch; a
        // value that is not a Short is ignored.
        if(obj instanceof ChooserOption && device != null) {
            ChooserOption option = (ChooserOption)obj;
            if(!(option.value instanceof  Short)) {return;}

            switch (key) {
                case KEY_AUTO_DIM_OPTION: {
                    // save() still runs when the features are absent, in which case nothing was
                    // changed before the save.
                    if(device.advancedFeatures != null) {
                        device.advancedFeatures.autoDimTimeout = (Short)option.value;
                    }
                    save();
                    break;
                }
                case KEY_FAN_SPEED_OPTION: {
                    if(device.advancedFeatures != null) {
                        device.advancedFeatures.maxFanSpeed = (Short)option.value;
                    }
                    save();
                    break;
                }
            }
            return;
        }

        // The name is sent to the device with its result ignored, and the tank list is saved at
        // once so the new name is kept locally.
        if(key == FLOW_NAME_KEY && obj instanceof String) {
            String input = (String)obj;
            device.saveName(getContext(), input, (i) -> {});
            TankList.list(getContext()).save(getContext());
            updateDisplay();
        }
    }

    @Override
    public ListAdapter getAdapter(int key) {
        // Returns null when the fragment is detached or the key is unknown.
        if (getContext() == null) {return null;}
        if(key == KEY_AUTO_DIM_OPTION) {
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, AdvancedFeatureFragment.timeoutOptions(getContext()));
        }
        if(key == KEY_FAN_SPEED_OPTION) {
            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, AdvancedFeatureFragment.fanSpeedOptions());
        }
        return null;
    }

    private List<String> serialInfo() {
        List<String> strings = new List<>();
        // The model, unique ID and specific data lines need the permission checked here, while the
        // manufacture date and production type appear whenever the serial number yields them. Each
        // part is parsed separately, so a null result only drops its own line. Lines follow the
        // order model, date, unique ID, production type, specific data.
        boolean full = AccountSettings.hasPermission(64L);
        M.Model model = CommDevice.parseSerialModel(device.serialNumber);
        if(model != null && full) {
            strings.add("Model: " + model.getName());
        }

        Date date = CommDevice.parseSerialDate(device.serialNumber);
        if(date != null) {
            DateFormat format = SimpleDateFormat.getDateInstance();
            strings.add(String.format(getString(R.string.date_of_manufacture_), format.format(date)));
        }

        String unit = CommDevice.parseSerialUniqueID(device.serialNumber);
        if(unit != null && full) {
            strings.add("Unique ID: " + unit);
        }

        M.ProductionType type = CommDevice.parseSerialProductionType(device.serialNumber);
        if(type != null) {
            strings.add(String.format(getString(R.string.production_type_), getString(type.getName())));
        }

        String data = CommDevice.parseSerialSpecificData(device.serialNumber);
        if(data != null && full) {
            strings.add("Specific Data: " + data);
        }
        return strings;
    }

    // Reset device

    private void deleteDevice() {
        // A device flagged isCowboy has the flag cleared and is first passed, with the tank, to
        // CowboyTransferFragment; its succeeded callback then performs the factory reset. Any
        // other device is reset at once.
        if(device.isCowboy) {
            device.isCowboy = false;
            CowboyTransferFragment.create(getChildFragmentManager(), tank, new List<TDevice>() {{ add(device); }}, false);
        } else {
            resetDevice(true);
        }
    }

    @Override
    public void succeeded() {
        // Continues the removal begun in deleteDevice once the transfer has succeeded.
        resetDevice(true);
    }

    private void resetDevice(boolean factory) {
        // A factory reset of a Cowboy model clears the isCowboy flag on every device in the tank.
        if(device.model == M.Model.Cowboy && factory) {
            tank.devices.each((d) -> d.isCowboy = false);
        }

        // The device is disconnected when the reset request answers.
        SetC2AttrFsciRequest reset = new SetC2AttrFsciRequest(device, (r) -> Comm.disconnect(device));
        reset.setTimeout(5000);
        if(factory) {
            // The same Reset attribute carries either the Factory or the Soft value, as one byte
            // in a single-element array.
            reset.addAttribute(M.C2Attribute.Reset, new byte[][] {{M.Reset.Factory.getValue()}});
        } else {
            reset.addAttribute(M.C2Attribute.Reset, new byte[][] {{M.Reset.Soft.getValue()}});
        }
        Comm.sendRequest(getContext(), reset);

        // After a factory reset the device leaves the tank: if it is the only device the whole
        // tank is deleted, otherwise it is removed by index when found. The tank list is then
        // saved.
        if(factory) {
            BluetoothCentral.panIdUpdated(device, (short) 0);
            Integer index = tank.devices.firstIndex((i) -> i.equals(device));
            if(tank.devices.size() == 1) {
                TankList.list(getContext()).deleteTank(getContext(), tank);
            } else if(index != null) {
                tank.devices.remove((int)index);
            }
            TankList.list(getContext()).save(getContext());
        }

        // When no other device of the tank stays connected (none, or only this one), a loading
        // dialog is shown and DelayedLoadingFragment waits 4000 before its listener method
        // loadingComplete runs. With other devices connected, a factory reset finishes at once and
        // a restart does nothing more.
        List<CommDevice> connectedSiblings = Comm.findConnectedDevices(tank);
        if(connectedSiblings.size() == 0 || (connectedSiblings.size() == 1 && connectedSiblings.get(0).equals(device))) {
            FragmentManager fm = getChildFragmentManager();
            LoadingDialog dialog = new LoadingDialog();
            dialog.show(fm, "loading_dialog");
            DelayedLoadingFragment.create(getChildFragmentManager(), 4000);
        } else {
            if(factory) {
                loadingComplete();
            }
        }
    }

    @Override
    public void loadingComplete() {
        // Clears the known Bluetooth peripherals. It then either relaunches LauncherActivity with
        // CLEAR_TOP and the REOPEN_DEVICE extra when M.MYAI is set, or passes the activity to
        // DeviceSetupActivity.showIfNoDevices.
        BluetoothCentral.getPeripherals().clear();
        if(M.MYAI) {
            Intent reset = new Intent(getContext(), LauncherActivity.class);
            reset.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            reset.putExtra("REOPEN_DEVICE", true);
            startActivity(reset);
        } else {
            DeviceSetupActivity.showIfNoDevices(getActivity());
        }
    }

    /**
     * Static, so it needs only a context and a device; it sends the Signal attribute and ignores
     * the response.
     */
    public static void identify(Context context, TDevice device) {
        SetC2AttrFsciRequest identify = new SetC2AttrFsciRequest(device, (i) -> {});
        identify.addAttribute(M.C2Attribute.Signal, new byte[][] {{1, 3}});
        Comm.sendRequest(context, identify);
    }

    private void connect() {
        // Direct connections from the Connect row always use BLE.
        connect(M.Connection.BLE);
    }

    private void connect(M.Connection connection) {
        FragmentManager fm = getChildFragmentManager();
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(fm, "loading_dialog");

        // All current links are dropped before the chosen connection is made.
        Comm.disconnectAll();

        Connector.create(device, connection, (i) -> {
            // Committing the removal can throw once the fragment state has been saved, so the
            // error is logged and the relaunch still happens.
            try {
                fm.beginTransaction().remove(dialog).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(getContext(), LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("REOPEN_DEVICE", true);
            startActivity(intent);
        });
    }

    private List<Section> sections() {
        // Built only while empty. With basic info loaded the base order is Name, Status, Hardware,
        // Software, Support, Reset, Internal, and Advanced and then Calibration are each inserted
        // at index 4. With both supported this gives Name, Status, Hardware, Software,
        // Calibration, Advanced, Support, Reset, Internal. Calibration also needs a lighting
        // device, and without basic info only Support, Reset and Internal appear.
        if(sects.size() == 0) {
            Boolean loaded = device.loaded(BasicInfoProcess.class);
            if(loaded != null && loaded) {
                sects.add(Section.Name);
                sects.add(Section.Status);
                sects.add(Section.Hardware);
                sects.add(Section.Software);
                sects.add(Section.Support);
                sects.add(Section.Reset);
                sects.add(Section.Internal);
                if(Feature.checkSupport(AdvancedFeatures.class, device)) {
                    sects.add(4, Section.Advanced);
                }
                if(Feature.checkSupport(Calibration.class, device) && device.primitive.category() == M.DeviceCategory.Lighting) {
                    sects.add(4, Section.Calibration);
                }
            } else {
                sects.add(Section.Support);
                sects.add(Section.Reset);
                sects.add(Section.Internal);
            }
        }
        return sects;
    }

    private List<List<Pair<Row, Object>>> rows() {
        // Each section case adds exactly one inner list, which keeps the inner list index equal to
        // the section index.
        List<List<Pair<Row, Object>>> rows = new List<>();

        for(Section section : sections()) {
            switch (section) {
                case Name: {
                    rows.add(new List<Pair<Row, Object>>() {{
                        add(new Pair<>(Row.Name, null));
                    }});
                    break;
                }
                case Status: {
                    rows.add(new List<Pair<Row, Object>>() {{
                        add(new Pair<>(Row.SerialNumber, null));
                        add(new Pair<>(Row.Status, null));
                    }});
                    break;
                }
                case Hardware: {
                    // Hardware and Software rows come from the keys of the device's stored maps,
                    // one row per key, with the key carried in the pair.
                    rows.add(new List<M.HardwareInfo>() {{
                        addAll(device.hardwareInfo.keySet());
                    }}.map((i) -> new Pair<Row, Object>(Row.Hardware, i)));
                    break;
                }
                case Software: {
                    rows.add(new List<M.FirmwareType>() {{
                        addAll(device.firmwareVersion.keySet());
                    }}.map((i) -> new Pair<Row, Object>(Row.Software, i)));
                    break;
                }
                case Advanced: {
                    rows.add(AdvancedFeatures.crcAttributes(device).map((i) -> new Pair<Row, Object>(Row.Advanced, i)));
                    break;
                }
                case Support: {
                    rows.add(new List<Pair<Row, Object>>() {{
                        add(new Pair<>(Row.Register, null));
                        add(new Pair<>(Row.Support, null));
                        add(new Pair<>(Row.Service, null));
                    }});
                    break;
                }
                case Reset: {
                    rows.add(new List<Pair<Row, Object>>() {{
                        add(new Pair<>(Row.Restart, null));
                        add(new Pair<>(Row.Reset, null));
                    }});
                    break;
                }
                case Internal: {
                    List<Pair<Row, Object>> internal = new List<Pair<Row, Object>>() {{
                        add(new Pair<>(Row.Connect, null));
                        add(new Pair<>(Row.AttributeDump, null));
                    }};
                    // IPv6 goes first only when the device has an address, for example IPv6,
                    // Connect, AttributeDump instead of Connect, AttributeDump.
                    if(device.address != null) {
                        internal.add(0, new Pair<>(Row.IPv6, null));
                    }

                    rows.add(internal);
                    break;
                }
                case Calibration: {
                    rows.add(new List<Pair<Row, Object>>() {{
                        add(new Pair<>(Row.Calibration, null));
                    }});
                    break;
                }
            }
        }
        return rows;
    }

    private void save() {
        // Starts a MultiCommFragment save of the AdvancedFeatures feature alone for this device;
        // the listener methods below receive its outcome.
        MultiCommFragment.createSave(getChildFragmentManager(), new List<TDevice>() {{
            add(device);
        }}, new List<Class<? extends Feature>>() {{
            add(AdvancedFeatures.class);
        }});
    }

    @Override
    public void retry(int reqKey) {
        // A retry repeats the whole save.
        save();
    }

    @Override
    public void retry(List<TDevice> devices) { }

    @Override
    public void failed(List<TDevice> devices) { }

    @Override
    public void finished(int reqKey, Response.ResponseCode success) {
        // Redraws whatever the response code is, so the menu checks dirty() again after each save.
        updateDisplay();
    }

    @Override
    public void cancel(int reqKey) { }
}
