package com.mivivio.prime.pump.deviceSetup.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.thread.CreateThreadNetworkFsciRequest;
import com.c2.comm.requests.thread.FactoryResetFsciRequest;
import com.c2.comm.requests.thread.IfConfigFsciRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.responses.indications.EventNwkCreateFsciResponse;
import com.c2.comm.responses.thread.IfConfigFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.google.gson.Gson;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.javatuples.Triplet;

/**
 * Runs device setup as a chain of asynchronous callbacks. doInBackground only blocks until
 * failed() or finished() releases mLatch, then returns mResult.
 */
public class DeviceSetupTask extends AsyncTask<DeviceSetupTaskParameters, DeviceSetupProgress, DeviceSetupTaskResult> {

    /**
     * Application context, because receivers registered here can outlive the fragment.
     */
    private Context mContext;
    private DeviceSetupProgressFragment mFragment;
    private DeviceSetupTaskParameters mParameters;
    private TDevice mNetworkDevice;
    /**
     * Count of 1: the first of failed() or finished() releases doInBackground.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);
    /**
     * Empty until getNetworkInfo reads PAN ID, master key, channel and ML prefix from the network
     * device.
     */
    private byte[] mPanId = new byte[]{};
    private byte[] mMasterKey = new byte[]{};
    private byte[] mChannel = new byte[]{};
    private byte[] mMlprefix = new byte[]{};
    private Timer mFailureTimer = new Timer();
    private DeviceSetupTaskResult mResult = new DeviceSetupTaskResult();

    public DeviceSetupTask(DeviceSetupProgressFragment fragment) {

        mFragment = fragment;
        mContext = fragment.getContext().getApplicationContext();
    }

    @Override
    protected DeviceSetupTaskResult doInBackground(DeviceSetupTaskParameters... params) {

        try {
            System.out.println("Execute Process");
            // Only the first parameter object is used.
            mParameters = params[0];
            startProcess();
            // Blocks until a step succeeds to the end or fails. The steps themselves run on
            // callbacks and timers.
            mLatch.await();
        } catch (InterruptedException e) {
            System.out.println(e.getMessage());
        }

        return mResult;
    }

    @Override
    protected void onProgressUpdate(DeviceSetupProgress... values) {
        super.onProgressUpdate(values);
        // Records the last step reached, so a failed result still reports where setup stopped.
        mResult.status = values[0].getStatus();
        mFragment.setStatus(values[0]);
    }

    @Override
    protected void onPostExecute(DeviceSetupTaskResult result) {
        super.onPostExecute(result);
        // Passes the field rather than the argument, though doInBackground returns the same
        // object.
        mFragment.setResult(mResult);
    }

    //
    //  Start Process
    //
    private void startProcess() {

        if (shouldContinue()) {
            System.out.println("Start Process");
            // A tank means joining its existing network. Scan for a device carrying that tank's
            // PAN ID and give up after 10 s, matching the scan length.
            if (mParameters.tank != null) {
                mFailureTimer = new Timer();
                mFailureTimer.schedule(new TimerTask() {
                    public void run() {
                        failed("createNetwork Timer", null);
                    }
                }, 10000);

                mContext.registerReceiver(mScanningBroadcastReceiver,
                        new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));

                BluetoothCentral.startScan(mContext, 10000);
            } else if (mParameters.devices.size() > 0) {
                // Without a tank, prefer the first device that already has a valid PAN ID.
                // Otherwise fall back to the first device, which will create the network.
                mNetworkDevice = mParameters.devices.get(0);
                for (TDevice device : mParameters.devices) {
                    if (Tank.isValidPanId(device.getPanId())) {
                        mNetworkDevice = device;
                        break;
                    }
                }
                connectToNetwork();
            } else {
                // Neither a tank nor any device to use.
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
                    try {
                        // Peripherals that cannot be turned into a TDevice are skipped so the rest
                        // are still checked.
                        TDevice device = new TDevice(peripheral);
                        if (mParameters.tank != null && mParameters.tank.getPanId() == device.getPanId()) {
                            // Stops the timer and the receiver before connecting, so a later scan
                            // update cannot start a second connection.
                            mFailureTimer.cancel();
                            mContext.unregisterReceiver(mScanningBroadcastReceiver);
                            mNetworkDevice = device;
                            connectToNetwork();
                            return;
                        }
                    } catch (InvalidClassException ignored) {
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
            Comm.getConnectionType(mContext, mNetworkDevice, new ConnectionTypeListener() {
                @Override
                public void connected(M.Connection connection) {
                    // A device with a valid PAN ID already runs a network, so its settings are
                    // read. Otherwise a network is created on it.
                    if (connection != M.Connection.NONE) {
                        if (!Tank.isValidPanId(mNetworkDevice.getPanId())) {
                            createNetwork();
                        } else {
                            getNetworkInfo();
                        }
                    } else {
                        failed("connectToNetwork", null);
                    }
                }
            });
        }
    }

    //
    //  Create Network
    //
    private void createNetwork() {

        if (shouldContinue()) {
            // Checks the PAN ID again; with a valid one, creation is skipped and the network is
            // read directly.
            if (!Tank.isValidPanId(mNetworkDevice.getPanId())) {
                System.out.println("Create Network");
                onProgressUpdate(new DeviceSetupProgress(DeviceSetupProgressFragment.Status.CREATE_NETWORK));
                // Registered before the request is sent, so the network-created event that arrives
                // after the confirm is not missed.
                mContext.registerReceiver(mResponseReceiver,
                        new IntentFilter("com.mivivio.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"));
                CreateThreadNetworkFsciRequest request = new CreateThreadNetworkFsciRequest(mNetworkDevice, new ResponseListener() {
                    @Override
                    public void handleResponse(Response response) {
                        FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                        System.out.println("Response Code: " + confirmResponse.getResponseCode());
                        if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                            // NO_ERROR only confirms the request. The network counts as up only
                            // when mResponseReceiver sees the create event, allowed 20 s.
                            mFailureTimer = new Timer();
                            mFailureTimer.schedule(new TimerTask() {
                                public void run() {
                                    failed("createNetwork Timer", null);
                                }
                            }, 20000);
                        } else if (confirmResponse.getResponseCode() == Response.ResponseCode.THR_GET_ATTR_ALREADY_CREATED ||
                                    confirmResponse.getResponseCode() == Response.ResponseCode.THR_GET_ATTR_ALREADY_CONNECTED) {
                            // The device already has a network or is connected to one. It is reset
                            // and the connection is retried.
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
            FactoryResetFsciRequest request = new FactoryResetFsciRequest(mNetworkDevice, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        // Disconnects, then reconnects after 500 ms. connectToNetwork then chooses
                        // again between creating the network and reading it.
                        Comm.disconnect(mNetworkDevice);
                        new Timer().schedule(new TimerTask() {
                            public void run() {
                                connectToNetwork();
                            }
                        }, 500);
                    } else {
                        failed("factoryReset", confirmResponse.getResponseCode());
                    }
                }
            });
            Comm.sendRequest(mContext, request);
        }
    }

    //
    //  Response Broadcast Receiver
    //
    private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseString = intent.getStringExtra("com.mivivio.comm.bluetooth.KEY_RESPONSE");
            if (responseString != null) {
                Response response = new Gson().fromJson(responseString, Response.class);
                // Only responses with this opcode in the FSCI_Confirm group are read as a
                // network-create event. Any other status is ignored and leaves the 20 s timer
                // running.
                if (response != null && response.getOpCode() == 0x51 && response.getOpGroup() == M.FSCI_Confirm) {
                    EventNwkCreateFsciResponse eventResponse = new EventNwkCreateFsciResponse(response);
                    System.out.println("NwkEventCreate Status: " + eventResponse.getStatus());
                    if (eventResponse.getStatus() == EventNwkCreateFsciResponse.Status.Success) {
                        mFailureTimer.cancel();
                        mContext.unregisterReceiver(mResponseReceiver);
                        getAddresses();
                    }
                }
            }
        }
    };


    //
    //  Get Addresses
    //
    private void getAddresses() {

        if (shouldContinue()) {
            System.out.println("Get Addresses");
            IfConfigFsciRequest request = new IfConfigFsciRequest(mNetworkDevice, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    IfConfigFsciResponse ifConfigResponse = new IfConfigFsciResponse(response);
                    if (ifConfigResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        // Only the first address list in the response is applied to the device.
                        for (IPv6 address : ifConfigResponse.getAddresses().get(0)) {
                            mNetworkDevice.updateAddress(address);
                        }
                        getNetworkInfo();
                    } else {
                        failed("getAddresses", ifConfigResponse.getResponseCode());
                    }
                }
            });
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
                        // The response carries both the BasicInfoProcess attributes and the four
                        // network attributes below. BasicInfoProcess parses its own part first.
                        ArrayList<Triplet<M.C2Attribute, Integer, ArrayList<byte[]>>> attributeValues = attrResponse.getAttributeValues();
                        BasicInfoProcess.parse(mNetworkDevice, attributeValues);

                        Triplet<M.C2Attribute, Integer, ArrayList<byte[]>> panIdTriplet = null;
                        Triplet<M.C2Attribute, Integer, ArrayList<byte[]>> masterKeyTriplet = null;
                        Triplet<M.C2Attribute, Integer, ArrayList<byte[]>> channelTriplet = null;
                        Triplet<M.C2Attribute, Integer, ArrayList<byte[]>> mlPrefixTriplet = null;
                        // Only the first value of each attribute is used later.
                        for (Triplet<M.C2Attribute, Integer, ArrayList<byte[]>> triplet : attributeValues) {
                            switch (triplet.getValue0()) {
                                case PanID:
                                    panIdTriplet = triplet;
                                    break;
                                case NetworkMasterKey:
                                    masterKeyTriplet = triplet;
                                    break;
                                case Channel:
                                    channelTriplet = triplet;
                                    break;
                                case MLPrefix:
                                    mlPrefixTriplet = triplet;
                                    break;
                            }
                        }
                        // All four attributes must be present, and the ML prefix value must be
                        // exactly 24 bytes, since byte 16 is read below.
                        if (panIdTriplet == null || masterKeyTriplet == null || channelTriplet == null ||
                                mlPrefixTriplet == null || mlPrefixTriplet.getValue2().size() <= 0 || mlPrefixTriplet.getValue2().get(0).length != 24) {
                            failed("getNetworkInfo 1", attrResponse.getResponseCode());
                        } else {
                            mPanId = panIdTriplet.getValue2().get(0);
                            mMasterKey = masterKeyTriplet.getValue2().get(0);
                            mChannel = channelTriplet.getValue2().get(0);
                            // Byte 16 is read as the prefix length in bits. For example, 64 / 8
                            // copies the first 8 bytes. A length that is not a multiple of 8 is
                            // rounded down.
                            int length = mlPrefixTriplet.getValue2().get(0)[16] / 8;
                            mMlprefix = Arrays.copyOfRange(mlPrefixTriplet.getValue2().get(0), 0, length);

                            addDevices();
                        }
                    } else {
                        failed("getNetworkInfo 2", attrResponse.getResponseCode());
                    }
                }
            });
            // BasicInfoProcess adds its attributes to the same request, so one round trip serves
            // both parsers.
            BasicInfoProcess.setup(request);
            request.addAttribute(M.C2Attribute.PanID);
            request.addAttribute(M.C2Attribute.NetworkMasterKey);
            request.addAttribute(M.C2Attribute.Channel);
            request.addAttribute(M.C2Attribute.MLPrefix);
            Comm.sendRequest(mContext, request);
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
            // network device.
            JoinerProcess process = new JoinerProcess(mNetworkDevice, mPanId, mMasterKey, mChannel);

            ArrayList<TDevice> joinDevices = new ArrayList<>();
            for (TDevice device : mParameters.devices) {
                // The network device is excluded by equals(), since it already runs the network.
                if (!device.equals(mNetworkDevice)) {
                    joinDevices.add(device);
                }
            }

            process.start(this, mContext, joinDevices, new JoinerProcess.JoinerProcessCallback() {
                @Override
                public void progress(TDevice device) {
                    if (shouldContinue()) {
                        onProgressUpdate(new DeviceSetupProgress(DeviceSetupProgressFragment.Status.ADD_DEVICES, device));
                    }
                }

                @Override
                public void completed(ArrayList<TDevice> successfulDevices, ArrayList<TDevice> failedDevices) {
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
        mResult.status = DeviceSetupProgressFragment.Status.FINISHED;

        TankList tankList = TankList.list(mContext);
        // A new tank is created when none was given, or when the given tank is no longer in the
        // list.
        if (mParameters.tank == null || tankList.getTanks().indexOf(mParameters.tank) == -1) {
            // This is the same list as mResult.successfulDevices, so the network device also
            // appears among the successful devices in the result.
            ArrayList<TDevice> devices = mResult.successfulDevices;
            devices.add(mNetworkDevice);
            // The PAN ID bytes are stored as a short.
            Tank tank = new Tank(mParameters.name, devices, mMlprefix, ByteUtilities.getShort(mPanId));
            tankList.addTank(mContext, tank);
            tankList.selectTank(mContext, tank);
            mResult.tank = tank;
        } else {
            int tankIndex = tankList.getTanks().indexOf(mParameters.tank);
            // Appends the joined devices to the stored tank, refreshes it and saves the list.
            tankList.get(tankIndex).getDevices().addAll(mResult.successfulDevices);
            tankList.get(tankIndex).updateDevices();
            tankList.save(mContext);
            mResult.tank = tankList.get(tankIndex);
        }
        // Status and tank are set before the latch is released, so onPostExecute sees them.
        mLatch.countDown();

        if (mNetworkDevice != null) {
            Comm.disconnect(mNetworkDevice);
        }
    }

    //
    //  Should Continue
    //
    private boolean shouldContinue() {
        // Every step checks this. Once the task is cancelled or no longer RUNNING, or the fragment
        // is destroyed, the chain stops without starting the next step.
        return !isCancelled() && getStatus() == AsyncTask.Status.RUNNING && !mFragment.isDestroyed();
    }
}
