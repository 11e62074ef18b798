/*
 * Lists each device of the selected tank that supports the DeviceRole attribute and fetches that
 * role from the devices, at most three requests at a time. Entries are built once in onCreateView.
 * onResume then starts checkNextDevice, which marks entries busy and sends requests; each response
 * callback records the role or a failure and dispatches the next entry. updateRow draws each entry
 * from its loaded and busy fields. The whole list survives recreation as JSON in the saved state.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.google.gson.reflect.TypeToken;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.lang.reflect.Type;

public class DeviceRoleFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate {
    /**
     * Bundle key under which the entries list is stored as a JSON string.
     */
    private static final String KEY_ENTRIES = "ENTRIES";

    private UITableView tableView;

    /**
     * One entry per device. Its loaded flag is null until a response arrives, then true with a
     * role or false on failure; busy marks a request in flight.
     */
    private List<DeviceRoleEntry> entries = new List<>();

    public static DeviceRoleFragment createInstance() {
        Bundle args = new Bundle();
        DeviceRoleFragment fragment = new DeviceRoleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        UITableView tableView = mView.findViewById(R.id.tableView);
        tableView.delegate = this;

        Tank tank = TankList.list(getContext()).getSelectedTank();

        // Gather all devices that can have network roles
        if (entries.size() == 0 && tank != null) {
            // Runs only while entries is empty, so a list restored from saved state or kept from
            // an earlier view is not rebuilt or duplicated; with no selected tank the list stays
            // empty.
            for (TDevice device : tank.devices) {
                if (device.isSupported(M.C2Attribute.DeviceRole)) {
                    entries.add(new DeviceRoleEntry(device));
                }
            }
        }

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the field that updateDisplay reloads; requests only start from onResume, which
        // runs after this, so callbacks find it set.
        tableView = view.findViewById(R.id.tableView);
        tableView.delegate = this;

        updateDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts or resumes fetching each time the fragment returns; loaded entries are skipped
        // and busy ones count toward the limit.
        checkNextDevice();
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Posted to the UI thread because request callbacks also call this; nothing happens
            // once the fragment has no activity.
            getActivity().runOnUiThread(() -> tableView.reloadData());
        }
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(KEY_ENTRIES)) {
            Type type = new TypeToken<List<DeviceRoleEntry>>() {
            }.getType();
            // Replaces the whole list, keeping each entry's loaded flag as it was saved; busy is
            // cleared since no request survives the recreation.
            entries = TankList.getGson().fromJson(savedInstanceState.getString(KEY_ENTRIES), type);
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).busy = false;
            }
        }
    }

    @Override
    protected void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);

        // Stores the whole list, busy flags included, which restoreInstanceState then clears.
        outState.putString(KEY_ENTRIES, TankList.getGson().toJson(entries));
    }

    @Override
    public String getTitle(Context c) {
        return c.getString(R.string.network_role);
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        return entries.size();
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.list_item_updating_device;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        switch (layoutId) {
            case R.layout.list_item_updating_device:
                View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
                return new DeviceRoleViewHolder(view);

            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder, IndexPath indexPath) {
        if (!(holder instanceof DeviceRoleViewHolder)) {
            return;
        }

        DeviceRoleEntry entry = entries.get(indexPath.row);
        DeviceRoleViewHolder viewHolder = (DeviceRoleViewHolder) holder;

        // Resets every status view first, since a recycled holder may still show another row's
        // state.
        viewHolder.successImage.setVisibility(View.GONE);
        viewHolder.progressView.setVisibility(View.INVISIBLE);
        viewHolder.arrow.setVisibility(View.INVISIBLE);
        viewHolder.openButton.setVisibility(View.GONE);
        viewHolder.failImage.setVisibility(View.GONE);

        // Falls back to the model name when the device has no name of its own.
        viewHolder.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
        viewHolder.subLabel.setText(entry.device.serialNumber.toUpperCase());
        viewHolder.descriptionLabel.setText("");
        viewHolder.descriptionLabel.setVisibility(View.VISIBLE);

        // Four cases, checked in order: loaded true shows the role text, loaded false shows the
        // error image, a request in flight shows the spinner, and an entry not yet requested hides
        // it.
        if (entry.loaded != null && entry.loaded) {
            viewHolder.descriptionLabel.setText(entry.role.text());
            viewHolder.loadingView.setVisibility(View.GONE);
        } else if (entry.loaded != null) {
            viewHolder.failImage.setVisibility(View.VISIBLE);
            viewHolder.loadingView.setVisibility(View.GONE);
        } else if (entry.busy) {
            // Only touch the spinner when it is not already showing
            if (viewHolder.loadingView.getVisibility() != View.VISIBLE) {
                viewHolder.loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        return false;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    /**
     * Sends one request and then calls itself, until three are pending or no unrequested entry is
     * left. With five entries on resume, three nested calls mark entries 0, 1 and 2 busy, and the
     * fourth sees pendingCount 3 and stops. When entry 0 answers it is no longer busy, so the call
     * in its callback sends entry 3.
     */
    private void checkNextDevice() {
        // No more than 3 requests running at a time
        int pendingCount = entries.count(entry -> entry.busy);

        // Next entry that has not been requested yet, or null
        Integer nextIndex = entries.firstIndex(entry -> {
            return !entry.busy && entry.loaded == null;
        });

        // isResumed stops new requests while the fragment is paused, and onResume picks up where
        // it stopped.
        if (pendingCount < 3 && isResumed() && nextIndex != null) {
            // Marked busy before sending, so the recursive call below counts it and does not pick
            // it again.
            entries.get(nextIndex).busy = true;

            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(entries.get(nextIndex).device, response -> {
                GetC2AttrFsciResponse attrResponse = new GetC2AttrFsciResponse(response);

                entries.get(nextIndex).busy = false;

                if (attrResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    List deviceRole = attrResponse.getAttributeValue(M.C2Attribute.DeviceRole);
                    // The role comes from the first byte of the attribute's first value. A missing
                    // attribute, or a byte that getDeviceRole does not map, counts as a failure.
                    if (deviceRole != null && M.DeviceRole.getDeviceRole(((byte[]) deviceRole.get(0))[0]) != null) {
                        entries.get(nextIndex).loaded = true;
                        entries.get(nextIndex).role = M.DeviceRole.getDeviceRole(((byte[]) deviceRole.get(0))[0]);
                    } else {
                        entries.get(nextIndex).loaded = false;
                    }
                } else {
                    // An error response code also marks the entry failed, so firstIndex never
                    // picks it again.
                    entries.get(nextIndex).loaded = false;
                }

                // Each answer frees a slot, so the next unrequested entry is sent before the table
                // refreshes.
                checkNextDevice();
                updateDisplay();
            });

            request.addAttribute(M.C2Attribute.DeviceRole);
            Comm.sendRequest(getContext(), request);

            checkNextDevice();
            updateDisplay();
        }
    }

    /**
     * Holds the views of the shared updating-device row layout; updateRow hides the success image,
     * progress bar, arrow and open button and drives the rest.
     */
    static class DeviceRoleViewHolder extends GroupViewHolder {
        final ImageView successImage;
        final ProgressBar loadingView;
        final ProgressBar progressView;
        final TextView mainLabel;
        final TextView subLabel;
        final TextView descriptionLabel;
        final ImageView openButton;
        final ImageView arrow;
        final ImageView failImage;

        DeviceRoleViewHolder(View view) {
            super(view);
            this.successImage = view.findViewById(R.id.successImage);
            this.loadingView = view.findViewById(R.id.loadingView);
            this.progressView = view.findViewById(R.id.progressView);
            this.mainLabel = view.findViewById(R.id.mainLabel);
            this.subLabel = view.findViewById(R.id.subLabel);
            this.descriptionLabel = view.findViewById(R.id.descriptionLabel);
            this.openButton = view.findViewById(R.id.openButton);
            this.arrow = view.findViewById(R.id.arrow);
            this.failImage = view.findViewById(R.id.errorImage);
        }
    }
}
