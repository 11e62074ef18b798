/*
 * Lists the selected tank's devices that support the clock-error count attribute and shows the
 * count read from each. onCreate builds one ClockErrorEntry per device, and checkNextDevice keeps
 * up to three requests in flight, with each callback starting the next one. The table delegate
 * methods render every entry from its busy, loaded and count fields. Entries are saved as JSON
 * through TankList's Gson, and restoring clears busy so unanswered entries are requested again.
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

public class ClockErrorFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate
{
    private static final String KEY_ENTRIES = "ENTRIES";
    
    private UITableView tableView;
    
    /**
     * One entry per device, in the tank's device order; table rows map to entries by position.
     */
    private List<ClockErrorEntry> entries = new List<>();
    
    public static ClockErrorFragment createInstance()
    {
        Bundle args = new Bundle();
        ClockErrorFragment fragment = new ClockErrorFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if(tank != null) {
            for(TDevice device : tank.devices) {
                // The contains check skips a device already present by reference, and only devices
                // reporting support for ClockErrorCount element 0 get a row.
                if(!entries.contains(e -> e.device == device) && device.isSupported(M.C2Attribute.ClockErrorCount, (short) 0)) {
                    entries.add(new ClockErrorEntry(device));
                }
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        
        tableView = mView.findViewById(R.id.tableView);
        tableView.delegate = this;
        
        updateDisplay();
        
        return mView;
    }
    
    @Override
    public void viewWillAppear()
    {
        // Each appearance restarts requests for entries still unanswered; checkNextDevice does
        // nothing while the fragment is paused.
        checkNextDevice();
    }
    
    @Override
    public void viewWillDisappear()
    {
    
    }
    
    private void updateDisplay()
    {
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> tableView.reloadData());
    }
    
    @Override
    public void saveInstanceState(Bundle outState)
    {
        // Serializes whole entries, device included, with TankList's Gson, the same instance used
        // to read them back.
        outState.putString(KEY_ENTRIES, TankList.getGson().toJson(entries));
    }
    
    @Override
    public void restoreInstanceState(Bundle outState)
    {
        if(outState.containsKey(KEY_ENTRIES))
        {
            entries = TankList.getGson().fromJson(outState.getString(KEY_ENTRIES), new TypeToken<List<ClockErrorEntry>>(){}.getType());
            // Requests pending at save time are not tracked, so busy is cleared and
            // checkNextDevice treats these entries as free; any with loaded still null get
            // requested again.
            for(int i = 0; i < entries.size(); i++)
                entries.get(i).busy = false;
        }
    }
    
    @Override
    public String getTitle(Context context)
    {
        return context.getString(R.string.clock_errors);
    }
    
    @Override
    public String titleForHeader(UITableView tableView, int section)
    {
        return "";
    }
    
    @Override
    public String titleForFooter(UITableView tableView, int section)
    {
        return getString(R.string.clock_errors_are_normal_contact_support_if_you_see_this_number_continue_to_increase_while_the_device_is_running);
    }
    
    @Override
    public int numberOfSections(UITableView tableView)
    {
        return 1;
    }
    
    @Override
    public int numberOfRows(UITableView tableView, int section)
    {
        return entries.size();
    }
    
    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath)
    {
        return R.layout.list_item_updating_device;
    }
    
    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId)
    {
        // cellLayoutId only ever returns list_item_updating_device, so any other id is rejected.
        if(layoutId == R.layout.list_item_updating_device) {
            View v = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new ClockErrorViewHolder(v);
        } else {
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }
    
    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath)
    {
        if(cell instanceof ClockErrorViewHolder) {
            ClockErrorEntry entry = entries.get(indexPath.row);
            ClockErrorViewHolder viewHolder = (ClockErrorViewHolder) cell;
            // Every widget is reset on each bind because recycled holders keep the previous row's
            // visibility.
            viewHolder.successImage.setVisibility(View.GONE);
            viewHolder.progressView.setVisibility(View.INVISIBLE);
            viewHolder.arrow.setVisibility(View.INVISIBLE);
            viewHolder.openButton.setVisibility(View.GONE);
            viewHolder.failImage.setVisibility(View.GONE);
            // Falls back to the model name when the device name is empty.
            viewHolder.mainLabel.setText(entry.device.name.isEmpty() ? entry.device.model.getName() : entry.device.name);
            viewHolder.subLabel.setText(entry.device.serialNumber.toUpperCase());
            viewHolder.descriptionLabel.setText("");
            viewHolder.descriptionLabel.setVisibility(View.VISIBLE);
            // States in order: loaded true shows the count, loaded false shows the fail image,
            // busy shows the spinner, and not yet started shows nothing. count is a signed byte,
            // so & 0xff displays it as 0..255: a stored -1 shows 255.
            if(entry.loaded != null && entry.loaded) {
                viewHolder.descriptionLabel.setText(String.valueOf(entry.count & 0xff));
                viewHolder.loadingView.setVisibility(View.GONE);
            } else if(entry.loaded != null) {
                viewHolder.failImage.setVisibility(View.VISIBLE);
                viewHolder.loadingView.setVisibility(View.GONE);
            } else if(entry.busy) {
                viewHolder.loadingView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.loadingView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath)
    {
        return false;
    }
    
    /**
     * Starts at most one request per call and then calls itself, so a single call fills up to
     * three concurrent requests. With five waiting entries it starts 0, 1 and 2, then stops at
     * busyCount 3, and each callback frees a slot and calls it again to start the next. Entries
     * with loaded false are never picked again, so a failed read is not retried.
     */
    private void checkNextDevice()
    {
        int busyCount = entries.count(e -> e.busy);
        Integer next = entries.firstIndex(e -> !e.busy && e.loaded == null);
        if(busyCount < 3 && isResumed() && next != null) {
            // Marked busy before sending so the recursive call below picks a different entry.
            entries.get(next).busy = true;
            GetC2AttrFsciRequest r = new GetC2AttrFsciRequest(entries.get(next).device, data -> {
                GetC2AttrFsciResponse response = new GetC2AttrFsciResponse(data);
                // next is the entry's position captured at send time; the callback updates
                // whatever entry is at that position in entries.
                entries.get(next).busy = false;
                if(response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    List<byte[]> value = response.getAttributeValue(M.C2Attribute.ClockErrorCount);
                    if(value != null) {
                        entries.get(next).loaded = true;
                        // The count is the first byte of the first element returned for
                        // ClockErrorCount.
                        entries.get(next).count = value.get(0)[0];
                    } else {
                        entries.get(next).loaded = false;
                    }
                } else {
                    // A non-success response marks the row failed, the same as a missing value.
                    entries.get(next).loaded = false;
                }
                checkNextDevice();
                updateDisplay();
            });
            r.addAttribute(M.C2Attribute.ClockErrorCount);
            Comm.sendRequest(getContext(), r);
            checkNextDevice();
            updateDisplay();
        }
    }
    
    /**
     * Holds the views of list_item_updating_device; failImage is bound to the errorImage id.
     */
    static class ClockErrorViewHolder extends GroupViewHolder
    {
        ImageView successImage;
        ProgressBar loadingView;
        ProgressBar progressView;
        TextView mainLabel;
        TextView subLabel;
        TextView descriptionLabel;
        ImageView arrow;
        ImageView openButton;
        ImageView failImage;
    
        ClockErrorViewHolder(View itemView)
        {
            super(itemView);
            successImage = itemView.findViewById(R.id.successImage);
            loadingView = itemView.findViewById(R.id.loadingView);
            progressView = itemView.findViewById(R.id.progressView);
            mainLabel = itemView.findViewById(R.id.mainLabel);
            subLabel = itemView.findViewById(R.id.subLabel);
            descriptionLabel = itemView.findViewById(R.id.descriptionLabel);
            openButton = itemView.findViewById(R.id.openButton);
            arrow = itemView.findViewById(R.id.arrow);
            failImage = itemView.findViewById(R.id.errorImage);
        }
    }
    
}
