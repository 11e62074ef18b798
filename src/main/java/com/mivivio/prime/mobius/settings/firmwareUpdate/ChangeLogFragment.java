/*
 * Shows firmware change logs for a device in a UITableView, with one tab per firmware type.
 * Callers set the static device and changeLogs before the fragment appears. viewWillAppear
 * downloads each listed URL, and when the last callback returns, showLogs builds the tab buttons
 * on the UI thread and reloads the table. The table delegate methods read the log at
 * selectedSegmentIndex. When that log has alerts, section 0 lists them and section 1 lists the
 * versioned changes; otherwise a single section lists the changes. If no download succeeds, an
 * alert is shown and the screen is closed.
 */
package com.mivivio.prime.mobius.settings.firmwareUpdate;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.changeLog.ChangeItem;
import com.c2.comm.model.changeLog.ChangeLog;
import com.c2.comm.model.changeLog.ChangeText;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.UIColor;
import com.c2development.uitableview.ChildViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

import java.net.URL;

import org.javatuples.Pair;

public class ChangeLogFragment extends MobiusTabBaseFragment implements UITableView.UITableViewDelegate {

    /**
     * Static inputs set before showing the fragment; device is dereferenced when two or more logs
     * build tabs and when any change row is filled.
     */
    public static TDevice device = null;
    public static List<Pair<M.FirmwareType, URL>> changeLogs = new List<>();

    /**
     * Filled in download completion order, not the order of changeLogs; each index matches the tab
     * button at the same index in segmentIds.
     */
    private final List<Pair<M.FirmwareType, ChangeLog>> logs = new List<>();
    private RadioGroup segmentedControl;
    /**
     * Holds only the tab button ids, not the divider views, so an index here is also an index into
     * logs.
     */
    private final List<Integer> segmentIds = new List<>();
    private int selectedSegmentIndex = 0;
    private UITableView collectionView;
    private ProgressBar loadingView;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Initializers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static ChangeLogFragment createInstance() {
        Bundle args = new Bundle();
        ChangeLogFragment fragment = new ChangeLogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Life Cycle
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // mView is the inherited root view field, set here and returned below.
        mView = inflater.inflate(R.layout.fragment_change_log, parent, false);
        loadingView = mView.findViewById(R.id.loadingView);
        segmentedControl = mView.findViewById(R.id.segmentedControl);
        collectionView = mView.findViewById(R.id.tableView);
        // Headers and footers are turned off, so the table shows rows only.
        collectionView.hasFooter = false;
        collectionView.hasHeaderSeparator = false;
        collectionView.hasHeader = false;
        collectionView.delegate = this;
        collectionView.setBackgroundColor(Color.TRANSPARENT);

        // Segmented Control
        segmentedControl.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the checked radio id back to a logs index; an unknown id keeps the previous
            // selection but the table still reloads.
            Integer index = segmentIds.firstIndex(id -> id.equals(checkedId));
            if (index != null) {
                selectedSegmentIndex = index;
            }
            collectionView.reloadData();
        });
        return mView;
    }

    @Override
    public void viewWillAppear() {
        // Downloads run on every appearance and replace the previous logs.
        getChangeLogs();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void viewWillDisappear() {
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.firmware_log);
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Data Model
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void getChangeLogs() {
        if(changeLogs == null) return;
        // downloads only counts finished callbacks, successful or not; when its size reaches
        // count, every request is done. With an empty changeLogs no callback runs and the loading
        // view stays.
        final List<Integer> downloads = new List<>();
        final int count = changeLogs.size();
        logs.clear();

        for(final Pair<M.FirmwareType, URL> tuple : changeLogs) {
            // getValue1 is the URL to fetch; getValue0, the firmware type, is paired with the
            // result.
            ChangeLog.download(getContext(), tuple.getValue1(), log -> {
                downloads.add(0); // Count the finished download
                if(log != null) {
                    // A failed download delivers null and is left out, so logs can be shorter than
                    // changeLogs.
                    logs.add(new Pair<>(tuple.getValue0(), log));
                }
                if(count == downloads.size()) {
                    showLogs();
                }
            });
        }
    }

    private void showLogs() {
        // Nothing is shown once the fragment is detached from its activity.
        if(getActivity() == null) return;
        // View updates are posted to the UI thread because this runs from download callbacks.
        getActivity().runOnUiThread(() -> {
            if(logs.size() > 0) {
                loadingView.setVisibility(View.GONE);
                collectionView.setVisibility(View.VISIBLE);

                // Segmented Control
                if (logs.size() > 1) {
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                            getResources()
                                    .getDisplayMetrics());

                    // Cleared first so a repeated appearance rebuilds the tabs instead of
                    // appending duplicates.
                    segmentedControl.removeAllViews();
                    segmentIds.clear();

                    for(int i = 0; i < logs.size(); i++) {
                        Pair<M.FirmwareType, ChangeLog> pair = logs.get(i);
                        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT);
                        layoutParams.weight = 1;
                        RadioButton button = new RadioButton(getContext());
                        // 8dp of horizontal padding on each side of the label.
                        int pad = (int) (4 * 2 * px);
                        button.setPadding(pad, 0, pad, 0);
                        // A generated id avoids clashing with layout ids and is kept so the check
                        // listener can map back to the index.
                        int index = View.generateViewId();
                        button.setId(index);
                        segmentIds.add(index);
                        button.setBackgroundResource(R.drawable.segment_switch_selected);
                        button.setButtonDrawable(null);
                        button.setText(pair.getValue0().name(device.model));
                        segmentedControl.addView(button, layoutParams);

                        // A 0.5dp vertical divider with 4dp top and bottom margins goes between
                        // neighbouring buttons, not after the last.
                        if(i < logs.size() - 1) {
                            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams((int) (0.5 * px), RadioGroup.LayoutParams.MATCH_PARENT);
                            lp.topMargin = lp.bottomMargin = (int) (4 * px);
                            View vLine = new View(getContext());
                            vLine.setLayoutParams(lp);
                            vLine.setBackgroundColor(UIColor.create(0xd6d6d9));
                            segmentedControl.addView(vLine);
                        }
                    }

                    selectedSegmentIndex = 0;
                    // Checking the first button fires the change listener, which also reloads the
                    // table.
                    segmentedControl.check(segmentIds.get(0));
                    segmentedControl.setVisibility(View.VISIBLE);
                }

                collectionView.reloadData();
            } else {
                // Reached when every download failed; confirming the alert closes the screen
                // through back().
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.failed_to_load_change_log)
                        .setPositiveButton(R.string.okay, (dialog, which) -> ChangeLogFragment.this.back())
                        .create().show();
            }
        });
    }

    private void back() {
        // Pops the tab stack when hosted in tabs, otherwise finishes the activity.
        if(mTabInterface != null) {
            mTabInterface.pop();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int numberOfSections(final UITableView tableView) {
        // Two sections when the selected log has alerts, one when it has none, and zero before
        // logs load or when the index is out of range.
        if(logs.size() > 0 && logs.size() > selectedSegmentIndex) {
            if(logs.get(selectedSegmentIndex).getValue1().alerts.size() > 0) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int numberOfRows(final UITableView tableView, final int section) {
        // Section 1, or the only section when there are no alerts, lists changes; section 0 of a
        // log with alerts lists the alerts.
        Pair<M.FirmwareType, ChangeLog> pair = logs.get(selectedSegmentIndex);
        if(pair.getValue1().alerts.size() == 0 || section == 1) {
            return pair.getValue1().change_list.size();
        } else {
            return pair.getValue1().alerts.size();
        }
    }

    @Override
    public String titleForHeader(final UITableView tableView, final int section) {
        return "";
    }

    @Override
    public String titleForFooter(final UITableView tableView, final int section) {
        return "";
    }

    @Override
    public int cellLayoutId(final UITableView tableView, final IndexPath indexPath) {
        // Uses the same section rule to pick the layout; cellForId builds a holder for each of the
        // two layouts.
        Pair<M.FirmwareType, ChangeLog> pair = logs.get(selectedSegmentIndex);
        if(pair.getValue1().alerts.size() == 0 || indexPath.section == 1) {
            return R.layout.grid_item_change_log;
        } else {
            return R.layout.grid_item_change_log_alert;
        }
    }

    @Override
    public RecyclerView.ViewHolder cellForId(final UITableView tableView, final int layoutId) {
        View view;
        if (layoutId == R.layout.grid_item_change_log) {
            // Inflated without attaching, since the table adds the view itself.
            view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new ChangeLogViewHolder(view);
        } else if (layoutId == R.layout.grid_item_change_log_alert) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new ChangeLogAlertViewHolder(view);
        }
        // Any other layout id is rejected.
        throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
    }

    @Override
    public void updateRow(final UITableView tableView, final RecyclerView.ViewHolder holder, final IndexPath indexPath) {
        Pair<M.FirmwareType, ChangeLog> pair = logs.get(selectedSegmentIndex);
        // A change row is written only into a ChangeLogViewHolder; every other case goes to the
        // alert branch, which writes only into a ChangeLogAlertViewHolder.
        if((pair.getValue1().alerts.size() != 0 && indexPath.section != 1)
                || !(holder instanceof ChangeLogViewHolder)) {
            if(holder instanceof ChangeLogAlertViewHolder) {
                ChangeText text = pair.getValue1().alerts.get(indexPath.row);
                ((ChangeLogAlertViewHolder) holder).update(text);
            }
        } else {
            ChangeItem item = pair.getValue1().change_list.get(indexPath.row);
            ((ChangeLogViewHolder) holder).update(device, pair.getValue0(), item);
        }
    }

    @Override
    public boolean didSelectRow(final UITableView tableView, final IndexPath indexPath) {
        // Rows are display only and do not react to taps.
        return false;
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // View Holders
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class ChangeLogViewHolder extends ChildViewHolder {
        /**
         * An inner class, not static, so update can call the fragment's getString.
         */
        TextView versionLabel;
        TextView currentLabel;
        TextView changeParagraph;
        TextView alertParagraph;
        RelativeLayout alertContainer;

        ChangeLogViewHolder(View view) {
            super(view);
            versionLabel = view.findViewById(R.id.versionLabel);
            currentLabel = view.findViewById(R.id.currentLabel);
            changeParagraph = view.findViewById(R.id.changeParagraph);
            alertParagraph = view.findViewById(R.id.alertParagraph);
            alertContainer = view.findViewById(R.id.alertContainer);
        }

        private void update(TDevice device, M.FirmwareType type, ChangeItem item) {
            versionLabel.setText(String.format(getString(R.string.version_), item.version));
            // Marks the row current when the device's installed firmware of this type, formatted
            // by the type, equals the item's version string; a missing version hides the label.
            byte[] version = device.firmwareVersion.get(type);
            if(version != null && type.format(version).equals(item.version)) {
                currentLabel.setVisibility(View.VISIBLE);
            } else {
                currentLabel.setVisibility(View.GONE);
            }
            changeParagraph.setText(item.changeText());
            alertParagraph.setText(item.alertText());
            // The alert box under a change shows only when that item has alerts of its own.
            if(item.alerts.size() > 0) {
                alertContainer.setVisibility(View.VISIBLE);
            } else {
                alertContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static because it needs nothing from the fragment; it shows one alert text from section 0.
     */
    public static class ChangeLogAlertViewHolder extends ChildViewHolder {
        TextView alertParagraph;

        ChangeLogAlertViewHolder(View view) {
            super(view);
            alertParagraph = view.findViewById(R.id.alertParagraph);
        }

        private void update(ChangeText text) {
            alertParagraph.setText(text.text);
        }
    }
}
