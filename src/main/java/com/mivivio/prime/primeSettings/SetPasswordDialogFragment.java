/*
 * Lets the user change the selected device's password and sends the change only after local checks
 * pass. The OK button's listener is attached in onStart rather than through the builder, so a
 * failed check shows an error and leaves the dialog open. The dialog closes by itself only after
 * the device answers NO_ERROR; any other code keeps it open for another try.
 */
package com.mivivio.prime.primeSettings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.mivivio.comm.MyCookieStore;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetPasswordRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;

public class SetPasswordDialogFragment extends DialogFragment {

    /**
     * Typed as AlertDialog so onStart can fetch the positive button with getButton.
     */
    private AlertDialog mDialog;
    private DeviceList mDeviceList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        mDeviceList = DeviceList.get(getActivity());

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_set_password_dialog, null);

        alertBuilder.setView(view);

        alertBuilder.setTitle(R.string.set_password);

        alertBuilder.setPositiveButton(android.R.string.ok, null);
        //Overriding click listener in onStart, to avoid immediate dismissal

        alertBuilder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {});

        mDialog = alertBuilder.create();
        // Back and touches outside are ignored, so the dialog ends only through Cancel or a
        // successful request.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    public void onStart() {
        // super.onStart shows the dialog, so the button and fields looked up below exist after
        // this call.
        super.onStart();

        EditText currentPasswordEditText = mDialog.findViewById(R.id.current_password);
        EditText passwordEditText = mDialog.findViewById(R.id.password);
        EditText confirmPasswordEditText = mDialog.findViewById(R.id.confirm_password);

        // The current-password field is made visible only when local cookies exist; its text is
        // read and sent either way, possibly empty.
        if (MyCookieStore.hasLocalCookies()) currentPasswordEditText.setVisibility(View.VISIBLE);

        Button positiveButton = mDialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(view -> {

            String currentPassword = currentPasswordEditText.getText().toString().trim();
            String password = passwordEditText.getText().toString().trim();
            String confirmPassword = confirmPasswordEditText.getText().toString().trim();

            // Checks run on trimmed text: "  abc12 " becomes "abc12", five characters, and fails
            // the length rule before equality is tested.
            if (password.length() < 6) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.PASSWORDS_TOO_SHORT, false);
                return;
            } else if (!password.equals(confirmPassword)) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.PASSWORDS_UNEQUAL, false);
                return;
            }

            // The confirmation is sent along with the new password even though equality was
            // already checked here.
            SetPasswordRequest request = new SetPasswordRequest(mDeviceList.getSelectedDeviceHostName(), currentPassword, password, confirmPassword);
            request.setOnResponseListener((response, responseCode) -> {

                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), responseCode, false);
                    return;
                }
                // Reached only on NO_ERROR; errors return early and leave the dialog showing.
                mDialog.dismiss();
            });
            Prime.Send(request);

        });
    }


}
