/*
 * Shows an error dialog, or in one case the login screen, on a given activity, and does all of its
 * work inside the constructors. The object holds no fields and does nothing after it is built.
 * Each of the three constructors stops if the activity is null or if a fragment tagged "error"
 * already exists, so no second dialog is added while one is showing. They differ only in where the
 * text comes from: an if-else chain over PrimeRequest codes, a string resource supplied by a
 * Response code, or a plain string. Each then adds the dialog and runs the pending transaction at
 * once.
 */
package com.mivivio.prime;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.controller.ErrorDialogFragment;
import com.mivivio.prime.primeMain.PrimeLoginActivity;
import com.mivivio.prime.primeSetup.AifiSetupIpProvider;
import com.c2.comm.responses.Response;

public class ErrorMessage {

  /**
   * For NOT_AUTHORIZED this can start the login activity instead of showing a dialog.
   * closeActivity is only passed on to the dialog through setCloseActivity.
   */
  public ErrorMessage(FragmentActivity activity, PrimeRequest.ResponseCode code,
      boolean closeActivity) {
    // Holds a string resource id. The 0 is only a starting value: every branch below either
    // assigns an id or returns before the value is read.
    int message = 0;

    if (activity == null) {
      return;
    }

    // The manager is checked for null before use; if it is null the constructor ends without any
    // effect.
    FragmentManager fM = activity.getSupportFragmentManager();
    if (fM != null) {
      // All three constructors use the same "error" tag, so a dialog added by any one of them
      // blocks the other two.
      if (fM.findFragmentByTag("error") != null) {
        // Error message is already displaying...Don't kill UI trying to spawn multiple at once!
        return;
      }
      ErrorDialogFragment error = new ErrorDialogFragment();
      // Codes are compared by identity. A null or unlisted code matches no branch and falls
      // through to the general error text at the end.
      if (code == PrimeRequest.ResponseCode.REQUEST_TIMED_OUT) {
        message = R.string.pop_up_message_request_timed_out;
      } else if (code == PrimeRequest.ResponseCode.INVALID_URI) {
        message = R.string.pop_up_message_invalid_uri;
      } else if (code == PrimeRequest.ResponseCode.UNSUPPORTED_OPERATION) {
        message = R.string.pop_up_message_unsupported_operation;
      } else if (code == PrimeRequest.ResponseCode.BAD_DEV_ID) {
        message = R.string.pop_up_message_bad_dev_id;
      } else if (code == PrimeRequest.ResponseCode.BAD_GROUP_ID) {
        message = R.string.pop_up_message_bad_group_id;
      } else if (code == PrimeRequest.ResponseCode.AUTHENTICATION_ERROR) {
        message = R.string.pop_up_message_authentication_error;
      } else if (code == PrimeRequest.ResponseCode.NOT_AUTHORIZED) {
        DeviceList list = DeviceList.get(activity);
        // Login opens when the activity itself provides a setup IP, or when there is a selected
        // device that is not on a CLOUD connection and whose type passes isAiFiType. Example: an
        // AiFi device reached locally from an ordinary screen opens login with an empty IP extra,
        // while the same device over CLOUD gets the not-authorized dialog.
        if (activity instanceof AifiSetupIpProvider || (list.getSelectedDevice() != null
            && list.getSelectedDevice().getConnection() != Device.connection.CLOUD
            && DeviceList.isAiFiType(list.getSelectedDevice().getType()))) {
          // In AiFi setup, or current device is AiFi and not connected through cloud
          // Open the login activity
          Intent intent = new Intent(activity, PrimeLoginActivity.class);
          // The IP extra is the setup activity's address only when the activity is an
          // AifiSetupIpProvider; otherwise it is an empty string.
          intent.putExtra(PrimeLoginActivity.KEY_IP_ADDRESS,
              activity instanceof AifiSetupIpProvider ? ((AifiSetupIpProvider) activity)
                  .getIpAddress() : "");
          activity.startActivity(intent);
          // Returns before any transaction, so no dialog is added and the "error" tag stays free
          // for later calls.
          return;
        } else {
          message = R.string.pop_up_message_not_authorized;
        }
      } else if (code == PrimeRequest.ResponseCode.INVALID_PASSWORD) {
        message = R.string.pop_up_message_invalid_password;
      } else if (code == PrimeRequest.ResponseCode.WAITING_FOR_VERIFICATION) {
        message = R.string.pop_up_message_waiting_for_verification;
      } else if (code == PrimeRequest.ResponseCode.INVALID_EMAIL_ADDRESS) {
        message = R.string.pop_up_message_invalid_email_address;
      } else if (code == PrimeRequest.ResponseCode.PARSE_ERROR) {
        message = R.string.pop_up_message_parse_error;
      } else if (code == PrimeRequest.ResponseCode.INVALID_DIRECTOR) {
        message = R.string.pop_up_message_invalid_director;
      } else if (code == PrimeRequest.ResponseCode.INTERNAL_ERROR) {
        message = R.string.pop_up_message_internal_error;
      } else if (code == PrimeRequest.ResponseCode.GROUP_FULL) {
        message = R.string.pop_up_message_group_full;
      } else if (code == PrimeRequest.ResponseCode.GROUP_EXISTS) {
        message = R.string.pop_up_message_group_exists;
      } else if (code == PrimeRequest.ResponseCode.BAD_REQUEST) {
        message = R.string.pop_up_message_bad_request;
      } else if (code == PrimeRequest.ResponseCode.DEVICE_FAILURE) {
        message = R.string.pop_up_message_device_failure;
      } else if (code == PrimeRequest.ResponseCode.UPDATE_FAILED) {
        message = R.string.pop_up_message_update_failed;
      } else if (code == PrimeRequest.ResponseCode.UPDATE_ALREADY_STARTED) {
        message = R.string.pop_up_message_update_already_started;
      } else if (code == PrimeRequest.ResponseCode.CONNECTION_TIMEOUT) {
        message = R.string.pop_up_message_connection_timeout;
      } else if (code == PrimeRequest.ResponseCode.MALFORMED_REQUEST) {
        message = R.string.pop_up_message_malformed_request;
      } else if (code == PrimeRequest.ResponseCode.CONNECTION_FAILED) {
        message = R.string.pop_up_message_connection_failed;
      } else if (code == PrimeRequest.ResponseCode.NO_LOCAL_IP) {
        message = R.string.pop_up_message_no_local_ip;
      } else if (code == PrimeRequest.ResponseCode.INTERNET_UNAVAILABLE) {
        message = R.string.pop_up_message_internet_unavailable;
      } else if (code == PrimeRequest.ResponseCode.NO_GROUPS) {
        message = R.string.pop_up_message_no_groups;
      } else if (code == PrimeRequest.ResponseCode.NO_LOCATION_SET) {
        message = R.string.pop_up_message_no_location_set;
      } else if (code == PrimeRequest.ResponseCode.CLOUD_LIGHTNING_ENABLED) {
        message = R.string.pop_up_message_cloud_lightning_enabled;
      } else if (code == PrimeRequest.ResponseCode.INVALID_RAMP_TIME) {
        message = R.string.pop_up_message_invalid_ramp_time;
      } else if (code == PrimeRequest.ResponseCode.WEATHER_ENABLED) {
        message = R.string.pop_up_message_weather_enabled;
      } else if (code == PrimeRequest.ResponseCode.END_BEFORE_START) {
        message = R.string.pop_up_message_end_before_start;
      } else if (code == PrimeRequest.ResponseCode.TODAY_NOT_INCLUDED) {
        message = R.string.pop_up_message_today_not_included;
      } else if (code == PrimeRequest.ResponseCode.INCOMPATIBLE_FIRMWARE) {
        message = R.string.pop_up_message_incompatible_firmware;
      } else if (code == PrimeRequest.ResponseCode.UPDATE_SUCCEEDED) {
        message = R.string.pop_up_message_update_succeeded;
      } else if (code == PrimeRequest.ResponseCode.UPDATE_SUCCEEDED_BOOT) {
        message = R.string.pop_up_message_update_succeeded_boot;
      } else if (code == PrimeRequest.ResponseCode.WEATHER_NOT_LOADED) {
        message = R.string.pop_up_message_weather_not_loaded;
      } else if (code == PrimeRequest.ResponseCode.LUNAR_NOT_LOADED) {
        message = R.string.pop_up_message_lunar_not_loaded;
      } else if (code == PrimeRequest.ResponseCode.DEVICE_OFFLINE) {
        message = R.string.pop_up_message_device_offline;
      } else if (code == PrimeRequest.ResponseCode.EFFECT_NOT_LOADED) {
        message = R.string.pop_up_message_effect_not_loaded;
      } else if (code == PrimeRequest.ResponseCode.ACCLIMATION_NOT_LOADED) {
        message = R.string.pop_up_message_acclimation_not_loaded;
      } else if (code == PrimeRequest.ResponseCode.RED_SEA_EFFECTS_NOT_SUPPORTED) {
        message = R.string.pop_up_message_red_sea_effects_not_supported;
      } else if (code == PrimeRequest.ResponseCode.PASSWORDS_TOO_SHORT) {
        message = R.string.pop_up_message_passwords_too_short;
      } else if (code == PrimeRequest.ResponseCode.PASSWORDS_UNEQUAL) {
        message = R.string.pop_up_message_passwords_unequal;
      } else if (code == PrimeRequest.ResponseCode.UNKNOWN_HOST) {
        message = R.string.pop_up_message_unknown_host;
      } else if (code == PrimeRequest.ResponseCode.DIFFERENT_NETWORK) {
        message = R.string.pop_up_message_different_network;
      } else if (code == PrimeRequest.ResponseCode.INVALID_DIRECTOR_SERIAL_NUMBER) {
        message = R.string.pop_up_message_invalid_director_serial_number;
      } else if (code == PrimeRequest.ResponseCode.ENTER_DIRECTOR_NAME) {
        message = R.string.pop_up_message_enter_director_name;
      } else if (code == PrimeRequest.ResponseCode.SOCKET_EXCEPTION) {
        message = R.string.pop_up_message_socket_exception;
      } else if (code == PrimeRequest.ResponseCode.SSL_EXCEPTION) {
        message = R.string.pop_up_message_ssl_exception;
      } else if (code == PrimeRequest.ResponseCode.EFFECT_STARTED) {
        message = R.string.pop_up_message_effect_started;
      } else if (code == PrimeRequest.ResponseCode.EFFECT_INTENSITY_ZERO) {
        message = R.string.pop_up_message_effect_intensity_zero;
      } else if (code == PrimeRequest.ResponseCode.WEATHER_ENABLED_TIMERS) {
        message = R.string.pop_up_message_weather_enabled_timers;
      } else if (code == PrimeRequest.ResponseCode.INVALID_NETWORK_CREDENTIALS) {
        message = R.string.pop_up_message_invalid_network_credentials;
      } else if (code == PrimeRequest.ResponseCode.DROPCAM_ID_NOT_FOUND) {
        message = R.string.pop_up_message_dropcam_id_not_found;
      } else if (code == PrimeRequest.ResponseCode.EASY_SETUP_INVALID) {
        message = R.string.pop_up_message_easy_setup_invalid;
      } else if (code == PrimeRequest.ResponseCode.FIRMWARE_UPLOAD_FAILED) {
        message = R.string.pop_up_message_firmware_upload_failed;
      } else if (code == PrimeRequest.ResponseCode.DEVICE_IS_CHILD) {
        message = R.string.pop_up_message_device_is_child;
      } else {
        message = R.string.pop_up_message_general_error;
      }
      // The resource id is turned into text here using the activity's resources, so the dialog
      // receives a finished string.
      error.setDialogMessage(activity.getString(message));
      error.setCloseActivity(closeActivity);
      try {
        // commitAllowingStateLoss lets the add go through after the activity has saved its state,
        // where commit would throw; a dialog added that late can be missing after the activity is
        // restored. addToBackStack means a back press pops the transaction and removes the dialog.
        fM.beginTransaction()
            .add(error, "error")
            .addToBackStack("error")
            .commitAllowingStateLoss();
        // Running the transaction now makes the dialog findable by its tag at once, so a call made
        // straight after this one returns early. The catch covers IllegalStateException, for
        // example when the manager is already executing transactions, and only prints it, so the
        // caller carries on.
        fM.executePendingTransactions();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Unlike the PrimeRequest variant, this one has no special login path: each Response code
   * supplies its own string resource id through string().
   */
  public ErrorMessage(FragmentActivity activity, Response.ResponseCode code, boolean closeActivity) {
    if (activity == null) {
      return;
    }

    FragmentManager fM = activity.getSupportFragmentManager();
    if (fM != null) {
      if (fM.findFragmentByTag("error") != null) {
        // Error message is already displaying...Don't kill UI trying to spawn multiple at once!
        return;
      }

      ErrorDialogFragment error = new ErrorDialogFragment();

      // code.string() is used as a resource id and resolved to text before the dialog receives it.
      error.setDialogMessage(activity.getString(code.string()));
      error.setCloseActivity(closeActivity);
      try {
        fM.beginTransaction()
            .add(error, "error")
            .addToBackStack("error")
            .commitAllowingStateLoss();
        fM.executePendingTransactions();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The given text is shown as is, with no resource lookup; it is used for messages built outside
   * the code enums.
   */
  public ErrorMessage(FragmentActivity activity, String message, boolean closeActivity) {
    if (activity == null) {
      return;
    }

    FragmentManager fM = activity.getSupportFragmentManager();
    if (fM != null) {
      if (fM.findFragmentByTag("error") != null) {
        // Error message is already displaying...Don't kill UI trying to spawn multiple at once!
        return;
      }
      ErrorDialogFragment error = new ErrorDialogFragment();

      error.setDialogMessage(message);
      error.setCloseActivity(closeActivity);
      // As in the other constructors, the pending transaction is executed here, so the dialog
      // is findable by its tag right away.
      try {
        fM.beginTransaction()
            .add(error, "error")
            .addToBackStack("error")
            .commitAllowingStateLoss();
        fM.executePendingTransactions();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
  }
}
