/*
 * Runs Feature.saveFeatures on each device in turn and reports the outcome to a FeatureListener:
 * the parent fragment if it is one, else the activity. createSave copies the device list and shows
 * the dialog. The dialog's first show starts saveNext. Each device's callback advances index on
 * the UI thread and calls saveNext again, so saves never overlap. Failed devices are collected
 * along with the latest error code. After the last device, a run with no failures dismisses and
 * reports NO_ERROR. Otherwise the dialog lists the failed devices and offers Retry or Cancel.
 */
package com.c2.comm.utilities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.R;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;

/**
 * Saves features on several devices, one device after the other, showing the progress. When a
 * device fails, the user picks Retry or Cancel. The parent fragment (or the activity), a
 * FeatureListener, hears how the job ended.
 */
public class MultiCommFragment extends DialogFragment {
    /** The job id of a save. */
    public static final int SAVE = 1002;
    private static final String TAG = "multi_comm";

    public interface FeatureListener {
        /** The job ended: NO_ERROR, or the error of a failed device after Cancel. */
        void finished(int jobId, Response.ResponseCode code);

        /** The user asked to run the job again. */
        void retry(int jobId);

        /** The user gave up on the failed devices; finished follows. */
        void cancel(int jobId);
    }

    private int jobId;
    private List<TDevice> devices;
    private List<Class<? extends Feature>> features;
    /**
     * Set on the first show, so any later show only redraws instead of starting the run again.
     */
    private boolean started = false;
    /**
     * Position of the device being saved; it equals devices.size() once every device has answered.
     */
    private int index = 0;
    private final List<TDevice> failed = new List<>();
    /**
     * Code of the most recent failure; it stays NO_ERROR while nothing has failed.
     */
    private Response.ResponseCode error = Response.ResponseCode.NO_ERROR;

    private TextView message;
    private ProgressBar progress;

    /** Saves the features on each device. */
    public static MultiCommFragment createSave(FragmentManager fragmentManager, List<TDevice> devices, List<Class<? extends Feature>> features) {
        MultiCommFragment fragment = new MultiCommFragment();
        fragment.jobId = SAVE;
        // Copied so that changes to the caller's list cannot shift the run.
        fragment.devices = new List<>(devices);
        fragment.features = features;
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // devices is set only by createSave.
        if (devices == null) {
            // Recreated by the system without its job: nothing left to show.
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        progress = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        message = new TextView(requireContext());
        layout.addView(message);
        layout.addView(progress);

        // Buttons get null listeners here and real ones in the show listener. AlertDialog's own
        // handlers dismiss on click, whereas listeners set directly on the Button leave the dialog
        // open until retry or cancelJob dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(R.string.multi_comm_retry, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(d -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> retry());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> cancelJob());
            if (!started && devices != null) {
                started = true;
                saveNext();
            } else {
                updateDisplay();
            }
        });
        return dialog;
    }

    private void saveNext() {
        // Ignores a callback that arrives after the fragment has left its host.
        if (devices == null || !isAdded()) {
            return;
        }
        // The run has ended: either report success or leave the failure summary on screen for the
        // user.
        if (index >= devices.size()) {
            if (failed.isEmpty()) {
                dismissAllowingStateLoss();
                FeatureListener listener = listener();
                if (listener != null) {
                    listener.finished(jobId, Response.ResponseCode.NO_ERROR);
                }
            } else {
                updateDisplay();
            }
            return;
        }
        updateDisplay();
        TDevice device = devices.get(index);
        Feature.saveFeatures(requireContext().getApplicationContext(), device, features, response -> {
            Response.ResponseCode code = new FsciConfirmResponse(response).response_code;
            // Without an activity the run stops here and the listener never hears.
            if (getActivity() == null) {
                return;
            }
            // index, failed and the views are changed only on the UI thread, which the next
            // saveNext and updateDisplay expect.
            getActivity().runOnUiThread(() -> {
                if (code != Response.ResponseCode.NO_ERROR) {
                    failed.add(device);
                    error = code;
                }
                // The index also advances after a failure, so one failed device doesn't stop the
                // others.
                index++;
                saveNext();
            });
        });
    }

    private void updateDisplay() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null || message == null) {
            return;
        }
        // done switches the dialog from progress to the failure summary.
        boolean done = index >= devices.size();
        if (done) {
            message.setText(getString(R.string.multi_comm_failed, names(failed), getString(error.string())));
        } else {
            // The count shown is one-based, e.g. the device at index 1 of 5 shows as 2 of 5.
            message.setText(getString(R.string.multi_comm_saving, name(devices.get(index)), index + 1, devices.size()));
        }
        progress.setMax(devices.size());
        progress.setProgress(index);
        progress.setVisibility(done ? View.GONE : View.VISIBLE);
        // Retry and Cancel appear only once every device has answered.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setVisibility(done ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void retry() {
        FeatureListener listener = listener();
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.retry(jobId);
        }
    }

    /**
     * The listener hears cancel first, then finished with the latest error.
     */
    private void cancelJob() {
        FeatureListener listener = listener();
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.cancel(jobId);
            listener.finished(jobId, error);
        }
    }

    private FeatureListener listener() {
        if (getParentFragment() instanceof FeatureListener) {
            return (FeatureListener) getParentFragment();
        }
        // null when neither the parent nor the activity is a FeatureListener; the result is then
        // dropped.
        return getActivity() instanceof FeatureListener ? (FeatureListener) getActivity() : null;
    }

    private static String name(TDevice device) {
        // Falls back to the model's name when the device name is null or empty.
        return device.name == null || device.name.isEmpty() ? device.model.getName() : device.name;
    }

    private static String names(List<TDevice> devices) {
        StringBuilder names = new StringBuilder();
        for (TDevice device : devices) {
            // Comma-separated, e.g. "Pump, Heater".
            names.append(names.length() == 0 ? "" : ", ").append(name(device));
        }
        return names.toString();
    }
}
