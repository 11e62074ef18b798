/*
 * A settings tab that shows the selected tank's date, time and time zone as three table rows. The
 * date and time rows open pickers, and the zone row pushes TimezoneFragment. A picked value is
 * written into the tank's DateTime, the tank list is saved, and the time is sent to the tank's
 * first device. A button at the bottom sends the current time instead. Device replies arrive in
 * callbacks and are moved onto the UI thread before the table reloads or an ErrorMessage is built.
 */
package com.mivivio.prime.mobius.settings.time;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeSettings.DatePickerFragment;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.DateTime;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

import java.util.Calendar;

public class TimeFragment extends MobiusTabBaseFragment
        implements TimePickerFragment.TimerPickerListener,
        DatePickerFragment.DateChangedListener,
        UITableView.UITableViewDelegate {

    /**
     * Keys passed to the pickers and checked in onTimeChanged and onDateChanged, so a callback
     * from any other picker is ignored.
     */
    private final String KEY_TIME = "TIME";
    private final String KEY_DATE = "DATE";

    private UITableView tableView;
    private Tank tank;
    private DateTime dateTime;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.time_date);
    }
    public static TimeFragment createInstance() {
        Bundle args = new Bundle();
        TimeFragment fragment = new TimeFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a selected tank; dateTime is the object the picker callbacks change and every save
        // sends.
        tank = TankList.list(getContext()).getSelectedTank();
        dateTime = tank.getDateTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tableview, container, false);

        tableView = (UITableView)mView.findViewById(R.id.tableView);
        tableView.delegate = this;

        // The button is built in code rather than in the layout and is added to the layout root,
        // which must be a RelativeLayout for the cast below.
        Button button = new Button(getContext());
        button.setText(R.string.set_to_current_time);
        button.setTextColor(Color.WHITE);
        Drawable backgroud = getResources().getDrawable(R.drawable.blue_round_button);
        button.setBackground(backgroud);
        // px is the pixel size of one dp. On a 2.0 density screen px is 2, so the side padding is
        // 32 px and the bottom margin is 80 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int hPadding = (int)(16 * px);
        button.setPadding(hPadding, 0, hPadding, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.bottomMargin = (int)(40 * px);
        button.setLayoutParams(params);
        ((RelativeLayout)mView).addView(button);

        // Shows the loading state, then asks the first device to take the current time. The
        // callback may run off the UI thread and after the fragment has detached, so it checks the
        // activity and posts to its UI thread.
        button.setOnClickListener((v) -> {
            mTabInterface.setLoading(true);
            // Assumes the tank has at least one device and that the first one is a CommDevice.
            dateTime.saveTimeAsNow(getContext(), (CommDevice) tank.getDevices().get(0), true, (response) -> {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        mTabInterface.setLoading(false);
                        FsciConfirmResponse message = new FsciConfirmResponse(response);
                        // Only a NO_ERROR reply reloads the table; any other code builds an
                        // ErrorMessage for it.
                        if (message.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            tableView.reloadData();
                        } else {
                            ErrorMessage error = new ErrorMessage(getActivity(), message.getResponseCode(), false);
                        }
                    });
                }
            });
        });

        return mView;
    }

    @Override
    public void viewWillAppear() {

    }

    @Override
    public void viewWillDisappear() {

    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void saveInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public boolean isScrollEnabled() {
        return false;
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 1;
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        // Must match the three cases handled in updateRow and didSelectRow.
        return 3;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        return "";
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    /**
     * Supports only cell_generic, the single layout that cellLayoutId returns.
     */
    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
        switch (layoutId) {
            case R.layout.cell_generic:
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                View view = inflater.inflate(layoutId, tableView, false);
                return new GenericViewHolder(view);
            default:
                throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
        }
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
        if (cell instanceof GenericViewHolder) {
            GenericViewHolder genericHolder = (GenericViewHolder)cell;
            // Row 0 is the date, row 1 the time and row 2 the zone text, all read from dateTime
            // each time a row binds, so a reload shows the latest values.
            switch (indexPath.row) {
                case 0:
                    genericHolder.label.setText(R.string.date);
                    genericHolder.description.setText(dateTime.dateString());
                    break;
                case 1:
                    genericHolder.label.setText(R.string.time);
                    genericHolder.description.setText(dateTime.timeString());
                    break;
                case 2:
                    genericHolder.label.setText(R.string.timezone);
                    genericHolder.description.setText(dateTime.timezone(getContext()));
                    break;
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        switch (indexPath.row) {
            case 0:
                // The picker gets the day, month and year in that order. The month is
                // Calendar.MONTH as is, so it is zero-based.
                DatePickerFragment datePicker = DatePickerFragment.create(KEY_DATE,
                        dateTime.get(Calendar.DAY_OF_MONTH),
                        dateTime.get(Calendar.MONTH),
                        dateTime.get(Calendar.YEAR));
                datePicker.show(getChildFragmentManager(), "date_picker");
                return true;
            case 1:
                // The picker is seeded with the current hour and minute and follows the system
                // 12/24-hour setting.
                TimePickerFragment timePicker = TimePickerFragment.create(KEY_TIME,
                        dateTime.get(Calendar.HOUR_OF_DAY),
                        dateTime.get(Calendar.MINUTE),
                        false,
                        1,
                        DateFormat.is24HourFormat(getContext()));
                timePicker.show(getChildFragmentManager(), "time_picker");
                return true;
            case 2:
                // The zone is picked on its own screen, which saves it and pops back here.
                mTabInterface.push(TimezoneFragment.createInstance());
                return true;
        }
        return false;
    }

    @Override
    public void onTimeChanged(String key, int hour, int minute) {
        // Writes the hour and minute, saves the tank list locally, sends the time to the device,
        // and reloads straight away. The reply triggers a second reload.
        if (key.equals(KEY_TIME)) {
            dateTime.set(Calendar.HOUR_OF_DAY, hour);
            dateTime.set(Calendar.MINUTE, minute);
            TankList.list(getContext()).save(getContext());
            saveTime();
            tableView.reloadData();
        }
    }

    @Override
    public void onDateChanged(String key, int year, int month, int day) {
        // Same flow as onTimeChanged; month is passed straight to Calendar.MONTH, so it must
        // arrive zero-based.
        if (key.equals(KEY_DATE)) {
            dateTime.set(Calendar.YEAR, year);
            dateTime.set(Calendar.MONTH, month);
            dateTime.set(Calendar.DAY_OF_MONTH, day);
            TankList.list(getContext()).save(getContext());
            saveTime();
            tableView.reloadData();
        }
    }

    /**
     * Sends the full DateTime to the first device and reloads once the reply comes back. On an
     * error code it builds an ErrorMessage with the activity captured before the post to the UI
     * thread.
     */
    private void saveTime() {
        dateTime.saveTime(getContext(), (CommDevice) tank.getDevices().get(0), true, (response) -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    tableView.reloadData();
                    FsciConfirmResponse message = new FsciConfirmResponse(response);
                    if (message.getResponseCode() != Response.ResponseCode.NO_ERROR) {
                        ErrorMessage error = new ErrorMessage(activity, response.getResponseCode(), true);
                    }
                });
            }
        });
    }
}
