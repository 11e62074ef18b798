package com.c2.comm.setup;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

/**
 * Makes a device on the tank's Thread network a member of the tank: writes the tank's group into
 * the device's GroupBitmap.
 */
public class FeatureSetupProcess {

    /**
     * The listener gets the device's answer with its confirm code; NO_ERROR means the device
     * belongs to the tank now. newDevice is true for a device commissioned in this setup run.
     */
    public static void start(Context context, Tank tank, TDevice device, boolean newDevice, ResponseListener listener) {
        long bitmap = Tank.createGroupBitmap(tank.group);
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            FsciConfirmResponse confirm = new FsciConfirmResponse(response);
            response.response_code = confirm.getResponseCode();
            listener.handleResponse(response);
        });
        request.addAttribute(M.C2Attribute.GroupBitmap, new byte[][]{ByteUtilities.getBytes(bitmap)});
        Comm.sendRequest(context, request);
    }
}
