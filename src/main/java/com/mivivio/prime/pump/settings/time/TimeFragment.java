/*
 * Shows the selected tank's date, time and time zone as a fixed list and lets the user edit each
 * one through a picker. A click opens a time picker, a date picker or a ChooserDialog. Their
 * callbacks write the new value into the tank's DateTime, save the tank list locally, refresh the
 * rows and send the value to the selected device. Every row is read straight from the tank when
 * drawn, so nothing is kept in the tab bundle. The ChooserDialog takes its rows from getAdapter
 * and reports the choice to onClose, both matched by KEY_TIMEZONE.
 */
package com.mivivio.prime.pump.settings.time;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeSettings.DatePickerFragment;
import com.mivivio.prime.primeSettings.TimeZone;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.DateTime;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeFragment extends ListFragment implements TimePickerFragment.TimerPickerListener, DatePickerFragment.DateChangedListener, ChooserDialog.ChooserDialogInterface, TabStacker.TabStackInterface {
    /**
     * These tags are given to the pickers and checked in their callbacks, so a reply changes only
     * the field whose picker produced it.
     */
    private final String KEY_TIME = "TIME";
    private final String KEY_DATE = "DATE";
    /**
     * The chooser type passed to setType; getAdapter and onClose act only on this value.
     */
    private final int KEY_TIMEZONE = 123;

    private TimeAdapter mAdapter;
    private TabStackerRootInterface mTabInterface;
    private Tank mTank;
    private View mView;
    private ProgressBar mLoadingView;

    public static TimeFragment createInstance() {
        Bundle args = new Bundle();
        TimeFragment fragment = new TimeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.activity_list_view_load, container, false);

        Bundle bundle = getArguments();
        // Every handler below uses mTank without a null check, so a selected tank is required.
        mTank = TankList.list(getContext()).getSelectedTank();

        mAdapter = new TimeAdapter();
        setListAdapter(mAdapter);

        mLoadingView = (ProgressBar)mView.findViewById(R.id.progressBar);

        if (mTabInterface != null) {
            mTabInterface.getTabStacker().restoreView(this, mView);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes getCells, so row order and click handling share one array. The
        // header row matches no case, and clicks on it do nothing.
        switch (mAdapter.getCells()[position]) {
            case TimeAdapter.CELL_TIME:
                TimePickerFragment timePicker = TimePickerFragment.create(KEY_TIME, mTank.getDateTime().get(Calendar.HOUR_OF_DAY), mTank.getDateTime().get(Calendar.MINUTE), false, 1);
                timePicker.show(getChildFragmentManager(), "time_picker");
                break;
            case TimeAdapter.CELL_DATE:
                DateTime dateTime = mTank.getDateTime();
                // Arguments go in day, month, year order, while onDateChanged receives year,
                // month, day. The month is Calendar.MONTH, which counts from 0 for January.
                DatePickerFragment datePicker = DatePickerFragment.create(KEY_DATE, dateTime.get(Calendar.DATE), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.YEAR));
                datePicker.show(getChildFragmentManager(), "date_picker");
                break;
            case TimeAdapter.CELL_TIMEZONE:
                ChooserDialog picker = new ChooserDialog();
                picker.setTitle(getString(R.string.timezone));
                picker.setType(KEY_TIMEZONE);
                picker.show(getChildFragmentManager(), "timezonePicker");
                break;
        }
    }

    @Override
    public void onClose(int i, Object object) {
        // Other chooser types and any selection that is not a TimeZoneClassWrapper are ignored.
        // The zone is stored by its display string for this context and saved locally before
        // saveTimezone sends it.
        if (i == KEY_TIMEZONE && object instanceof TimeZoneClassWrapper) {
            mTank.getDateTime().setTimezone(getContext(), ((TimeZoneClassWrapper)object).getTimeZone().toString(getContext()));
            TankList.list(getContext()).save(getContext());
            saveTimezone();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public ListAdapter getAdapter(int i) {
        if (i == KEY_TIMEZONE) {
            List<TimeZoneClassWrapper> timeZones = new ArrayList<>();
            for (TimeZone timeZone : TimeZone.getPrimeTimeZones()) {
                timeZones.add(new TimeZoneClassWrapper(getContext(), timeZone));
            }

            return new ArrayAdapter<>(getContext(), R.layout.spinner_item, timeZones);
        }
        return null;
    }

    @Override
    public void onTimeChanged(String tag, int hour, int minute) {
        // Only the hour and minute change; the date part of the DateTime is kept.
        if (tag.equals(KEY_TIME)) {
            DateTime dateTime = mTank.getDateTime();
            dateTime.set(Calendar.HOUR_OF_DAY, hour);
            dateTime.set(Calendar.MINUTE, minute);

            // The local save comes first, so the new value stays in the tank list even if the
            // device rejects it. saveTime reports a failure but does not undo the change.
            TankList.list(getContext()).save(getContext());
            saveTime();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDateChanged(String tag, int year, int month, int day) {
        if (tag.equals(KEY_DATE)) {
            DateTime dateTime = mTank.getDateTime();
            dateTime.set(Calendar.YEAR, year);
            dateTime.set(Calendar.MONTH, month);
            dateTime.set(Calendar.DATE, day);

            TankList.list(getContext()).save(getContext());
            saveTime();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the tank's DateTime to the selected device. The reply is only checked for an error
     * code, and the list stays usable while waiting.
     */
    private void saveTime() {
        mTank.getDateTime().saveTime(getContext(), mTank.getSelectedDevice(), new ResponseListener() {
            @Override
            public void handleResponse(final Response response) {
                // Any code other than NO_ERROR shows an ErrorMessage for the raw response's code.
                FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                if (confirmResponse.getResponseCode() != Response.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), response.getResponseCode(), true);
                }
            }
        });
    }

    /**
     * The list stays disabled and the progress bar visible until a reply arrives. Any reply hides
     * the progress bar and re-enables the list.
     */
    private void saveTimezone() {
        mLoadingView.setVisibility(View.VISIBLE);
        getListView().setEnabled(false);

        mTank.getDateTime().saveTimezone(getContext(), mTank.getSelectedDevice(), new ResponseListener() {
            @Override
            public void handleResponse(final Response response) {
                FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);

                // Both branches hide the progress bar and re-enable the list through
                // runOnUiThread. Only success refreshes the rows again.
                if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingView.setVisibility(View.INVISIBLE);
                            getListView().setEnabled(true);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // The activity check skips restoring the controls once the fragment is
                    // detached. The error message is still raised either way.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLoadingView.setVisibility(View.INVISIBLE);
                                getListView().setEnabled(true);
                            }
                        });
                    }
                    new ErrorMessage(getActivity(), response.getResponseCode(), true);
                }
            }
        });
    }

    @Override
    public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason) {
        activity.setTitle("");
    }

    @Override
    public View onSaveTabFragmentInstance(Bundle bundle) {
        // Nothing is written to the bundle because every row is read from the tank when drawn. The
        // view is returned so the tab stacker can keep it.
        return mView;
    }

    /**
     * Nothing to restore, matching onSaveTabFragmentInstance.
     */
    @Override
    public void onRestoreTabFragmentInstance(Bundle bundle) {
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A parent that is not a TabStackerRootInterface throws ClassCastException here. It is
            // caught and printed, and mTabInterface stays unchanged.
            mTabInterface = (TabStackerRootInterface)getParentFragment();

            // When the view already exists at attach time, it is handed to the tab stacker here
            // rather than in onCreateView.
            if (mView != null && mTabInterface != null) {
                mTabInterface.getTabStacker().restoreView(this, mView);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Rows are identified by these constants rather than by position.
     */
    private class TimeAdapter extends BaseAdapter {
        static final int HEADER_TIME = 1;
        static final int CELL_DATE = 2;
        static final int CELL_TIME = 3;
        static final int CELL_TIMEZONE = 4;

        public int[] getCells() {
            // A new array is built on each call, in display order. getView, getItem and
            // onListItemClick index it by position, and getItemId returns the constant itself.
            return new int[]{HEADER_TIME, CELL_DATE, CELL_TIME, CELL_TIMEZONE};
        }

        @Override
        public int getCount() {
            return this.getCells().length;
        }

        @Override
        public Object getItem(int i) {
            return this.getCells()[i];
        }

        @Override
        public long getItemId(int i) {
            return this.getCells()[i];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }

            // The background is reset on every call because the header case replaces it with a
            // colour that a recycled view would otherwise keep.
            view.setBackgroundResource(R.drawable.list_item_background);

            TextView footer = (TextView)view.findViewById(R.id.footer);
            TextView header = (TextView)view.findViewById(R.id.header);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            TextView label = (TextView)view.findViewById(R.id.label);
            TextView description = (TextView)view.findViewById(R.id.description);
            Switch listSwitch = (Switch)view.findViewById(R.id.list_switch);

            // All parts are hidden first, and each case shows only the ones it fills.
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);

            switch (this.getCells()[position]) {
                case HEADER_TIME:
                    // The header row has empty text and acts only as a coloured divider above the
                    // three cells.
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(getResources().getColor(R.color.list_header_background));
                    break;
                case CELL_DATE:
                    label.setText(R.string.date);
                    label.setVisibility(View.VISIBLE);
                    description.setText(mTank.getDateTime().dateString());
                    description.setVisibility(View.VISIBLE);
                    break;
                case CELL_TIME:
                    label.setText(R.string.time);
                    label.setVisibility(View.VISIBLE);
                    description.setText(mTank.getDateTime().timeString());
                    description.setVisibility(View.VISIBLE);
                    break;
                case CELL_TIMEZONE:
                    label.setText(R.string.timezone);
                    label.setVisibility(View.VISIBLE);
                    // The text comes from DateTime.timezone(context), which reflects what onClose
                    // last set.
                    description.setText(mTank.getDateTime().timezone(getContext()));
                    description.setVisibility(View.VISIBLE);
                    break;
            }

            return view;
        }
    }
}
