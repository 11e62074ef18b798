package com.mivivio.prime.primeSetup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.comm.DeviceRequests.SetNetworkRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetDictionaryItemRequest;
import com.mivivio.comm.PrimeRequests.SetPrimesRequest;
import com.mivivio.comm.PrimeRequests.SetTimeRequest;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeLayout.AssimilateMessageActivity;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * AIFI Setup Finishing Activity that is shown during the AIFI Setup process after all the
 * credential information is entered.
 * This class is extended from "BaseActivity" and implements all of its functions. To learn more
 * about "BaseActivity", see the class "BaseActivity".
 * This activity sends the user to the activity "LauncherActivity" to reopen the device, or it sends
 * the user to the activity "AssimilateMessageActivity".
 * This activity is created using the layout "activity_aifi_setup_finishing".
 */
public class AifiSetupFinishingActivity extends BaseActivity implements AifiSetupIpProvider {

    /**
     * One flag per step, in order: time, tank name, then network/children. They are kept in the
     * saved state, so a recreated activity resumes at the first step the device has not
     * acknowledged.
     */
    private boolean mTimeSaved = false;
    private boolean mNameSaved = false;
    private boolean mNetworkSaved = false;
    private static String KEY_TIME_SAVED = "TIME_SAVED";
    private static String KEY_NAME_SAVED = "NAME_SAVED";
    private static String KEY_NETWORK_SAVED = "NETWORK_SAVED";
    /**
     * This is the request in flight, if any. It is cancelled in onPause.
     */
    private Prime.RequestTask mCurrentRequest;
    private Handler mHandler;

    private LinearLayout mCompletingStatusContainer;
    private TextView mCompletingStatusLabel;
    private TextView mDoneStatusLabel;
    private ProgressBar mStatusProgressView;
    private Button mGoButton;

    AifiSetupModel model = new AifiSetupModel();

    /**
     * Overloaded OnCreate function for the activity and sets listeners and other initialization
     * tasks for views within the activity, this is called when the activity first created
     * @param savedInstanceState - this contains data from an instance of the activity that were
     * killed or anything else and tries to repopulate data that was lost, it could be null
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aifi_setup_finishing);

        mHandler = new Handler();

        // Restored state takes priority over the intent, so the progress flags and the model
        // survive recreation.
        if (savedInstanceState != null) {
            model = AifiSetupModel.load(savedInstanceState);
            mTimeSaved = savedInstanceState.getBoolean(KEY_TIME_SAVED);
            mNameSaved = savedInstanceState.getBoolean(KEY_NAME_SAVED);
            mNetworkSaved = savedInstanceState.getBoolean(KEY_NETWORK_SAVED);
        } else {
            model = AifiSetupModel.load(getIntent());
        }

        mCompletingStatusContainer = findViewById(R.id.status_container);
        mCompletingStatusLabel = findViewById(R.id.status_text);
        mDoneStatusLabel = findViewById(R.id.done);
        mStatusProgressView = findViewById(R.id.progress);
        mGoButton = findViewById(R.id.go_button);

        mGoButton.setOnClickListener((view)->goButtonPressed());
    }

    /**
     * Overloaded OnResume function for the activity and starts sending requests and updating
     * the progress of the task, this is called when the activity is now visible and brought back
     * to the foreground
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each time the activity resumes, the chain restarts at the first unsaved step. Steps
        // already acknowledged are not sent again.
        saveInfo();
        updateProgress();
    }

    /**
     * Overloaded OnPause function for the activity and cancels the requests that were currently
     * active, this is called when the activity no longer visible
     */
    @Override
    protected void onPause() {
        super.onPause();

        // This drops a step still waiting in its one-second delay, so no request starts while the
        // activity is paused.
        mHandler.removeCallbacksAndMessages(null);
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel(true);
        }
    }

    /**
     * Overloaded OnSaveInstanceState function for the activity and saves data to repopulate the
     * activity's elements later, this is called when the activity is killed in case there is an
     * OnResume later or something else
     * @param savedInstanceState - this contains data from an instance of the activity that were
     * killed or anything else and tries to repopulate data that was lost
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean(KEY_TIME_SAVED, mTimeSaved);
        savedInstanceState.putBoolean(KEY_NAME_SAVED, mNameSaved);
        savedInstanceState.putBoolean(KEY_NETWORK_SAVED, mNetworkSaved);
        model.save(savedInstanceState);
    }

    /**
     * Function to handle general save information, this calls the other save functions depending
     * on how much data has already been successfully saved
     */
    private void saveInfo() {
        // Each call runs at most one step, one second later. The next step is chained from that
        // step's success listener. Once all three flags are set, nothing is sent.
        mHandler.postDelayed(() -> {
            if (!mTimeSaved) {
                saveTime();
            } else if (!mNameSaved) {
                saveTankName();
            } else if (!mNetworkSaved) {
                saveChildAndNetwork();
            }
        }, 1000);
    }

    /**
     * Function to handle save the app's time zone and current time to the device, this is only
     * sent when the app's time zone matches one of the Prime time zones
     */
    private void saveTime() {
        // Java zone IDs use underscores, e.g. "America/New_York" becomes "America/New York". Only
        // Prime zones written with spaces can match.
        String olsonRaw = TimeZone.getDefault().getID();
        String olsonString = olsonRaw.replace("_", " ");
        String tzToSend = "";

        // find the suitable timezone string to send to the Prime with the correct format
        for(com.mivivio.prime.primeSettings.TimeZone tz : com.mivivio.prime.primeSettings.TimeZone.getPrimeTimeZones()) {
            if(tz.getOlsonString().equals(olsonString)) {
                tzToSend = tz.getOlsonString();
            }
        }

        // Fields come from the default time zone. MONTH is zero-based (January is 0) and is passed
        // unchanged.
        Calendar cal = Calendar.getInstance();

        SetTimeRequest request = new SetTimeRequest(
                model.ipAddress,
                tzToSend,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
        );
        // On any code other than NO_ERROR the flag stays false, so a later resume retries this
        // step.
        request.setOnResponseListener((response, code) -> {
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                mTimeSaved = true;
                updateProgress();
                saveInfo();
            } else {
                setupError();
            }
        });
        // If no Prime zone matches, the time is not sent at all. The step still counts as done so
        // the chain continues.
        if(!tzToSend.equals("")) {
            mCurrentRequest = Prime.SendAndReturn(request);
        } else {
            mTimeSaved = true;
            updateProgress();
            saveInfo();
        }
    }

    /**
     * Function to handle save the app's tank name to the device
     */
    private void saveTankName() {
        SetDictionaryItemRequest request = new SetDictionaryItemRequest(model.ipAddress, "tank_name", model.tankName);
        request.setOnResponseListener((response, code) -> {
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                mNameSaved = true;
                updateProgress();
                saveInfo();
            } else {
                setupError();
            }
        });
        mCurrentRequest = Prime.SendAndReturn(request);
    }

    /**
     * Function to handle save the network credentials and the children of the device, when a
     * network is set the credentials are sent along with any children, otherwise only the
     * children are sent
     */
    private void saveChildAndNetwork() {
        // This is the final step, so the listeners here do not call saveInfo. With a network,
        // children travel in the same request. With only children, SetPrimesRequest is sent. With
        // neither, the step completes without a request.
        if (model.network != null) {
            SetNetworkRequest request = new SetNetworkRequest(model.ipAddress, model.network, model.password);
            if (model.setEncryption) {
                request.setEncryption("psk");
            }
            // children must not be null here. It is a newline-separated list, e.g. "A\nB" gives
            // two addPrime calls. split drops trailing empty strings, so a final newline adds no
            // empty entry.
            if (!model.children.isEmpty()) {
                request.slavesAvailable();
                String childrenParts[] = model.children.split(Pattern.quote("\n"));
                for (String child : childrenParts) {
                    request.addPrime(child);
                }
            }
            request.setOnResponseListener((response, code) -> {
                if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                    mNetworkSaved = true;
                    updateProgress();
                } else {
                    setupError();
                }
            });
            mCurrentRequest = Prime.SendAndReturn(request);
        } else if (!model.children.isEmpty()) {
            String[] childrenParts = model.children.split(Pattern.quote("\n"));
            SetPrimesRequest request = new SetPrimesRequest(model.ipAddress);
            for (String child : childrenParts) {
                request.addPrime(child);
            }
            request.setOnResponseListener((response, code) -> {
                if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                    mNetworkSaved = true;
                    updateProgress();
                } else {
                    setupError();
                }
            });
            mCurrentRequest = Prime.SendAndReturn(request);
        } else {
            mNetworkSaved = true;
            updateProgress();
        }
    }

    /**
     * Function that is called when the activity's "Go" button is pressed by the user
     */
    private void goButtonPressed(){

        DeviceList deviceList = DeviceList.get(this);
        // The connection is LOCAL when the device is already on a network or is being put on one.
        // Otherwise it is DIRECT.
        Device.connection connectionType = (model.alreadyConnected || model.network != null) ? Device.connection.LOCAL : Device.connection.DIRECT;

        deviceList.addDevice(DeviceList.getDeviceTypeFromString(model.deviceSsid), model.tankName, connectionType, DeviceList.getSnFromSsid(model.deviceSsid), Device.subtype.NONE);

        // The device is looked up again after addDevice, by connection type and the serial taken
        // from the SSID. The last match wins. With no match, the selection is left unchanged.
        Device selectedDevice = null;
        for (Device d: deviceList.getDeviceList()){
            if(d.getConnection() == connectionType && d.getSn().equals(DeviceList.getSnFromSsid(model.deviceSsid)))
                selectedDevice = d;
        }

        if(selectedDevice != null)
            deviceList.setSelectedDevice(selectedDevice);

        // This condition matches updateProgress's two-step case. Only null means "no network"; an
        // empty string counts as a network.
        if (model.children.isEmpty() && model.network == null) {
            // reopen current device
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("REOPEN_DEVICE", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getApplicationContext(), AssimilateMessageActivity.class);
            // This is the child count, e.g. "A\nB" gives 2 and an empty string gives 0.
            intent.putExtra("CHILDREN", model.children.isEmpty() ? 0 : model.children.split(Pattern.quote("\n")).length);
            intent.putExtra("CONFIGURING_NETWORK", model.network != null);
            intent.putExtra("ALREADY_CONNECTED", model.alreadyConnected);
            startActivity(intent);
            // Only this branch finishes the activity. In the reopen branch it stays in the stack
            // until CLEAR_TOP removes it.
            finish();
        }
    }

    /**
     * Function that handles and updates the progress bar that is shown to the user while the setup
     * process is occurring, this runs UI operations on the UI thread of the app
     */
    private void updateProgress() {
        // This is called from request listeners, so all view changes are posted to the UI thread.
        runOnUiThread(()-> {

            // There are 3 steps when a network or children are configured, giving 0, 33, 66, 100.
            // Otherwise the last step sends nothing, giving 0, 50, 100.
            int totalSaves = 3;
            if (model.network == null && model.children.isEmpty()) {
                totalSaves = 2;
            }

            // In the two-step case, the flow is finished as soon as the name is saved.
            if (mNetworkSaved || (mNameSaved && totalSaves == 2)) {
                mCompletingStatusContainer.setVisibility(View.INVISIBLE);
                mDoneStatusLabel.setVisibility(View.VISIBLE);
                mGoButton.setVisibility(View.VISIBLE);
                mStatusProgressView.setProgress(100);
            } else if (mNameSaved) {
                mCompletingStatusLabel.setText(model.network != null ? R.string.configuring_network_status : R.string.configuring_child_devices);
                mStatusProgressView.setProgress(66);
            } else if (mTimeSaved) {
                mCompletingStatusLabel.setText(R.string.saving_tank_name);
                mStatusProgressView.setProgress(totalSaves == 3 ? 33 : 50);
            } else {
                mCompletingStatusLabel.setText(R.string.setting_the_time);
                mStatusProgressView.setProgress(0);
            }
        });
    }

    /**
     * Overloaded OnBackPressed function for the activity and sends a message back to the launch
     * activity ("LauncherActivity"), this is called when the hardware back button is pressed
     */
    @Override
    public void onBackPressed() {
            // super.onBackPressed() is not called, so back leaves the whole setup flow instead of
            // returning to the previous setup screen.
            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CLEAR_DISPLAY", true);
            startActivity(intent);
    }

    /**
     * Function that displays a new error screen activity ("AifiSetupErrorActivity") to the user,
     * this will show when an error occurs during the setup process of the environment
     */
    private void setupError() {
        // This activity is not finished and its flags are left unchanged. Returning to it resumes
        // at the step that failed.
        Intent intent = new Intent(getApplicationContext(), AifiSetupErrorActivity.class);
        startActivity(intent);
    }

    /**
     * Function to return the IP address of the device
     * @return String of the IP address
     */
    @Override
    public String getIpAddress() {
        return model.ipAddress;
    }
}
