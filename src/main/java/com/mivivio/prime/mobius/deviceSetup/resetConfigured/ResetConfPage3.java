/*
 * Final step, reached after a correct PIN. When the page becomes active it shows the resetting or
 * adding text and starts the configured-device process. The process reports its outcome through
 * finished, which shows the result and closes the dialog a second later.
 */
package com.mivivio.prime.mobius.deviceSetup.resetConfigured;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivivio.prime.R;
import com.c2.comm.setup.ConfiguredDeviceProcess;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class ResetConfPage3 extends ResetConfPage implements ConfiguredDeviceProcess.Listener{
    private ProgressBar loadingView;
    private ImageView successImage;
    private TextView statusLabel;
    private boolean isSuccess = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_reset_conf_3, container, false);
        this.statusLabel = view.findViewById(R.id.statusLabel);
        this.successImage = view.findViewById(R.id.successImage);
        this.loadingView = view.findViewById(R.id.loading);
        return view;
    }

    @Override
    public void runProcess() {
        super.runProcess();
        // Runs only when active and attached; setting the text and starting the process both
        // happen on the UI thread.
        if(active && this.getActivity() != null)
            this.getActivity().runOnUiThread(() -> {
                if(delegate.reset) {
                    statusLabel.setText(R.string.resetting);
                } else {
                    statusLabel.setText(R.string.adding_device);
                }

                complete();
            });
    }

    private void complete() {
        // Locks the sheet against user dismissal while the process runs.
        if(getParentFragment() instanceof BottomSheetDialogFragment)
            ((BottomSheetDialogFragment) getParentFragment()).setCancelable(false);

        // Passes the dialog's reset flag and tank name; the outcome comes back through finished.
        ConfiguredDeviceProcess.create(this.getChildFragmentManager(), delegate.getDevice(), delegate.reset, delegate.tankName);
    }

    @Override
    public void finished(boolean isSuccess) {
        this.isSuccess = isSuccess;

        if(this.getActivity() != null){
            this.getActivity().runOnUiThread(() -> {
                loadingView.setVisibility(View.INVISIBLE);
                successImage.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
                statusLabel.setText(this.isSuccess ? delegate.reset ? R.string.device_reset : R.string.device_added : R.string.failed);

                // The result stays visible for 1000 ms, then close() runs on the UI thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // timer.cancel() ends the Timer's background thread after its single run.
                        timer.cancel();
                        new Handler(Looper.getMainLooper()).post(() -> close());
                    }
                }, 1000);
            });
        }
    }

    private void close() {
        // Does nothing if the dialog has already closed, because its close clears active on every
        // page.
        if(active)
            this.delegate.close(this.isSuccess);
    }

    @Override
    public int getIndex() {
        return 3;
    }
}
