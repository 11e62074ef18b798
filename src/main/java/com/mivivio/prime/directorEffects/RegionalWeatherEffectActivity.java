package com.mivivio.prime.directorEffects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.SetRegionalWeatherRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.YahooRequests.SearchRequest;
import com.mivivio.comm.YahooRequests.Yahoo;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeControl.view.PowerRangeSlider;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.utilities.ArrayUtilities;
import com.c2.comm.utilities.TimeUtilities;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity manages all the weather effect settings.  This includes how the weather effect is
 * currently enable or disabled, the colors and brightness to use, the ramp time between transitions,
 * the woeid, and the timezone offset.
 */
public class RegionalWeatherEffectActivity extends AppCompatListActivity implements
        TimePickerFragment.TimerPickerListener, PowerRangeSlider.PowerRangeSliderChangeListener,
        ChooserDialog.ChooserDialogInterface {

    /**
     * The state of the weather effect.  Can be: <br>
     * - 0: the weather effect is off.<br>
     * - 1: the real world weather controls the weather in and out.<br>
     * - 2: a timer controls the weather in and out.<br>
     * - 3: both the timer and the real world weather are enabled.<br>
     */
    private int mState;
    /**
     * The WOEID this effect is located in.
     */
    private int mWoeid;
    /**
     * The time for the ramp in and out, in minutes.
     */
    private int mRamp;
    /**
     * The timezone offset.
     */
    private int mShift;
    /**
     * Key to use for passing ramp to time picker.
     */
    private final String KEY_RAMP_TIME = "RAMP_TIME";
    /**
     * Key to use for passing timezone to {@link ChooserDialog}.
     */
    private final int KEY_TIMEZONE = 24;
    /**
     * The list of available timezones for use with {@link com.mivivio.prime.launcher.ChooserDialog}
     */
    private List<Integer> mTimezoneOffsetList = new ArrayList<>();
    /**
     * The list of tanks to default from.
     */
    private TankList mTankList;
    /**
     * The list of lights for this device.
     */
    private DeviceList mDeviceList;
    /**
     * The list view adapter.
     */
    private RegionalWeatherAdapter mAdapter;
    /**
     * The list of colors and high and low values to set for the weather effect.
     */
    private WeatherColors mColors;
    /**
     * A reference to the request from the save function.
     */
    private Prime.RequestTask mSaveRequest;
    /**
     * A reference to the runnable handler.
     */
    private Handler mHandler;
    /**
     * The full location to display to the user.
     */
    private String mLocation = "";

    /**
     * Settings come from the saved state on re-creation and from the launching intent otherwise.
     * The same five keys are used by the intent, the activity result and onSaveInstanceState, so a
     * renamed key must change in all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lockable_list_view);

        //Get our device from the master list of devices
        mDeviceList = DeviceList.get(this);
        //Get the tank to default to.
        mTankList = TankList.getInstance(savedInstanceState);
        //Create a gson object for use later.
        Gson gson = new Gson();

        //If this isn't the first time loading
        if (savedInstanceState != null) {
            //Get all of the previous settings
            mState = savedInstanceState.getInt("STATE", 0);
            mWoeid = savedInstanceState.getInt("WOEID", 0);
            mShift = savedInstanceState.getInt("SHIFT", 0);
            mRamp = savedInstanceState.getInt("RAMP", 0);
            mColors = gson.fromJson(savedInstanceState.getString("COLORS"), WeatherColors.class);
        } else {
            //Otherwise get what was passed to this activity
            Intent extras = getIntent();
            mState = extras.getIntExtra("STATE", 0);
            mWoeid = extras.getIntExtra("WOEID", 0);
            mShift = extras.getIntExtra("SHIFT", 0);
            mRamp = extras.getIntExtra("RAMP", 0);
            mColors = gson.fromJson(extras.getStringExtra("COLORS"), WeatherColors.class);
        }

        //We always have to return the result
        Intent updateIntent = new Intent();

        //Tell our parent activity the current settings
        updateIntent.putExtra("STATE", mState);
        updateIntent.putExtra("WOEID", mWoeid);
        updateIntent.putExtra("SHIFT", mShift);
        updateIntent.putExtra("RAMP", mRamp);
        updateIntent.putExtra("COLORS", gson.toJson(mColors));
        // The result is set before anything is edited, so the caller gets the incoming settings
        // back even if no save succeeds. Only the final branch of saveRegionalWeather replaces it.
        setResult(Activity.RESULT_OK, updateIntent);

        //Get our list view so we can add the footer.
        ListView listView = getListView();

        //Set our edges
        listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        //We don't want a divider on our footer.
        listView.setFooterDividersEnabled(false);
        //Add the footer
        listView.addFooterView(getLayoutInflater().inflate(R.layout.list_footer, listView, false), null, false);

        // The footer is added as not selectable and there are no header views, so list positions
        // equal adapter positions and onListItemClick can index getCells() directly.
        mAdapter = new RegionalWeatherAdapter();
        setListAdapter(mAdapter);

        //Build the timezone offset list
        for (int i = -11; i < 13; i++) {
            // Offsets run from -11 to +12 inclusive, 24 entries. The picked Integer comes back
            // through onClose and is stored in mShift.
            mTimezoneOffsetList.add(i);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler exists only between onResume and onPause. updateRegionalWeather drops
        // refreshes while it is null.
        mHandler = new Handler();

        //If we have an existing location.
        if (mWoeid != 0) {
            //Create a search request to get its name.
            SearchRequest searchRequest = new SearchRequest("select * from geo.places where woeid=\"" +
                    String.valueOf(mWoeid) + "\" and lang=\"" + getString(R.string.language_code) + "\"");
            // The name is only looked up when a WOEID is set. Until it arrives, the location cell
            // shows the ellipsis. A reply with an error code leaves mLocation and the list
            // untouched.
            searchRequest.setOnResponseListener((response, responseCode) -> {
                //If we got a response without error
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    //Try to get our response.
                    try {
                        JSONObject responseJson = response.getJSONObject("query");
                        responseJson = responseJson.getJSONObject("results");

                        // The reply must nest query.results.place. If any level is missing, a
                        // JSONException is thrown and mLocation keeps its previous value.
                        responseJson = responseJson.getJSONObject("place");

                        String temp = responseJson.getJSONObject("locality1")
                                .getString("content");
                        // The name shown is "locality, region", where the region is admin1 in the
                        // branch below and the country name otherwise.
                        temp += ", ";
                        //If this result is from the United States
                        if (responseJson.getJSONObject("country").getInt("woeid") == 23424977) {

                            temp += responseJson.getJSONObject("admin1")
                                    .getString("content");


                        } else {
                            temp += responseJson.getJSONObject("country")
                                    .getString("content");
                        }
                        mLocation = temp;
                    } catch (JSONException e) {

                        // Parse failures are only logged. The finally block still refreshes the
                        // list, so it shows whatever mLocation holds.
                        e.printStackTrace();

                    } finally {

                        //Update what we have
                        updateRegionalWeather();

                    }
                }
            });

            Yahoo.Send(searchRequest);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending refreshes are dropped and the handler nulled, so a search reply that arrives
        // while paused does not touch the adapter.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // getCells() is rebuilt here, so the clicked row maps to the cells for the current mState.
        switch (mAdapter.getCells()[position]) {

            case RegionalWeatherAdapter.LOCATION_CELL:
                Intent intentLocationSearch = new Intent(getApplicationContext(), LocationSearchActivity.class);
                intentLocationSearch.putExtra("LOCATION", mLocation);
                startActivityForResult(intentLocationSearch, 0);

                break;
            case RegionalWeatherAdapter.RAMP_CELL:

                // The ramp is kept in minutes and split for the picker: 90 becomes 1 hour 30
                // minutes. onTimeChanged recombines the two.
                TimePickerFragment picker = TimePickerFragment.create(KEY_RAMP_TIME, mRamp / 60,
                        mRamp % 60, true, 10);
                picker.show(getSupportFragmentManager(), "time_picker");

                break;
            case RegionalWeatherAdapter.OFFSET_CELL:

                //Create and show the dialog.
                ChooserDialog timezonePicker = new ChooserDialog();
                timezonePicker.setTitle(getString(R.string.timezone_plus_minus));
                // This type key routes both getAdapter and onClose to the timezone list.
                timezonePicker.setType(KEY_TIMEZONE);
                timezonePicker.show(getSupportFragmentManager(), "timezone_dialog");

                break;

        }

    }

    /**
     * Use this function to update the list.
     */
    public void updateRegionalWeather() {

        Runnable mUpdateRegionalWeather = () -> mAdapter.notifyDataSetChanged();

        //If the handler is still valid.
        if (mHandler != null) {

            // Posting through mHandler means no refresh runs after onPause, when mHandler is null.
            mHandler.post(mUpdateRegionalWeather);

        }
    }

    /**
     * Use this function to save the weather effect when settings change.
     */
    public void saveRegionalWeather() {

        //Real-time weather can't be used while clouds or lightning are enabled on this tank.
        if ((mTankList.getSelectedTank().isLightningEnabled() || mTankList.getSelectedTank().isCloudsEnabled())
                && (mState == 1 || mState == 3)) {

            //Turn the real-time weather back off.
            mState--;
            // Bit 1 of mState is real-time weather and bit 2 is the timers. Decrementing 1 or 3
            // clears only the weather bit: 3 becomes 2, and 1 becomes 0.
            updateRegionalWeather();
            //Tell the user.
            new ErrorMessage(this, PrimeRequest.ResponseCode.CLOUD_LIGHTNING_ENABLED, false);

            //Otherwise if there is no location set
        } else if (mWoeid == 0 && mState > 0) {

            //Set to off and update list.
            mState = 0;
            // Any enabled mode, timers alone included, needs a location. Without one, the effect
            // is switched fully off.
            updateRegionalWeather();
            //Tell the user.
            new ErrorMessage(this, PrimeRequest.ResponseCode.NO_LOCATION_SET, false);

        } else if (mRamp == 0 && mState > 1) {

            // A zero ramp with timers on only shows an error. mState is kept, the result is not
            // updated and nothing is sent.
            new ErrorMessage(this, PrimeRequest.ResponseCode.INVALID_RAMP_TIME, false);

            //We have valid tank and location, continue.
        } else {

            // Only this branch reaches the device and replaces the result. The checks above run in
            // order, so a cloud or lightning conflict is reported before a missing location.
            updateRegionalWeather();

            //Make a new intent
            Intent updateIntent = new Intent();

            updateIntent.putExtra("STATE", mState);
            updateIntent.putExtra("WOEID", mWoeid);
            updateIntent.putExtra("SHIFT", mShift);
            updateIntent.putExtra("RAMP", mRamp);
            updateIntent.putExtra("COLORS", new Gson().toJson(mColors));

            // The tank cache is updated before the device answers. mShift is sent multiplied by
            // 60, so an offset of -5 goes out as -300. mRamp is sent in minutes unchanged.
            setResult(Activity.RESULT_OK, updateIntent);

            //Update our tank list cache.
            mTankList.getSelectedTank().setWeatherEnabled(mState);

            //Create the weather request
            SetRegionalWeatherRequest weatherRequest = new SetRegionalWeatherRequest(
                    mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId(),
                    mState, mShift * 60, mWoeid, mRamp);

            //Add the colors
            for (WeatherColors.ColorHiLo color : mColors.getColorList()) {
                // The request takes lo before hi, the reverse of the WeatherColors.addColor order.
                weatherRequest.setColor(color.getColor(), color.getLo(), color.getHi());
            }

            // Only failures are reported; a successful reply changes nothing here.
            weatherRequest.setOnResponseListener((response, responseCode) -> {

                //If we have an error.
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {

                    //Toast the error code.
                    new ErrorMessage(RegionalWeatherEffectActivity.this, responseCode, true);

                }
            });

            //If we have an in progress request
            if (mSaveRequest != null) {

                //Cancel it as its now irrelevant
                mSaveRequest.cancel(true);

            }

            // The handle is kept so the next save can cancel this one if it is still running; only
            // the newest settings matter.
            mSaveRequest = Prime.SendAndReturn(weatherRequest);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            // Any returned data is taken as the new location; the request and result codes are not
            // checked.
            mWoeid = data.getIntExtra("WOEID", 0);
            mLocation = data.getStringExtra("LOCATION");
            updateRegionalWeather();
            saveRegionalWeather();
        }

    }

    @Override
    public void onClose(int key, Object data) {

        if (key == KEY_TIMEZONE && data instanceof Integer) {

            // The offset is stored in hours as picked from the list, then saved.
            mShift = (int) data;
            updateRegionalWeather();
            saveRegionalWeather();

        }

    }

    @Override
    public ListAdapter getAdapter(int key) {

        //The only adapter is the timezone offset.
        return (key == KEY_TIMEZONE) ?
                new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, mTimezoneOffsetList) : null;
    }

    /**
     * When we receive the time from the dialog.
     *
     * @param errorCode The key the picker dialog was created with.
     * @param hours     The hours from the time reported.
     * @param minutes   The minutes from the time reported.
     */
    @Override
    public void onTimeChanged(String errorCode, int hours, int minutes) {

        //If this is the ramp time picker.
        if (errorCode.equals(KEY_RAMP_TIME)) {

            // The picker fields are turned back into minutes: 1 hour 30 minutes becomes 90.
            mRamp = (hours * 60) + minutes;
            updateRegionalWeather();
            saveRegionalWeather();

        }

    }

    /**
     * Scrolling is locked while a range slider is dragged, so the list does not take over the
     * gesture. onFinish unlocks it.
     */
    @Override
    public void onChange(Prime.Color color, double low, double high) {
        ((LockableListView) getListView()).setScrollingEnabled(false);
    }

    @Override
    public void onFinish(PowerRangeSlider slider, boolean timerIsRunning) {
        ((LockableListView) getListView()).setScrollingEnabled(true);

        for (WeatherColors.ColorHiLo colorHiLo : mColors.getColorList()) {

            if (slider.getColor() == colorHiLo.getColor()) {

                // The slider works on a 0 to 1000 scale, and stored values are a tenth of that,
                // rounded: 455 is stored as 46. getView multiplies by 10 again.
                colorHiLo.setLo((int) Math.round(slider.getMinimumValue() / 10d));
                colorHiLo.setHi((int) Math.round(slider.getMaximumValue() / 10d));

            }
        }

        // Every drag end saves, even when the values did not change.
        saveRegionalWeather();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save all of the values so we can restore them later.
        outState.putInt("STATE", mState);
        outState.putInt("WOEID", mWoeid);
        outState.putInt("SHIFT", mShift);
        outState.putInt("RAMP", mRamp);
        outState.putString("COLORS", new Gson().toJson(mColors));

        //Save the tank list.
        mTankList.saveTankList(outState);

    }

    /**
     * The list is a flat sequence of cell ids rebuilt from mState on each call. An id says which
     * kind of row to draw, not where it sits.
     */
    class RegionalWeatherAdapter extends BaseAdapter {

        static final int ENABLE_HEADER = 1;
        static final int ENABLE_TIMERS = 2;
        static final int ENABLE_WEATHER = 3;
        static final int LOCATION_HEADER = 4;
        static final int LOCATION_CELL = 5;
        static final int RAMP_HEADER = 6;
        static final int RAMP_CELL = 7;
        static final int OFFSET_HEADER = 8;
        static final int OFFSET_CELL = 9;
        static final int COLOR_HEADER = 10;
        /**
         * Colour rows use ids COLOR_CELL + index: 11 for the first colour, 12 for the second, and
         * so on. COLOR_CELL must stay the highest constant, or a colour id would collide with
         * another row.
         */
        static final int COLOR_CELL = 11;

        public int[] getCells() {

            //If there is no tank selected.
            if (mTankList.getSelectedTank() == null) {

                // With no selected tank, the list is empty and nothing can be clicked.
                return new int[0];

            }
            //Create our cell list
            int[] weatherCells = {
                    ENABLE_HEADER,
                    ENABLE_TIMERS,
                    ENABLE_WEATHER,
                    LOCATION_HEADER,
                    LOCATION_CELL
            };

            //Create timer and color cells for later.
            int[] rampCells = new int[0];
            int[] colorCells = new int[0];

            //If the timers are enabled.
            if (mState > 1) {

                //Set our time and colors
                rampCells = new int[]{
                        RAMP_HEADER,
                        RAMP_CELL,
                        OFFSET_HEADER,
                        OFFSET_CELL,
                        COLOR_HEADER
                };

                // Ramp, offset and colour rows exist only when the timer bit is set (mState 2 or
                // 3). With three colours that gives 5 + 5 + 3 = 13 rows.
                colorCells = new int[mColors.getColorList().size()];

                for (int i = 0; i < mColors.getColorList().size(); i++) {

                    colorCells[i] = COLOR_CELL + i;

                }

            }

            //Return the full list.
            return ArrayUtilities.merge(weatherCells, rampCells, colorCells);
        }

        @Override
        public int getCount() {

            // Counting through getCells() keeps the row count in step with getView and clicks
            // whenever mState changes.
            return getCells().length;

        }

        @Override
        public long getItemId(int position) {
            return Math.round(Math.random() * 1e6);
        }

        @Override
        public Object getItem(int position) {
            return Math.round(Math.random() * 1e6);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //If we can convert what was passed, convert it, otherwise clone from our resource
            View cell = (convertView == null) ?
                    getLayoutInflater().inflate(R.layout.list_item_generic, parent, false) : convertView;

            //Make sure our background is a click-able one.
            cell.setBackgroundResource(R.drawable.list_item_background);

            //Get our view fields from this cell
            TextView footer = (TextView) cell.findViewById(R.id.footer);
            TextView header = (TextView) cell.findViewById(R.id.header);
            ImageView icon = (ImageView) cell.findViewById(R.id.icon);
            TextView label = (TextView) cell.findViewById(R.id.label);
            TextView description = (TextView) cell.findViewById(R.id.description);
            Switch checkBox = (Switch) cell.findViewById(R.id.list_switch);
            SeekBar seekBar = (SeekBar) cell.findViewById(R.id.seekBar);
            TextView seekBarLabel = (TextView) cell.findViewById(R.id.seekBar_label);
            ImageView arrow = (ImageView) cell.findViewById(R.id.icon_right);
            PowerRangeSlider rangeSlider = (PowerRangeSlider) cell.findViewById(R.id.double_slider);

            //Set our default visibility.
            footer.setVisibility(View.GONE);
            // Recycled cells may still show views from another row type, so everything is hidden
            // first and each case shows only what it uses.
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            seekBarLabel.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            rangeSlider.setVisibility(View.GONE);

            switch (getCells()[position]) {

                case RegionalWeatherAdapter.ENABLE_HEADER:
                case RegionalWeatherAdapter.RAMP_HEADER:
                case RegionalWeatherAdapter.OFFSET_HEADER:
                case RegionalWeatherAdapter.COLOR_HEADER:
                case RegionalWeatherAdapter.LOCATION_HEADER:
                    header.setText("");
                    header.setVisibility(View.VISIBLE);

                    //Give headers the header background color.
                    cell.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));

                    break;
                case RegionalWeatherAdapter.ENABLE_TIMERS:
                    icon.setImageResource(R.drawable.icon_control_small);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.location_timers);
                    label.setVisibility(View.VISIBLE);
                    // The listener is cleared before setChecked. A recycled Switch still holds the
                    // previous row's listener, and setChecked would fire it and trigger a save.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(mState > 1);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        //If the timers are not enabled, and the weather control is on.
                        if (mState == 1 && isChecked) {

                            // This toggles the timer bit: 1 to 3, 3 to 1, 0 to 2, and anything
                            // else to 0. The list is refreshed here because the ramp, offset and
                            // colour rows depend on this bit.
                            mState = 3;
                            //Update the list
                            mAdapter.notifyDataSetChanged();

                        } else if (mState == 3) {

                            mState = 1;
                            //Update the list
                            mAdapter.notifyDataSetChanged();

                        } else if (mState == 0 && isChecked) {

                            mState = 2;
                            //Update the list
                            mAdapter.notifyDataSetChanged();

                        } else {

                            mState = 0;
                            //Update the list
                            mAdapter.notifyDataSetChanged();

                        }

                        saveRegionalWeather();

                    });

                    break;
                case RegionalWeatherAdapter.ENABLE_WEATHER:
                    icon.setImageResource(R.drawable.icon_weather);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.real_time_weather);
                    label.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(mState == 1 || mState == 3);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        //If the weather control is not enabled, and the timers are on.
                        if (mState == 2 && isChecked) {

                            // This toggles the weather bit: 2 to 3, 3 to 2, 0 to 1, and otherwise
                            // 0. There is no refresh here, since this bit never changes which rows
                            // exist.
                            mState = 3;

                        } else if (mState == 3) {

                            mState = 2;

                        } else if (mState == 0 && isChecked) {

                            mState = 1;

                        } else {

                            mState = 0;

                        }
                        saveRegionalWeather();

                    });
                    break;
                case RegionalWeatherAdapter.LOCATION_CELL:
                    label.setText(R.string.location);
                    label.setVisibility(View.VISIBLE);
                    description.setText((mLocation.isEmpty()) ? getString(R.string.ellipsis) : mLocation);
                    description.setVisibility(View.VISIBLE);

                    break;
                case RegionalWeatherAdapter.RAMP_CELL:
                    label.setText(R.string.ramp_time);
                    label.setVisibility(View.VISIBLE);
                    // Minutes are converted to milliseconds: 30 becomes 1,800,000.
                    description.setText(TimeUtilities.formatDuration(getApplicationContext(), mRamp * 60 * 1000));
                    description.setVisibility(View.VISIBLE);
                    break;
                case RegionalWeatherAdapter.OFFSET_CELL:
                    label.setText(R.string.timezone_plus_minus);
                    label.setVisibility(View.VISIBLE);
                    description.setText(String.valueOf(mShift));
                    description.setVisibility(View.VISIBLE);

                    break;
                default:

                    //Get the index of the color
                    int colorsPos = getCells()[position] - COLOR_CELL;

                    // An id outside the colour range is left as an empty cell.
                    if (mColors.getColorList().size() > colorsPos && colorsPos >= 0) {

                        rangeSlider.setVisibility(View.VISIBLE);

                        //Set our listener
                        rangeSlider.setListener(RegionalWeatherEffectActivity.this);

                        WeatherColors.ColorHiLo color = mColors.getColorList().get(colorsPos);

                        rangeSlider.setColor(color.getColor());

                        rangeSlider.setMaxPercentage(100);
                        // Stored values are scaled by 10 onto the slider's 1000 range: a stored 46
                        // appears as 460.
                        rangeSlider.updateValues((double) color.getLo() * 10, (double) color.getHi() * 10, 1000);

                    }

                    break;

            }

            return cell;

        }
    }

}
