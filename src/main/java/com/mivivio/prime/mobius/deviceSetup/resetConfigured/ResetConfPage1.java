/*
 * Second step: connects to the device over BLE, reads its PIN code attribute and chooses the
 * route. A PIN of -1, or an unsupported attribute, means no PIN is set, so this page runs the
 * configured-device process itself. Any other PIN is stored on the dialog, and the dialog moves to
 * the PIN entry step. The process reports back through finished, which shows the result and closes
 * the dialog a second later; callbacks that arrive after the page is made inactive are ignored.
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
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.setup.ConfiguredDeviceProcess;
import com.c2.comm.utilities.ByteUtilities;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

public class ResetConfPage1 extends ResetConfPage implements ConfiguredDeviceProcess.Listener {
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
        connect();
    }

    private void connect() {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(() -> this.statusLabel.setText(R.string.connecting));
        }

        // The callback checks active so that a connection finishing after the dialog closed does
        // nothing; a null device counts as failure.
        Connector.create(delegate.getDevice(), M.Connection.BLE, device -> {
            if(active) {
                if (this.getActivity() != null) {
                    if (device != null) {
                        this.getActivity().runOnUiThread(this::getPin);
                    } else {
                        finished(false);
                    }
                }
            }
        });
    }

    private void getPin() {
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(delegate.getDevice(), (response) -> {
            if(!active) return;
            GetC2AttrFsciResponse conf = new GetC2AttrFsciResponse(response);

            if(conf.response_code == Response.ResponseCode.NO_ERROR && conf.getAttributeValue(M.C2Attribute.PINCode) != null) {
                // The first value of the attribute is read as a short. For example, -1 leads to
                // complete(), while 1234 is stored so that the PIN step expects 1234.
                short pin = ByteUtilities.getShort(conf.getAttributeValue(M.C2Attribute.PINCode).get(0));

                if(pin == -1) {
                    complete();
                } else {
                    delegate.pin = pin;
                    delegate.next();
                }
            } else if (conf.response_code == Response.ResponseCode.THR_GET_ATTR_UNSUPPORTED_ATTRIBUTE) {
                complete();
            } else {
                finished(false);
            }
        });

        request.addAttribute(M.C2Attribute.PINCode);
        Comm.sendRequest(getContext(), request);
    }

    private void complete() {
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(() -> {
                if (delegate.reset) {
                    statusLabel.setText(R.string.resetting);
                } else {
                    statusLabel.setText(R.string.adding_device);
                }
            });
        }

        // The sheet is made non-cancelable so the user cannot dismiss it while the process runs.
        if(getParentFragment() instanceof BottomSheetDialogFragment)
            ((BottomSheetDialogFragment) getParentFragment()).setCancelable(false);

        // Runs in this page's child fragment manager; its outcome arrives through finished.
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

                // The result stays visible for 1000 ms before closing. close() runs on the UI
                // thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling after the single run ends the Timer's background thread.
                        timer.cancel();
                        new Handler(Looper.getMainLooper()).post(() -> close());
                    }
                }, 1000);
            });
        }
    }

    private void close() {
        // Skipped when the dialog has already closed, because its close marks every page inactive.
        if(active)
            this.delegate.close(this.isSuccess);
    }

    @Override
    public int getIndex() {
        return 1;
    }
}
