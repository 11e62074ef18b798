/*
 * Starts a director firmware update and then waits for the device to report new version strings.
 * On first creation it sends a StartUpdateRequest to the selected device's host name. On
 * recreation it instead restores the saved version strings, so the update is not started a second
 * time. While the fragment is resumed, a Timer polls the firmware version. When either reported
 * version differs from the stored one, the fragment stores the new values, shows a success toast
 * and sends the user back to the launcher to reopen the device. The public setters seed the
 * versions that the first poll is compared against.
 */
package com.mivivio.prime.primeMain;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mivivio.comm.DeviceRequests.GetFirmwareVersionRequest;
import com.mivivio.comm.DeviceRequests.StartUpdateRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectorUpdatingFragment extends Fragment{
    /**
     * Shared holder of the selected device; every request here is addressed to its selected host
     * name.
     */
    private DeviceList mDeviceList;

    private Timer mTimer;
    /**
     * Handle to the most recent version request, kept so that a later tick or onPause can cancel
     * it.
     */
    private Prime.RequestTask mPingRequest;

    /**
     * Baseline versions for change detection. They stay null until a setter or a restored bundle
     * fills them, and in that case the first successful poll already counts as a change, because
     * equals(null) is false.
     */
    private String mCurrentVersion;
    private String mNextVersion;
    private String mChangeLog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View directorUpdateView = inflater.inflate(R.layout.fragment_director_updating, container, false);

        mDeviceList = DeviceList.get(getActivity());

        if (savedInstanceState != null) {
            // Missing keys fall back to an empty string rather than null.
            mCurrentVersion = savedInstanceState.getString("CURRENT_VERSION", "");
            mNextVersion = savedInstanceState.getString("NEXT_VERSION", "");
            mChangeLog = savedInstanceState.getString("CHANGE_LOG", "");

        }

        else {
            // Runs only when there is no saved state, so rotating or recreating the fragment does
            // not issue the start command again.
            StartUpdateRequest outDirectorUpdate = new StartUpdateRequest(mDeviceList.getSelectedDeviceHostName());
            outDirectorUpdate.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });

            // The response listener only reports errors; a successful start is detected later by
            // the version poll.
            Prime.Send(outDirectorUpdate);
        }

        return directorUpdateView;
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop the timer.
        if (mTimer != null) {
            // A cancelled Timer cannot be rescheduled, so onResume always builds a fresh one
            // through startTimer.
            mTimer.cancel();
        }
        if (mPingRequest != null) {
            mPingRequest.cancel(true);
        }
    }

    /*
     * Restarts the timer that polls the firmware version until it changes.
     *
     */
    private void startTimer() {
        // Cancels any earlier timer so that two pollers never run at once.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();

        // The first tick comes after 1000 ms and later ticks come every 12000 ms. Ticks run on the
        // Timer's background thread, not the UI thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Drops a request from the previous tick that is still pending, so at most one
                // version request is outstanding.
                if (mPingRequest != null) {
                    mPingRequest.cancel(true);
                }

                GetFirmwareVersionRequest outDirectorUpdateVersion = new GetFirmwareVersionRequest(mDeviceList.getSelectedDeviceHostName());
                outDirectorUpdateVersion.setOnResponseListener((response, responseCode) -> {
                    if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                        try {
                            // The reply must hold a "response" object with current_version and
                            // next_version. If a key is missing, a JSONException is thrown and
                            // logged, and the stored state is left unchanged.
                            JSONObject object = response.getJSONObject("response");

                            String physAdCurrent = object.getString("current_version");
                            String physAdNext = object.getString("next_version");

                            // A change in either string triggers the success path. For example, a
                            // stored pair (A, B) with a reply (A, C) still counts as updated.
                            if (!physAdCurrent.equals(mCurrentVersion) || !physAdNext.equals(mNextVersion)) {
                                // The change log is only refreshed when the versions change.
                                mChangeLog = object.getString("change_log");
                                mCurrentVersion = physAdCurrent;
                                mNextVersion = physAdNext;
                                Toast.makeText(getContext(), R.string.pop_up_message_update_succeeded, Toast.LENGTH_SHORT).show();
                                // The launcher is reopened after the new versions are stored, so
                                // the values are current if the fragment saves its state while
                                // leaving.
                                loadDevice();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Keep the request so the next tick can cancel it if it is still in flight.
                mPingRequest = Prime.SendAndReturn(outDirectorUpdateVersion);
            }
        }, 1000, 12000); // 1 second, 12 seconds.
    }

    private void loadDevice() {
        Intent intent = new Intent(getActivity().getApplicationContext(), LauncherActivity.class);
        // CLEAR_TOP removes activities above an existing LauncherActivity in the task instead of
        // stacking a new copy on top; REOPEN_DEVICE is passed to that activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("REOPEN_DEVICE", true);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreateView reads back.
        outState.putString("CURRENT_VERSION", mCurrentVersion);
        outState.putString("NEXT_VERSION", mNextVersion);
        outState.putString("CHANGE_LOG",mChangeLog);
    }

    public void setChangeLog(String changeLog) {
        mChangeLog = changeLog;
    }

    public void setCurrentVersion(String currentVersion) {
        mCurrentVersion = currentVersion;
    }

    public void setNextVersion(String nextVersion) {
        mNextVersion = nextVersion;
    }
}
