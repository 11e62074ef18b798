/*
 * Holds an ordered list of Update entries, built either from a JSON array of update objects or
 * from a director device plus per-prime update info. Lookups match on an SSID together with an
 * image, or on the image alone. indexOf returns the first match's position or -1, and get and size
 * give index access. UpdateFragment serializes instances with Gson.
 */
package com.mivivio.prime.primeMain;

import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateList {
    private ArrayList<Update> mUpdates = new ArrayList<>();

    public UpdateList() {}

    /**
     * A JSONException, such as from an element that is not an object, stops the loop while keeping
     * the updates parsed so far.
     */
    public UpdateList(JSONArray jsonArray) {
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject jsonObject = jsonArray.getJSONObject(j);
                Update update = new Update(jsonObject);
                mUpdates.add(update);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The director update, if any, is appended first, and each prime update is inserted at the
     * front, so primes come before the director. For example, if subtypes X and then Y both need
     * updates, the order is [Y, X, director].
     */
    public UpdateList(Device director, ArrayList<PrimeUpdateInfo> primeUpdates) {
        if (director.needsUpdateFromFirmwareFile()) {
            Update updateDirector = new Update(DeviceList.getUpdateVersion(director.getSubType()), director.getSubType());
            mUpdates.add(updateDirector);
        }

        for (PrimeUpdateInfo prime: primeUpdates) {
            // Entries with empty firmware are skipped before needsUpdateFromFile is called. The
            // contains check keeps at most one update per subtype.
            if (!prime.getFirmware().isEmpty() && DeviceList.needsUpdateFromFile(prime.getFirmware(), prime.getSubtype()) && !contains(prime.getSubtype())) {
                Update updatePrime = new Update(DeviceList.getUpdateVersion(prime.getSubtype()), prime.getSubtype());
                mUpdates.add(0, updatePrime);
            }
        }
    }

    /**
     * True if any entry matches according to Update.contains.
     */
    public boolean contains(String ssid, Device.subtype image) {
        for (Update update: mUpdates) {
            if (update.contains(ssid, image)) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(Device.subtype image) {
        for (Update update: mUpdates) {
            if (update.getImage() == image) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching position, or -1 when nothing matches, so callers must check the
     * result before calling get.
     */
    public int indexOf(String ssid, Device.subtype image) {
        for (int j = 0; j < mUpdates.size(); j++) {
            if (mUpdates.get(j).contains(ssid, image)) {
                return j;
            }
        }
        return -1;
    }

    public int indexOf(Device.subtype image) {
        for (int j = 0; j < mUpdates.size(); j++) {
            if (mUpdates.get(j).getImage() == image) {
                return j;
            }
        }
        return -1;
    }

    /**
     * An index out of range, such as -1 from indexOf, throws IndexOutOfBoundsException.
     */
    public Update get(int index) {
        return mUpdates.get(index);
    }

    public int size() {
        return mUpdates.size();
    }

    public void addUpdate(Update update) {
        mUpdates.add(update);
    }
}
