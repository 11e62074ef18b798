/*
 * Shows and edits the lighting schedule graph for the selected tank's lighting devices, either the
 * saddle ones or the others, depending on isSaddle. The PointSchedule being edited is supplied by
 * the parent fragment through MobiusGraphDelegate. Most edit buttons stop any preview, back up the
 * schedule for undo, and change the graph. They then reach saveRamp, which applies the schedule to
 * the filtered devices and hands them to MultiCommFragment, whose results come back through retry,
 * finished and cancel. A 30-second animation sweeps a preview cursor across the graph while play
 * sends start and stop commands to a connected device. Presets can be opened, saved under a name,
 * or shared as a file.
 */
package com.mivivio.prime.mobius.lighting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.mobius.lighting.view.MobiusGraph;
import com.mivivio.prime.primeControl.controller.PresetListActivity;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.TimeUtilities;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import org.javatuples.Pair;

/**
 * Implements three interfaces: graph callbacks (pointChanged, updateButtonBar), the preset-name
 * dialog's onClose, and the save results from MultiCommFragment (retry, finished, cancel).
 */
public class MobiusGraphFragment extends Fragment implements MobiusGraph.GraphChangeListener, TextEditDialog.OnClose, MultiCommFragment.FeatureListener {
    // Static Keys
    private static final int KEY_PRESET_NAME = 277;
    private static final String KEY_PRODUCT_LIST = "PRODUCT_LIST";
    private static final String KEY_SADDLE = "KEY_SADDLE";

    // Views
    private View mView;
    private ImageButton mPlayButton;
    private Button mEditButton;
    private ImageButton mAddButton;
    private ImageButton mCopyButton;
    private MobiusGraph mGraphDisplay;

    // Vars
    private Tank tank;
    /**
     * Drawn on the graph and converted to Product objects when opening presets; it is written to
     * JSON in the saved state so it survives recreation.
     */
    ArrayList<MobiusProduct> productList = new ArrayList<>();
    /**
     * Selects which lighting devices are edited; in saddle mode the play button is hidden,
     * stopPlay does nothing, and the copy button can appear.
     */
    public boolean isSaddle = false;
    private Handler mHandler;
    /**
     * Lighting devices of the tank whose saddle flag equals isSaddle; saving, room checks and ramp
     * building all use this list.
     */
    private List<TDevice> devices;
    private Animation mPlayAnimation;

    // Delegate
    public MobiusGraphDelegate delegate;

    public MobiusGraphFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tank is read once here, and all later code uses this reference.
        tank = TankList.list(getContext()).getSelectedTank();
        // The device filter uses isSaddle, so the field must be set before onCreate, or be
        // restored from the saved state here before the filter runs.
        if (savedInstanceState != null) {
            isSaddle = savedInstanceState.getBoolean(KEY_SADDLE, isSaddle);
        }
        devices = tank.devices.filter(device -> device.primitive.category() == M.DeviceCategory.Lighting && device.model.isSaddle() == isSaddle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_graph, container, false);

        if (savedInstanceState != null) {
            Gson gson = new Gson();
            // Rebuilds the product list from the JSON written in onSaveInstanceState; the
            // TypeToken gives Gson the element type, which the erased generic type cannot supply.
            productList = gson.fromJson(savedInstanceState.getString(KEY_PRODUCT_LIST), new TypeToken<List<MobiusProduct>>() {}.getType());
            isSaddle = savedInstanceState.getBoolean(KEY_SADDLE);
        }

        // The layout also holds another graph view, which is kept invisible so that only
        // mobius_graph is shown.
        View mOldDisplay = mView.findViewById(R.id.main_graph);
        mOldDisplay.setVisibility(View.INVISIBLE);

        // Configure graph display view
        mGraphDisplay = mView.findViewById(R.id.mobius_graph);
        mGraphDisplay.setVisibility(View.VISIBLE);
        mGraphDisplay.setProductList(productList);
        // onAttach runs before this, so the delegate's schedule is already available when it is a
        // MobiusGraphDelegate.
        mGraphDisplay.setRamp(this.getSchedule(), devices);

        mHandler = new Handler();
        // Redraws the graph and re-posts itself every 60000 ms (one minute) so the current-time
        // marker moves; onDestroyView removes it.
        Runnable clockRefress = new Runnable() {
            @Override
            public void run() {
                mGraphDisplay.refresh();
                mHandler.postDelayed(this, 60000);
            }
        };
        mHandler.post(clockRefress);
        if (getActivity() != null) {
            refreshGraph();
        }

        mGraphDisplay.setOnGraphChangeListener(this);
        ImageButton moveRight = mView.findViewById(R.id.move_right);
        // Each navigation or edit handler stops the preview first, so the device and the cursor
        // are not left in playback while the selection changes.
        moveRight.setOnClickListener(view -> {
            stopPlay();
            mGraphDisplay.nextPoint();
            updateButtonBar();
        });

        ImageButton moveLeft = mView.findViewById(R.id.move_left);
        moveLeft.setOnClickListener(view -> {
            stopPlay();
            mGraphDisplay.previousPoint();
            updateButtonBar();
        });

        ImageButton trash = mView.findViewById(R.id.delete_points);
        trash.setOnClickListener(view -> {
            PointSchedule schedule = getSchedule();
            if (schedule == null) {
                return;
            }

            stopPlay();

            // The backup taken before deleting is what the undo button restores through
            // revertToPreviousSetting.
            schedule.backUpCurrentSettings();
            mGraphDisplay.deletePoints();
            pointChanged();

            updateButtonBar();
        });

        ImageButton undo = mView.findViewById(R.id.undo);
        undo.setOnClickListener(view -> {
            PointSchedule schedule = getSchedule();
            if (schedule == null) {
                return;
            }

            stopPlay();

            // No backup is taken here, so undo returns to the most recent backup made by delete,
            // clear, copy or easy setup.
            schedule.revertToPreviousSetting();
            mGraphDisplay.refresh();
            pointChanged();
        });

        ImageButton clearPoints = mView.findViewById(R.id.clear_points);
        clearPoints.setOnClickListener(view -> {
            PointSchedule schedule = getSchedule();
            if (schedule == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.delete_all_schedule_points);
            builder.setNeutralButton(android.R.string.cancel, (anInterface, j) -> {});
            // Points are backed up and cleared only when the user confirms; cancel does nothing.
            builder.setPositiveButton(R.string.delete, (anInterface, j) -> {
                stopPlay();

                schedule.backUpCurrentSettings();
                mGraphDisplay.clearPoints();
                pointChanged();

                updateButtonBar();
            });
            builder.show();
        });

        ImageButton mSavePresetButton = mView.findViewById(R.id.presets);
        mSavePresetButton.setOnClickListener(view -> {
            // Each of the three option buttons in the bottom sheet is routed to selectOption,
            // which also dismisses the sheet.
            final Pair<BottomSheetDialog, View> pre = BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.fragment_preset_sheet_dialog);
            BottomSheetDialog mDialog = pre.getValue0();
            View contentView = pre.getValue1();

            Button selectPreset = contentView.findViewById(R.id.bottom_sheet_select_preset);
            Button savePreset = contentView.findViewById(R.id.bottom_sheet_save_preset);
            Button sharePreset = contentView.findViewById(R.id.bottom_sheet_share_preset);
            Button cancel = contentView.findViewById(R.id.cancelButton);

            selectPreset.setOnClickListener(view1 -> selectOption(mDialog, view1));
            savePreset.setOnClickListener(view1 -> selectOption(mDialog, view1));
            sharePreset.setOnClickListener(view1 -> selectOption(mDialog, view1));
            cancel.setOnClickListener(view1 -> mDialog.dismiss());
        });

        mSavePresetButton.setVisibility(View.VISIBLE);

        mAddButton = mView.findViewById(R.id.new_button);
        mEditButton = mView.findViewById(R.id.edit_button);

        // Add and edit share one listener; updateButtonBar decides which of the two is visible
        // based on whether a point is selected.
        View.OnClickListener addListener = view -> {
            stopPlay();
            delegate.onModifyPoint();
        };
        mAddButton.setOnClickListener(addListener);
        mEditButton.setOnClickListener(addListener);

        mPlayButton = mView.findViewById(R.id.play);

        mPlayAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                //add to existing margin
                int max = mView.getWidth() - 193;
                float marginDiff = interpolatedTime * max;
                int newY = (int) (marginDiff + MobiusGraph.mMarginLeft);

                mGraphDisplay.setPlayTime(mGraphDisplay.pixelsToTime(newY));
            }
        };

        mPlayAnimation.setInterpolator(new LinearInterpolator());
        // Same length as the ThirtySeconds playback duration that play sends to the device.
        mPlayAnimation.setDuration(30000);

        mPlayAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPlayButton.setImageResource(R.drawable.icon_control_stop);
                mGraphDisplay.setIsPlaying(true);
                // The device preview is started when the on-screen animation starts.
                play(M.SchedulePlaybackAction.StartResume);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPlayButton.setImageResource(R.drawable.icon_control_preview);
                mGraphDisplay.clearAnimation();
                mGraphDisplay.setIsPlaying(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Toggles between stopping and starting, based on the playing flag that the animation
        // listener sets and clears.
        mPlayButton.setOnClickListener(view -> {
            mGraphDisplay.refresh();
            if (mGraphDisplay.getIsPlaying()) {
                stopPlay();
            } else {
                mGraphDisplay.startAnimation(mPlayAnimation);
            }
        });

        mCopyButton = mView.findViewById(R.id.copy);
        mCopyButton.setOnClickListener(view -> {
            PointSchedule schedule = getSchedule();
            if (schedule == null) {
                return;
            }

            stopPlay();

            schedule.backUpCurrentSettings();

            // Combines the point schedules of every non-saddle device that has a PointSchedule;
            // the result can be null.
            PointSchedule scheduler = PointSchedule.collapsedSchedule(tank.devices.filter(device -> !device.model.isSaddle() && device.schedule instanceof PointSchedule));
            if (scheduler != null && schedule.points.size() > 0) {
                // The first existing point supplies the visuals that each copied point will carry.
                Point sched1Point = schedule.points.get(0);
                List<M.VisualID> colors = sched1Point.getLightPrimitive().visuals();

                // Erase all points
                schedule.points.clear();

                for (Point sched2Point : scheduler.points) {
                    LightPrimitive primitive = new LightPrimitive(new List<Byte>());

                    // Each copied point starts with Brightness at 1000 and every other visual at
                    // 0, and then the source point's primitive is overlaid onto these defaults.
                    colors.each(visual -> primitive.add(visual, (short) (visual == M.VisualID.Brightness ? 1000 : 0)));
                    primitive.overlay(sched2Point.getLightPrimitive());

                    Point point = new Point(sched2Point.getStart(), primitive);
                    // The source point's flags are carried over unchanged.
                    point.flags = sched2Point.flags;
                    schedule.add(point);
                }

                Context context = getContext();
                String message = "Schedule applied to Blade lights.";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            mGraphDisplay.refresh();
            saveRamp();
            updateButtonBar();
        });

        Button easySetup = mView.findViewById(R.id.easy_setup);
        easySetup.setOnClickListener(view -> {
            PointSchedule schedule = getSchedule();
            if (schedule == null) {
                return;
            }

            stopPlay();

            // Backed up before the delegate runs easy setup, so that undo can return to the
            // earlier points.
            schedule.backUpCurrentSettings();

            delegate.easySetup();
        });

        updateButtonBar();

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Clears the clock runnable and any refresh posts, all of which touch the graph view being
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the device preview when the fragment pauses; in saddle mode stopPlay returns at
        // once.
        if (mGraphDisplay.getIsPlaying()) {
            stopPlay();
        }
    }

    /**
     * Dispatches on the id of the clicked sheet button; the sheet is dismissed in every case, even
     * when sharing sends nothing.
     */
    private void selectOption(BottomSheetDialog mDialog, View view) {
        if (view.getId() == R.id.bottom_sheet_select_preset) {
            openPresets();
        } else if (view.getId() == R.id.bottom_sheet_save_preset) {
            TextEditDialog presetNameDialog = new TextEditDialog();
            presetNameDialog.setTitle(getString(R.string.preset_name));
            presetNameDialog.setType(KEY_PRESET_NAME);

            presetNameDialog.show(getChildFragmentManager(), "preset_name_dialog");
        } else if (view.getId() == R.id.bottom_sheet_share_preset) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The ramp's file is exposed through FileProvider as text/xml, with read permission
            // granted to the receiving app; nothing is sent if the file or context is null.
            File file = getRamp().getRampDownloadableFile(getContext());
            Context context = getContext();
            Uri uri = null;

            if (file != null && context != null) {
                uri = FileProvider.getUriForFile(context, "com.mivivio.prime.provider", file);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("text/xml");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getString(R.string.share_preset)));
            }
        }

        mDialog.dismiss();
    }

    /**
     * Saddle mode sends no stop command and clears no animation; its play button is hidden.
     */
    private void stopPlay() {
        if (isSaddle) {
            return;
        }

        play(M.SchedulePlaybackAction.Stop);
        mGraphDisplay.clearAnimation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Takes the parent fragment as the delegate; a failed cast is only logged, leaving the
            // delegate unchanged, and with no parent it is null.
            delegate = (MobiusGraphDelegate) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Gson gson = new Gson();
        // isSaddle is saved too, and is read back in both onCreate and onCreateView.
        outState.putString(KEY_PRODUCT_LIST, gson.toJson(productList));
        outState.putBoolean(KEY_SADDLE, isSaddle);
    }

    /**
     * Returns when not attached or being removed. Otherwise it posts the update so that it runs
     * later on the handler, where the view, the tank time and the delegate are each checked again
     * before the graph is given the tank's minute of day and the delegate's schedule.
     */
    void refreshGraph() {
        if (getActivity() == null || isDetached() || isRemoving()) {
            return;
        }

        mHandler.post(() -> {
            if (mGraphDisplay != null && tank.getDateTime() != null && delegate != null) {
                updateButtonBar();
                mGraphDisplay.setProductList(productList);
                mGraphDisplay.time = tank.getDateTime().minuteOfDay();
                mGraphDisplay.setRamp(delegate.getSchedule(), devices);
            }
        });
    }

    /**
     * Needs the view to exist, since it writes straight to mGraphDisplay.
     */
    public void setProductList(ArrayList<MobiusProduct> products) {
        productList = products;
        mGraphDisplay.setProductList(products);
        mGraphDisplay.refresh();
    }

    @Override
    public void pointChanged() {
        saveRamp();
    }

    /**
     * Writes the current schedule into each filtered device, then has a child MultiCommFragment
     * send only the Schedule feature; outcomes arrive through retry, finished and cancel. Does
     * nothing while there is no schedule.
     */
    void saveRamp() {
        PointSchedule schedule = getSchedule();
        if (schedule == null) {
            return;
        }

        for (TDevice device : devices) {
            Schedule.apply(device, schedule);
        }

        MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>() {{ add(Schedule.class); }});
    }

    /**
     * Retrying re-applies the current schedule rather than resending the earlier data.
     */
    @Override
    public void retry(int requestCode) {
        saveRamp();
    }

    /**
     * Only refreshes the activity's options menu, whatever the response code.
     */
    @Override
    public void finished(int requestCode, Response.ResponseCode responseCode) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Updates the time label, the add and edit buttons, and the play and copy buttons from the
     * current schedule.
     */
    @Override
    public void updateButtonBar() {
        PointSchedule pointSchedule = getSchedule();
        if (pointSchedule == null) {
            return;
        }

        if (mView.findViewById(R.id.current_time) != null) {
            ((TextView) mView.findViewById(R.id.current_time)).setText(TimeUtilities.convertMinuteToTime(pointSchedule.currentTime, false, false));
        }

        boolean hasRoomForPoints = false;

        // There is room when any device's supported Schedule1 index count is larger than the point
        // count. For example, 12 indexes with 12 points gives no room.
        for (TDevice device : devices) {
            short[] indexes = device.supportedIndexes(M.C2Attribute.Schedule1);

            if (indexes != null && pointSchedule.points.size() < indexes.length) {
                hasRoomForPoints = true;
                break;
            }
        }

        // A selected point shows edit; otherwise room shows add; with neither, both buttons are
        // hidden.
        if (hasRoomForPoints || pointSchedule.getSelected() != null) {
            if (pointSchedule.getSelected() != null) {
                mEditButton.setVisibility(View.VISIBLE);
                mAddButton.setVisibility(View.GONE);
            } else {
                mAddButton.setVisibility(View.VISIBLE);
                mEditButton.setVisibility(View.GONE);
            }
        } else {
            mEditButton.setVisibility(View.GONE);
            mAddButton.setVisibility(View.GONE);
        }

        // If display is for Mobius Saddle hide Play button
        if (isSaddle) {
            mPlayButton.setVisibility(View.GONE);
            // Copy is offered only when a non-saddle device with a PointSchedule exists, which is
            // the same filter the copy handler collapses.
            if (tank.devices.contains(device -> !device.model.isSaddle() && device.schedule instanceof PointSchedule)) {
                mCopyButton.setVisibility(View.VISIBLE);
            } else {
                mCopyButton.setVisibility(View.GONE);
            }
        }
        // Regular Mobius display
        else {
            mPlayButton.setVisibility(View.VISIBLE);
            mCopyButton.setVisibility(View.GONE);
        }
    }

    // Get pointSchedule from delegate
    public PointSchedule getSchedule() {
        if (delegate != null) {
            return delegate.getSchedule();
        }

        return null;
    }

    @Override
    public void onClose(int type, Object data) {
        switch (type) {
            case KEY_PRESET_NAME: {
                String presetName = (String) data;

                getRamp().save(presetName, getContext());

                openPresets();
            }
        }
    }

    /**
     * Gathers the visuals of all devices with duplicates removed, skipping devices without a
     * visuals map, and pairs them with the current schedule.
     */
    private RampModel getRamp() {
        List<M.VisualID> visuals = new List<>();
        devices.each(device -> visuals.addAll(device.visuals != null ? device.visuals.values() : new List<>()));
        return new RampModel(visuals.removeDuplicates(), getSchedule());
    }

    private void openPresets() {
        Intent intent = new Intent(getContext(), PresetListActivity.class);
        // The colors are placed on the shared RampModel instance before the preset list is
        // launched.
        RampModel.getInstance().setColors(getRamp().getColors());

        Gson gson = new Gson();

        // Create C2 product list from Mobius product list
        List<Product> c2ProductList = new List<>();
        // Each MobiusProduct is converted through product() and sent as JSON, together with the
        // IS_MOBIUS flag.
        for (MobiusProduct mobiusProduct : productList) {
            c2ProductList.add(mobiusProduct.product());
        }

        intent.putExtra("PRODUCT_LIST", gson.toJson(c2ProductList));
        intent.putExtra("IS_MOBIUS", true);

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // Launched from the parent fragment so the result goes to it; with no parent, nothing
            // is launched.
            parentFragment.startActivityForResult(intent, 837);
        }
    }

    /**
     * Builds the payload as a zero short converted through classify, then the duration byte, then
     * the action byte. It sends this as one SchedulePlayback attribute to the first connected
     * device in the tank's group, without waiting for a response; when no device is found, nothing
     * is sent.
     */
    private void play(M.SchedulePlaybackAction action) {
        CommDevice device = Comm.findConnectedDevices(tank).first();
        if (device != null) {
            List<Byte> data = new List<>();
            data.addAll(ByteUtilities.classify(ByteUtilities.getBytes((short) 0)));
            data.add(M.SchedulePlaybackDuration.ThirtySeconds.getValue());
            data.add(action.getValue());

            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {});
            request.addAttribute(M.C2Attribute.SchedulePlayback, new byte[][] {ByteUtilities.declassify(data)});
            request.setGroup(tank.group);
            request.setWaitForResponse(false);
            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * A cancelled save needs no action here.
     */
    @Override
    public void cancel(int requestCode) {

    }

    // Delegate interface
    public interface MobiusGraphDelegate {
        void easySetup();
        void onModifyPoint();
        PointSchedule getSchedule();
        void setSchedule(PointSchedule schedule);
    }
}
