/*
 * Runs device setup in an AsyncTask as a chain of asynchronous steps, each started from the
 * previous step's callback. It picks the network device (by BLE scan for the given tank's PAN ID,
 * or from the given devices), connects over BLE, and creates its network, or factory-resets and
 * reconnects if it already has one. It then reads the network's PAN ID, master key, channel and ML
 * prefix, joins the other devices and stores them in a tank. doInBackground starts the chain,
 * blocks on a one-count latch that failed or finished releases, then returns the shared mResult.
 * Each step up to addDevices first checks shouldContinue, and onProgressUpdate copies each
 * reported status into mResult and the fragment.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import androidx.annotation.Nullable;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.thread.CreateThreadNetworkFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.setup.FeatureSetupProcess;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;


public class DeviceSetupTask extends AsyncTask<DeviceSetupTaskParameters, DeviceSetupProgress, DeviceSetupTaskResult> {

    private Context mContext;
    private DeviceSetupProgressFragment mFragment;
    private DeviceSetupTaskParameters mParameters;
    /**
     * The device whose network the others join; chosen in startProcess or by the scan receiver,
     * and its panId is overwritten with the PAN ID read in getNetworkInfo.
     */
    private TDevice mNetworkDevice;
    /**
     * Released by the first of failed or finished, which lets doInBackground return; a later
     * countDown on a latch already at zero does nothing.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);
    /**
     * These four are empty until getNetworkInfo fills them from the network device; the first
     * three go to JoinerProcess, and the PAN ID and ML prefix go to a new Tank.
     */
    private byte[] mPanId = new byte[]{};
    private byte[] mMasterKey = new byte[]{};
    private byte[] mChannel = new byte[]{};
    private byte[] mMlprefix = new byte[]{};
    /** The tank the devices join, set once the network is known. */
    private Tank mTank;
    /**
     * Fails the task if no scanned device matches the tank within 10000 ms; replaced in
     * startProcess and cancelled by the scan receiver on a match.
     */
    private Timer mFailureTimer = new Timer();
    /**
     * Filled in as the steps run and returned by doInBackground, so onPostExecute gets this same
     * object.
     */
    private DeviceSetupTaskResult mResult = new DeviceSetupTaskResult();

    public DeviceSetupTask(DeviceSetupProgressFragment fragment) {

        mFragment = fragment;
        // The fragment must be attached here, since its context is read; the application context
        // is kept and used for every request and for both registering and unregistering the scan
        // receiver.
        mContext = fragment.getContext().getApplicationContext();
    }

    @Override
    protected DeviceSetupTaskResult doInBackground(DeviceSetupTaskParameters... params) {

        try {
            System.out.println("Execute Process");
            mParameters = params[0];
            startProcess();
            // The steps continue in callbacks; this thread waits here until failed or finished
            // releases the latch. If interrupted, the partly filled mResult is returned.
            mLatch.await();
        } catch (InterruptedException e) {
            System.out.println(e.getMessage());
        }

        return mResult;
    }

    @Override
    protected void onProgressUpdate(DeviceSetupProgress... values) {
        super.onProgressUpdate(values);
        // The steps below call this directly to report progress; it keeps the latest status in
        // mResult, so after a failure the result shows the last step reported (CONNECT if none
        // was).
        mResult.status = values[0].getStatus();
        mFragment.setStatus(values[0]);
    }

    @Override
    protected void onPostExecute(DeviceSetupTaskResult result) {
        super.onPostExecute(result);
        mFragment.setResult(mResult);
    }

    //
    //  Start Process
    //
    private void startProcess() {

        if (shouldContinue()) {
            System.out.println("Start Process");
            // With a tank given, the network device is found by scanning for a peripheral on the
            // tank's PAN ID.
            if (mParameters.tank != null) {
                mFailureTimer = new Timer();
                mFailureTimer.schedule(new TimerTask() {
                    public void run() {
                        // No device of the tank was found, so the scan updates are not wanted.
                        mContext.unregisterReceiver(mScanningBroadcastReceiver);
                        failed("createNetwork Timer", null);
                    }
                }, 10000);

                // The receiver is registered before the scan starts so that updates from the start
                // of the scan reach it.
                mContext.registerReceiver(mScanningBroadcastReceiver,
                        new IntentFilter(BluetoothCentral.ACTION_BLE_SCAN_UPDATED), Context.RECEIVER_NOT_EXPORTED);

                BluetoothCentral.startScan(10000);
            } else if (mParameters.devices.size() > 0) {
                // Without a tank, the first device that already has a valid PAN ID is used, so its
                // existing network is read; if none has one, the first device is used and a
                // network is created on it.
                mNetworkDevice = mParameters.devices.get(0);
                for (TDevice device : mParameters.devices) {
                    if (Tank.isValidPanId(device.panId)) {
                        mNetworkDevice = device;
                        break;
                    }
                }
                connectToNetwork();
            } else {
                // No tank and an empty device list: there is nothing to set up.
                failed("startProcess", null);
            }
        }
    }

    //
    //  Scanning Broadcast Receiver
    //
    private BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shouldContinue()) {
                for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
                    // Peripherals without a device are skipped so the rest are still checked.
                    TDevice device = (TDevice) peripheral.getDevice();
                    // A match is a scanned device whose panId equals the tank's PAN ID.
                    if (device != null && mParameters.tank != null && mParameters.tank.getPanId() == device.panId) {
                        // The timer is cancelled and the receiver unregistered before connecting,
                        // so neither the timeout nor a later scan update can start a second path;
                        // the return stops at the first match.
                        mFailureTimer.cancel();
                        mContext.unregisterReceiver(mScanningBroadcastReceiver);
                        mNetworkDevice = device;
                        connectToNetwork();
                        return;
                    }
                }
            }
        }
    };

    //
    //  Connect To Network
    //
    private void connectToNetwork() {

        if (shouldContinue()) {
            System.out.println("Connect To Network");
            Connector.create(mNetworkDevice, M.Connection.BLE, device -> {
                if (device != null) {
                    // A null device means the BLE connection failed. With an invalid PAN ID a
                    // network is created; otherwise the device's network is read.
                    if (!Tank.isValidPanId(mNetworkDevice.panId)) {
                        createNetwork();
                    } else {
                        getNetworkInfo();
                    }
                } else {
                    failed("connectToNetwork", null);
                }
            });
        }
    }

    //
    //  Create Network
    //
    private void createNetwork() {

        if (shouldContinue()) {
            // Checked again here; with a valid PAN ID the network is read instead of created.
            if (!Tank.isValidPanId(mNetworkDevice.panId)) {
                System.out.println("Create Network");
                onProgressUpdate(new DeviceSetupProgress(DeviceSetupProgressFragment.Status.CREATE_NETWORK));
                CreateThreadNetworkFsciRequest request = new CreateThreadNetworkFsciRequest(mNetworkDevice, new ResponseListener() {
                    @Override
                    public void handleResponse(Response response) {
                        FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                        System.out.println("Response Code: " + confirmResponse.getResponseCode());
                        if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            // The device confirms once its network is up.
                            getNetworkInfo();
                        } else if (confirmResponse.getResponseCode() == Response.ResponseCode.THR_GET_ATTR_ALREADY_CREATED ||
                                    confirmResponse.getResponseCode() == Response.ResponseCode.THR_GET_ATTR_ALREADY_CONNECTED) {
                            // The device reports a network already created or joined, so it is
                            // factory reset and reconnected, and connectToNetwork then checks its
                            // PAN ID again.
                            factoryReset();
                        } else {
                            failed("createNetwork", confirmResponse.getResponseCode());
                        }
                    }
                });
                Comm.sendRequest(mContext, request);
            } else {
                getNetworkInfo();
            }
        }
    }

    //
    //  Factory Reset
    //
    private void factoryReset() {

        if (shouldContinue()) {
            System.out.println("Factory Reset");
            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(mNetworkDevice, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        // After the reset the device is disconnected, and 500 ms later
                        // connectToNetwork runs again on a new connection; the timer cancels
                        // itself so its thread ends.
                        Comm.disconnect(mNetworkDevice);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            public void run() {
                                timer.cancel();
                                connectToNetwork();
                            }
                        }, 500);
                    } else {
                        failed("factoryReset", confirmResponse.getResponseCode());
                    }
                }
            });
            // The Reset attribute is set to one value holding the single Factory byte.
            request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
            Comm.sendRequest(mContext, request);
        }
    }

    //
    //  Get Network Info
    //
    private void getNetworkInfo() {

        if (shouldContinue()) {
            System.out.println("Get Network Info");
            onProgressUpdate(new DeviceSetupProgress(DeviceSetupProgressFragment.Status.GET_NETWORK_INFO));
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(mNetworkDevice, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    GetC2AttrFsciResponse attrResponse = new GetC2AttrFsciResponse(response);
                    if (attrResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        java.util.List<byte[]> panId = attrResponse.getAttributeValue(M.C2Attribute.PanID);
                        java.util.List<byte[]> masterKey = attrResponse.getAttributeValue(M.C2Attribute.NetworkMasterKey);
                        java.util.List<byte[]> channel = attrResponse.getAttributeValue(M.C2Attribute.Channel);
                        java.util.List<byte[]> mlPrefix = attrResponse.getAttributeValue(M.C2Attribute.MLPrefix);
                        // All four attributes must be present, and the ML prefix value must be
                        // exactly 24 bytes, since byte 16 is read below. Only the first value of
                        // each attribute is used.
                        if (panId == null || masterKey == null || channel == null || mlPrefix == null
                                || mlPrefix.size() <= 0 || mlPrefix.get(0).length != 24) {
                            failed("getNetworkInfo 1", attrResponse.getResponseCode());
                        } else {
                            mPanId = panId.get(0);
                            mMasterKey = masterKey.get(0);
                            mChannel = channel.get(0);
                            // The ML prefix keeps the first (byte 16 / 8) bytes of the value; for
                            // example, with byte 16 equal to 64 the first 8 bytes are kept.
                            int length = mlPrefix.get(0)[16] / 8;
                            mMlprefix = Arrays.copyOfRange(mlPrefix.get(0), 0, length);
                            // The network device's panId is set from the read PAN ID bytes, the
                            // same value used for a new tank below.
                            mNetworkDevice.panId = ByteUtilities.getShort(mPanId);

                            setupNetworkDevice();
                        }
                    } else {
                        failed("getNetworkInfo 2", attrResponse.getResponseCode());
                    }
                }
            });
            request.addAttribute(M.C2Attribute.PanID);
            request.addAttribute(M.C2Attribute.NetworkMasterKey);
            request.addAttribute(M.C2Attribute.Channel);
            request.addAttribute(M.C2Attribute.MLPrefix);
            Comm.sendRequest(mContext, request);
        }
    }

    //
    //  Setup Network Device
    //
    private void setupNetworkDevice() {

        if (shouldContinue()) {
            // The tank that the devices join: the one given, or a new one on the network device's
            // network, whose tank group is 1 since the network is new. It is stored in finished().
            if (mParameters.tank != null && TankList.list(mContext).getTanks().indexOf(mParameters.tank) != -1) {
                mTank = mParameters.tank;
                addDevices();
            } else {
                // The new tank starts with no devices; finished() later adds the joined devices
                // and the network device to it.
                mTank = new Tank(mParameters.name, new List<>(), mMlprefix, ByteUtilities.getShort(mPanId));
                mTank.group = 1;
                // The other devices are added only after FeatureSetupProcess reports NO_ERROR for
                // the new tank and network device.
                FeatureSetupProcess.start(mContext, mTank, mNetworkDevice, true, response -> {
                    if (response.response_code == Response.ResponseCode.NO_ERROR) {
                        addDevices();
                    } else {
                        failed("setupNetworkDevice", response.response_code);
                    }
                });
            }
        }
    }

    //
    //  Add Devices
    //
    private void addDevices() {

        if (shouldContinue()) {
            System.out.println("Add Devices");
            onProgressUpdate(new DeviceSetupProgress(DeviceSetupProgressFragment.Status.ADD_DEVICES));

            // Every other device is joined with the PAN ID, master key and channel read from the
            // network device, then gets the tank's group.
            JoinerProcess process = new JoinerProcess(mNetworkDevice, mTank, mPanId, mMasterKey, mChannel);

            List<TDevice> joinDevices = new List<>();
            for (TDevice device : mParameters.devices) {
                // The network device is excluded by equals, since it already is on the network;
                // finished() adds it to the tank only when the tank is new.
                if (!device.equals(mNetworkDevice)) {
                    joinDevices.add(device);
                }
            }

            // progress reports a device to the fragment; completed stores both lists in mResult
            // and finishes. A cancelled task or destroyed fragment makes both callbacks do
            // nothing.
            process.start(this, mContext, joinDevices, new JoinerProcess.JoinerProcessCallback() {
                @Override
                public void progress(TDevice device) {
                    if (shouldContinue()) {
                        onProgressUpdate(new DeviceSetupProgress(DeviceSetupProgressFragment.Status.ADD_DEVICES, device));
                    }
                }

                @Override
                public void completed(List<TDevice> successfulDevices, List<TDevice> failedDevices) {
                    if (shouldContinue()) {
                        mResult.successfulDevices = successfulDevices;
                        mResult.failedDevices = failedDevices;
                        finished();
                    }
                }
            });
        }
    }

    //
    //  Failed
    //
    private void failed(String type, @Nullable Response.ResponseCode responseCode) {

        System.out.println("Failed: " + type + " " + (responseCode == null ? "" : responseCode));

        // Releases the latch without touching mResult.status, so the result keeps the last
        // reported status, then disconnects the network device if one was chosen.
        mLatch.countDown();

        if (mNetworkDevice != null) {
            Comm.disconnect(mNetworkDevice);
        }
    }

    //
    //  Finished
    //
    private void finished() {

        System.out.println("Success");
        // FINISHED is set directly, not through onProgressUpdate, so the fragment only sees it in
        // the result.
        mResult.status = DeviceSetupProgressFragment.Status.FINISHED;

        TankList tankList = TankList.list(mContext);
        // Identity check: mTank is the given tank object only when setupNetworkDevice found it in
        // the tank list; otherwise it is the new tank, which is added to the list and selected.
        if (mTank != mParameters.tank) {
            // A new tank. This is the same list as mResult.successfulDevices, so the network
            // device also appears among the successful devices in the result.
            List<TDevice> devices = mResult.successfulDevices;
            devices.add(mNetworkDevice);
            mTank.devices.addAll(devices);
            mTank.updateDevices();
            tankList.addTank(mContext, mTank);
            tankList.selectTank(mContext, mTank);
        } else {
            // For an existing tank only the joined devices are added, then the list is saved.
            mTank.getDevices().addAll(mResult.successfulDevices);
            mTank.updateDevices();
            tankList.save(mContext);
        }
        mResult.tank = mTank;
        // The latch is released only after the tank is stored and set in mResult, so
        // doInBackground returns a complete result.
        mLatch.countDown();

        if (mNetworkDevice != null) {
            Comm.disconnect(mNetworkDevice);
        }
    }

    //
    //  Should Continue
    //
    private boolean shouldContinue() {
        // False once the task is cancelled or not running, or once the fragment is destroyed; each
        // step checks this first, so the chain stops at the next step.
        return !isCancelled() && getStatus() == AsyncTask.Status.RUNNING && !mFragment.isDestroyed();
    }
}
