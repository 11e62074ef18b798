package com.c2.comm.model;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.schedule.Insolation;
import com.c2.comm.model.schedule.InsolationSchedule;
import com.c2.comm.model.schedule.Schedule;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.List;

import org.javatuples.Pair;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A group of device attributes that is read, kept on the TDevice and written back as one. Each
 * feature names its attributes, reads them from a Get answer and gives the values a Set writes.
 * The bytes last read from or written to the device are kept, so dirty() tells unsaved edits.
 */
public abstract class Feature {

    /** The written values as they stand on the device, null until read or written. */
    protected byte[] clean = null;

    //----------------------------------------------------------------------------------------------
    /** Attributes this feature reads; a device supports the feature when it holds them all. */
    protected abstract List<M.C2Attribute> attributes();

    /** Whether the device holds the feature: by default, every attribute of it. */
    protected boolean supported(TDevice device) {
        for (M.C2Attribute attribute : attributes()) {
            if (!device.isSupported(attribute)) {
                return false;
            }
        }
        return true;
    }

    /** Adds this feature's attributes to a read. */
    protected void setup(GetC2AttrFsciRequest request, TDevice device) {
        for (M.C2Attribute attribute : attributes()) {
            if (device.isSupported(attribute)) {
                request.addAttribute(attribute);
            }
        }
    }

    /** Reads the feature from a Get answer; false when an attribute is missing or malformed. */
    protected abstract boolean parse(GetC2AttrFsciResponse response, TDevice device);

    /** The result of a read: this feature, or another object that replaces it. */
    protected Feature result() {
        return this;
    }

    /** Values a save writes, per attribute. Read-only features write none. */
    protected List<Pair<M.C2Attribute, byte[][]>> writes() {
        return new List<>();
    }

    /** Adds the values to a write. */
    protected void save(SetC2AttrFsciRequest request, TDevice device) {
        for (Pair<M.C2Attribute, byte[][]> value : writes()) {
            request.addAttribute(value.getValue0(), value.getValue1());
        }
    }

    /** Called once the device confirmed a save or a read: the current values are the device's. */
    protected void markClean() {
        clean = state();
    }

    private byte[] state() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Pair<M.C2Attribute, byte[][]> value : writes()) {
            out.write(value.getValue0().ordinal());
            for (byte[] row : value.getValue1()) {
                out.write(row.length);
                out.write(row, 0, row.length);
            }
        }
        return out.toByteArray();
    }

    /** True when the values differ from those last read from or written to the device. */
    public boolean dirty() {
        return clean != null && !Arrays.equals(clean, state());
    }

    /** The first value of an attribute in a Get answer, or null. */
    protected static byte[] first(GetC2AttrFsciResponse response, M.C2Attribute attribute) {
        java.util.List<byte[]> values = response.getAttributeValue(attribute);
        return values == null || values.isEmpty() || values.get(0).length == 0 ? null : values.get(0);
    }

    protected static Pair<M.C2Attribute, byte[][]> write(M.C2Attribute attribute, byte[] value) {
        return new Pair<>(attribute, new byte[][]{value});
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    //----------------------------------------------------------------------------------------------
    /** Every feature a TDevice can hold, in the order they are read. */
    public static List<Class<? extends Feature>> all() {
        return new List<Class<? extends Feature>>() {{
            add(BasicInfoProcess.class);
            add(Visuals.class);
            add(MaxPower.class);
            add(NormalPower.class);
            add(Schedule.class);
            add(LunarInfo.class);
            add(AcclimationInfo.class);
            add(Scenes.class);
            add(AdvancedFeatures.class);
            add(PIN.class);
            add(MotorPower.class);
            add(FlowRange.class);
            add(VectraInfo.class);
            add(BatterySpeed.class);
            add(BoostedBattery.class);
            add(Calibration.class);
            add(BaseStation.class);
            add(DoseInfo.class);
            add(CoffeeInfo.class);
            add(Insolation.class);
            add(InsolationSchedule.class);
        }};
    }

    /**
     * Features that hold nothing to write (device information, live readings); nothing of theirs
     * is an unsaved edit.
     */
    public static boolean keepClean(Class<? extends Feature> feature) {
        return keepClean(feature.getName());
    }

    public static boolean keepClean(String feature) {
        Feature f = create(feature);
        return f == null || !writable(f.getClass()) && !(f instanceof Schedule);
    }

    /** Whether the class or a superclass below Feature gives its own writes(). */
    private static boolean writable(Class<?> cls) {
        for (; cls != null && cls != Feature.class; cls = cls.getSuperclass()) {
            try {
                cls.getDeclaredMethod("writes");
                return true;
            } catch (NoSuchMethodException e) {
                // not declared here, look further up
            }
        }
        return false;
    }

    private static Feature create(String name) {
        try {
            return create(Class.forName(name).asSubclass(Feature.class));
        } catch (Exception e) {
            return null;
        }
    }

    static Feature create(Class<? extends Feature> feature) {
        try {
            return feature.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The device's attribute table holds every attribute of the feature. */
    public static boolean checkSupport(Class<? extends Feature> feature, TDevice device) {
        Feature f = create(feature);
        return f != null && f.supported(device);
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Reads the features the device supports, one request each, in order; basic info comes first
     * when the device's attribute table is still to be read. With keepEdits, a
     * feature holding unsaved edits is left as it is. The listener gets the first failed answer,
     * or the last answer when all succeed.
     */
    public static void getFeatures(Context context, TDevice device, List<Class<? extends Feature>> features, boolean keepEdits, ResponseListener listener) {
        List<Class<? extends Feature>> queue = features.filter(f -> !(keepEdits && device.get(f) != null && device.get(f).dirty()));
        // Without its attribute table no feature of the device is known to be supported
        if ((device.attributes == null || device.attributes.isEmpty()) && !queue.contains(BasicInfoProcess.class)) {
            queue.add(0, BasicInfoProcess.class);
        }
        getNext(context, device, queue, null, listener);
    }

    /**
     * Refreshes the features, keeping unsaved edits. Basic info is read again only when the
     * device asks for it (updateBasicInfo / updateAttributes).
     */
    public static void updateFeatures(Context context, TDevice device, List<Class<? extends Feature>> features, ResponseListener listener) {
        List<Class<? extends Feature>> list = features.filter(f -> f != BasicInfoProcess.class ||
                device.updateBasicInfo || device.updateAttributes || device.loaded(f) == null);
        getFeatures(context, device, list, true, listener);
    }

    private static void getNext(Context context, TDevice device, List<Class<? extends Feature>> queue, Response last, ResponseListener listener) {
        if (queue.isEmpty()) {
            TankList.list(context).save(context);
            listener.handleResponse(last != null ? last : ok(device));
            return;
        }
        Class<? extends Feature> cls = queue.remove(0);
        if (cls == BasicInfoProcess.class) {
            BasicInfoProcess.get(context, device, response -> {
                if (response.response_code != Response.ResponseCode.NO_ERROR) {
                    listener.handleResponse(response);
                } else {
                    getNext(context, device, queue, response, listener);
                }
            });
            return;
        }
        // Support is known once basic info has read the attribute table, so it is checked here.
        if (!checkSupport(cls, device)) {
            getNext(context, device, queue, last, listener);
            return;
        }
        Feature feature = create(cls);
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, response -> {
            GetC2AttrFsciResponse answer = new GetC2AttrFsciResponse(response);
            if (answer.response_code != Response.ResponseCode.NO_ERROR) {
                device.loaded(cls, false);
                listener.handleResponse(answer);
                return;
            }
            if (feature.parse(answer, device)) {
                Feature result = feature.result();
                result.markClean();
                device.set(cls, result);
                device.loaded(cls, true);
            } else {
                device.set(cls, null);
                device.loaded(cls, false);
            }
            getNext(context, device, queue, answer, listener);
        });
        feature.setup(request, device);
        Comm.sendRequest(context, request);
    }

    private static Response ok(TDevice device) {
        Response response = new Response(device);
        response.response_code = Response.ResponseCode.NO_ERROR;
        return response;
    }

    /**
     * Writes the listed features the device holds, one request each. A confirmed write marks the
     * feature clean; the listener gets the first failed answer, or the last answer.
     */
    public static void saveFeatures(Context context, TDevice device, List<Class<? extends Feature>> features, ResponseListener listener) {
        List<Class<? extends Feature>> queue = features.filter(f -> device.get(f) != null);
        saveNext(context, device, queue, null, listener);
    }

    private static void saveNext(Context context, TDevice device, List<Class<? extends Feature>> queue, Response last, ResponseListener listener) {
        if (queue.isEmpty()) {
            TankList.list(context).save(context);
            listener.handleResponse(last != null ? last : ok(device));
            return;
        }
        Class<? extends Feature> cls = queue.remove(0);
        Feature feature = device.get(cls);
        SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, response -> {
            FsciConfirmResponse answer = new FsciConfirmResponse(response);
            if (answer.response_code != Response.ResponseCode.NO_ERROR) {
                listener.handleResponse(answer);
                return;
            }
            feature.markClean();
            device.loaded(cls, true);
            saveNext(context, device, queue, answer, listener);
        });
        feature.save(request, device);
        Comm.sendRequest(context, request);
    }
}
