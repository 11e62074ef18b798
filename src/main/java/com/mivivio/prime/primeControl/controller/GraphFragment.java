/*
 * Hosts the schedule graph: it shows a ramp's points and the product list on a Graph view, and
 * wires the buttons that move between points, delete, undo, clear, add or edit points, run easy
 * setup, manage presets and preview the schedule. Edits go to the shared RampModel, which is saved
 * after each change, while add, edit and easy setup are handed to the listener given by
 * setListener. The preview is a 30 second animation that sweeps a play time across the graph and,
 * for a Director, sends the colors at that time to the device one request at a time. A handler
 * refreshes the graph every minute until the view is destroyed.
 */
package com.mivivio.prime.primeControl.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivivio.comm.DirectorRequests.SetColorsRequest;
import com.mivivio.comm.DirectorRequests.SetGroupModeRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.ColorModel;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.view.Graph;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.TimeUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class GraphFragment extends Fragment implements Graph.GraphChangeListener, TextEditDialog.OnClose {
    private static final int KEY_PRESET_OPTIONS = 276;
    private static final int KEY_PRESET_NAME = 277;

    private DeviceList mDeviceList;

    private Animation mPlayAnimation;
    /**
     * True once the last request to the device has been answered; the preview sends a new color
     * request only while this is true, so at most one is in flight.
     */
    private boolean mIsResponded = false;
    private ImageButton mAddButton;
    private Button mEditButton;
    /**
     * When true, the end of the preview skips re-enabling the schedule; add, edit and easy setup
     * set it on a Director, and it is cleared when a preview starts or ends.
     */
    private boolean mIgnoreAutoSwitchOnPlayEnd = false;

    private View mView;

    private Graph mGraphDisplay;
    private RampModel mRamp;

    private TankList mTankList;

    /**
     * Survives recreation as JSON under PRODUCT_LIST, written in onSaveInstanceState and read back
     * in onCreateView.
     */
    private List<Product> mProductList = new List<>();

    private Handler mHandler;
    /**
     * Receives add, edit and easy setup taps; it must be set through setListener before those
     * buttons are pressed.
     */
    OnClickListener mModifyPointListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both models are rebuilt from the saved state, so the ramp written by saveRampModel comes
        // back here after recreation.
        mRamp = RampModel.getInstance(savedInstanceState);

        mTankList = TankList.getInstance(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_graph, container, false);

        if (savedInstanceState != null) {
            mProductList = new Gson().fromJson(savedInstanceState.getString("PRODUCT_LIST"), new TypeToken<List<Product>>() {
            }.getType());
        }

        mDeviceList = DeviceList.get(getActivity());

        mGraphDisplay = mView.findViewById(R.id.main_graph);

        mGraphDisplay.setProductList(mProductList);
        mGraphDisplay.setRamp(mRamp);

        mHandler = new Handler();
        // Refreshes right away and then reposts itself every 60000 ms, so the graph redraws once a
        // minute; onDestroyView removes every pending post, which ends the loop.
        final Runnable graphRefreshRunnable = new Runnable() {

            @Override
            public void run() {
                mGraphDisplay.refresh();
                mHandler.postDelayed(this, 60000); // should be once per minute
            }
        };

        mHandler.post(graphRefreshRunnable);

        // Queues one more refresh through the handler created just above; refreshGraph depends on
        // mHandler already being set.
        if (getActivity() != null) {
            refreshGraph();
        }

        mGraphDisplay.setOnGraphChangeListener(this);

        final ImageButton moveRight = mView.findViewById(R.id.move_right);

        // Moving between points halts any preview first, then the button bar is updated for the
        // newly selected time.
        moveRight.setOnClickListener(view -> {
            stopPlay();
            mGraphDisplay.nextPoint();
            updateButtonBar();
        });

        final ImageButton moveLeft = mView.findViewById(R.id.move_left);

        moveLeft.setOnClickListener(v -> {
            stopPlay();
            mGraphDisplay.previousPoint();
            updateButtonBar();
        });

        final ImageButton deletePoints = mView.findViewById(R.id.delete_points);
        deletePoints.setOnClickListener(view -> {
            // On a Director whose selected tank has a weather setting above 1, editing is blocked
            // with an error message; the same check guards undo, clear, add/edit and easy setup.
            if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR &&
                    mTankList.getSelectedTank().getWeatherEnabled() > 1) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.WEATHER_ENABLED_TIMERS, false);
            } else {
                stopPlay();
                mGraphDisplay.deletePoints();
                mRamp.save(getActivity());
                updateButtonBar();
            }
        });

        final ImageButton undo = mView.findViewById(R.id.undo);
        undo.setOnClickListener(v -> {
            if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR &&
                    mTankList.getSelectedTank().getWeatherEnabled() > 1) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.WEATHER_ENABLED_TIMERS, false);
            } else {
                stopPlay();
                // Undo reverts the ramp model directly, so the graph must be refreshed before
                // saving; the button bar is not updated here.
                mRamp.revertToPreviousSetting();
                mGraphDisplay.refresh();
                mRamp.save(getActivity());
            }
        });

        final ImageButton clear = mView.findViewById(R.id.clear_points);

        clear.setOnClickListener(v -> {
            if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR &&
                    mTankList.getSelectedTank().getWeatherEnabled() > 1) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.WEATHER_ENABLED_TIMERS, false);
            } else {
                // Clearing asks for confirmation first; only Delete stops play, clears the points
                // and saves, while Cancel does nothing.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.delete_all_schedule_points);
                builder.setNeutralButton(android.R.string.cancel,
                        (dialog, item) -> {
                        });
                builder.setPositiveButton(R.string.delete,
                        (dialog, item) -> {
                            stopPlay();
                            mGraphDisplay.clearPoints();
                            mRamp.save(getActivity());
                            updateButtonBar();
                        });
                builder.show();
            }
        });

        final ImageButton presets = mView.findViewById(R.id.presets);

        presets.setOnClickListener((view) -> {
            showPresetPicker();
        });


        // Presets are offered only for AiFi-type devices; for other types the button keeps its
        // visibility from the layout.
        if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
            presets.setVisibility(View.VISIBLE);
        }

        mAddButton = mView.findViewById(R.id.new_button);
        mEditButton = mView.findViewById(R.id.edit_button);
        final View.OnClickListener clickListener = v -> {
            if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR &&
                    mTankList.getSelectedTank().getWeatherEnabled() > 1) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.WEATHER_ENABLED_TIMERS, false);
            } else {
                // For a Director the flag is raised before stopping, so if stopping ends the
                // preview, the schedule is not re-enabled while the user edits.
                if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR) {
                    mIgnoreAutoSwitchOnPlayEnd = true;
                }
                stopPlay();
                // Add and edit share this handler; updateButtonBar decides which of the two
                // buttons is visible.
                mModifyPointListener.onModifyPoint();
            }
        };
        mAddButton.setOnClickListener(clickListener);
        mEditButton.setOnClickListener(clickListener);

        final ImageButton play = mView.findViewById(R.id.play);

        // The preview button is hidden for AiFi-type devices whose firmware text contains 1.0.0.
        if (mDeviceList.getSelectedDevice() != null
                && DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())
                && mDeviceList.getSelectedDevice().getFirmware().contains("1.0.0")) {
            play.setVisibility(View.GONE);
        }

        mPlayAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                // Maps progress 0 to 1 onto pixels starting at the graph's left margin; for a view
                // 1193 px wide at interpolated time 0.5, the move is (1193 − 193) × 0.5 = 500 px,
                // so the play time is the time at mMarginLeft + 500.
                final float totalMovement = (mView.getWidth() - 193) * interpolatedTime;
                mGraphDisplay.setPlayTime(mGraphDisplay.pixelsToTime((int) (Graph.mMarginLeft + totalMovement)));

                // Only a Director gets live colors, and only once the previous request has been
                // answered; the flag is cleared before sending, so frames in between send nothing.
                if (mIsResponded && mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR) {
                    final List<ColorModel> colors = mRamp.getColors();
                    mIsResponded = false;
                    final SetColorsRequest setColors = new SetColorsRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getGroupSelection().getId());

                    for (final ColorModel color : colors) {
                        final int point = color.getIntensityAtTime(mGraphDisplay.pixelsToTime((int) (Graph.mMarginLeft
                                + totalMovement)));

                        // Intensity is divided by 10 and rounded before sending, so 755 becomes
                        // 76.
                        setColors.setColor(color.getColorName(), Math.round(point / 10.0f));
                    }

                    // Any response, success or not, re-opens the gate so the next frame can send
                    // again.
                    setColors.setOnResponseListener((d, responseCode) -> {
                        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                            mIsResponded = true;
                        } else {
                            mIsResponded = true;
                        }
                    });

                    Prime.Send(setColors);
                }
            }
        };

        // Linear interpolation keeps the sweep at constant speed across the 30 second preview.
        mPlayAnimation.setInterpolator(new LinearInterpolator());
        mPlayAnimation.setDuration(30000);
        mPlayAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Starting clears the skip flag, so a preview that runs to its end re-enables the
                // schedule.
                mIgnoreAutoSwitchOnPlayEnd = false;
                play.setImageResource(R.drawable.icon_control_stop);
                mGraphDisplay.setIsPlaying(true);
                mRamp.play(getActivity());
                // The gate stays closed until the Director accepts the group mode change; if that
                // fails, an error is shown and no color requests go out during this preview.
                mIsResponded = false;
                if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR) {
                    final SetGroupModeRequest req = new SetGroupModeRequest(mDeviceList.getSelectedDeviceHostName(),
                            mTankList.getGroupSelection().getId(), false);

                    req.setOnResponseListener((data, responseCode) -> {
                        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                            mIsResponded = true;
                        } else {
                            new ErrorMessage(getActivity(), responseCode, true);
                        }
                    });

                    Prime.Send(req);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                play.setImageResource(R.drawable.icon_control_preview);
                mGraphDisplay.clearAnimation();
                mGraphDisplay.setIsPlaying(false);
                // Re-enables the schedule only if no edit asked to skip it, then resets the flag
                // for the next preview.
                if (!mIgnoreAutoSwitchOnPlayEnd) {
                    mRamp.enableSchedule(getActivity());
                }
                mIgnoreAutoSwitchOnPlayEnd = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not used
            }
        });

        play.setOnClickListener(v -> {
            // The same button starts or stops the preview, depending on whether the graph reports
            // it is playing.
            mGraphDisplay.refresh();

            if (mGraphDisplay.getIsPlaying()) {
                stopPlay();
            } else {
                mGraphDisplay.startAnimation(mPlayAnimation);
            }
        });

        final Button easySetup = mView.findViewById(R.id.easy_setup);

        easySetup.setOnClickListener(view -> {
            if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR &&
                    mTankList.getSelectedTank().getWeatherEnabled() > 1) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.WEATHER_ENABLED_TIMERS, false);
            } else {
                if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR) {
                    mIgnoreAutoSwitchOnPlayEnd = true;
                }
                stopPlay();
                mModifyPointListener.easySetup();
            }
        });

        updateButtonBar();

        return mView;
    }

    /**
     * Lets callers choose whether the schedule is re-enabled when the preview ends from this stop;
     * the no-argument form leaves the flag as it is.
     */
    public void stopPlay(boolean ignore) {
        mIgnoreAutoSwitchOnPlayEnd = ignore;
        mGraphDisplay.clearAnimation();
    }

    public void stopPlay() {
        mGraphDisplay.clearAnimation();
    }

    // Essentially, this makes this fragment enforce that it's parent
    // implements a method to pass data out.
    public void setListener(Fragment context) {
        try {
            // Fails at once with a ClassCastException if the fragment does not implement
            // OnClickListener, rather than at the first button tap.
            mModifyPointListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement interface.");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("PRODUCT_LIST", new Gson().toJson(mProductList));

        mRamp.saveRampModel(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending post on this handler, which ends the minute refresh
        // loop and any queued refreshGraph runs.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    public void refreshGraph() {
        // Runs later on the handler, so it checks mGraphDisplay again at that point.
        final Runnable refresh = () -> {
            if (mGraphDisplay != null) {
                mGraphDisplay.refresh();
            }
        };

        // Skips posting while the fragment has no activity, is detached or is being removed.
        if (getActivity() != null && !isDetached() && !isRemoving()) {
            mHandler.post(refresh);
        }
    }

    /**
     * Needs the view to exist, since the graph is updated and redrawn at once.
     */
    public void setProductList(List<Product> productList) {
        mProductList = productList;
        mGraphDisplay.setProductList(productList);
        mGraphDisplay.refresh();
    }

    @Override
    public void pointChanged() {
        // Called by the graph after each point edit, so the ramp is saved right away.
        mRamp.save(getActivity());
    }

    @Override
    public void updateButtonBar() {
        if (mView.findViewById(R.id.current_time) != null) {
            final TextView currentTime = mView.findViewById(R.id.current_time);
            currentTime.setText(TimeUtilities.convertMinuteToTime(mRamp.getCurrentTime(), false, false));
        }

        // Exactly one of Add or Edit is shown: Edit when the ramp has points at the current time,
        // Add otherwise.
        if (mRamp.doPointsExistAtTime(mRamp.getCurrentTime())) {
            mEditButton.setVisibility(View.VISIBLE);
            mAddButton.setVisibility(View.GONE);
        } else {
            mAddButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.GONE);
        }
    }

    private void showPresetPicker() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final List<String> strings = new List();
        strings.add("Select Preset");
        strings.add("Save Preset");

        builder.setAdapter(new ArrayAdapter<>(getContext(),
                R.layout.spinner_item,
                strings), (dialog, selection) -> {
            // Index 0 is Select Preset and 1 is Save Preset, matching the order the strings were
            // added.
            if (selection == 0) {
                openPresets();
            } else if (selection == 1) {
                savePreset();
            }
        });

        builder.create().show();
    }

    private void savePreset() {
        final TextEditDialog saveDialog = new TextEditDialog();
        saveDialog.setTitle(getString(R.string.preset_name));
        // The type tag lets onClose tell this dialog's result apart from others.
        saveDialog.setType(KEY_PRESET_NAME);
        saveDialog.show(getChildFragmentManager(), "tank_name_dialog");
    }

    private void openPresets() {
        final Intent presets =
                new Intent(getContext(), PresetListActivity.class);
        presets.putExtra("PRODUCT_LIST", new Gson().toJson(mProductList));
        final Fragment parent = getParentFragment();
        if (parent != null) {
            // Started through the parent so the result, tagged CODE_SELECT_PRESET, goes to the
            // parent fragment; without a parent nothing opens.
            parent.startActivityForResult(presets, ControlFragment.CODE_SELECT_PRESET);
        }
    }

    @Override
    public void onClose(int type, Object obj) {
        // Only the preset-name dialog is handled: the entered text names the saved ramp, and then
        // the preset list opens.
        if (type == KEY_PRESET_NAME) {
            final String name = (String) obj;
            mRamp.save(name, getContext());
            openPresets();
        }
    }

    public void setRamp(RampModel ramp) {
        // Only swaps the field used by this class's handlers; the graph itself is given a ramp
        // only in onCreateView.
        mRamp = ramp;
    }

    public interface OnClickListener {
        void onModifyPoint();

        void easySetup();
    }
}
