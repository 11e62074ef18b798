/*
 * Finds devices on the selected tank's Thread network that are not yet in the tank and adds the
 * ones that belong to it. getConnectedDevices asks one tank device for the mesh-local prefix and
 * the EUIs of networked devices, and builds an IDLE row per new device. getNextDeviceInfo then
 * queries those devices one at a time for PAN ID, group bitmap and mesh-local address. A device
 * whose group and PAN ID match the tank goes through FeatureSetupProcess and is saved into the
 * tank; the others are marked DIFFERENT_TANK or ADD_FAILED. The fragment also serves as the
 * CommGroup of the new devices.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.FeatureSetupProcess;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.ErrorMessage;
import com.c2.comm.utilities.List;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

import java.io.InvalidClassException;
import java.util.Arrays;

import org.javatuples.Pair;
import org.javatuples.Triplet;

public class SearchNetworkFragment extends MobiusTabBaseFragment implements CommGroup, UITableView.UITableViewDelegate {
    private static final String KEY_TANK_UPDATED = "TANK_UPDATED";
    private static final String KEY_DID_GET_DEVICES = "DID_GET_DEVICES";

    private UITableView tableView;

    /**
     * PAN ID of the tank, read once in onCreate and returned by getPanId to devices that use this
     * fragment as their group.
     */
    private short panId;
    private Tank tank;
    /**
     * First 8 bytes of the MLPrefix attribute; combined with each EUI to build the candidate
     * devices.
     */
    private byte[] mlprefix;

    /**
     * Set once any device was added; onBackPressed checks it.
     */
    private boolean tankUpdated = false;
    /**
     * True once the device list has been parsed; it keeps later responses and view appearances
     * from fetching or adding the list again.
     */
    private boolean didGetDevices = false;

    /**
     * One row per candidate device with its search state; rows are never removed, and only their
     * state is replaced through set.
     */
    private final List<Pair<TDevice, SearchState>> searchDevices = new List<>();

    public static SearchNetworkFragment createInstance() {
        Bundle args = new Bundle();
        SearchNetworkFragment fragment = new SearchNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes a selected tank exists, since getPanId is called on it directly.
        tank = TankList.list(getContext()).getSelectedTank();
        panId = tank.getPanId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        tableView = mView.findViewById(R.id.tableView);
        tableView.delegate = this;

        return mView;
    }

    @Override
    public void viewWillAppear() {
        // After the device list has been fetched, resumes with the next IDLE entry instead of
        // asking the network again, unless an entry is still PENDING.
        if (didGetDevices) {
            if (searchDevices.firstIndex(dev -> dev.getValue1() == SearchState.PENDING) == null) {
                getNextDeviceInfo();
            }
        } else {
            getConnectedDevices();
        }
    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public String getTitle(Context c) {
        return c.getString(R.string.search_network);
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        bundle.putBoolean(KEY_TANK_UPDATED, tankUpdated);
        bundle.putBoolean(KEY_DID_GET_DEVICES, didGetDevices);
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        tankUpdated = bundle.getBoolean(KEY_TANK_UPDATED, false);
        // searchDevices is not written to the bundle, so after recreation the list is empty and
        // the flag stays false, and viewWillAppear requests the device list again.
        didGetDevices = searchDevices.size() > 0 && bundle.getBoolean(KEY_DID_GET_DEVICES, false);
    }

    @Override
    public boolean onBackPressed() {
        // Once a device was added, DeviceSetupActivity.showIfNoDevices is called and false is
        // returned instead of the default back handling.
        if (tankUpdated) {
            DeviceSetupActivity.showIfNoDevices(getActivity());
            return false;
        }
        return super.onBackPressed();
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Posted to the UI thread because request callbacks call this; skipped once the
            // fragment has no activity.
            getActivity().runOnUiThread(() -> tableView.reloadData());
        }
    }

    private void getConnectedDevices() {
        // Only the first tank device that supports NetworkedThreadDevices is asked; with none, the
        // search never starts and the table stays empty.
        TDevice device = tank.devices.find(candidate -> candidate.isSupported(M.C2Attribute.NetworkedThreadDevices));

        if (device == null) {
            return;
        }

        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
            // Drops the response if the list was already built, for example from an earlier
            // request sent by a repeated viewWillAppear.
            if (didGetDevices) {
                return;
            }
            GetC2AttrFsciResponse attrResponse = new GetC2AttrFsciResponse(response);

            if (attrResponse.response_code == Response.ResponseCode.NO_ERROR) {
                List<Triplet<M.C2Attribute, byte[], List<byte[]>>> attributes = attrResponse.getAttributeValues();

                Triplet<M.C2Attribute, byte[], List<byte[]>> networkedThreadDevices = attributes.find(triplet -> triplet.getValue0() == M.C2Attribute.NetworkedThreadDevices);
                Triplet<M.C2Attribute, byte[], List<byte[]>> mlPrefix = attributes.find(triplet -> triplet.getValue0() == M.C2Attribute.MLPrefix);

                // The prefix value must be exactly 24 bytes; otherwise didGetDevices stays false
                // and nothing is shown, so the next viewWillAppear asks again.
                if (networkedThreadDevices != null && mlPrefix != null && mlPrefix.getValue2().get(0).length == 24) {
                    mlprefix = Arrays.copyOf(mlPrefix.getValue2().get(0), 8);

                    for (byte[] eui : networkedThreadDevices.getValue2()) {
                        try {
                            // An EUI that TDevice rejects throws InvalidClassException and is
                            // skipped.
                            TDevice d = new TDevice(mlprefix, eui);

                            // Skips devices already in the tank, and ETM models when M.MYAI is
                            // set. Each kept device gets this fragment as its group before joining
                            // the list as IDLE.
                            if (!tank.devices.contains(d) && (!d.model.isEtm() || !M.MYAI)) {
                                d.group = this;
                                searchDevices.add(new Pair<>(d, SearchState.IDLE));
                            }
                        } catch (InvalidClassException ignored) {
                        }
                    }

                    didGetDevices = true;
                    getDevicesInfo();
                }
            } else {
                new ErrorMessage(getActivity(), attrResponse.response_code);
            }
        });
        request.addAttribute(M.C2Attribute.MLPrefix);
        request.addAttribute(M.C2Attribute.NetworkedThreadDevices, (short) 0, (short) -1);
        Comm.sendRequest(getContext(), request);
    }

    private void getDevicesInfo() {
        if (searchDevices.size() > 0) {
            getNextDeviceInfo();
        } else if (getActivity() != null) {
            // With no new devices a toast says so; didGetDevices is already true, so the network
            // is not searched again on return.
            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.no_new_devices_found, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Queries one device at a time: the first IDLE row becomes PENDING, and every branch of the
     * response sets a final state and calls this method again until no IDLE row is left. If the
     * activity is gone, the chain stops with rows still IDLE, and viewWillAppear restarts it when
     * no row is PENDING.
     */
    private void getNextDeviceInfo() {
        Integer nextItem = searchDevices.firstIndex(dev -> dev.getValue1() == SearchState.IDLE);

        if (getActivity() != null && nextItem != null) {
            TDevice device = searchDevices.get(nextItem).getValue0();

            searchDevices.set(nextItem, new Pair<>(device, SearchState.PENDING));

            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
                GetC2AttrFsciResponse attrResponse = new GetC2AttrFsciResponse(response);

                if (attrResponse.response_code == Response.ResponseCode.NO_ERROR) {
                    List<Triplet<M.C2Attribute, byte[], List<byte[]>>> attributes = attrResponse.getAttributeValues();

                    Triplet<M.C2Attribute, byte[], List<byte[]>> panIdAttr = attributes.find(triplet -> triplet.getValue0() == M.C2Attribute.PanID);
                    Triplet<M.C2Attribute, byte[], List<byte[]>> groupAttr = attributes.find(triplet -> triplet.getValue0() == M.C2Attribute.GroupBitmap);
                    Triplet<M.C2Attribute, byte[], List<byte[]>> ipv6Attr = attributes.find(triplet -> triplet.getValue0() == M.C2Attribute.MeshLocalAddresses);

                    // Requires all three attributes and a 16-byte mesh-local address for which
                    // ByteUtilities.classify yields some nonzero value; anything less marks the
                    // row ADD_FAILED.
                    if (panIdAttr != null && groupAttr != null && ipv6Attr != null && ipv6Attr.getValue2().get(0).length == 16 && ByteUtilities.classify(ipv6Attr.getValue2().get(0)).contains(value -> value != 0)) {
                        // The group ID is derived from the bitmap by Tank.parseGroupBitmap and
                        // must equal tank.group for the device to count as part of this tank.
                        long groupId = Tank.parseGroupBitmap(ByteUtilities.getLong(groupAttr.getValue2().get(0)));
                        device.address = new IPv6(ipv6Attr.getValue2().get(0));

                        // Both group and PAN ID must match the tank; a device on another group or
                        // PAN is marked DIFFERENT_TANK and not set up.
                        if (tank.group == groupId && tank.getPanId() == ByteUtilities.getShort(panIdAttr.getValue2().get(0)) && getContext() != null) {
                            // Setup runs before the device is added, and the next device is
                            // queried only from this callback, so the chain stays strictly
                            // sequential.
                            FeatureSetupProcess.start(getContext(), tank, device, false, result -> {
                                if (result.response_code == Response.ResponseCode.NO_ERROR && getContext() != null) {
                                    tankUpdated = true;
                                    searchDevices.set(nextItem, new Pair<>(device, SearchState.ADDED));

                                    // Add device to local tank and save
                                    tank.devices.add(device);
                                    // Saves the whole tank list so the added device is kept with
                                    // the tank.
                                    TankList.list(getContext()).save(getContext());
                                } else {
                                    searchDevices.set(nextItem, new Pair<>(device, SearchState.ADD_FAILED));
                                }
                                getNextDeviceInfo();
                            });
                        } else {
                            searchDevices.set(nextItem, new Pair<>(device, SearchState.DIFFERENT_TANK));
                            getNextDeviceInfo();
                        }
                    } else {
                        searchDevices.set(nextItem, new Pair<>(device, SearchState.ADD_FAILED));
                        getNextDeviceInfo();
                    }
                } else {
                    searchDevices.set(nextItem, new Pair<>(device, SearchState.ADD_FAILED));
                    getNextDeviceInfo();
                }
            });

            request.addAttribute(M.C2Attribute.PanID);
            request.addAttribute(M.C2Attribute.GroupBitmap);
            request.addAttribute(M.C2Attribute.MeshLocalAddresses);
            Comm.sendRequest(getContext(), request);
        }

        // Refreshes the table on every call, including the last one that finds no IDLE row, so
        // each row's final state is shown.
        updateDisplay();
    }

    @Override
    public List<CommDevice> getCommDevices() {
        // Exposes the tank's devices as CommDevice values for the CommGroup interface.
        return tank.devices.map(device -> device);
    }

    @Override
    public short getPanId() {
        return panId;
    }

    @Override
    public int numberOfSections(@NonNull UITableView uiTableView) {
        return 1;
    }

    @Override
    public int numberOfRows(@NonNull UITableView uiTableView, int i) {
        return searchDevices.size();
    }

    @Override
    public String titleForHeader(@NonNull UITableView uiTableView, int i) {
        return "";
    }

    @Override
    public String titleForFooter(@NonNull UITableView uiTableView, int i) {
        return "";
    }

    @Override
    public int cellLayoutId(@NonNull UITableView uiTableView, @NonNull IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder cellForId(@NonNull UITableView uiTableView, int i) {
        switch (i) {
            case R.layout.cell_generic:
                View view = LayoutInflater.from(getContext()).inflate(i, uiTableView, false);
                return new GenericViewHolder(view);

            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + i);
        }
    }

    @Override
    public void updateRow(@NonNull UITableView uiTableView, @NonNull RecyclerView.ViewHolder holder, @NonNull IndexPath indexPath) {
        if (!(holder instanceof GenericViewHolder)) {
            return;
        }

        GenericViewHolder viewHolder = (GenericViewHolder) holder;

        Pair<TDevice, SearchState> device = searchDevices.get(indexPath.row);
        viewHolder.label.setText(device.getValue0().serialNumber.toUpperCase());

        // Maps each state to the row's description text; IDLE shows nothing.
        switch (device.getValue1()) {
            case IDLE:
                viewHolder.description.setText("");
                break;
            case PENDING:
                viewHolder.description.setText(R.string.ellipsis);
                break;
            case DIFFERENT_TANK:
                viewHolder.description.setText(R.string.different_tank);
                break;
            case ADDED:
                viewHolder.description.setText(R.string.device_added);
                break;
            case ADD_FAILED:
                viewHolder.description.setText(R.string.failed);
                break;
        }
    }

    @Override
    public boolean didSelectRow(@NonNull UITableView uiTableView, @NonNull IndexPath indexPath) {
        return false;
    }

    /**
     * IDLE rows wait for a query and PENDING rows have a request in flight; the other three are
     * final states set by the response handling.
     */
    enum SearchState {
        IDLE,
        PENDING,
        DIFFERENT_TANK,
        ADD_FAILED,
        ADDED
    }
}
