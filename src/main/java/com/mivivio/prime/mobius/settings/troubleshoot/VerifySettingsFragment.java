/*
 * Reads every supported feature from each device of the selected tank and shows the results in an
 * expandable list, grouped by device category. It then offers to resave any settings found dirty.
 * checkNextDevice picks the first busy entry and requests its attributes once; then
 * checkNextFeature reads one feature per request and records each result in the entry's loaded
 * list. Each callback continues by calling one of these two methods, and every step checks
 * isResumed(), so the chain stops while the fragment is paused and viewWillAppear restarts it.
 * When no entry is busy, checkComplete may show ResolveSettingsDialog, whose fix callback marks
 * dirty features for resaving and restarts the chain.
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
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrsElementsFsciRequest;
import com.c2.comm.responses.GetC2AttrsElementsFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2development.uitableview.ChildViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.google.gson.reflect.TypeToken;

import org.javatuples.Pair;

public class VerifySettingsFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate, UITableView.UITableViewChildDelegate, ResolveSettingsDialog.OnClose {

    /**
     * The Bundle key for the entries, stored as JSON.
     */
    private static final String KEY_ENTRIES = "ENTRIES";
    private UITableView tableView;
    private List<VerifyEntry> entries = new List<>();
    /**
     * True from just before a request is sent until its callback runs. It is volatile so a write
     * from a callback thread is visible to viewWillAppear, which uses it to avoid starting a
     * second chain.
     */
    private volatile boolean requestInFlight;

    public static VerifySettingsFragment createInstance() {
        Bundle args = new Bundle();
        VerifySettingsFragment fragment = new VerifySettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tank tank = TankList.list(getContext()).getSelectedTank();
        // Entries are built only while the list is empty, one per device of the selected tank.
        // With no selected tank, the list stays empty and nothing is verified.
        if (entries.size() == 0 && tank != null) {
            for (TDevice dev : tank.devices) {
                VerifyEntry entry = new VerifyEntry(dev);
                entries.add(entry);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        tableView = mView.findViewById(R.id.tableView);
        tableView.delegate = this;
        tableView.childDelegate = this;
        // Fills the table at once; updateDisplay does nothing if the fragment has no activity.
        updateDisplay();
        return mView;
    }

    @Override
    public void viewWillAppear() {
        // Verification resumes when the view appears and no request is pending. The request chain
        // halts whenever the fragment is not resumed.
        if (!requestInFlight) {
            checkNextDevice();
        }
    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.verify_settings);
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        // Serializes the entries with the Gson instance that TankList provides, so the loaded
        // results survive along with the serial numbers.
        bundle.putString(KEY_ENTRIES, TankList.getGson().toJson(entries));
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        if (bundle.containsKey(KEY_ENTRIES)) {
            // The TypeToken carries the generic element type, so Gson rebuilds VerifyEntry objects
            // rather than generic maps.
            java.lang.reflect.Type type = new TypeToken<List<VerifyEntry>>(){}.getType();
            entries = TankList.getGson().fromJson(bundle.getString(KEY_ENTRIES), type);
        }
    }

    private void updateDisplay() {
        if (getActivity() != null) {
            // Reloading runs on the UI thread because this method is also called from request
            // callbacks.
            getActivity().runOnUiThread(() -> tableView.reloadData());
        }
    }

    private void updateProgress(VerifyEntry entry) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {

                // Finds the entry's position by recomputing sections(). It returns quietly if the
                // entry isn't shown. Only that row is refreshed, plus its feature rows when
                // expanded.
                Integer secIndex = sections().firstIndex(sec -> sec.contains(entry));
                if (secIndex == null) {
                    return;
                }
                Integer rowIndex = sections().get(secIndex).firstIndex(last -> last.equals(entry));
                if (rowIndex == null) {
                    return;
                }
                IndexPath path = new IndexPath(secIndex, rowIndex);
                RecyclerView.ViewHolder holder = tableView.getCell(path);
                updateRow(tableView, holder, path);
                if (!entry.collapsed) {
                    for (int i = 0; i < entry.getClassItems().size(); i++) {
                        IndexPath child = new IndexPath(secIndex, rowIndex, i);
                        RecyclerView.ViewHolder cell = tableView.getCell(child);
                        updateChild(tableView, cell, child);
                    }
                }
            });
        }
    }

    /**
     * Categories are visited in M.DeviceCategory declaration order, and empty ones are skipped, so
     * section indexes count only categories that have devices. For example, two devices in the
     * first category and one in the third give sections 0 and 1.
     */
    private List<List<VerifyEntry>> sections() {
        List<List<VerifyEntry>> sections = new List<>();
        for (M.DeviceCategory category : M.DeviceCategory.values()) {
            List<VerifyEntry> section =
                    entries.filter(entry -> entry.device().primitive.category() == category)
                            .map(entry -> entry);

            if (section.size() > 0) {
                sections.add(section);
            }
        }
        return sections;
    }

    @Override
    public String titleForHeader(UITableView uiTableView, int i) {
        // The title comes from the first entry. A device whose category is Other shows its model's
        // guessed category, but grouping still uses the primitive category. So several Other
        // devices share one section titled from the first device's guess.
        VerifyEntry entry = sections().get(i).get(0);
        M.DeviceCategory category =
                entry.device().primitive.category() == M.DeviceCategory.Other ?
                        entry.device().model.categoryGuess() :
                        entry.device().primitive.category();

        return getString(category.getName());
    }

    @Override
    public String titleForFooter(UITableView uiTableView, int i) {
        return "";
    }

    @Override
    public int numberOfSections(UITableView uiTableView) {
        return sections().size();
    }

    @Override
    public int numberOfRows(UITableView uiTableView, int i) {
        return sections().get(i).size();
    }

    @Override
    public boolean canExpand(UITableView uiTableView, IndexPath indexPath) {
        return true;
    }

    @Override
    public int cellLayoutId(UITableView uiTableView, IndexPath indexPath) {
        return R.layout.list_item_updating_device;
    }

    @Override
    public int childLayoutId(UITableView uiTableView, IndexPath indexPath) {
        return R.layout.list_item_updating_firmware;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView uiTableView, int i) {
        // These ids come from cellLayoutId and childLayoutId; any other id throws.
        if (i == R.layout.list_item_updating_device) {
            return new VerifyMainViewHolder(LayoutInflater.from(getContext()).inflate(i, uiTableView, false));
        }
        if (i == R.layout.list_item_updating_firmware) {
            return new VerifyChildViewHolder(LayoutInflater.from(getContext()).inflate(i, uiTableView, false));
        }
        else {
            throw new IllegalArgumentException("Layout ID Not Supported: " + i);
        }

    }

    @Override
    public void updateRow(UITableView uiTableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (viewHolder instanceof VerifyMainViewHolder) {
            VerifyEntry entry = sections().get(indexPath.section).get(indexPath.row);
            VerifyMainViewHolder holder = (VerifyMainViewHolder)viewHolder;
            // Every indicator is reset first, because recycled holders keep whatever the previous
            // row set.
            holder.successImage.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.arrow.setVisibility(View.INVISIBLE);
            holder.openButton.setVisibility(View.VISIBLE);
            if (entry.collapsed) {
                holder.openButton.setImageResource(R.drawable.icon_expand);
            } else {
                holder.openButton.setImageResource(R.drawable.icon_collapse);

            }
            // Falls back to the model name when the device has no name of its own.
            holder.mainLabel.setText(entry.device().name.isEmpty() ? entry.device().model.getName() : entry.device().name);
            holder.subLabel.setText(entry.device().serialNumber.toUpperCase());
            holder.descriptionLabel.setText("");
            // Success shows a checkmark. A failure shows the gray alert only once every item has a
            // result. Otherwise the progress bar shows a percentage: for example, 3 of 4 loaded
            // gives 75. A failed entry that is still busy keeps showing progress.
            if (entry.success()) {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.successImage.setImageResource(R.drawable.icon_checkmark);
                holder.successImage.setVisibility(View.VISIBLE);
            } else if (entry.failed() && !entry.busy()) {
                holder.loadingView.setVisibility(View.INVISIBLE);
                holder.successImage.setImageResource(R.drawable.icon_alert_gray);
                holder.successImage.setVisibility(View.VISIBLE);
            } else {
                if (holder.loadingView.getVisibility() != View.VISIBLE) {
                    holder.loadingView.setVisibility(View.VISIBLE);
                }
                holder.progressView.setProgress((int)(entry.progress() * 100));
                holder.progressView.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public int numberOfChildren(UITableView uiTableView, IndexPath indexPath) {
        // One child per supported feature class of the entry.
        return sections().get(indexPath.section).get(indexPath.row).getClassItems().size();
    }

    @Override
    public boolean isExpanded(UITableView uiTableView, IndexPath indexPath) {
        return !sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public void toggle(UITableView uiTableView, IndexPath indexPath) {
        // Flips the entry's collapsed flag, which isExpanded and updateProgress read back.
        sections().get(indexPath.section).get(indexPath.row).collapsed = !sections().get(indexPath.section).get(indexPath.row).collapsed;
    }

    @Override
    public void updateChild(UITableView uiTableView, RecyclerView.ViewHolder viewHolder, IndexPath indexPath) {
        if (viewHolder instanceof VerifyChildViewHolder) {
            VerifyEntry entry = sections().get(indexPath.section).get(indexPath.row);
            VerifyChildViewHolder holder = (VerifyChildViewHolder)viewHolder;
            // childIndex follows the order of getClassItems(), which matches items.
            Class<? extends Feature> item = entry.getClassItems().get(indexPath.childIndex);
            holder.successImage.setVisibility(View.GONE);
            holder.failImage.setVisibility(View.GONE);
            holder.subLabel.setText("");
            holder.mainLabel.setText(item.getSimpleName());
            holder.progressView.setProgress(0);
            holder.mainImage.setImageBitmap(null);

            // With no result yet, only the name is shown and both icons stay hidden. A dirty
            // feature shows the fail icon and the dirty label even when its read succeeded.
            Pair<String, Boolean> status = entry.loaded.find(last -> last.getValue0().equals(item.getName()));
            if (status != null && status.getValue1() != null) {
                if (status.getValue1()) {
                    holder.successImage.setVisibility(View.VISIBLE);
                } else {
                    holder.failImage.setVisibility(View.VISIBLE);
                }
                Feature feature = entry.device().get(item);
                if (feature != null && feature.dirty()) {
                    holder.successImage.setVisibility(View.INVISIBLE);
                    holder.failImage.setVisibility(View.VISIBLE);
                    holder.subLabel.setText(R.string.dirty);
                }
            }

        }
    }

    /**
     * Takes the first busy entry in list order. If its attributes were already answered, it goes
     * straight to the feature reads. When no entry is busy, it checks for dirty settings.
     */
    private void checkNextDevice() {
        VerifyEntry next = entries.find(VerifyEntry::busy);
        if (next != null && isResumed()) {
            if (next.attrsLoaded == null) {
                GetC2AttrsElementsFsciRequest request = new GetC2AttrsElementsFsciRequest(next.device(), r -> {
                    // Cleared first, so the next request in the chain can set it again.
                    requestInFlight = false;
                    GetC2AttrsElementsFsciResponse response = new GetC2AttrsElementsFsciResponse(r);
                    if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        next.attrsLoaded = true;
                        // The raw attributes are stored on the device before any feature read
                        // starts.
                        next.device().attributes = response.getRawElements();
                        next.device().updateAttributes = false;
                        checkNextFeature(next);
                    } else {
                        // When the attribute request fails, every remaining feature is recorded as
                        // failed, so the entry stops being busy. For example, 5 items with 0
                        // loaded become 5 false results: progress is 1.0 and the row shows the
                        // alert.
                        next.attrsLoaded = false;
                        Class<? extends Feature> feature = next.unloadedFeature();
                        while (feature != null) {
                            next.loaded.add(new Pair<>(feature.getName(), false));
                            feature = next.unloadedFeature();
                        }
                        checkNextDevice();
                    }
                    updateProgress(next);
                });
                // Set just before sending, so viewWillAppear won't start a second chain while this
                // one waits.
                requestInFlight = true;
                Comm.sendRequest(getContext(), request);
            } else {
                checkNextFeature(next);
            }
        } else if (isResumed()) {
            checkComplete();
        }
    }

    /**
     * Handles one feature per call and re-enters itself from the callback until the entry has no
     * unloaded feature. Then it hands control back to checkNextDevice.
     */
    private void checkNextFeature(VerifyEntry entry) {
        Class<? extends Feature> feature = entry.unloadedFeature();
        if (entry.busy() && isResumed() && feature != null) {
            // Resave path: a failed save records the feature as failed. A successful save records
            // nothing, so the next call finds the same feature unloaded and, now that it is off
            // the resave list, reads it back.
            if (entry.resave.contains(item -> item.equals(feature.getName()))) {
                requestInFlight = true;
                Feature.saveFeatures(getContext(), entry.device(), new List<Class<? extends Feature>>() {
                    {
                        add(feature);
                    }
                }, r -> {
                    requestInFlight = false;
                    entry.resave.removeAll(item -> item.equals(feature.getName()));
                    if (r.response_code != Response.ResponseCode.NO_ERROR) {
                        entry.loaded.add(new Pair<>(feature.getName(), false));
                    }
                    checkNextFeature(entry);
                    updateDisplay();
                });
            } else {
                requestInFlight = true;
                Feature.getFeatures(getContext(), entry.device(), new List<Class<? extends Feature>>() {
                    {
                        add(feature);
                    }
                }, false, r -> {
                    requestInFlight = false;
                    if (r.response_code == Response.ResponseCode.NO_ERROR) {
                        // BasicInfoProcess counts as loaded whenever the response succeeds,
                        // without checking that the device holds it.
                        if (feature == BasicInfoProcess.class) {
                            entry.loaded.add(new Pair<>(feature.getName(), true));
                            checkNextFeature(entry);
                        } else if (entry.device().get(feature) != null) {
                            entry.loaded.add(new Pair<>(feature.getName(), true));
                            checkNextFeature(entry);
                        } else {
                            // The response succeeded but the device still lacks the feature. This
                            // and every remaining feature are marked failed, and the chain moves
                            // to the next device.
                            entry.loaded.add(new Pair<>(feature.getName(), false));
                            Class<? extends Feature> last = entry.unloadedFeature();
                            while (last != null) {
                                entry.loaded.add(new Pair<>(last.getName(), false));
                                last = entry.unloadedFeature();
                            }
                            checkNextDevice();
                        }
                    } else {
                        entry.loaded.add(new Pair<>(feature.getName(), false));
                        Class<? extends Feature> last = entry.unloadedFeature();
                        while (last != null) {
                            entry.loaded.add(new Pair<>(last.getName(), false));
                            last = entry.unloadedFeature();
                        }
                        checkNextDevice();
                    }
                    // Refreshes only this entry's rows after each read; the resave callback
                    // reloads the whole table instead.
                    updateProgress(entry);
                });
            }
        } else if (isResumed()) {
            // Reached when the entry is finished or has nothing left to read, so the next busy
            // entry is taken.
            checkNextDevice();
        }
    }

    /**
     * The dialog appears only for a feature that is dirty, was read successfully, and is not
     * marked keepClean by Feature. fix() uses the same test.
     */
    private void checkComplete() {
        if (entries.contains(entry -> entry.getClassItems().contains(item -> entry.device().get(item) != null &&
                entry.device().get(item).dirty() && entry.isLoaded(item) && !Feature.keepClean(item)))) {
            new ResolveSettingsDialog().show(getChildFragmentManager(), "fix_dialog");
        }
    }

    @Override
    public boolean didSelectRow(UITableView uiTableView, IndexPath indexPath) {
        // Tapping a device row does nothing; returning false reports it as not handled.
        return false;
    }

    @Override
    public void didSelectChild(UITableView uiTableView, IndexPath indexPath) {

    }

    /**
     * Holds the views of one feature row, found by id once so updateChild can set the icons and
     * labels.
     */
    public static class VerifyChildViewHolder extends ChildViewHolder {

        ImageView successImage;
        ImageView mainImage;
        ImageView failImage;
        ProgressBar progressView;
        TextView mainLabel;
        TextView subLabel;

        VerifyChildViewHolder(View parent) {
            super(parent);
            successImage = parent.findViewById(R.id.successImage);
            mainImage = parent.findViewById(R.id.mainImage);
            failImage = parent.findViewById(R.id.failImage);
            progressView = parent.findViewById(R.id.progressView);
            mainLabel = parent.findViewById(R.id.mainLabel);
            subLabel = parent.findViewById(R.id.subLabel);
        }
    }

    /**
     * For example, an entry with 4 items all loaded and 1 of them dirty gets a resave list of 1.
     * Its loaded list drops to 3, so the entry is busy again at progress 0.75. Since attrsLoaded
     * is already set, checkNextDevice goes straight to saving and then re-reading that feature.
     */
    @Override
    public void fix() {
        for (VerifyEntry entry : entries) {
            entry.resave = entry.getClassItems()
                    .filter(ent -> entry.device().get(ent) != null &&
                            entry.device().get(ent).dirty() &&
                            entry.isLoaded(ent) &&
                            !Feature.keepClean(ent))
                    .map(ent -> ent.getName());
            entry.loaded = entry.loaded.filter(pair -> !entry.resave.contains(item -> item.equals(pair.getValue0())));
        }
        updateDisplay();
        checkNextDevice();
    }
}
