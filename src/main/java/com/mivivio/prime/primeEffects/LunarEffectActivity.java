package com.mivivio.prime.primeEffects;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.SetDirectorLunarRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetLunarRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.c2.comm.utilities.TimeUtilities;

/**
 * The activity to set the Lunar effect options.
 */
public class LunarEffectActivity extends AppCompatListActivity implements TimePickerFragment.TimerPickerListener {
    // Keys for handling the Lunar values.
    private final String KEY_LUNAR_START = "LUNAR_START";
    /**
     * These keys tag the time pickers so onTimeChanged can tell start from end. They also name the
     * saved-state entries, so the two must stay different.
     */
    private final String KEY_LUNAR_END = "LUNAR_END";

    /**
     * The adapter to load the list items.
     */
    private LunarAdapter mAdapter;

    /**
     * The list of Director tanks.
     */
    private TankList mTankList;

    /**
     * The list of PrimeSB and A-HQI devices.
     */
    private DeviceList mDeviceList;

    //region Current Values
    /**
     * The current upload task.
     */
    private Prime.RequestTask mLunarRequest;

    /**
     * A flag to denote if lunar is enabled.
     */
    private boolean mLunarEnabled;

    /**
     * The current start time for the lunar cycle.
     */
    private int mLunarStart;

    /**
     * The current end time for the lunar cycle.
     */
    private int mLunarEnd;
    //endregion Current Values

    /**
     * An adapter for the various components of the lunar settings.
     */
    class LunarAdapter extends BaseAdapter {
        /**
         * The values double as item ids and as switch labels in getView and onListItemClick. The
         * list order comes from getCells, not from these numbers.
         */
        static final int LUNAR_ENABLE_HEADER = 1;
        static final int LUNAR_ENABLE_CELL = 2;
        static final int LUNAR_TIME_HEADER = 3;
        static final int LUNAR_TIME_START_CELL = 4;
        static final int LUNAR_TIME_END_CELL = 5;

        /**
         * Return an array with the cells to display, or an empty array if no device is selected.
         *
         * @return the cells to display
         */
        public int[] getCells() {
            // With no device selected the list has no rows, so neither the enable switch nor the
            // time cells can start a save.
            if (mDeviceList.getSelectedDevice() == null) {
                return new int[]{};
            }

            // The list is rebuilt on every call, so the row count always follows the current
            // device selection.
            return new int[]{
                    LUNAR_ENABLE_HEADER,
                    LUNAR_ENABLE_CELL,
                    LUNAR_TIME_HEADER,
                    LUNAR_TIME_START_CELL,
                    LUNAR_TIME_END_CELL
            };
        }

        @Override
        public int getCount() {
            return getCells().length;
        }

        @Override
        public Object getItem(int position) {
            return getCells()[position];
        }

        @Override
        public long getItemId(int position) {
            // The item id is the cell constant, so each kind of row keeps the same id wherever it
            // sits.
            return getCells()[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every element is hidden below and then shown again only for
            // the current cell type.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_generic, parent, false);
            }

            // Make every cell have the same background.
            convertView.setBackgroundResource(R.drawable.list_item_background);

            TextView footer = (TextView) convertView.findViewById(R.id.footer);
            TextView header = (TextView) convertView.findViewById(R.id.header);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            Switch enableSwitch = (Switch) convertView.findViewById(R.id.list_switch);

            // Hide all view elements, since they will be reused based on the list position.
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            enableSwitch.setVisibility(View.GONE);

            int cell = getCells()[position];

            switch (cell) {
                case LUNAR_ENABLE_HEADER:
                case LUNAR_TIME_HEADER: {
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    // Header rows override the common background set above. Because that
                    // background is reset on every call, a recycled header view gets its normal
                    // background back when it is reused for another cell.
                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                }

                case LUNAR_ENABLE_CELL: {
                    icon.setImageResource(R.drawable.icon_lunar);
                    icon.setVisibility(View.VISIBLE);

                    label.setText(R.string.lunar);
                    label.setVisibility(View.VISIBLE);

                    enableSwitch.setChecked(mLunarEnabled);
                    enableSwitch.setVisibility(View.VISIBLE);
                    // The listener is replaced on every bind, so a recycled switch keeps only one
                    // listener.
                    enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mLunarEnabled = isChecked;

                        // When lunar is first enabled and both times are still 0, defaults are
                        // filled in as minutes since midnight: 1200 is 20:00 and 240 is 04:00, so
                        // the window crosses midnight.
                        if (mLunarEnabled && mLunarStart == 0 && mLunarEnd == 0) {
                            mLunarStart = 1200;
                            mLunarEnd = 240;
                        }

                        // Send the new enable lunar settings.
                        saveLunar();

                        // Redraw so the time cells show any defaults filled in above.
                        mAdapter.notifyDataSetChanged();
                    });
                    break;
                }

                case LUNAR_TIME_START_CELL: {
                    label.setText(R.string.start_time);
                    label.setVisibility(View.VISIBLE);

                    // Stored values are minutes since midnight, e.g. 1200 shows as 20:00.
                    description.setText(TimeUtilities.convertMinuteToTime(mLunarStart, false, false));
                    description.setVisibility(View.VISIBLE);
                    break;
                }

                case LUNAR_TIME_END_CELL: {
                    label.setText(R.string.end_time);
                    label.setVisibility(View.VISIBLE);

                    description.setText(TimeUtilities.convertMinuteToTime(mLunarEnd, false, false));
                    description.setVisibility(View.VISIBLE);
                    break;
                }
            }

            return convertView;
        }
    }

    /**
     * Initialize the activity.
     *
     * @param savedInstanceState the saved instance's state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout supplies the ListView that getListView returns.
        setContentView(android.R.layout.list_content);

        mDeviceList = DeviceList.get(this);
        // The tank list is restored from the same bundle that onSaveInstanceState writes.
        mTankList = TankList.getInstance(savedInstanceState);

        // Saved state takes priority over the intent extras, so edits survive recreation.
        if (savedInstanceState != null) {
            mLunarEnabled = savedInstanceState.getBoolean("LUNAR_ENABLED");
            mLunarStart = savedInstanceState.getInt(KEY_LUNAR_START);
            mLunarEnd = savedInstanceState.getInt(KEY_LUNAR_END);
        }
        else {
            Intent intent = getIntent();

            // Get the enabled flag to let the activity update the main
            // screen.
            mLunarEnabled = intent.getBooleanExtra("ENABLED", false);

            // Load the Lunar time values.
            mLunarStart = intent.getIntExtra("START", 0);
            mLunarEnd = intent.getIntExtra("END", 0);
        }

        // Repackage the data to return to the calling activity.
        Intent intent = new Intent();

        // The result is set right away so the caller gets the starting values even if nothing
        // changes. The keys match the extras read above.
        intent.putExtra("ENABLED", mLunarEnabled);
        intent.putExtra("START", mLunarStart);
        intent.putExtra("END", mLunarEnd);

        // Set the result.
        setResult(RESULT_OK, intent);

        ListView listView = getListView();

        // Add a footer to the list.
        View footerView = getLayoutInflater().inflate(R.layout.list_footer, listView, false);

        // Add the view to the end of the listview and force it to be non-clickable (indicated by the null and false
        // parameters).
        listView.addFooterView(footerView, null, false);

        // Set the listView background the same as the footer background to make sure that a hidden item doesn't
        // show in the list.
        listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));

        // Hide the footer dividers.
        listView.setFooterDividersEnabled(false);
        // The adapter is created only after the lunar fields are loaded, because getView reads
        // them.
        setListAdapter(mAdapter = new LunarAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.info) {
            showLunarInformation();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show the lunar cycle information.
     */
    private void showLunarInformation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.lunar)
                .setMessage(R.string.lunar_info)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {});

        // Create the AlertDialog object and show it
        AlertDialog lunarInformationDialog = builder.create();

        lunarInformationDialog.show();
    }

    /**
     * Handle click events from the list.
     *
     * @param listView the ListView
     * @param itemView the particular item in the list that was clicked
     * @param position the item position
     * @param id the item id
     */
    @Override
    protected void onListItemClick(ListView listView, View itemView, int position, long id) {
        super.onListItemClick(listView, itemView, position, id);

        // The header rows and the enable cell are not handled in the switch below, so clicking
        // them does nothing.
        int cell = mAdapter.getCells()[position];

        switch (cell) {
            case LunarAdapter.LUNAR_TIME_START_CELL: {
                // Minutes are split into hour and minute, e.g. 1230 becomes 20 and 30. The key
                // comes back in onTimeChanged.
                TimePickerFragment.create(KEY_LUNAR_START, mLunarStart / 60, mLunarStart % 60, false, 10)
                        .show(getSupportFragmentManager(), "start_picker");
                break;
            }

            case LunarAdapter.LUNAR_TIME_END_CELL: {
                TimePickerFragment.create(KEY_LUNAR_END, mLunarEnd / 60, mLunarEnd % 60, false, 10)
                        .show(getSupportFragmentManager(), "end_picker");
                break;
            }
        }
    }

    /**
     * Save the current lunar values.
     */
    public void saveLunar() {
        // Only the most recent request is tracked; an earlier one still pending is cancelled
        // before the new values are sent.
        if (mLunarRequest != null) {
            mLunarRequest.cancel(true);
        }

        // Repackage the data to return to the calling activity.
        Intent intent = new Intent();

        // The result is refreshed on every save so the caller receives the latest values.
        intent.putExtra("ENABLED", mLunarEnabled);
        intent.putExtra("START", mLunarStart);
        intent.putExtra("END", mLunarEnd);

        // Set the result.
        setResult(RESULT_OK, intent);

        // This needs a selected device. AiFi-type devices take a per-device request; other devices
        // go through the Director with the selected tank's id, so a tank must also be selected.
        if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
            SetLunarRequest lunarRequest = new SetLunarRequest(mDeviceList.getSelectedDeviceHostName(), mLunarEnabled, mLunarStart, mLunarEnd);

            // Set the response handler and send the request.
            lunarRequest.setOnResponseListener((object, code) -> {
                if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(LunarEffectActivity.this, code, true);
                }
            });
            mLunarRequest = Prime.SendAndReturn(lunarRequest);
        }
        else {
            // Create the lunar request.
            SetDirectorLunarRequest setLunarRequest = new SetDirectorLunarRequest(mDeviceList.getSelectedDeviceHostName(),
                    mTankList.getSelectedTank().getId(), mLunarEnabled, mLunarStart, mLunarEnd);

            setLunarRequest.setOnResponseListener((object, code) -> {
                if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                    // The local tank flag changes only after the Director accepts the request.
                    mTankList.getSelectedTank().setLunarEnabled(mLunarEnabled);
                }
                else {
                    new ErrorMessage(LunarEffectActivity.this, code, true);
                }
            });
            mLunarRequest = Prime.SendAndReturn(setLunarRequest);
        }
    }

    /**
     * Handle saving the list values for the current state.
     *
     * @param savedInstanceState the bundle in which to save the values
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store the lunar values.
        savedInstanceState.putBoolean("LUNAR_ENABLED", mLunarEnabled);
        // These keys must match the ones read in onCreate.
        savedInstanceState.putInt(KEY_LUNAR_START, mLunarStart);
        savedInstanceState.putInt(KEY_LUNAR_END, mLunarEnd);

        // Save the Director tanks.
        mTankList.saveTankList(savedInstanceState);
    }

    /**
     * Handle the receive notification from the dialog fragment.
     *
     * @param key a unique identifying id for this notification
     * @param hour the hour value (24 hour time format)
     * @param minute the minute value
     */
    @Override
    public void onTimeChanged(String key, int hour, int minute) {
        if (key.equals(KEY_LUNAR_START)) {
            // Convert back to minutes since midnight, e.g. 20:30 becomes 1230.
            mLunarStart = minute + (hour * 60);

            saveLunar();
        }
        else if (key.equals(KEY_LUNAR_END)) {
            mLunarEnd = minute + (hour * 60);

            saveLunar();
        }

        // The list is redrawn for any key, so the time cells show the new value.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cancel the pending request when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The last request is cancelled so its response listener is not left acting on a destroyed
        // activity.
        if (mLunarRequest != null) {
            mLunarRequest.cancel(true);
        }
    }
}
