package com.mivivio.prime.directorLayout;

import com.c2.comm.utilities.LoadingDialog;

/**
 * The director screens' name for the blocking spinner; the spinner itself is LoadingDialog. Callers
 * add it under the tag "loading" and remove it when the device has answered.
 */
public class LoadingDialogFragment extends LoadingDialog {
}
