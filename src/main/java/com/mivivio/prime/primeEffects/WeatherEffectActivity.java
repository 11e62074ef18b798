package com.mivivio.prime.primeEffects;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.DeleteStormRequest;
import com.mivivio.comm.PrimeRequests.SetStormEnabledRequest;
import com.mivivio.comm.PrimeRequests.SetStormRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeControl.view.EditTime;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity to set the Weather effect options.
 */
public class WeatherEffectActivity extends BaseActivity implements TimePickerFragment.TimerPickerListener {
    // Keys for handling the weather values.
    private final String KEY_START_WEATHER = "START_WEATHER";
    /**
     * Picker keys that onTimeChanged uses to tell the start picker from the end picker.
     */
    private final String KEY_END_WEATHER = "END_WEATHER";

    /**
     * The current weather event, which can be null;
     */
    private WeatherEvent mSelectedEvent;

    /**
     * The weather events.
     */
    private WeatherEventList mWeatherEventList;

    /**
     * The PrimeHD device list.
     */
    private DeviceList mDeviceList;

    /**
     * The start weather time edit time.
     */
    private EditTime mStartWeather;

    /**
     * The end weather time edit time.
     */
    private EditTime mEndWeather;

    /**
     * The weather edit layout to be displayed when an event is selected.
     */
    private LinearLayout mWeatherOptionsContainer;

    /**
     * The weather graph.
     */
    private WeatherGraph mWeatherGraph;

    /**
     * The weather probability slider.
     */
    private SeekBar mProbabilitySlider;

    /**
     * The label to show the probability.
     */
    private TextView mProbabilityLabel;

    /**
     * The weather intensity slider.
     */
    private SeekBar mIntensitySlider;

    /**
     * The label to show the intensity.
     */
    private TextView mIntensityLabel;

    /**
     * Implements the WeatherGraph callbacks, which is launched by drawing a new event. see {@link WeatherGraphCallbacks}
     */
    private WeatherGraphCallbacks mGraphCallbacks;

    /**
     * Use an array of timers to avoid overloading the server when sending storm requests.
     */
    private Timer[] mTimers = new Timer[1000];

    /**
     * Initialize the WeatherEffectActivity activity.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weather_effect);

        // The event list, with its selection, is restored from the bundle that onSaveInstanceState
        // fills.
        mWeatherEventList = WeatherEventList.getInstance(savedInstanceState);

        // Check the current selected weather event.
        mSelectedEvent = mWeatherEventList.getSelectedEvent();

        mDeviceList = DeviceList.get(this);

        Switch enableSwitch = (Switch) findViewById(R.id.switch_weather);

        // The initial state is set before the listener is attached, so opening the screen does not
        // send an enable request.
        enableSwitch.setChecked(mWeatherEventList.isEnabled());
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Remember the current weather switch state.
            mWeatherEventList.setEnabled(isChecked);

            // Send the new weather event to the PrimeHD.
            saveStormEnabled(isChecked);
        });

        Button button = (Button) findViewById(R.id.prev_event);

        button.setOnClickListener((view) -> {
            // showEventOptions hides the options when the new selection is null.
            mWeatherEventList.selectPrevious();
            mWeatherGraph.invalidate();

            mGraphCallbacks.showEventOptions(mWeatherEventList.getSelectedEvent());
        });

        button = (Button) findViewById(R.id.next_event);

        button.setOnClickListener((view) -> {
            mWeatherEventList.selectNext();
            mWeatherGraph.invalidate();

            mGraphCallbacks.showEventOptions(mWeatherEventList.getSelectedEvent());
        });

        button = (Button) findViewById(R.id.delete_event);

        button.setOnClickListener((view) -> {
            mGraphCallbacks.deleteSelected();
        });

        mStartWeather = (EditTime) findViewById(R.id.weather_start);
        // Shows 0:00 until showEventOptions loads an event's times.
        mStartWeather.setTime(0, 0);
        mStartWeather.setOnClickListener((view) -> {
            TimePickerFragment.create(KEY_START_WEATHER,
                    mStartWeather.getHour(), mStartWeather.getMinute(), false, 10)
                    .show(getSupportFragmentManager(), "start_picker");
        });

        mEndWeather = (EditTime) findViewById(R.id.weather_end);
        mEndWeather.setTime(0, 0);
        mEndWeather.setOnClickListener((view) -> {
            TimePickerFragment.create(KEY_END_WEATHER,
                    mEndWeather.getHour(), mEndWeather.getMinute(), false, 10)
                    .show(getSupportFragmentManager(), "end_picker");
        });

        mProbabilitySlider = (SeekBar) findViewById(R.id.probability_slider);
        mProbabilityLabel = (TextView) findViewById(R.id.probability_label);
        mIntensitySlider = (SeekBar) findViewById(R.id.intensity_slider);
        mIntensityLabel = (TextView) findViewById(R.id.intensity_label);

        mProbabilitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also fires when showEventOptions calls setProgress, which only writes the
                // event's own value back. Saving happens only in onStopTrackingTouch.
                mProbabilityLabel.setText(String.valueOf(progress));

                // The label and graph still update when no event is selected.
                if (mSelectedEvent != null) {
                    mSelectedEvent.setProbability(progress);
                }

                mWeatherGraph.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The change is sent only when the user releases the slider, not on each step. Setting
            // the progress in code never sends anything.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Send the changes to the PrimeHD.
                mGraphCallbacks.saveSelected();
            }
        });

        mIntensitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mIntensityLabel.setText(String.valueOf(progress));

                if (mSelectedEvent != null) {
                    mSelectedEvent.setIntensity(progress);
                }

                mWeatherGraph.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Send the changes to the PrimeHD.
                mGraphCallbacks.saveSelected();
            }
        });

        mWeatherOptionsContainer = (LinearLayout) findViewById(R.id.weather_options);

        mWeatherGraph = (WeatherGraph) findViewById(R.id.weather_graph);
        // The field is assigned in the same expression. The button listeners created earlier read
        // it, which works because they run only after onCreate.
        mWeatherGraph.setCallbacks(mGraphCallbacks = new WeatherGraphCallbacks() {
            @Override
            public void showEventOptions(WeatherEvent event) {
                if (event != null) {
                    // On null only the panel is hidden; mSelectedEvent keeps its previous event.
                    mSelectedEvent = event;
                    mWeatherOptionsContainer.setVisibility(View.VISIBLE);
                    // Minutes since midnight are split for display, e.g. 780 becomes 13:00.
                    mStartWeather.setTime(event.getStartTime() / 60, event.getStartTime() % 60);
                    mEndWeather.setTime(event.getEndTime() / 60, event.getEndTime() % 60);
                    mProbabilitySlider.setProgress(event.getProbability());
                    mIntensitySlider.setProgress(event.getIntensity());
                }
                else {
                    mWeatherOptionsContainer.setVisibility(View.INVISIBLE);
                }
            }

            // deleteSelectedStorm reads the selected event's id, so it must run before the event
            // is removed from the list.
            @Override
            public void deleteSelected() {
                // Make sure an event selected.
                if (mWeatherEventList.getSelectedEvent() != null) {
                    // Send the deleted event to the PrimeHD.
                    deleteSelectedStorm();

                    // Remove the event and hide the options.
                    mWeatherEventList.deleteSelected();

                    mWeatherOptionsContainer.setVisibility(View.INVISIBLE);

                    mWeatherGraph.invalidate();
                }
            }

            // Called when the start point, end point, or the probability or intensity slider is changed.
            @Override
            public void saveSelected() {
                // Each event id has its own timer slot, and mTimers holds 1000 of them, so ids
                // must lie in 0–999. A new change cancels the timer already pending for that id,
                // so a burst of edits sends one request one second after the last change.
                WeatherEvent w = mWeatherEventList.getSelectedEvent();

                // Send the changes to the PrimeHD.
                if (w != null) {
                    // Delay one second so that rapid changes to the same event are sent only once.
                    if (mTimers[w.getId()] != null) {
                        mTimers[w.getId()].cancel();
                        mTimers[w.getId()] = null;
                    }

                    Timer timer = new Timer();
                    mTimers[w.getId()] = timer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's own thread. saveStorm looks the event up by
                            // id when it fires, so it sends the latest values and does nothing if
                            // the event was deleted meanwhile.
                            try {
                                saveStorm(w.getId());
                            } finally {
                                // Let the Timer's thread end once its single task has run.
                                timer.cancel();
                            }
                        }
                    }, 1000);
                }
            }
        });

        // Set the graph data.
        mWeatherGraph.setWeatherEvents(mWeatherEventList);

        // Restores the options panel for a selection brought back from saved state.
        if (mSelectedEvent != null) {
            mGraphCallbacks.showEventOptions(mSelectedEvent);
        }
    }

    /**
     * Send the storm event with the given id to the PrimeHD.
     */
    private void saveStorm(int id) {
        // Returns null when the event was deleted after the save was scheduled.
        WeatherEvent storm = mWeatherEventList.getStormById(id);

        // Make sure the event exists.
        if (storm != null) {
            // Create the storm request.
            SetStormRequest stormRequest = new SetStormRequest(mDeviceList.getSelectedDeviceHostName(), id, storm.getProbability(),
                    storm.getIntensity(), storm.getStartTime(), storm.getEndTime());

            stormRequest.setOnResponseListener((object, code) -> {
                if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(WeatherEffectActivity.this, code, true);
                }
            });
            // The request task is not kept, so unlike the lunar screen these sends are never
            // cancelled here.
            Prime.Send(stormRequest);
        }
    }

    /**
     * Tell the PrimeHD to delete the selected storm event.
     */
    private void deleteSelectedStorm() {
        // Create the storm request.
        DeleteStormRequest stormRequest = new DeleteStormRequest(mDeviceList.getSelectedDeviceHostName(),
                mWeatherEventList.getSelectedEvent().getId());

        // Only failures are reported; a successful response does nothing.
        stormRequest.setOnResponseListener((object, code) -> {
            if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(WeatherEffectActivity.this, code, true);
            }
        });
        Prime.Send(stormRequest);
    }

    /**
     * Send to the server the storm enabled flag.
     *
     * @param enableFlag Enable storm effect if true; if false, don't.
     */
    private void saveStormEnabled(boolean enableFlag) {
        // Create the storm enabled request.
        SetStormEnabledRequest stormRequest = new SetStormEnabledRequest(mDeviceList.getSelectedDeviceHostName(), enableFlag);

        stormRequest.setOnResponseListener((object, code) -> {
            if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(WeatherEffectActivity.this, code, true);
            }
        });
        Prime.Send(stormRequest);
    }

    /**
     * Receive the time from the picker and show it on the label.
     *
     * @param key an identifying key to make sure we handle the correct date
     * @param hour the hour value (24 hour time format)
     * @param minute the minute value
     */
    @Override
    public void onTimeChanged(String key, int hour, int minute) {
        if (key.equals(KEY_START_WEATHER)) {
            // The proposed start is checked against the existing end, both in minutes. If the
            // check fails, the picked time is dropped and nothing is sent.
            if (mWeatherEventList.checkTimeValidity(hour * 60 + minute, mSelectedEvent.getEndTime())) {
                mStartWeather.setTime(hour, minute);
                // setStartTime wraps out-of-range minutes and recomputes the split flag.
                mSelectedEvent.setStartTime(hour * 60 + minute);

                mWeatherGraph.invalidate();

                mGraphCallbacks.saveSelected();
            }
        }
        else if (key.equals(KEY_END_WEATHER)) {
            // Same check as the start time, but with the proposed end.
            if (mWeatherEventList.checkTimeValidity(mSelectedEvent.getStartTime(), hour * 60 + minute)) {
                mEndWeather.setTime(hour, minute);
                mSelectedEvent.setEndTime(hour * 60 + minute);

                mWeatherGraph.invalidate();

                mGraphCallbacks.saveSelected();
            }
        }
    }

    /**
     * Handle saving the list values for the current state.
     *
     * @param savedInstanceState the bundle in which to save the values
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves the list so WeatherEventList.getInstance can restore it in onCreate.
        mWeatherEventList.saveWeatherList(savedInstanceState);
    }
}
