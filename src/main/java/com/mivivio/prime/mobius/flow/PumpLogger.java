/*
 * Uploads a JSON description of each device in a tank to the cloud, at most once a day per serial
 * number. For each device it reads the last upload time from private preferences. When more than
 * the interval has passed, it stores the new time in one shared editor and sends the request. All
 * edits are applied together after the loop.
 */
package com.mivivio.prime.mobius.flow;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivivio.comm.MyAiRequests.UploadLogRequest;
import com.mivivio.comm.Prime;
import com.mivivio.prime.utilities.UniqueIdentifier;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;

import java.util.Date;

public class PumpLogger {

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long MINIMUM_INTERVAL = 1000 * 60 * 60 * 24;

    private static final String KEY_PREFS_PUMP_LAST_LOG = "PREFS_PUMP_LOGGER";
    private static final String KEY_PUMP_LAST_LOG_PREFIX = "PUMP_LAST_LOG_";

    public static void run(Context context, Tank tank) {
        if (context == null || tank == null) { return; }

        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS_PUMP_LAST_LOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        for (TDevice device : tank.getDevices()) {
            // A device that has never been logged reads as 0, so the elapsed time always exceeds
            // the interval and it uploads on the first run.
            long lastUpdated = prefs.contains(KEY_PUMP_LAST_LOG_PREFIX + device.serialNumber) ?
                               prefs.getLong(KEY_PUMP_LAST_LOG_PREFIX + device.serialNumber, 0) : 0;
            Date date = new Date();

            // Check if we need to upload a log
            if (date.getTime() - lastUpdated > MINIMUM_INTERVAL) {
                // Save most recent log time to preferences so we don't upload a duplicate
                editor.putLong(KEY_PUMP_LAST_LOG_PREFIX + device.serialNumber, date.getTime());

                UploadLogRequest request = new UploadLogRequest(Prime.CLOUD_LOCATION, device.serialNumber, device.json(UniqueIdentifier.get(context).toString(), tank));
                Prime.Send(request);
            }
        }

        editor.apply();
    }

}
