/*
 * Shows a dialog that cannot be cancelled, announcing a firmware update for the selected device.
 * Callers configure it through the setters before it is shown, and on recreation its fields are
 * restored from Gson-serialized bundle entries. onCreateDialog builds the message and buttons.
 * onStart attaches the Update and Change Log click handlers, because the dialog's buttons can only
 * be fetched once it exists. Pressing Update replaces the fragment container with a
 * PrimeUpdatingFragment for AiFi-type devices, whose state is passed as arguments, or otherwise
 * with a DirectorUpdatingFragment configured through its setters, and then dismisses the dialog.
 */
package com.mivivio.prime.primeMain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.WebViewActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.ChildDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class UpdateFragment extends DialogFragment {

    /**
     * Bundle keys shared by onSaveInstanceState and the restore in onCreateDialog; both sides must
     * use the same strings.
     */
    private static final String KEY_NEW_VERSION = "NEW_VERSION";
    private static final String KEY_CHILDREN = "CHILDREN";
    private static final String KEY_CURRENT_VERSION = "CURRENT_VERSION";
    private static final String KEY_NEXT_VERSION = "NEXT_VERSION";
    private static final String KEY_CHANGE_LOG = "CHANGE_LOG";
    private static final String KEY_UPDATE_LIST = "UPDATE_LIST";

    /**
     * Kept so onStart can reach the dialog's buttons.
     */
    private AlertDialog mDialog;
    /**
     * For a director only the first entry is used, as a path relative to the device host.
     */
    private ArrayList<String> mChangeLogs = new ArrayList<>();
    private ArrayList<ChildDevice> mChildDevices = new ArrayList<>();
    private String              mCurrentVersion;
    private String              mNextVersion;
    private DeviceList          mDeviceList;
    private boolean             mNewVersion;
    /**
     * Starts as an empty list so saving and the Update handler still have an object if
     * setUpdateList is never called.
     */
    private UpdateList          mUpdateList = new UpdateList();

    public UpdateFragment() {}

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Values from the setters do not survive recreation on their own, so they are read back
        // from what onSaveInstanceState wrote, with the collections parsed back from JSON.
        if (savedInstanceState != null) {
            // If the key is missing this defaults to true.
            mNewVersion = savedInstanceState.getBoolean(KEY_NEW_VERSION, true);
            mCurrentVersion = savedInstanceState.getString(KEY_CURRENT_VERSION, "");
            mNextVersion = savedInstanceState.getString(KEY_NEXT_VERSION, "");
            Gson gson = new Gson();
            mChangeLogs = gson.fromJson(savedInstanceState.getString(KEY_CHANGE_LOG, ""),
                    new TypeToken<ArrayList<String>>(){}.getType());
            mChildDevices = gson.fromJson(savedInstanceState.getString(KEY_CHILDREN, ""),
                    new TypeToken<ArrayList<ChildDevice>>(){}.getType());
            mUpdateList = gson.fromJson(savedInstanceState.getString(KEY_UPDATE_LIST, ""),
                    UpdateList.class);
        }

        // Not saved in the bundle; it is fetched again on every create.
        mDeviceList = DeviceList.get(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.update_available);
        // Message priority: an explicit next version first; otherwise, when this is not a
        // new-version flow, the version derived from the update list; otherwise no message is set.
        if (mNextVersion != null && !mNextVersion.isEmpty()) {
            builder .setMessage(getString(R.string.version_number, mNextVersion));
        } else if (!mNewVersion) {
            builder.setMessage(getString(R.string.version_number, DeviceList.getUpdateVersion(mUpdateList)));
        }
        // The listener is null here and the real handler is added in onStart. A click listener set
        // directly on the button does not auto-dismiss the dialog, so the handler calls dismiss()
        // itself.
        builder.setPositiveButton(R.string.update, null);
        if (!mChangeLogs.isEmpty()) {
            // Only offered when a change log exists; onStart checks the same condition before
            // calling getButton.
            builder.setNeutralButton(R.string.change_log, null);
        }

        Device.type deviceType = mDeviceList.getSelectedDevice().getType();
        boolean showSkip = false;
        // Skip is offered to directors whose firmware code is at or above this threshold, and to
        // AiFi-type devices whenever getFirmwareCode returns a non-negative value.
        if (deviceType == Device.type.DIRECTOR && DeviceList.getFirmwareCode(mCurrentVersion) >= 200000024) {
            showSkip = true;
        } else if (DeviceList.isAiFiType(deviceType) && DeviceList.getFirmwareCode(mCurrentVersion) >= 0) {
            showSkip = true;
        }

        if (showSkip) {
            // The empty listener relies on the builder's default dismissal, so Skip simply closes
            // the dialog.
            builder.setNegativeButton(R.string.skip, (dialog, which) -> {});
        }

        mDialog = builder.create();
        // With these two settings the dialog cannot be cancelled or closed by tapping outside it,
        // so the user must press a button.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // Consuming the back key's ACTION_UP event stops back from closing the dialog; every other
        // key event is passed on.
        mDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
            }
            return false;
        });

        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mChangeLogs.isEmpty()) {
            // This button exists only when it was added in onCreateDialog, which is why it is
            // wrapped in the same isEmpty check.
            Button button = mDialog.getButton(Dialog.BUTTON_NEUTRAL);
            button.setOnClickListener(v -> {
                if (mDeviceList.getSelectedDevice().getType() == Device.type.DIRECTOR) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                    String changeLogUrl = mChangeLogs.get(0);
                    Device.connection connection = mDeviceList.getSelectedDevice().getConnection();
                    String url = (connection == Device.connection.CLOUD) ? "https://" : "http://";
                    url += mDeviceList.getSelectedDeviceHostName() +"/" + changeLogUrl;
                    intent.putExtra("URL", url);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ChangeLogActivity.class);
                    Gson gson = new Gson();
                    // Other device types get all change logs, passed as a single JSON string
                    // array.
                    intent.putExtra("CHANGE_LOGS", gson.toJson(mChangeLogs));
                    startActivity(intent);
                }
            });
        }

        Button button = mDialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(v -> {
            // The device type is read again at click time, not taken from onCreateDialog.
            if (DeviceList.isAiFiType(mDeviceList.getSelectedDevice().getType())) {
                Bundle args = new Bundle();
                // These argument key strings equal the values of KEY_NEW_VERSION, KEY_CHILDREN and
                // KEY_UPDATE_LIST.
                args.putBoolean("NEW_VERSION", mNewVersion);
                Gson gson = new Gson();
                args.putString("CHILDREN", gson.toJson(mChildDevices));
                args.putString("UPDATE_LIST", gson.toJson(mUpdateList));

                PrimeUpdatingFragment updating = new PrimeUpdatingFragment();
                updating.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, updating)
                        .commit();
            } else {
                DirectorUpdatingFragment updating = new DirectorUpdatingFragment();
                if (mChangeLogs.size() > 0) {
                    updating.setChangeLog(mChangeLogs.get(0));
                }
                updating.setCurrentVersion(mCurrentVersion);
                updating.setNextVersion(mNextVersion);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, updating)
                        .commit();
            }
            // Needed because the button's own listener replaced the automatic dismissal.
            dismiss();
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_NEW_VERSION, mNewVersion);
        outState.putString(KEY_CURRENT_VERSION, mCurrentVersion);
        outState.putString(KEY_NEXT_VERSION, mNextVersion);
        Gson gson = new Gson();
        outState.putString(KEY_CHANGE_LOG, gson.toJson(mChangeLogs));
        outState.putString(KEY_CHILDREN, gson.toJson(mChildDevices));
        outState.putString(KEY_UPDATE_LIST, gson.toJson(mUpdateList));
    }

    /**
     * These setters store the reference without copying. They must run before the dialog is
     * created, since onCreateDialog and onStart read these fields.
     */
    public void setChangeLog(ArrayList<String> changeLog) {
        mChangeLogs = changeLog;
    }

    public void setChildren(ArrayList<ChildDevice> children) {
        mChildDevices = children;
    }

    public void setCurrentVersion(String currentVersion) {
        mCurrentVersion = currentVersion;
    }

    public void setNewVersion(boolean newVersion) {
        mNewVersion = newVersion;
    }

    public void setNextVersion(String nextVersion) {
        mNextVersion = nextVersion;
    }

    public void setUpdateList(UpdateList updateList) {
        mUpdateList = updateList;
    }
}
