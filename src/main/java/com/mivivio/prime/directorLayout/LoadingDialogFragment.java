package com.mivivio.prime.directorLayout;

import com.c2.comm.utilities.LoadingDialog;

/**
 * The blocking spinner under the name the Director screens and AddDirectorActivity use.
 */
public class LoadingDialogFragment extends LoadingDialog {
}
