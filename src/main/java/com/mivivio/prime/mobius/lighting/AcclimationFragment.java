/*
 * Edits one acclimation setting as a small table and copies it onto every device of the selected
 * tank that supports acclimation and whose saddle flag matches isSaddle. The table delegate
 * methods read the fields of acclimation to choose sections, rows and cell contents. Row taps, the
 * period dialog and the intensity slider change those fields and call save(), which pushes them to
 * the devices and starts a multi-device save. The save result comes back through finished(), which
 * refreshes the menu and the table. createInstance stores acclimation and isSaddle in the
 * arguments, and restoreInstanceState reads them back under the same keys.
 */
package com.mivivio.prime.mobius.lighting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.utilities.ValueEntryDialog;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AcclimationFragment extends MobiusTabBaseFragment implements ValueEntryDialog.Listener, UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener {
    private static final String KEY_SADDLE = "KEY_SADDLE";
    private static final String KEY_REQUEST_PERIOD = "KEY_PERIOD";
    private static final String KEY_ACCLIMATION = "KEY_ACCLIMATION";

    private Tank tank;
    private AcclimationInfo acclimation;
    private boolean isSaddle = false;
    private UITableView tableView;

    /**
     * Rebuilt on every call from the tank's current device list, so the menu check and save()
     * always use the same filter: checkSupport must pass and the device's saddle flag must equal
     * isSaddle.
     */
    private List<TDevice> devices() {
        return tank.devices.filter(d -> AcclimationInfo.checkSupport(d) && d.model.isSaddle() == isSaddle);
    }


    /**
     * The acclimation is stored as Gson JSON under the same keys that saveInstanceState writes, so
     * restoreInstanceState can read either bundle.
     */
    public static AcclimationFragment createInstance(AcclimationInfo acclimation, boolean isSaddle) {
        Bundle args = new Bundle();
        args.putString(KEY_ACCLIMATION, TankList.getGson().toJson(acclimation, AcclimationInfo.class));
        args.putBoolean(KEY_SADDLE, isSaddle);
        AcclimationFragment fragment = new AcclimationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_tableview, container, false);
        tableView = mView.findViewById(R.id.tableView);
        // Table View
        tableView.hasHeaderSeparator = false;
        tableView.delegate = this;

        // Assign Tank
        this.tank = TankList.list(getContext()).getSelectedTank();

        return mView;
    }

    @Override
    public void viewWillAppear() {
        updateDisplay();
    }

    @Override
    public void saveInstanceState(Bundle b) {
        b.putString(KEY_ACCLIMATION, TankList.getGson().toJson(acclimation, AcclimationInfo.class));
        b.putBoolean(KEY_SADDLE, isSaddle);
    }

    @Override
    public void restoreInstanceState(Bundle b) {
        this.acclimation = TankList.getGson().fromJson(b.getString(KEY_ACCLIMATION), AcclimationInfo.class);
        this.isSaddle = b.getBoolean(KEY_SADDLE);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void viewWillDisappear() {
        // Nothing to do.
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.acclimation);
    }



    /////////////////////////////////////////////////////////////////////////////
    /// Now the Options Menu
    /////////////////////////////////////////////////////////////////////////////



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_save);
        if (item != null) {
            // The save item is shown only while at least one matching device has a non-null
            // acclimation that reports dirty().
            item.setVisible(devices().contains(d -> d.acclimation != null && d.acclimation.dirty()));
        }
    }


    private void updateDisplay() {
        final android.app.Activity activity = getActivity();
        if (activity != null) {
            // Posting to the UI thread lets finished() and viewWillAppear() refresh from any
            // thread. invalidateOptionsMenu makes onPrepareOptionsMenu run again, which
            // re-evaluates whether the save item is visible.
            activity.runOnUiThread(() -> {
                activity.invalidateOptionsMenu();
                tableView.reloadData();
            });
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////
    /// Dialog Delegate Methods
    ///////////////////////////////////////////////////////////////////////////////////////



    @Override
    public void onValueChanged(String key, double value) {
        if (key.equals(KEY_REQUEST_PERIOD)) {
            // The dialog allows 0..255, and the narrowing cast wraps the upper half: 200 is stored
            // as the signed byte -56. The dialog reads the period back through
            // NumberUtilities.getUnsignedByte.
            byte newVal = (byte)(int)value;
            if (newVal != 0) {
                // A new period restarts acclimation from today. The current computed intensity at
                // the tank's time becomes the new starting point, so the light does not jump.
                Date dateTime = tank.getDateTime() == null ? new Date() : tank.getDateTime().date();
                acclimation.startIntensity = acclimation.currentIntensity(dateTime);
                acclimation.period = newVal;
                // Epoch seconds at local midnight; dividing by 1000 also drops the milliseconds
                // that beginningOfDay leaves in place.
                acclimation.startTime = (int)(beginningOfDay().getTime() / 1000);
            } else {
                // A period of zero turns acclimation off and clears the start time.
                acclimation.period = 0;
                acclimation.startTime = 0;
                acclimation.enabled = false;
            }
            save();
        }
    }



    @Override
    public String format(String key, double value) {
        if (key.equals(KEY_REQUEST_PERIOD)) {
            // Rounds to a whole number of days, so 29.6 is shown as "30".
            return String.valueOf((int) Math.round(value));
        }
        return "";
    }

    @Override
    public String info(String key, double value) {
        return null;
    }

    @Override
    public double unformat(String key, String str) {
        if (key.equals(KEY_REQUEST_PERIOD)) {
            // Integer.parseInt throws NumberFormatException on text such as "3.5" or an empty
            // string.
            return Integer.parseInt(str);
        }
        return 0;
    }

    /**
     * Uses the tank's clock when it has one and the phone's clock otherwise. The day boundary is
     * taken in the Calendar's default time zone.
     */
    private Date beginningOfDay() {
        Date date = tank.getDateTime() == null ? new Date() : tank.getDateTime().date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // This six-argument set does not clear MILLISECOND, so the result can carry leftover
        // milliseconds.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        return calendar.getTime();
    }


    /**
     * Copies the four shared fields onto each matching device whose acclimation is non-null;
     * devices with a null acclimation are left unchanged.
     */
    private void save() {
        for (TDevice d : devices()) {
            if (d.acclimation != null) {
                d.acclimation.startTime = acclimation.startTime;
                d.acclimation.startIntensity = acclimation.startIntensity;
                d.acclimation.enabled = acclimation.enabled;
                d.acclimation.period = acclimation.period;
            }
        }
        // The one-element feature list means only AcclimationInfo is written. The outcome arrives
        // through cancel, retry or finished.
        MultiCommFragment.createSave(getChildFragmentManager(), devices(), new List<Class<? extends Feature>>(){{ add(AcclimationInfo.class); }});
    }



    ///////////////////////////////////////////////////////////////////////////////////////
    /// Save Features Delegate
    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void cancel(int reqCode) {
        // Nothing required.
    }

    @Override
    public void retry(int reqCode) {
        // Retry copies the current fields onto the devices again before resending.
        save();
    }

    @Override
    public void finished(int reqCode, Response.ResponseCode resCode) {
        // Refreshes the menu and table whatever the response code is.
        updateDisplay();
    }



    ///////////////////////////////////////////////////////////////////////////////////////
    /// Table View Delegate Methods
    ///////////////////////////////////////////////////////////////////////////////////////



    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public boolean isScrollEnabled() {
        return true;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        if (section == 1) {
            return getString(R.string.start_intensity);
        }
        return "";
    }


    @Override
    public int numberOfSections(UITableView tableView) {
        // When enabled there are two sections: section 0 holds the toggle and the period, and
        // section 1 holds the start-intensity slider.
        return acclimation.enabled ? 2 : 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // When enabled, section 0 has 2 rows and section 1 has 1 row; when disabled, the single
        // section has only the toggle row.
        return ((section == 0) && acclimation.enabled) ? 2 : 1;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        if (indexPath.section == 1) {
            return R.layout.list_item_slider;
        }
        return R.layout.cell_generic;
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        if (layoutId == R.layout.cell_generic) {
            View v = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new GenericViewHolder(v);
        } else if (layoutId == R.layout.list_item_slider) {
            View v = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
            return new SliderViewHolder(v);
        } else {
            // Only the two layouts returned by cellLayoutId are accepted.
            throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
        // Each branch checks the holder type before casting, so a cell of the wrong type is left
        // as it is.
        if (acclimation.enabled) {
            switch (indexPath.section) {
                case 0:
                    // We can shorten for identical code as they're both generic
                    if (!(cell instanceof GenericViewHolder)) { return; }
                    GenericViewHolder item = (GenericViewHolder) cell;
                    item.icon.setVisibility(View.GONE);
                    switch (indexPath.row) {
                        case 0: // Acclimation
                            item.label.setText(R.string.acclimation);
                            // This branch runs only while acclimation is enabled, so the toggle
                            // row always reads "on" here.
                            item.description.setText(R.string.on);
                            break;
                        case 1: // Period
                            item.label.setText(R.string.period);
                            Date date = tank.getDateTime() == null ? new Date() : tank.getDateTime().date();
                            item.description.setText(status(getContext(), acclimation, date));
                            break;
                    }
                    break;
                case 1:
                    if (!(cell instanceof SliderViewHolder)) { return; }
                    SliderViewHolder vh = (SliderViewHolder) cell;
                    // The slider works in tenths of a percent from 0 to 1000, so the default of
                    // 500 shows "50%".
                    vh.slider.setMax(1000);
                    vh.slider.setProgress(acclimation.startIntensity);
                    // A value of 333 becomes 33.3, which is printed as "33%".
                    vh.label.setText(String.format(Locale.getDefault(), "%.0f%%", (acclimation.startIntensity / 10f)));
                    // The listener is replaced on every bind, so a recycled cell never keeps a
                    // listener from an earlier binding.
                    vh.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                            // While dragging, only the label changes; nothing is saved.
                            vh.label.setText(String.format(Locale.getDefault(), "%.0f%%", (progress / 10f)));
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar s) {}
                        @Override
                        public void onStopTrackingTouch(SeekBar s) {
                            // The value is committed and saved once, when the finger lifts. A
                            // range of 0..1000 always fits in a short.
                            acclimation.startIntensity = (short)s.getProgress();
                            save();
                        }
                    });
                    break;
            }
        } else {
            if (!(cell instanceof GenericViewHolder)) { return; }
            GenericViewHolder item = (GenericViewHolder) cell;
            item.icon.setVisibility(View.GONE);
            item.label.setText(R.string.acclimation);
            // In this branch enabled is false, so the row shows "off".
            item.description.setText(acclimation.enabled ? R.string.on : R.string.off);
        }
    }


    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        System.out.println("Did Select Row");
        if (indexPath.section == 0) {
            switch (indexPath.row) {
                case 0: // Acclimation On / Off
                    // Turning acclimation on resets it to 30 days from today's midnight at 50%
                    // start intensity. Turning it off only clears enabled.
                    acclimation.enabled = !acclimation.enabled;
                    if (acclimation.enabled) {
                        acclimation.period = 30;
                        acclimation.startTime = (int)(beginningOfDay().getTime() / 1000);
                        acclimation.startIntensity = 500;
                    }
                    save();
                    return true;

                case 1: // Period, request days left
                    // The result comes back through onValueChanged under KEY_REQUEST_PERIOD.
                    ValueEntryDialog dialog = ValueEntryDialog.create(KEY_REQUEST_PERIOD, getString(R.string.period), getString(R.string.days_remaining), getString(R.string.days),
                            NumberUtilities.getUnsignedByte(acclimation.period),
                            0, 255);
                    dialog.show(getChildFragmentManager(), "period_dialog");
                    return true;
            }
        }
        // Other rows, including the slider row, do not handle taps.
        return false;
    }

    /**
     * The checks are ordered: disabled first, then finished, then not yet started, and only then a
     * count of days remaining.
     */
    public static String status(Context context, AcclimationInfo acclimation, Date dateTime) {
        if (!acclimation.enabled) {
            return context.getString(R.string.disabled);
        }
        if (acclimation.isComplete(dateTime)) {
            return context.getString(R.string.finished);
        }
        if (acclimation.isFuture(dateTime)) {
            return context.getString(R.string.not_started);
        }
        if (acclimation.enabled) {
            // A count of exactly one uses the singular string.
            if (acclimation.daysRemaining(dateTime) == 1) {
                return context.getString(R.string.day_remaining);
            }
            return context.getString(R.string.i_days_remaining, acclimation.daysRemaining(dateTime));
        }
        return "";
    }
}
