/*
 * Shows and edits the selected block (Point) of a device's BlockSchedule: its start and end times,
 * mode, pump direction, slider values and master device. setDevice must supply the device and
 * schedule, and onCreateView then binds the views and calls blockUpdated to fill them. Navigation,
 * delete and mode buttons, and slider drags, are passed on to the parent fragment through
 * BlockInfoFragmentDelegate. The time and intensity dialogs report back through the listener
 * methods here, which write into the selected block's PumpPrimitive, redraw the slider and call
 * blockChanged. Every lookup of the block goes through block(), so all views follow the schedule's
 * current selection.
 */
package com.mivivio.prime.mobius.flow;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.mobius.flow.view.BlockInfoSliderView;
import com.mivivio.prime.mobius.flow.view.DirectionSwitch;
import com.mivivio.prime.mobius.settings.feedMode.DurationPickerFragment;
import com.mivivio.prime.utilities.ValueEntryDialog;
import com.c2.comm.M.PumpParameterEntry;
import com.c2.comm.M.PumpSliderSettings;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.schedule.BlockSchedule;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PumpPrimitive;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;

public class BlockInfoFragment extends Fragment implements
        DurationPickerFragment.DurationPickerListener,
        ValueEntryDialog.Listener,
        DirectionSwitch.OnCheckedChangeListener {

    //#region ivars

    private BlockSchedule mSchedule;

    private TDevice mDevice;

    private ImageButton mNextButton;
    private ImageButton mPrevButton;
    private ImageButton mDeleteButton;
    private Button mModeButton;
    private Button mStartTimeLabel;
    private Button mEndTimeLabel;
    private Button mMasterButton;
    private TextView mDescriptionLabel;
    private TextView mTimeSpanLabel;
    private RelativeLayout mMasterContainer;
    private BlockInfoSliderView mSliderView;
    private LinearLayout mButtonContainer;
    private DirectionSwitch mDirectionSwitch;

    /**
     * Taken from the parent fragment in onAttach and may be null, so each use checks it first.
     */
    private BlockInfoFragmentDelegate mDelegate;
    /**
     * Becomes true once the slider has a laid-out height, so the spacing check in blockUpdated
     * runs at most once per fragment instance.
     */
    private boolean _checkedSize = false;

    private Point block() {
        if (mSchedule != null)
            return mSchedule.getSelected();
        return null;
    }

    private final View.OnClickListener mStartTimeTapped = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Times are only edited when the schedule has more than one point; with a single block
            // the tap does nothing.
            if (block() == null || mSchedule == null || mSchedule.points.size() <= 1)
                return;

            ChooserDialog dlg = new ChooserDialog();
            dlg.setTitle(getString(R.string.start_time));
            dlg.setType(36);
            dlg.show(getParentFragmentManager(), "start_time_dialog");
        }
    };
    private final View.OnClickListener mEndTimeTapped = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (block() == null || mSchedule == null || mSchedule.points.size() <= 1)
                return;

            ChooserDialog dlg = new ChooserDialog();
            dlg.setTitle(getString(R.string.end_time));
            dlg.setType(37);
            dlg.show(getParentFragmentManager(), "end_time_dialog");
        }
    };
    private final View.OnClickListener mMasterPressed = view -> {
        ChooserDialog dlg = new ChooserDialog();
        dlg.setTitle(getString(R.string.master));
        dlg.setType(122);
        dlg.show(getParentFragmentManager(), "master_dialog");
    };
    private final View.OnClickListener mDeletePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null)
                mDelegate.deleteBlock();
        }
    };
    private final View.OnClickListener mPrevPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null)
                mDelegate.selectPrev();
        }
    };
    private final View.OnClickListener mNextPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null)
                mDelegate.selectNext();
        }
    };
    private final View.OnClickListener mModePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDelegate != null)
                mDelegate.pickMode();
        }
    };
    private final BlockInfoSliderView.OnValueChanged mSlidersChanged = new BlockInfoSliderView.OnValueChanged() {

        @Override
        public void valueChanging() {
            if (mDelegate != null)
                mDelegate.blockChanging();
        }

        @Override
        public void valueChanged() {
            if (mDelegate != null)
                mDelegate.blockChanged();
        }

        @Override
        public void chooseTime(PumpParameterEntry entry, Integer initialValue) {
            Point point = block();
            if (point == null) return;

            // Slider limits depend on the block's primitive type, its mode and the device model,
            // so the same entry can open the picker with different ranges.
            PumpSliderSettings settings = entry.sliderSettings(point.primitiveType, point.getPumpPrimitive().getMode(), mDevice.model);
            if (settings != null) {
                // The entry's string is the dialog key that onTimeChanged later resolves with
                // valueOf, so it must match an entry name.
                DurationPickerFragment.create(
                        entry.toString(),
                        getString(settings.label),
                        settings.min.intValue(),
                        settings.max.intValue(),
                        settings.interval,
                        initialValue
                ).show(getChildFragmentManager(), "time_dialog");
            }
        }

        @Override
        public void editIntensity(PumpParameterEntry entry) {
            PumpSliderSettings settings = entry.sliderSettings();

            Point point = block();
            if (settings == null || point == null) return;

            Object val = point.getPumpPrimitive().get(entry);
            // Only Short values can be edited this way; any other stored type leaves the tap
            // ignored.
            if (!(val instanceof Short)) return;
            int celc = (short) val;

            // The stored value goes in unchanged, and the dialog shows it through format and reads
            // it back through unformat below.
            ValueEntryDialog.create(
                    entry.toString(),
                    entry.name(),
                    "",
                    "%",
                    celc,
                    settings.min.intValue(),
                    settings.max.intValue()
            ).show(getChildFragmentManager(), "intensity_dialog");
        }
    };

    //#endregion

    //#region setup

    public void setDevice(TDevice dev) {
        mDevice = dev;
        // Throws ClassCastException if the device's schedule is not a BlockSchedule.
        mSchedule = (BlockSchedule) dev.schedule;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        super.onCreateView(inflater, parent, state);
        View v = inflater.inflate(R.layout.fragment_block_info, parent, false);

        mNextButton = v.findViewById(R.id.next_button);
        mPrevButton = v.findViewById(R.id.prev_button);
        mModeButton = v.findViewById(R.id.mode_button);
        mStartTimeLabel = v.findViewById(R.id.start_time_label);
        mEndTimeLabel = v.findViewById(R.id.end_time_label);
        mTimeSpanLabel = v.findViewById(R.id.time_span_label);
        mDescriptionLabel = v.findViewById(R.id.mode_description);
        mDeleteButton = v.findViewById(R.id.delete_button);
        mMasterContainer = v.findViewById(R.id.master_container);
        mMasterButton = v.findViewById(R.id.master_button);
        mSliderView = v.findViewById(R.id.slider);
        mButtonContainer = v.findViewById(R.id.button_container);
        // The countdown label sits outside the slider's own layout, so it is handed to the slider
        // here.
        mSliderView.countdownLabel = v.findViewById(R.id.countdownLabel);
        mDirectionSwitch = v.findViewById(R.id.direction_switch);

        mStartTimeLabel.setOnClickListener(mStartTimeTapped);
        mEndTimeLabel.setOnClickListener(mEndTimeTapped);
        mMasterButton.setOnClickListener(mMasterPressed);
        mDeleteButton.setOnClickListener(mDeletePressed);
        mPrevButton.setOnClickListener(mPrevPressed);
        mNextButton.setOnClickListener(mNextPressed);
        mModeButton.setOnClickListener(mModePressed);
        mSliderView.setListener(mSlidersChanged);
        // Assigning the listener field directly wires the switch to onCheckedChanged.
        mDirectionSwitch.listener = this;

        // Fills the new views at once; if setDevice has not run yet, blockUpdated returns early
        // and the views keep their layout defaults.
        blockUpdated();
        return v;
    }

    //#endregion

    //#region DurationPickerFragment.DurationPickerListener

    @Override
    public void onTimeChanged(String key, long duration) {
        Point point = block();
        // Unlike onValueChanged, this returns before writing anything when there is no delegate,
        // so the change is dropped.
        if (point == null || mDelegate == null) return;

        PumpParameterEntry entry = PumpParameterEntry.valueOf(key);
        // The picker's long duration is narrowed to int before it is stored.
        point.getPumpPrimitive().set(entry, (int) duration);

        // The slider draws from the primitive it already holds, so a redraw is enough to show the
        // new value.
        mSliderView.invalidate();
        mDelegate.blockChanged();
    }

    //#endregion

    //#region ValueEntryDialog.Listener

    @Override
    public void onValueChanged(String key, double value) {
        Point point = block();
        if (point == null) return;

        PumpParameterEntry entry = PumpParameterEntry.valueOf(key);
        // The double from the dialog is cast to short, which cuts off any fraction; for example
        // 462.7 is stored as 462.
        point.getPumpPrimitive().set(entry, (short) value);

        mSliderView.invalidate();
        if (mDelegate != null)
            mDelegate.blockChanged();
    }

    @Override
    public String info(String key, double value) {
        return null;
    }

    @Override
    public String format(String key, double value) {
        // Stored values are shown in units of ten, rounded: a stored 455 shows as "46" and 454 as
        // "45".
        return String.valueOf(Math.round(value / 10.0));
    }

    @Override
    public double unformat(String key, String value) throws NumberFormatException {
        // Reverses format, so an entry of "46" is stored as 460.
        return Double.parseDouble(value) * 10.0;
    }

    //#endregion

    //#region DirectionSwitch.OnCheckedChangeListener

    @Override
    public void onCheckedChanged(boolean isChecked) {
        Point point = block();
        if (point == null) return;

        // The switch shows "on" for forward, so a checked switch clears the reverse flag.
        point.getPumpPrimitive().setReverse(!isChecked);

        if (mDelegate != null)
            mDelegate.blockChanged();

        // A full refresh redraws the switch and the other labels from the updated primitive.
        blockUpdated();
    }

    //#endregion

    //#region main

    public void blockUpdated() {
        Point point = block();
        // Any call before the view exists, before setDevice, or after detaching (no context) is
        // ignored.
        if (mSchedule == null
                || point == null
                || mDevice == null
                || mSliderView == null
                || getContext() == null) return;

        // Height is 0 before the first layout pass, so the check waits until a later call finds it
        // measured.
        if (!_checkedSize && mSliderView.getHeight() > 0) {
            _checkedSize = true;
            // Plenty of vertical space, add extra margins
            float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            // Example: a 600 px slider at 2.625 px per dp is about 229 dp, which is over 200, so
            // the mode button gets a 42 px top margin and the button row a 63 px bottom margin.
            if (mSliderView.getHeight() / oneDp > 200) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mModeButton.getLayoutParams();
                lp.setMargins(0, (int) (16 * oneDp), 0, 0);
                mModeButton.setLayoutParams(lp);

                lp = (RelativeLayout.LayoutParams) mButtonContainer.getLayoutParams();
                lp.setMargins(0, 0, 0, (int) (24 * oneDp));
                mButtonContainer.setLayoutParams(lp);
            }
        }

        // A null reverse flag means the primitive has no direction setting, so the switch is
        // hidden.
        Boolean dir = point.getPumpPrimitive().getReverse();
        if (dir != null) {
            mDirectionSwitch.setVisibility(View.VISIBLE);
            mDirectionSwitch.setOn(!dir);
        } else {
            mDirectionSwitch.setVisibility(View.GONE);
        }

        // Next, previous and delete stay disabled while the schedule has one point or none.
        mNextButton.setEnabled(mSchedule.points.size() > 1);
        mPrevButton.setEnabled(mSchedule.points.size() > 1);
        mDeleteButton.setEnabled(mSchedule.points.size() > 1);

        blockTimesUpdated();

        mDescriptionLabel.setText(point.getPumpPrimitive().getMode().info());
        mModeButton.setText(point.getPumpPrimitive().getMode().text());

        // The slider takes a list of devices; this one holds only the current device.
        mSliderView.setDevices(new List<TDevice>() {{
            add(mDevice);
        }});
        mSliderView.setPrimitive(point.getPumpPrimitive());

        TDevice master = point.getPumpPrimitive().master(mDevice);
        // Slave modes show the master row: with the master's name if one is set, with a "choose"
        // prompt if any valid master exists, and otherwise the row is hidden.
        if (point.getPumpPrimitive().getMode().isSlaveMode() && master != null) {
            mMasterButton.setText(master.toString());
            mMasterContainer.setVisibility(View.VISIBLE);
        } else if (point.getPumpPrimitive().getMode().isSlaveMode() && PumpPrimitive.validMasters(mDevice).size() > 0) {
            mMasterButton.setText(R.string.choose);
            mMasterContainer.setVisibility(View.VISIBLE);
        } else {
            mMasterContainer.setVisibility(View.GONE);
        }
    }

    public void blockTimesUpdated() {
        Point point = block();
        if (point == null || getContext() == null) return;

        // Start and end are minute values, formatted in 12- or 24-hour style to match the device
        // setting.
        mStartTimeLabel.setText(TimeUtilities.convertMinuteToTime(point.getStart(), true, DateFormat.is24HourFormat(getContext())));
        mEndTimeLabel.setText(TimeUtilities.convertMinuteToTime(point.getEnd(), true, DateFormat.is24HourFormat(getContext())));

        int min = TimeUtilities.minuteDifference(point.getEnd(), point.getStart());
        // The span in minutes is turned into milliseconds for the formatter; for example 90
        // minutes becomes 5,400,000 ms.
        mTimeSpanLabel.setText(TimeUtilities.formatSuperShortDuration(getContext(), min * 60 * 1000));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The delegate is the parent fragment, not the host activity; without a parent
            // fragment it stays null.
            mDelegate = (BlockInfoFragmentDelegate) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement interface.");
        }
    }

    //#endregion
}
