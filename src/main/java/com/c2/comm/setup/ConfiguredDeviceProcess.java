/*
 * A fragment without a view that works over the device's open connection. It either writes a
 * factory Reset attribute, or it reads PanID, MLPrefix and GroupBitmap and builds a new tank
 * holding the device. It then tells its parent Listener whether this worked. create stores the
 * device as JSON in the arguments and also keeps the live object. onCreate prefers the live
 * object, falls back to the JSON, and starts the chosen path only on a fresh creation. Both paths
 * disconnect the device inside their response callback before calling finish.
 */
package com.c2.comm.setup;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.ByteUtilities;
import com.c2.comm.utilities.List;

import java.util.Arrays;

/**
 * A fragment without a view that handles a device already commissioned into a Thread network,
 * over its open connection: reset wipes it back to factory state, otherwise it becomes the first
 * device of a new tank named tankName on its own network. The parent fragment (a Listener) hears
 * the result.
 */
public class ConfiguredDeviceProcess extends Fragment {
    private static final String KEY_DEVICE = "device";
    private static final String KEY_RESET = "reset";
    private static final String KEY_TANK_NAME = "tankName";

    public interface Listener {
        void finished(boolean isSuccess);
    }

    private TDevice device;

    public static ConfiguredDeviceProcess create(FragmentManager fragmentManager, TDevice device, boolean reset, String tankName) {
        ConfiguredDeviceProcess process = new ConfiguredDeviceProcess();
        Bundle args = new Bundle();
        // The JSON copy lets onCreate rebuild the device when the fragment is recreated without
        // its field.
        args.putString(KEY_DEVICE, TankList.getGson().toJson(device, TDevice.class));
        args.putBoolean(KEY_RESET, reset);
        args.putString(KEY_TANK_NAME, tankName);
        process.setArguments(args);
        // Lets onCreate work on the caller's own object instead of a copy rebuilt from JSON.
        process.device = device;
        fragmentManager.beginTransaction().add(process, "configured_device_process").commitAllowingStateLoss();
        return process;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a rotation, so the reply reaches the page the process is attached to then.
        setRetainInstance(true);
        // A restored instance stops here so the request is not sent a second time.
        if (savedInstanceState != null) {
            return;
        }
        if (device == null) {
            device = TankList.getGson().fromJson(requireArguments().getString(KEY_DEVICE), TDevice.class);
        }
        if (requireArguments().getBoolean(KEY_RESET)) {
            reset();
        } else {
            adopt(requireArguments().getString(KEY_TANK_NAME));
        }
    }

    private void reset() {
        // On NO_ERROR the device's PAN id is recorded as 0. The device is disconnected whether or
        // not the reset succeeded.
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            boolean ok = new FsciConfirmResponse(response).getResponseCode() == Response.ResponseCode.NO_ERROR;
            if (ok) {
                BluetoothCentral.panIdUpdated(device, (short) 0);
            }
            Comm.disconnect(device);
            finish(ok);
        });
        // The Reset attribute gets a single value: the factory reset code as one byte.
        request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
        request.setTimeout(5000);
        Comm.sendRequest(Comm.context(), request);
    }

    /** Reads the device's network and makes a tank of it holding the device. */
    private void adopt(String tankName) {
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
            GetC2AttrFsciResponse attrs = new GetC2AttrFsciResponse(response);
            java.util.List<byte[]> panId = attrs.getAttributeValue(M.C2Attribute.PanID);
            java.util.List<byte[]> mlPrefix = attrs.getAttributeValue(M.C2Attribute.MLPrefix);
            java.util.List<byte[]> groupBitmap = attrs.getAttributeValue(M.C2Attribute.GroupBitmap);
            Comm.disconnect(device);
            // Fails when the read failed, when any of the three attributes is missing, or when the
            // first ML prefix value is not exactly 24 bytes. The length check keeps the byte 16
            // read below in range.
            if (attrs.response_code != Response.ResponseCode.NO_ERROR || panId == null || mlPrefix == null || groupBitmap == null
                    || mlPrefix.isEmpty() || mlPrefix.get(0).length != 24) {
                finish(false);
                return;
            }
            List<TDevice> devices = new List<>();
            devices.add(device);
            // Byte 16 of the ML prefix attribute is the prefix length in bits.
            byte[] prefix = Arrays.copyOfRange(mlPrefix.get(0), 0, mlPrefix.get(0)[16] / 8);
            // The PAN id is the first PanID value, read little-endian and zero-padded to two
            // bytes.
            Tank tank = new Tank(tankName, devices, prefix, ByteUtilities.getShort(panId.get(0)));
            tank.group = Tank.parseGroupBitmap(ByteUtilities.getLong(groupBitmap.get(0)));
            TankList tankList = TankList.list(Comm.context());
            // The tank is added before it is selected, so the selection refers to a tank already
            // in the list.
            tankList.addTank(Comm.context(), tank);
            tankList.selectTank(Comm.context(), tank);
            finish(true);
        });
        request.addAttribute(M.C2Attribute.PanID);
        request.addAttribute(M.C2Attribute.MLPrefix);
        request.addAttribute(M.C2Attribute.GroupBitmap);
        Comm.sendRequest(Comm.context(), request);
    }

    private void finish(boolean ok) {
        // When the parent is not a Listener the result is dropped.
        if (getParentFragment() instanceof Listener) {
            ((Listener) getParentFragment()).finished(ok);
        }
    }
}
