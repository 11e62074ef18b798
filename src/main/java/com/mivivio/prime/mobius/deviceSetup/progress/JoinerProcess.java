/*
 * Drives each device in a set through the steps needed to put it on a Thread network, one device
 * at a time, and reports the results through a callback. start() records every device as NONE and
 * calls nextDevice(), which picks a waiting device and sends it down a chain of async steps:
 * connect, factory reset, reconnect, read its extended address, write the network settings, have
 * the network device add it as a joiner, join, then group setup. Each step writes the device's
 * status into the shared mDevices table before it sends its request, and its response handler
 * calls the next step or failed(). success() and failed() call nextDevice() again, and when no
 * device is waiting or busy it calls completed(). Every step first checks the AsyncTask, so
 * cancelling the task stops the chain at the next step.
 */
package com.mivivio.prime.mobius.deviceSetup.progress;

import android.content.Context;
import android.os.AsyncTask;
import androidx.annotation.Nullable;

import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.Connection;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.thread.AddJoinerThreadFsciRequest;
import com.c2.comm.requests.thread.JoinThreadNetworkFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.setup.FeatureSetupProcess;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class JoinerProcess {
    /**
     * Where a device is in the join chain; the steps run in declaration order from CONNECT to
     * SET_GROUP, and any step can end in FAILED instead.
     */
    private enum JoinerStatus {
        NONE,
        CONNECT,
        FACTORY_RESET,
        CONNECT2,
        GET_INFO,
        SET_INFO,
        ADD_JOINER,
        JOIN,
        SET_GROUP,
        SUCCESS,
        FAILED;

        /**
         * A device is busy only while one of its steps is running, so NONE, SUCCESS and FAILED do
         * not count toward the MAX_PROCESSES limit in nextDevice().
         */
        public boolean isBusy() {
            switch (this) {
                case NONE:
                case SUCCESS:
                case FAILED:
                    return false;
                case CONNECT:
                case FACTORY_RESET:
                case CONNECT2:
                case GET_INFO:
                case SET_INFO:
                case ADD_JOINER:
                case JOIN:
                case SET_GROUP:
                // Any status added later counts as busy unless it is listed above.
                default:
                    return true;
            }
        }
    }
    /**
     * With a limit of 1, nextDevice() starts a device only when no other device is between CONNECT
     * and SET_GROUP.
     */
    private static final int MAX_PROCESSES = 1;
    /**
     * Picks the wait between the factory-reset confirmation and the reconnect: 500 ms when true,
     * 5000 ms when false.
     */
    private static final boolean DO_FULL_RESET = true;
    /**
     * Holds one status per device and is the only record of progress; nextDevice() rebuilds the
     * succeeded and failed lists from it each time.
     */
    private Hashtable<TDevice, JoinerStatus> mDevices = new Hashtable<>();
    /**
     * The device already on the network; only the add-joiner request goes to it, and every other
     * request goes to the joining device.
     */
    private TDevice mNetworkDevice;
    private Tank mTank;
    /**
     * The PAN ID, master key and channel are written to each joiner as raw bytes; mPanId is also
     * read as a short to compare with and update TDevice.panId.
     */
    private byte[] mPanId;
    private byte[] mMasterKey;
    private byte[] mChannel;
    private Context mContext;
    /**
     * Only its cancelled flag and status are read, through shouldContinue().
     */
    private AsyncTask mTask;
    private JoinerProcessCallback mCallback;

    /**
     * completed() runs once, when no device is left waiting or busy; progress() runs just before a
     * device starts its connect step.
     */
    interface JoinerProcessCallback {
        void completed(List<TDevice> devices, List<TDevice> failedDevices);

        void progress(TDevice device);
    }

    JoinerProcess(TDevice networkDevice, Tank tank, byte[] panId, byte[] masterKey, byte[] channel) {
        this.mNetworkDevice = networkDevice;
        this.mTank = tank;
        this.mPanId = panId;
        this.mMasterKey = masterKey;
        this.mChannel = channel;
    }

    /**
     * Start the process of commanding devices to add to network
     */
    public void start(AsyncTask task, Context context, final List<TDevice> joinerDevices, JoinerProcessCallback callback) {
        this.mContext = context;
        this.mTask = task;

        // A device that equals one already in the table replaces that entry, so it is tracked only
        // once, and the table is never cleared, so devices from an earlier start() stay tracked.
        for (TDevice device : joinerDevices) {
            mDevices.put(device, JoinerStatus.NONE);
        }

        this.mCallback = callback;

        nextDevice("start");
    }

    private void nextDevice(String from) {
        if (shouldContinue()) {
            System.out.println("Next Device:" + from);
            int busyCount = 0;
            TDevice nextDevice = null;
            List<TDevice> succeeded = new List<>();
            List<TDevice> failed = new List<>();
            // Hashtable iteration order is undefined, so the NONE device chosen below is not
            // necessarily the first one in the caller's list.
            for (Map.Entry<TDevice, JoinerStatus> entry : mDevices.entrySet()) {
                if (entry.getValue().isBusy()) {
                    busyCount++;
                }
                if (entry.getValue() == JoinerStatus.NONE && nextDevice == null) {
                    nextDevice = entry.getKey();
                }
                if (entry.getValue() == JoinerStatus.SUCCESS) {
                    succeeded.add(entry.getKey());
                }
                if (entry.getValue() == JoinerStatus.FAILED) {
                    failed.add(entry.getKey());
                }
            }

            // Nothing is running and nothing is waiting, so every device has ended in SUCCESS or
            // FAILED.
            if (busyCount == 0 && nextDevice == null) {
                System.out.println("Callback with success count: " + succeeded.size() + " and failure count: " + failed.size());
                mCallback.completed(succeeded, failed);
            } else if (nextDevice != null && busyCount < MAX_PROCESSES) {
                // A device whose panId already equals the target PAN ID is marked successful
                // without connecting, and progress() is not called for it.
                if (nextDevice.panId == ByteUtilities.getShort(mPanId)) {
                    success(nextDevice);
                } else {
                    mCallback.progress(nextDevice);
                    // startAdd() sets the device to CONNECT before it returns, so the call on the
                    // next line counts one busy device and, with a limit of 1, starts nothing
                    // else.
                    startAdd(nextDevice);
                    nextDevice("nextDevice");
                }
            }
        }
    }

    /**
     * Connect to the device and reset it before commanding it to join the network
     */
    private void startAdd(final TDevice device) {
        if (shouldContinue()) {
            // The status must be set before the async connect so that a nextDevice() pass already
            // sees this device as busy.
            mDevices.put(device, JoinerStatus.CONNECT);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            Connector.create(device, Connection.BLE, connected -> {
                    // A null connection means the BLE connect failed.
                    if (connected == null) {
                        failed(device, "startAdd", null);
                    } else {
                        factoryReset(device);
                    }
            });
        }
    }

    private void factoryReset(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.FACTORY_RESET);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            final SetC2AttrFsciRequest factoryResetFsciRequest = new SetC2AttrFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    final FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);
                    if (fsciConfirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        // The reset drops the link, so the device is disconnected and reconnected
                        // after a delay, through connect() and its CONNECT2 status.
                        Comm.disconnect(device);
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling the Timer inside the task ends its thread after this
                                // single run; connect() then runs on that thread.
                                timer.cancel();
                                connect(device);
                            }
                        }, DO_FULL_RESET ? 500 : 5000);
                    } else {
                        failed(device, "factoryReset", fsciConfirmResponse.getResponseCode());
                    }
                }
            });

            // One attribute whose single value is the one-byte factory-reset code.
            factoryResetFsciRequest.addAttribute(C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
            Comm.sendRequest(mContext, factoryResetFsciRequest);
        }
    }

    private void connect(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.CONNECT2);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            Connector.create(device, Connection.BLE, connected -> {
                    if (connected == null) {
                        failed(device, "connect", null);
                    } else {
                        getInfo(device);
                    }
            });
        }
    }

    private void getInfo(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.GET_INFO);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            GetC2AttrFsciRequest getC2AttrFsciRequest = new GetC2AttrFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    GetC2AttrFsciResponse getC2AttrFsciResponse = new GetC2AttrFsciResponse(response);
                    java.util.List<byte[]> eui = getC2AttrFsciResponse.getAttributeValue(C2Attribute.IEEExtendedAddress);
                    // Fails unless the read succeeded and returned at least one value; the first
                    // value is used as the device's extended address.
                    if (getC2AttrFsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR && eui != null && eui.size() > 0) {
                        setInfo(device, eui.get(0));
                    } else {
                        failed(device, "getInfo", getC2AttrFsciResponse.getResponseCode());
                    }
                }
            });
            getC2AttrFsciRequest.addAttribute(C2Attribute.IEEExtendedAddress);
            Comm.sendRequest(mContext, getC2AttrFsciRequest);
        }
    }

    private void setInfo(final TDevice device, final byte[] eui) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.SET_INFO);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            // Builds a 32-byte PSKd: the decimal text of a random double is copied to the front
            // and the remaining bytes stay zero. For example, "0.123" fills 5 bytes and leaves 27
            // zeros.
            final byte[] randomPskd = new byte[32];
            Arrays.fill(randomPskd, (byte) 0x00);
            byte[] bytes = String.valueOf(new SecureRandom().nextDouble()).getBytes();
            System.arraycopy(bytes, 0, randomPskd, 0, bytes.length);
            SetC2AttrFsciRequest setC2AttrFsciRequest = new SetC2AttrFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        addJoiner(device, eui, randomPskd);
                    } else {
                        failed(device, "setInfo", confirmResponse.getResponseCode());
                    }
                }
            });
            // All seven attributes go in one request, so a single confirmation covers all of them.
            setC2AttrFsciRequest.addAttribute(C2Attribute.MeshCopActiveTimestamp, new byte[][]{{0,0,0,0,0,0,0,0}});
            setC2AttrFsciRequest.addAttribute(C2Attribute.NVMRestoreAutoStart, new byte[][]{{1}});
            setC2AttrFsciRequest.addAttribute(C2Attribute.PanID, new byte[][]{mPanId});
            setC2AttrFsciRequest.addAttribute(C2Attribute.NetworkMasterKey, new byte[][]{mMasterKey});
            setC2AttrFsciRequest.addAttribute(C2Attribute.Channel, new byte[][]{mChannel});
            setC2AttrFsciRequest.addAttribute(C2Attribute.IsDeviceCommissioned, new byte[][]{{1}});
            // The same randomPskd array is passed on to addJoiner(), so the network device admits
            // the joiner with the credential just written to it.
            setC2AttrFsciRequest.addAttribute(C2Attribute.PSKd, new byte[][]{randomPskd});
            Comm.sendRequest(mContext, setC2AttrFsciRequest);

        }
    }

    private void addJoiner(final TDevice device, final byte[] eui, final byte[] pskd) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.ADD_JOINER);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            // This request goes to mNetworkDevice with the joiner's extended address and PSKd;
            // only after it is confirmed is the joiner told to join.
            AddJoinerThreadFsciRequest addJoinerThreadFsciRequest = new AddJoinerThreadFsciRequest(mNetworkDevice, eui, pskd, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        sendJoin(device);
                    } else {
                        failed(device, "addJoiner", confirmResponse.getResponseCode());
                    }
                }
            });
            Comm.sendRequest(mContext, addJoinerThreadFsciRequest);

        }
    }

    private void sendJoin(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.JOIN);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            final JoinThreadNetworkFsciRequest joinThreadNetworkFsciRequest = new JoinThreadNetworkFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    // The device confirms once it has joined.
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        setGroup(device);
                    } else {
                        failed(device, "sendJoin", confirmResponse.getResponseCode());
                    }
                }
            });
            Comm.sendRequest(mContext, joinThreadNetworkFsciRequest);
        }
    }

    /**
     * The joined device gets the tank's group, so group requests to the tank reach it.
     */
    private void setGroup(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.SET_GROUP);
            System.out.println(device.serialNumber + ": " + mDevices.get(device));
            // Group setup runs against the joined device for the tank given to the constructor.
            FeatureSetupProcess.start(mContext, mTank, device, true, response -> {
                if (response.response_code == Response.ResponseCode.NO_ERROR) {
                    // Storing the new PAN ID means a later run skips this device through the panId
                    // check in nextDevice().
                    device.panId = ByteUtilities.getShort(mPanId);
                    success(device);
                } else {
                    failed(device, "setGroup", response.response_code);
                }
            });
        }
    }

    private void success(TDevice device) {
        if (shouldContinue()) {
            // The link is released before nextDevice() so the next device can connect.
            Comm.disconnect(device);
            mDevices.put(device, JoinerStatus.SUCCESS);
            nextDevice("Joiner Process Success " + device.serialNumber.toUpperCase());
        }
    }

    private void failed(TDevice device, String type, @Nullable Response.ResponseCode responseCode) {
        // The failure is logged even after the task has stopped, but the status is then left
        // unchanged and completed() is never called.
        System.out.println("Joiner Process Failed " + device.serialNumber.toUpperCase() + ": " +
                type + " " + (responseCode == null ? "" : responseCode));
        if (shouldContinue()) {
            Comm.disconnect(device);
            mDevices.put(device, JoinerStatus.FAILED);
            nextDevice("failed");
        }
    }

    private boolean shouldContinue() {
        // True only while the task is RUNNING and not cancelled; a finished or cancelled task
        // stops every step.
        return !(mTask.isCancelled() || mTask.getStatus() != AsyncTask.Status.RUNNING);
    }
}
