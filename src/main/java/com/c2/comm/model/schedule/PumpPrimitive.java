package com.c2.comm.model.schedule;

import androidx.annotation.Nullable;
import android.util.Pair;

import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.CommGroup;
import com.c2.comm.model.TDevice;
import com.c2.comm.utilities.List;

import java.util.Arrays;

/**
 * PumpPrimitive holds the byte data of a single pump primitive:
 * the PumpMode followed by the values of its parameters.
 */

public class PumpPrimitive extends Primitive {

    private M.PrimitiveType mPrimitiveType = M.PrimitiveType.PumpV1;
    private List<Byte> mData = new List<>();

    // create a new PumpPrimitive for a specific PumpMode
    public PumpPrimitive(M.PrimitiveType primitiveType, M.PumpMode mode) {
        mPrimitiveType = primitiveType;
        // The buffer is sized to the primitive type up front so setMode can write into it in place.
        Integer size = primitiveType.size();
        int nBytes = size != null ? size : 0;
        for (int i = 0; i < nBytes; i++) {
            mData.add((byte)0);
        }
        setMode(mode);
    }

    // wrap existing byte data, padding it with zeros to the full primitive size
    public PumpPrimitive(M.PrimitiveType primitiveType, List<Byte> data) {
        // Keeps the caller's list itself, so the padding also grows the caller's list. Longer data
        // is kept as it is.
        mPrimitiveType = primitiveType;
        mData = data;
        Integer size = primitiveType.size();
        int nBytes = size != null ? size : 0;
        while (mData.size() < nBytes) {
            mData.add((byte)0);
        }
    }

    // get the PumpMode for this Primitive
    public M.PumpMode getMode() {
        return M.PumpMode.getPumpMode(mData.get(0));
    }

    // set the mode for this Primitive
    // this resets ALL params to their default values
    public void setMode(M.PumpMode newMode) {
        // Byte 0 holds the mode, and parameters start at byte 1.
        mData.set(0, newMode.getValue());
        // Zero everything first so bytes of the old mode's parameters don't leak into the new
        // layout.
        for (int i = 1; i < mData.size(); i++) {
            mData.set(i, (byte) 0x00);
        }
        for (M.PumpParameterEntry who : params()) {
            set(who, who.defaultValue());
        }
    }

    // get a list of all PumpParams that
    // are used by this Primitive
    public M.PumpParameterEntry[] params() {
        return getMode().parameters();
    }

    // get the value of a specific param
    public Object get(M.PumpParameterEntry who) {
        Pair<Integer,Integer> range = range(who);
        if (range != null) {
            // The range is half-open: first is included and second is not.
            byte[] data = new byte[range.second - range.first];
            for (int i = range.first; i < range.second; i++) {
                data[i - range.first] = mData.get(i);
            }
            return who.parse(data);
        }
        return null;
    }

    // set the value of a specific param
    public void set(M.PumpParameterEntry who, Object toValue) {
        Pair<Integer,Integer> range = range(who);
        byte[] data = who.data(toValue);
        // Unknown parameters and values of the wrong byte length are ignored without notice.
        if (range != null && (data.length == range.second - range.first)) {
            for (int i = range.first; i < range.second; i++) {
                mData.set(i, data[i - range.first]);
            }
            // keep the minimum speed from exceeding the maximum speed
            Object min = get(M.PumpParameterEntry.MinSpeed);
            Object max = get(M.PumpParameterEntry.MaxSpeed);
            if (min != null && max != null && min instanceof Short && max instanceof Short) {
                int minShort = ((Short)min).shortValue();
                int maxShort = ((Short)max).shortValue();
                if (minShort > maxShort) {
                    set(M.PumpParameterEntry.MinSpeed, max);
                }
            }
        }
    }

    // get the range of an Param
    @Nullable
    private Pair<Integer, Integer> range(M.PumpParameterEntry who) {
        // Offsets are laid out in params() order after the mode byte. With sizes 1 and 2, the
        // second parameter occupies [2, 4).
        int tracker = 1;
        for (M.PumpParameterEntry p : params()) {
            if (who == p) {
                return new Pair<>(tracker, tracker + who.size());
            }
            tracker += p.size();
        }
        return null;
    }

    @Override
    public M.PrimitiveType primitiveType() {
        return mPrimitiveType;
    }

    // get a reference to this Primitive's byte data
    @Override
    public List<Byte> getData() {
        // Returns the live list, so changes to it change this primitive.
        return mData;
    }

    // the direction is the last byte of the data, after room for every parameter; null when the
    // data has no such byte
    @Nullable
    public Boolean getReverse() {
        Integer size = mPrimitiveType.size();
        if (size == null || mData.size() < size) {
            return null;
        }
        return mData.get(size - 1) != 0;
    }

    public void setReverse(boolean reverse) {
        Integer size = mPrimitiveType.size();
        if (size != null && mData.size() >= size) {
            mData.set(size - 1, (byte) (reverse ? 1 : 0));
        }
    }

    // bring every parameter into the range the device can run
    public void fixParameters(TDevice device) {
        for (M.PumpParameterEntry who : params()) {
            M.PumpSliderSettings settings = who.sliderSettings(device.primitive, getMode(), device.model);
            Object value = get(who);
            if (settings != null && value instanceof Number) {
                int v = ((Number) value).intValue();
                set(who, Math.max(settings.min, Math.min(settings.max, v)));
            }
        }
    }

    // get a device's master
    @Nullable
    public TDevice master(TDevice device) {
        CommGroup group = device.group;
        // Master holds the last 8 address bytes of the master device; the first device in the
        // group with a matching address is returned.
        Object master = get(M.PumpParameterEntry.Master);
        if (group != null && master != null && master instanceof byte[]) {
            byte[] masterID = (byte[]) master;
            for (CommDevice d : group.getCommDevices()) {
                if (d instanceof TDevice) {
                    if (d.address != null && Arrays.equals(d.address.last8(), masterID)) {
                        return (TDevice) d;
                    }
                }
            }
        }
        return null;
    }

    // return all other TDevices in the given device's group
    public static List<TDevice> validMasters(TDevice device) {
        List<TDevice> valid = new List<>();
        CommGroup group = device.group;
        if (group != null) {
            for (CommDevice d : group.getCommDevices()) {
                // The given device itself is excluded.
                if (d instanceof TDevice && !d.equals(device)) {
                    valid.add((TDevice) d);
                }
            }
        }
        return valid;
    }
}
