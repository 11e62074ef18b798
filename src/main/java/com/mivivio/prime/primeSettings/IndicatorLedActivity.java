/*
 * Edits the indicator LED settings of the selected device: a stealth switch, an auto-dim switch,
 * and auto-dim timeout and intensity choices. The four values come from the launching intent, or
 * from the saved state after recreation, and live in the activity's fields. The inner adapter
 * rebuilds its row set from those fields on every call. Switch changes and chooser results update
 * a field, refresh the list and call save, which refreshes the result intent for the caller and
 * sends a SetStealthRequest to the device. Timeout is kept in milliseconds and intensity in tenths
 * of a percent.
 */
package com.mivivio.prime.primeSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetStealthRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.mobius.settings.AutoDimOption;
import com.mivivio.prime.utilities.TimeUtilities;

import java.util.ArrayList;
import java.util.Locale;

public class IndicatorLedActivity
        extends AppCompatListActivity
        implements ChooserDialog.ChooserDialogInterface {

    /**
     * Type codes passed to ChooserDialog.setType and checked again in getAdapter and onClose to
     * tell the timeout and intensity choosers apart.
     */
    private static int KEY_AUTO_DIM_TIMEOUT_OPTION = 239;
    private static int KEY_AUTO_DIM_INTENSITY_OPTION = 289;

    private IndicatorLedAdapter mAdapter;

    private DeviceList mDeviceList;

    /**
     * The current settings; mAutoDimTimeout is in milliseconds and mAutoDimIntensity in tenths of
     * a percent, so 1000 is full brightness.
     */
    private boolean mStealthEnabled = false;
    private boolean mAutoDimEnabled = false;
    private int mAutoDimIntensity = 0;
    private int mAutoDimTimeout = 0;

    /**
     * Choices offered by the two chooser dialogs, built in onCreate; they are not saved, so a
     * recreated activity builds them again.
     */
    ArrayList<AutoDimOption> mTimeoutOptions = new ArrayList<>();
    ArrayList<AutoDimOption> mIntensityOptions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(android.R.layout.list_content);
        mDeviceList = DeviceList.get(this);
        
        // Saved state takes priority over the intent, so changes made before a rotation survive;
        // the keys match onSaveInstanceState and the result intent.
        if (savedInstanceState != null) {
            mStealthEnabled = savedInstanceState.getBoolean("STEALTH_ENABLED", false);
            mAutoDimEnabled = savedInstanceState.getBoolean("AUTO_DIM_ENABLED", false);
            mAutoDimIntensity = savedInstanceState.getInt("AUTO_DIM_INTENSITY", 0);
            mAutoDimTimeout = savedInstanceState.getInt("AUTO_DIM_TIMEOUT", 0);
        } else {
            Intent intent = getIntent();
            mStealthEnabled = intent.getBooleanExtra("STEALTH_ENABLED", false);
            mAutoDimEnabled = intent.getBooleanExtra("AUTO_DIM_ENABLED", false);
            mAutoDimIntensity = intent.getIntExtra("AUTO_DIM_INTENSITY", 0);
            mAutoDimTimeout = intent.getIntExtra("AUTO_DIM_TIMEOUT", 0);
        }

        // Timeout option values are seconds; onClose converts the chosen one to milliseconds, so
        // 300 becomes 300000.
        mTimeoutOptions.add(new AutoDimOption(getString(R.string.thirty_seconds), (short) 30));
        mTimeoutOptions.add(new AutoDimOption(getString(R.string.one_minute), (short) 60));
        mTimeoutOptions.add(new AutoDimOption(getString(R.string.five_minutes), (short) 300));
        mTimeoutOptions.add(new AutoDimOption(getString(R.string.ten_minutes), (short) 600));
        mTimeoutOptions.add(new AutoDimOption(getString(R.string.thirty_minutes), (short) 1800));

        // Intensity values are tenths of a percent, matching their labels: 10 is shown as 1% and
        // 500 as 50%.
        mIntensityOptions.add(new AutoDimOption("0%", (short) 0));
        mIntensityOptions.add(new AutoDimOption("1%", (short) 10));
        mIntensityOptions.add(new AutoDimOption("10%", (short) 100));
        mIntensityOptions.add(new AutoDimOption("20%", (short) 200));
        mIntensityOptions.add(new AutoDimOption("50%", (short) 500));
        mIntensityOptions.add(new AutoDimOption("100%", (short) 1000));

        // Sets a result at once, so the caller receives the current values with RESULT_OK even if
        // nothing is changed; updateIntent replaces it after each save.
        Intent intent = new Intent();
        intent.putExtra("STEALTH_ENABLED", mStealthEnabled);
        intent.putExtra("AUTO_DIM_ENABLED", mAutoDimEnabled);
        intent.putExtra("AUTO_DIM_INTENSITY", mAutoDimIntensity);
        intent.putExtra("AUTO_DIM_TIMEOUT", mAutoDimTimeout);
        setResult(Activity.RESULT_OK, intent);

        ListView lv = getListView();
        // The footer is added with no data and as non-selectable, so it sits outside the adapter's
        // cells.
        lv.addFooterView(getLayoutInflater().inflate(R.layout.list_footer, lv, false), null, false);
        lv.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        lv.setFooterDividersEnabled(false);

        setListAdapter(mAdapter = new IndicatorLedAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.info) {
            showLunarInformation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a one-button information dialog about the indicator LED; the OK handler adds nothing
     * beyond the dialog's own dismissal.
     */
    private void showLunarInformation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.ps_indicator_led))
                .setMessage(getResources().getString(R.string.ps_indicator_led_info_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> { });

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The position indexes straight into the current cell array, so what a row means depends
        // on which switches are on; only the timeout and intensity rows respond to a click.
        int cell = mAdapter.getCells()[position];

        if (cell == IndicatorLedAdapter.CELL_AUTO_DIM_TIMEOUT) {
            ChooserDialog chooserDialog = new ChooserDialog();
            chooserDialog.setTitle(getString(R.string.ps_auto_dim_timeout));
            chooserDialog.setType(KEY_AUTO_DIM_TIMEOUT_OPTION);
            chooserDialog.show(getSupportFragmentManager(), "auto_dim_dialog");
        } else if (cell == IndicatorLedAdapter.CELL_AUTO_DIM_INTENSITY) {
            ChooserDialog chooserDialog = new ChooserDialog();
            chooserDialog.setTitle(getString(R.string.ps_auto_dim_max_intensity));
            chooserDialog.setType(KEY_AUTO_DIM_INTENSITY_OPTION);
            chooserDialog.show(getSupportFragmentManager(), "auto_dim_dialog");
        }
    }

    @Override
    public void onClose(int type, Object object) {
        // Converts the chosen seconds to milliseconds with a 5 second floor: choosing one minute
        // (60) stores 60000, and any value below 5 would store 5000. Intensity is stored
        // unchanged.
        if (type == KEY_AUTO_DIM_TIMEOUT_OPTION && object instanceof AutoDimOption) {
            mAutoDimTimeout = Math.max(((AutoDimOption)object).getValue(), 5) * 1000;
        } else if (type == KEY_AUTO_DIM_INTENSITY_OPTION && object instanceof AutoDimOption) {
            mAutoDimIntensity = ((AutoDimOption)object).getValue();
        }

        // Runs whatever the type or object, so closing without an AutoDimOption still redraws the
        // list and resends the current values.
        mAdapter.notifyDataSetChanged();
        save();
    }

    /**
     * Gives the chooser of the given type a new adapter over the matching option list, laid out
     * with spinner_item; any other type gets null.
     */
    @Override
    public ListAdapter getAdapter(int type) {
        if (type == KEY_AUTO_DIM_TIMEOUT_OPTION) {
            return new ArrayAdapter<AutoDimOption>(this, R.layout.spinner_item, mTimeoutOptions);
        } else if (type == KEY_AUTO_DIM_INTENSITY_OPTION) {
            return new ArrayAdapter<AutoDimOption>(this, R.layout.spinner_item, mIntensityOptions);
        }

        return null;
    }

    /**
     * Replaces the activity result with the current four values, under the same keys onCreate
     * reads, so the caller sees the latest settings.
     */
    private void updateIntent() {
        Intent intent = new Intent();
        intent.putExtra("STEALTH_ENABLED", mStealthEnabled);
        intent.putExtra("AUTO_DIM_ENABLED", mAutoDimEnabled);
        intent.putExtra("AUTO_DIM_INTENSITY", mAutoDimIntensity);
        intent.putExtra("AUTO_DIM_TIMEOUT", mAutoDimTimeout);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Publishes the settings in two ways: locally through updateIntent, and to the selected device
     * through one SetStealthRequest carrying all four values. Only a failed response is handled,
     * by showing ErrorMessage, and the fields keep their new values either way.
     */
    public void save() {
        updateIntent();

        //Set Stealth Mode
        SetStealthRequest setStealthRequest = new SetStealthRequest(
                mDeviceList.getSelectedDeviceHostName(),
                mStealthEnabled,
                mAutoDimEnabled,
                mAutoDimIntensity,
                mAutoDimTimeout
        );

        setStealthRequest.setOnResponseListener((response, responseCode) -> {
            if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(this, responseCode, true);
            }
        });

        Prime.Send(setStealthRequest);
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("STEALTH_ENABLED", mStealthEnabled);
        savedInstanceState.putBoolean("AUTO_DIM_ENABLED", mAutoDimEnabled);
        savedInstanceState.putInt("AUTO_DIM_INTENSITY", mAutoDimIntensity);
        savedInstanceState.putInt("AUTO_DIM_TIMEOUT", mAutoDimTimeout);
    }

    /**
     * Rows are derived from the activity's fields rather than a stored list, so calling
     * notifyDataSetChanged after a field changes is enough to add or remove rows.
     */
    class IndicatorLedAdapter extends BaseAdapter {

        static final int HEADER = 1;
        static final int CELL_STEALTH_ENABLED = 2;
        static final int CELL_AUTO_DIM_ENABLED = 3;
        static final int CELL_AUTO_DIM_TIMEOUT = 4;
        static final int CELL_AUTO_DIM_INTENSITY = 5;

        /**
         * Chooses the rows from the two switches. Stealth on with auto-dim off gives 4 rows,
         * adding the timeout row; auto-dim on gives 5 rows whatever stealth is; both off gives 3.
         * The header is always first, so position 0 is never a setting.
         */
        public int[] getCells() {
            if (! mAutoDimEnabled && mStealthEnabled) {
                return new int[] {
                        HEADER,
                        CELL_STEALTH_ENABLED,
                        CELL_AUTO_DIM_ENABLED,
                        CELL_AUTO_DIM_TIMEOUT
                };
            } else if (mAutoDimEnabled) {
                return new int[] {
                        HEADER,
                        CELL_STEALTH_ENABLED,
                        CELL_AUTO_DIM_ENABLED,
                        CELL_AUTO_DIM_TIMEOUT,
                        CELL_AUTO_DIM_INTENSITY
                };
            } else {
                return new int[] {
                        HEADER,
                        CELL_STEALTH_ENABLED,
                        CELL_AUTO_DIM_ENABLED,
                };
            }
        }

        @Override
        public int getCount() {
            return getCells().length;
        }

        /**
         * Uses the row kind as the id, so the timeout row's id is 4 at whatever position it sits.
         */
        @Override
        public long getItemId(int position) {
            int[] cells = getCells();

            return cells[position];
        }

        @Override
        public Object getItem(int position) {
            return getCells()[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.list_item_generic, parent, false);
            
            // Reset on every bind, because a recycled header row still carries the header colour
            // set below.
            convertView.setBackgroundResource(R.drawable.list_item_background);

            TextView tvFooterView = (TextView) convertView.findViewById(R.id.footer);
            TextView tvHeaderView = (TextView) convertView.findViewById(R.id.header);
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.icon);
            TextView tvLabel = (TextView) convertView.findViewById(R.id.label);
            TextView tvDescription = (TextView) convertView.findViewById(R.id.description);
            Switch listSwitch = (Switch) convertView.findViewById(R.id.list_switch);

            // All widgets are hidden first because a recycled view may come from another row kind;
            // each case below shows only the widgets it needs.
            tvFooterView.setVisibility(View.GONE);
            tvHeaderView.setVisibility(View.GONE);
            ivIcon.setVisibility(View.GONE);
            tvLabel.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);

            int[] cell = getCells();

            switch (cell[position]) {

                case HEADER:
                    // The header row is an empty spacer drawn in the header background colour.
                    tvHeaderView.setText("");
                    tvHeaderView.setVisibility(View.VISIBLE);

                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;

                case CELL_STEALTH_ENABLED:
                    tvLabel.setText(R.string.ps_stealth_mode);
                    tvLabel.setVisibility(View.VISIBLE);

                    listSwitch.setChecked(mStealthEnabled);
                    listSwitch.setVisibility(View.VISIBLE);
                    // The listener is attached on every bind. A toggle stores the new state,
                    // rebuilds the rows and sends the settings; with auto-dim off, turning stealth
                    // on grows the list from 3 to 4 rows.
                    listSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mStealthEnabled = isChecked;
                        IndicatorLedAdapter.this.notifyDataSetChanged();
                        save();
                    });

                    break;

                case CELL_AUTO_DIM_ENABLED:
                    tvLabel.setText(R.string.ps_auto_dim_enabled);
                    tvLabel.setVisibility(View.VISIBLE);

                    listSwitch.setChecked(mAutoDimEnabled);
                    listSwitch.setVisibility(View.VISIBLE);
                    // Turning auto-dim on grows the list to five rows by adding the intensity row.
                    listSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mAutoDimEnabled = isChecked;
                        IndicatorLedAdapter.this.notifyDataSetChanged();
                        save();
                    });

                    break;

                case CELL_AUTO_DIM_TIMEOUT:
                    tvLabel.setText(R.string.ps_auto_dim_timeout);
                    tvLabel.setVisibility(View.VISIBLE);

                    System.out.println((mAutoDimTimeout / 1000) + " SECONDS");
                    // The stored milliseconds go back to seconds for display: 300000 becomes 300,
                    // which TimeUtilities.intervalString formats. The short cast keeps values only
                    // up to 32767 seconds.
                    tvDescription.setText(TimeUtilities.intervalString((short) (mAutoDimTimeout / 1000)));
                    tvDescription.setVisibility(View.VISIBLE);

                    break;

                case CELL_AUTO_DIM_INTENSITY:
                    tvLabel.setText(R.string.ps_auto_dim_max_intensity);
                    tvLabel.setVisibility(View.VISIBLE);

                    // Tenths of a percent become a whole percentage: 10 / 10.0 gives "1%" and 500
                    // gives "50%"; the %% prints the percent sign.
                    String intensityString = String.format(Locale.getDefault(), "%.0f%%", mAutoDimIntensity / 10.0f);
                    tvDescription.setText(intensityString);
                    tvDescription.setVisibility(View.VISIBLE);

                    break;
            }

            return convertView;
        }
    }

}
