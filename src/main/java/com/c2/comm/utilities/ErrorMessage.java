package com.c2.comm.utilities;

import androidx.fragment.app.FragmentActivity;

import com.c2.comm.responses.Response;

/**
 * Shows the error dialog for a response code; the app's com.mivivio.prime.ErrorMessage does the
 * work, without closing the activity.
 */
public class ErrorMessage {

    public ErrorMessage(FragmentActivity activity, Response.ResponseCode code) {
        new com.mivivio.prime.ErrorMessage(activity, code, false);
    }
}
