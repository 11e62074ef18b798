/*
 * Drives a color cycling mode on the selected device from two sliders and a radio group. Start and
 * Stop set the enabled flag and send a cycle request that carries it. While enabled, releasing a
 * slider or picking another option resends the request with the new values. The labels follow the
 * slider positions on every change.
 */
package com.mivivio.prime.primeControl.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequests.CycleColorsRequest;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.model.DeviceList;

public class HiddenFeatureActivity extends BaseActivity {
    private SeekBar mIntensitySeekBar;
    private SeekBar mPeriodSeekBar;
    private TextView mIntensityLabel;
    private TextView mPeriodLabel;
    private RadioGroup mRadioGroup;
    private DeviceList mDeviceList;

    /**
     * Gates resending: slider and option changes reach the device only after Start and until Stop.
     */
    private boolean mEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hidden_feature);

        mDeviceList = DeviceList.get(this);

        mIntensitySeekBar = findViewById(R.id.intensity_slider);
        mPeriodSeekBar = findViewById(R.id.period_slider);
        mIntensityLabel = findViewById(R.id.intensity_label);
        mPeriodLabel = findViewById(R.id.period_label);
        final SeekBar.OnSeekBarChangeListener seek = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sending on release rather than on each progress step keeps a drag to one
                // request.
                if (mEnabled) {
                    sendCycle();
                }
            }
        };

        mIntensitySeekBar.setOnSeekBarChangeListener(seek);
        mPeriodSeekBar.setOnSeekBarChangeListener(seek);

        mRadioGroup = findViewById(R.id.cycle_options);

        mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (mEnabled) {
                sendCycle();
            }
        });

        updateText();
    }

    private void updateText() {
        // The intensity label shows progress divided by 10 with integer division, so 57 displays
        // as 5, while the request carries the raw 57.
        mIntensityLabel.setText(getString(R.string.hidden_feature_intensity,
                mIntensitySeekBar.getProgress() / 10));
        mPeriodLabel.setText(getString(R.string.hidden_feature_milliseconds,
                mPeriodSeekBar.getProgress()));
    }

    private void sendCycle() {
        final int type = mRadioGroup.getCheckedRadioButtonId();

        // The period is raised to at least 1, so a slider at 0 sends 1; the channel option makes
        // the third argument true, and any other choice makes it false.
        final CycleColorsRequest request = new CycleColorsRequest(mDeviceList.getSelectedDeviceHostName(), mEnabled, type == R.id.channel, false, mIntensitySeekBar.getProgress(), Math.max(mPeriodSeekBar.getProgress(), 1), 0);

        request.setOnResponseListener((data, responseCode) -> {
        });

        Prime.Send(request);
    }

    public void start(View view) {
        mEnabled = true;
        sendCycle();
    }

    public void stop(View view) {
        // Stop still sends a request, with the flag false, so the device receives the disabled
        // state.
        mEnabled = false;
        sendCycle();
    }
}
