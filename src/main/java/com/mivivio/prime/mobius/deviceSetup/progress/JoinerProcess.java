package com.mivivio.prime.pump.deviceSetup.progress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.mivivio.prime.pump.model.TDevice;
import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.M.C2Attribute;
import com.c2.comm.M.Connection;
import com.c2.comm.ThreadEnums;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.requests.thread.AddJoinerThreadFsciRequest;
import com.c2.comm.requests.thread.DisconnectThreadNetworkFsciRequest;
import com.c2.comm.requests.thread.FactoryResetFsciRequest;
import com.c2.comm.requests.thread.IfConfigFsciRequest;
import com.c2.comm.requests.thread.JoinThreadNetworkFsciRequest;
import com.c2.comm.requests.thread.SyncSteeringFsciRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.responses.indications.EventNwkJoinFsciResponse;
import com.c2.comm.responses.thread.IfConfigFsciResponse;
import com.c2.comm.utilities.ByteUtilities;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Triplet;

class JoinerProcess {
    private enum JoinerStatus {
        NONE,
        CONNECT,
        DISCONNECT,
        FACTORY_RESET,
        CONNECT2,
        GET_INFO,
        SET_INFO,
        ADD_JOINER,
        SYNC_STEERING,
        JOIN,
        GET_ADDRESSES,
        SUCCESS,
        FAILED;

        public boolean isBusy() {
            switch (this) {
                case NONE:
                case SUCCESS:
                case FAILED:
                    return false;
                case CONNECT:
                case DISCONNECT:
                case FACTORY_RESET:
                case CONNECT2:
                case GET_INFO:
                case SET_INFO:
                case ADD_JOINER:
                case SYNC_STEERING:
                case JOIN:
                case GET_ADDRESSES:
                default:
                    return true;
            }
        }
    }
    private static final int MAX_PROCESSES = 1;
    private static final boolean DO_FULL_RESET = true;
    private Hashtable<TDevice, JoinerStatus> mDevices = new Hashtable<>();
    private TDevice mNetworkDevice;
    private byte[] mPanId;
    private byte[] mMasterKey;
    private byte[] mChannel;
    private Context mContext;
    private AsyncTask mTask;
    private JoinerProcessCallback mCallback;

    interface JoinerProcessCallback {
        void completed(ArrayList<TDevice> devices, ArrayList<TDevice> failedDevices);

        void progress(TDevice device);
    }

    JoinerProcess(TDevice networkDevice, byte[] panId, byte[] masterKey, byte[] channel) {
        this.mNetworkDevice = networkDevice;
        this.mPanId = panId;
        this.mMasterKey = masterKey;
        this.mChannel = channel;
    }

    /**
     * Start the process of commanding devices to add to network
     */
    public void start(AsyncTask task, Context context, final ArrayList<TDevice> joinerDevices, JoinerProcessCallback callback) {
        this.mContext = context;
        this.mTask = task;
        this.mContext.registerReceiver(mResponseReceiver, new IntentFilter("com.mivivio.comm.bluetooth.RESPONSE_RECEIVED_WITHOUT_REQUEST_NOTIFICATION"));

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
            ArrayList<TDevice> succeeded = new ArrayList<>();
            ArrayList<TDevice> failed = new ArrayList<>();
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

            if (busyCount == 0 && nextDevice == null) {
                System.out.println("Callback with success count: " + succeeded.size() + " and failure count: " + failed.size());
                mCallback.completed(succeeded, failed);
                try {
                    mContext.unregisterReceiver(mResponseReceiver);
                } catch (IllegalArgumentException e) {
                    // This just means it already was unregistered/never registered.
                }
            } else if (nextDevice != null && busyCount < MAX_PROCESSES) {
                if (nextDevice.getPanId() == ByteUtilities.getShort(mPanId)) {
                    success(nextDevice);
                } else {
                    mCallback.progress(nextDevice);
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
            mDevices.put(device, JoinerStatus.CONNECT);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            Comm.getConnectionType(mContext, device, new ConnectionTypeListener() {
                @Override
                public void connected(Connection connectionType) {
                    if (connectionType == Connection.NONE) {
                        failed(device, "startAdd", null);
                    } else {
                        factoryReset(device);
                    }
                }
            });
        }
    }

    private void factoryReset(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.FACTORY_RESET);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            final FactoryResetFsciRequest factoryResetFsciRequest = new FactoryResetFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    final FsciConfirmResponse fsciConfirmResponse = new FsciConfirmResponse(response);
                    if (fsciConfirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        Comm.disconnect(device);
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                connect(device);
                            }
                        }, DO_FULL_RESET ? 500 : 5000);
                    } else {
                        failed(device, "factoryReset", fsciConfirmResponse.getResponseCode());
                    }
                }
            });

            Comm.sendRequest(mContext, factoryResetFsciRequest);
        }
    }

    private void connect(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.CONNECT2);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            Comm.getConnectionType(mContext, device, new ConnectionTypeListener() {
                @Override
                public void connected(Connection connectionType) {
                    if (connectionType == Connection.NONE) {
                        failed(device, "connect", null);
                    } else {
                        if (DO_FULL_RESET) {
                            getInfo(device);
                        } else {
                            disconnectThread(device);
                        }
                    }
                }
            });
        }
    }

    private void disconnectThread(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.DISCONNECT);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            final DisconnectThreadNetworkFsciRequest disconnectThreadNetworkFsciRequest = new DisconnectThreadNetworkFsciRequest(device,
                    new ResponseListener() {
                        @Override
                        public void handleResponse(Response response) {
                            if (response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                                getInfo(device);
                            } else {
                                failed(device, "disconnectThread", response.getResponseCode());
                            }
                        }
                    });

            Comm.sendRequest(mContext, disconnectThreadNetworkFsciRequest);
        }
    }

    private void getInfo(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.GET_INFO);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            GetC2AttrFsciRequest getC2AttrFsciRequest = new GetC2AttrFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    GetC2AttrFsciResponse getC2AttrFsciResponse = new GetC2AttrFsciResponse(response);
                    if (getC2AttrFsciResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        ArrayList<Triplet<C2Attribute, Integer, ArrayList<byte[]>>> attributes = getC2AttrFsciResponse.getAttributeValues();
                        BasicInfoProcess.parse(device, attributes);
                        Triplet<C2Attribute, Integer, ArrayList<byte[]>> eui = null;
                        for (Triplet<C2Attribute, Integer, ArrayList<byte[]>> attribute : attributes) {
                            switch (attribute.getValue0()) {
                                case IEEExtendedAddress:
                                    eui = attribute;
                                    break;
                            }
                        }
                        if (eui != null) {
                            setInfo(device, eui.getValue2().get(0));
                        } else {
                            failed(device, "getInfo", getC2AttrFsciResponse.getResponseCode());
                        }
                    } else {
                        failed(device, "getInfo", getC2AttrFsciResponse.getResponseCode());
                    }
                }
            });
            BasicInfoProcess.setup(getC2AttrFsciRequest);
            getC2AttrFsciRequest.addAttribute(C2Attribute.IEEExtendedAddress);
            Comm.sendRequest(mContext, getC2AttrFsciRequest);
        }
    }

    private void setInfo(final TDevice device, final byte[] eui) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.SET_INFO);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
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
            setC2AttrFsciRequest.addAttribute(C2Attribute.MeshCopActiveTimestamp, new byte[][]{{0,0,0,0,0,0,0,0}});
            setC2AttrFsciRequest.addAttribute(C2Attribute.NVMRestoreAutoStart, new byte[][]{{1}});
            setC2AttrFsciRequest.addAttribute(C2Attribute.PanID, new byte[][]{mPanId});
            setC2AttrFsciRequest.addAttribute(C2Attribute.NetworkMasterKey, new byte[][]{mMasterKey});
            setC2AttrFsciRequest.addAttribute(C2Attribute.Channel, new byte[][]{mChannel});
            setC2AttrFsciRequest.addAttribute(C2Attribute.IsDeviceCommissioned, new byte[][]{{1}});
            setC2AttrFsciRequest.addAttribute(C2Attribute.PSKd, new byte[][]{randomPskd});
            Comm.sendRequest(mContext, setC2AttrFsciRequest);

        }
    }

    private void addJoiner(final TDevice device, final byte[] eui, final byte[] pskd) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.ADD_JOINER);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            AddJoinerThreadFsciRequest addJoinerThreadFsciRequest = new AddJoinerThreadFsciRequest(mNetworkDevice, eui, pskd, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        syncSteering(device);
                    } else {
                        failed(device, "addJoiner", confirmResponse.getResponseCode());
                    }
                }
            });
            Comm.sendRequest(mContext, addJoinerThreadFsciRequest);

        }
    }

    private void syncSteering(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.SYNC_STEERING);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            SyncSteeringFsciRequest syncSteeringFsciRequest = new SyncSteeringFsciRequest(device,
                    ThreadEnums.SteeringEuiMask.ExpectedJoiners,
                    new ResponseListener() {
                        @Override
                        public void handleResponse(Response response) {
                            FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                            if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        sendJoin(device);
                                    }
                                }, 2000);
                            } else {
                                failed(device, "syncSteering", confirmResponse.getResponseCode());
                            }
                        }
                    });
            Comm.sendRequest(mContext, syncSteeringFsciRequest);
        }
    }

    private void sendJoin(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.JOIN);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            final JoinThreadNetworkFsciRequest joinThreadNetworkFsciRequest = new JoinThreadNetworkFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                    if (confirmResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (mDevices.get(device) == JoinerStatus.JOIN) {
                                    failed(device, "sendJoin timer", null);
                                }
                            }
                        }, 15000);
                    } else {
                        failed(device, "sendJoin", confirmResponse.getResponseCode());
                    }
                }
            });
            Comm.sendRequest(mContext, joinThreadNetworkFsciRequest);
        }
    }

    private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shouldContinue()) {
                String json = intent.getStringExtra("com.mivivio.comm.bluetooth.KEY_RESPONSE");
                if (json != null) {
                    Response response = new Gson().fromJson(json, Response.class);
                    if (response != null && response.getOpCode() == 0x52 && response.getOpGroup() == M.FSCI_Confirm) {
                        EventNwkJoinFsciResponse eventNwkJoinFsciResponse = new EventNwkJoinFsciResponse(response);
                        System.out.println("Received Nwk Join Response with Status: " + eventNwkJoinFsciResponse.getStatus());
                        TDevice thisDevice = null;
                        for (TDevice device : mDevices.keySet()) {
                            if (response.getSource().equals(device)) {
                                thisDevice = device;
                                break;
                            }
                        }
                        if (thisDevice != null) {
                            if (eventNwkJoinFsciResponse.getStatus() == EventNwkJoinFsciResponse.Status.JoinFailed) {
                                failed(thisDevice, "Join Failed Broadcast Received", response.getResponseCode());
                            } else if (eventNwkJoinFsciResponse.getStatus() == EventNwkJoinFsciResponse.Status.JoinSuccess) {
                                getAddresses(thisDevice);
                            }
                        }
                    }
                }
            }
        }
    };

    private void getAddresses(final TDevice device) {
        if (shouldContinue()) {
            mDevices.put(device, JoinerStatus.GET_ADDRESSES);
            System.out.println(device.getSerialNumber() + ": " + mDevices.get(device));
            IfConfigFsciRequest ifConfigFsciRequest = new IfConfigFsciRequest(device, new ResponseListener() {
                @Override
                public void handleResponse(Response response) {
                    IfConfigFsciResponse ifConfigFsciResponse = new IfConfigFsciResponse(response);
                    ArrayList<ArrayList<IPv6>> addresses = ifConfigFsciResponse.getAddresses();
                    if (ifConfigFsciResponse.getResponseCode() != Response.ResponseCode.NO_ERROR ||
                            addresses.size() <= 0 || addresses.get(0).size() <= 0) {
                        failed(device, "getAddresses", ifConfigFsciResponse.getResponseCode());
                    } else {
                        for (IPv6 ipv6 : addresses.get(0)) {
                            device.updateAddress(ipv6);
                        }
                        System.out.println("GOT ADDRESSES");
                        success(device);
                    }
                }
            });
            Comm.sendRequest(mContext, ifConfigFsciRequest);
        }
    }

    private void success(TDevice device) {
        if (shouldContinue()) {
            Comm.disconnect(device);
            mDevices.put(device, JoinerStatus.SUCCESS);
            nextDevice("Joiner Process Success " + device.getSerialNumber().toUpperCase());
        }
    }

    private void failed(TDevice device, String type, @Nullable Response.ResponseCode responseCode) {
        System.out.println("Joiner Process Failed " + device.getSerialNumber().toUpperCase() + ": " +
                type + " " + (responseCode == null ? "" : responseCode));
        if (shouldContinue()) {
            Comm.disconnect(device);
            mDevices.put(device, JoinerStatus.FAILED);
            nextDevice("failed");
        }
    }

    private boolean shouldContinue() {
        return !(mTask.isCancelled() || mTask.getStatus() != AsyncTask.Status.RUNNING);
    }
}
